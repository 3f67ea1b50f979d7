/*
 * Converts nested maps into dom4j elements and reads label-keyed values from flat XML.
 */
package com.td.three.mmb.pay.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlMapUtil {

	/**
	 * A Map value recurses into a new child element. A List value gives one sibling element per
	 * item, and each item must be a Map. Any other value becomes text via String.valueOf, so null
	 * gives the text "null".
	 */
	private static void appendMapToElement(Map<String, Object> map, Element root) {
        Set<Entry<String, Object>> valSet = map.entrySet();
        Element nextElement;
        for (Entry<String, Object> entry : valSet) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                nextElement = root.addElement(entry.getKey());
                appendMapToElement((Map) value, nextElement);
            } else if (value instanceof List) {
                List list = ((List) value);
                for (Object obj : list) {
                    nextElement = root.addElement(entry.getKey());
                    appendMapToElement((Map) obj, nextElement);
                }
            } else {
                nextElement = root.addElement(entry.getKey());
                nextElement.setText(String.valueOf(entry.getValue()));
            }
        }
    }
	
	@SuppressWarnings("rawtypes")
	public static Map parseLabelMap(String xml) {
        Map resultMap = null;
        try {
            resultMap = new HashMap();
            Document document = DocumentHelper.parseText(xml);
            List<Element> list = document.getRootElement().elements();
            for (Element element : list) {
                resultMap.put(element.attributeValue("label"), element.getText());
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultMap = null;
        }
        return resultMap;
    }
	
	
}
