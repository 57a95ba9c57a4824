/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 * The JSON itself is written by Jackson.
 */
package com.dallara.situate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Builds one JSON object: create().startObject().append(name, value)...endObject().toString().
 * Values may be DirName, Attributes, Attribute, Acl, strings, numbers, booleans and null.
 */
public class JSONUtils {

	static final ObjectMapper MAPPER = new ObjectMapper();

	private ObjectNode object;

	public static JSONUtils create() {
		return new JSONUtils();
	}

	public JSONUtils startObject() {
		object = MAPPER.createObjectNode();
		return this;
	}

	public JSONUtils append(String name, Object value) throws NoJSONMappingException {
		object.set(name, toNode(value));
		return this;
	}

	public JSONUtils endObject() {
		return this;
	}

	@Override
	public String toString() {
		return object.toString();
	}

	static JsonNode toNode(Object value) throws NoJSONMappingException {
		if (value instanceof Attributes) {
			ObjectNode node = MAPPER.createObjectNode();
			for (Map.Entry<String, Attribute> attr : ((Attributes) value).getValues().entrySet()) {
				node.set(attr.getKey(), toNode(attr.getValue()));
			}
			return node;
		}
		if (value instanceof Attribute) {
			return toNode(((Attribute) value).getValue());
		}
		if (value instanceof Acl) {
			ArrayNode node = MAPPER.createArrayNode();
			((Acl) value).getEntries().forEach(node::add);
			return node;
		}
		if (value instanceof DirName) {
			return MAPPER.getNodeFactory().textNode(value.toString());
		}
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return MAPPER.valueToTree(value);
		}
		throw new NoJSONMappingException("No JSON mapping for " + value.getClass().getName());
	}
}
