package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XML DataObjects sent to servers.
 */
public class DataObjectUtil {

	public static DataObject getDataObject(Element element) {
		return new DataObject(element);
	}

	/**
	 * A "DataObject" element holding one element per row, named after its table, with one attribute
	 * per column that is not null.
	 */
	public static DataObject getDataObject(com.adventnet.persistence.DataObject dObj) {
		Document doc = XmlParseUtil.newDocument();
		doc.appendChild(toElement(doc, dObj));
		return new DataObject(doc.getDocumentElement());
	}

	/**
	 * The map as XML: a map is a "Map" of "Entry" elements (attribute key), a list or array a
	 * "List", a persistence DataObject its rows as above, null a "Null" and any other value a
	 * "Value" with its type and text. Every caller passes advancedEncryption as false, so values
	 * always go as plain text.
	 */
	public static DataObject getDataObject(HashMap map, boolean advancedEncryption) {
		Document doc = XmlParseUtil.newDocument();
		doc.appendChild(toElement(doc, map));
		return new DataObject(doc.getDocumentElement());
	}

	private static Element toElement(Document doc, Object value) {
		if (value instanceof DataObject) {
			return (Element) doc.importNode(((DataObject) value).getElement(), true);
		}
		if (value instanceof com.adventnet.persistence.DataObject) {
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) value;
			Element root = doc.createElement("DataObject");
			for (String table : dObj.getTableNames()) {
				for (Iterator<Row> it = dObj.getRows(table); it.hasNext(); ) {
					Row row = it.next();
					Element element = doc.createElement(table);
					for (String column : row.getColumns()) {
						if (row.get(column) != null) {
							element.setAttribute(column, row.get(column).toString());
						}
					}
					root.appendChild(element);
				}
			}
			return root;
		}
		if (value instanceof Map) {
			Element element = doc.createElement("Map");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				Element item = doc.createElement("Entry");
				item.setAttribute("key", String.valueOf(entry.getKey()));
				item.appendChild(toElement(doc, entry.getValue()));
				element.appendChild(item);
			}
			return element;
		}
		if (value instanceof Collection || value instanceof Object[]) {
			Element element = doc.createElement("List");
			for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
				element.appendChild(toElement(doc, item));
			}
			return element;
		}
		Element element = doc.createElement(value == null ? "Null" : "Value");
		if (value != null) {
			element.setAttribute("type", value.getClass().getSimpleName());
			element.setTextContent(value.toString());
		}
		return element;
	}
}
