package com.branevik.utils.json;

/** A JSON array (an ArrayList); JSONValue.parse creates these for every array it reads. */
public class JSONArray extends org.json.simple.JSONArray {
	private static final long serialVersionUID = 1L;
}
