/*
 * Wraps a DOM element as the data exchanged with servers and serializes it on demand, so each
 * toString call writes the element as it is at that moment.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * The XML form of data exchanged with a server: an element, written out by toString().
 */
public class DataObject {

	private final Element element;

	public DataObject(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	@Override
	public String toString() {
		try {
			StringWriter out = new StringWriter();
			// A new default transformer is made per call; any failure becomes an
			// IllegalStateException rather than a partial string.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to write the XML", e);
		}
	}
}
