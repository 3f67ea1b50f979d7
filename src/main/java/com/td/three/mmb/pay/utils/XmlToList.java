/*
 * Parses the text with dom4j and turns each direct child of the root into one map. On any failure
 * the stack trace is printed and the list built so far is returned, which is empty when the parse
 * itself fails.
 */
package com.td.three.mmb.pay.utils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A reply as a list with one map per child of its root, in document order: an element with
 * children gives the map of their texts, a leaf a map of its own name and text.
 */
public class XmlToList {

	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> xml2ListExecute(String xml) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			for (Element element : (List<Element>) DocumentHelper.parseText(xml).getRootElement().elements()) {
				Map<String, String> map = new HashMap<String, String>();
				if (element.elements().isEmpty()) {
					map.put(element.getName(), element.getText());
				} else {
					// Example: <r><a>1</a><b><x>2</x><y>3</y></b></r> gives [{a=1}, {x=2, y=3}]. A
					// repeated child name keeps only its last text.
					for (Element child : (List<Element>) element.elements()) {
						map.put(child.getName(), child.getText());
					}
				}
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
