package com.branevik.utils.json;

import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

/** Parses JSON text into this package's JSONObject and JSONArray, so instanceof tests on them hold. */
public class JSONValue {
	static final ContainerFactory containers = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	/** The parsed value (JSONObject, JSONArray, String, Long, Double, Boolean), or null for bad input. */
	public static Object parse(String s) {
		try {
			return new JSONParser().parse(s, containers);
		} catch (Exception e) {
			return null;
		}
	}
}
