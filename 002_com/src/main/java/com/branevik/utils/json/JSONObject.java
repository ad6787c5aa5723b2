package com.branevik.utils.json;

/** A JSON object (a HashMap); JSONValue.parse creates these for every object it reads. */
public class JSONObject extends org.json.simple.JSONObject {
	private static final long serialVersionUID = 1L;
}
