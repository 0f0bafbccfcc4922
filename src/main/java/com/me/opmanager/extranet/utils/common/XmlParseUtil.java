package com.me.opmanager.extranet.utils.common;

import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Small helpers to build XML elements.
 */
public class XmlParseUtil {

	public static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An element called name with one attribute for each property.
	 */
	public static Element createNodeFromProperties(Properties props, String name) {
		Element element = newDocument().createElement(name);
		for (String key : props.stringPropertyNames()) {
			element.setAttribute(key, props.getProperty(key));
		}
		return element;
	}

	/**
	 * A copy of the element as the root of a document of its own.
	 */
	public static Element createDocElement(Element element) {
		Document doc = newDocument();
		doc.appendChild(doc.importNode(element, true));
		return doc.getDocumentElement();
	}
}
