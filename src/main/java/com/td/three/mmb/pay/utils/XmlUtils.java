/*
 * Decodes the bytes as UTF-8 and passes the dom4j document to XmlResponseParser.toMap; any
 * exception, a null array included, gives null.
 */
package com.td.three.mmb.pay.utils;

import com.td.three.mmb.pay.net.XmlResponseParser;

import org.dom4j.DocumentHelper;

import java.util.Map;

/** Turns a reply body (XML) into the map the rest of the app reads (RSPCOD, RSPMSG, ...). */
public class XmlUtils {

	/** The map of the reply, or null when the body is not XML. */
	public static Map<String, Object> toMap(byte[] xml) {
		try {
			return XmlResponseParser.toMap(DocumentHelper.parseText(new String(xml, "UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}
}
