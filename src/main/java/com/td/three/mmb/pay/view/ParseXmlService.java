/*
 * Turns reply text into the response map through dom4j and XmlResponseParser.parse, so callers
 * always get a map back.
 */
package com.td.three.mmb.pay.view;

import com.td.three.mmb.pay.net.XmlResponseParser;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a reply document into a map (RSPCOD, RSPMSG and the other fields) as XmlResponseParser
 * does; a reply that is not XML gives an empty map.
 */
public class ParseXmlService {

	public static Map<String, Object> doXmlParse(String xml) {
		try {
			return XmlResponseParser.parse(DocumentHelper.parseText(xml));
		} catch (DocumentException e) {
			e.printStackTrace();
			// Malformed text makes parseText throw; callers then find no RSPCOD in the empty map.
			return new HashMap<String, Object>();
		}
	}
}
