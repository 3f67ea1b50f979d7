/*
 * Converts a dom4j document into nested maps keyed by element name, recursing from the root's
 * children. The root element's own name and text are not kept, and attributes are ignored
 * throughout. The other public methods all return parse's result.
 */
package com.td.three.mmb.pay.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Turns a server reply into a map of the root element's children: a leaf gives its text, an
 * element with children a map, and a name that repeats (GRP, NODE) a list of those.
 */
public class XmlResponseParser {

	public static HashMap<String, Object> parse(Document doc) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// A null document gives an empty map, never null.
		if (doc != null) {
			putChildren(doc.getRootElement(), map);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static void putChildren(Element element, Map<String, Object> map) {
		for (Element child : (List<Element>) element.elements()) {
			Object value;
			// An element with no child elements is a leaf, so text beside child elements is
			// dropped and an empty leaf gives "".
			if (child.elements().isEmpty()) {
				value = child.getText();
			} else {
				Map<String, Object> childMap = new HashMap<String, Object>();
				putChildren(child, childMap);
				value = childMap;
			}
			// Repeats are grouped by name: the first NODE is stored as it is, the second turns the
			// entry into the list [first, second], and a third is appended. A single NODE
			// therefore stays a plain value, not a one-element list. Values are only strings or
			// maps, so an existing List can only be one built here.
			Object old = map.get(child.getName());
			if (old == null) {
				map.put(child.getName(), value);
			} else if (old instanceof List) {
				((List<Object>) old).add(value);
			} else {
				List<Object> list = new ArrayList<Object>();
				list.add(old);
				list.add(value);
				map.put(child.getName(), list);
			}
		}
	}

	public static HashMap<String, Object> toMap(Document doc) {
		return parse(doc);
	}

	public static HashMap<String, Object> parseDocument(Document doc) {
		return parse(doc);
	}

	public static HashMap<String, Object> parseToMap(Document doc) {
		return parse(doc);
	}

	public static HashMap<String, Object> parseMap(Document doc) {
		return parse(doc);
	}

	public static HashMap<String, Object> parseResult(Document doc) {
		return parse(doc);
	}

	public static HashMap<String, Object> parseResponse(Document doc) {
		return parse(doc);
	}

	public static HashMap<String, Object> documentToMap(Document doc) {
		return parse(doc);
	}
}
