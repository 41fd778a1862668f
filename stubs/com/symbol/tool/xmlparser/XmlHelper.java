// Stand-in for the framework's XML parser library: only the members that this service calls,
// written from its callers, parsing for real with the platform's DOM.
package com.symbol.tool.xmlparser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call works on the characteristic of the given type: the document's root element when it is
 * that characteristic, else the first such element below it. Where there is none it answers null.
 */
public class XmlHelper {
	private static final String TAG_PARM = "parm";
	private static final String TAG_PARM_QUERY = "parm-query";
	private static final String TAG_CHAR_QUERY = "characteristic-query";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";

	private static boolean isCharacteristic(Element element, String type) {
		return XmlDoc.TAG_CHAR.equals(element.getTagName()) && type.equals(element.getAttribute(XmlDoc.TAG_TYPE));
	}

	private static Element findCharacteristic(Document document, String type) {
		Element root = document.getDocumentElement();
		if (isCharacteristic(root, type))
			return root;
		NodeList elements = root.getElementsByTagName(XmlDoc.TAG_CHAR);
		for (int i = 0; i < elements.getLength(); ++i)
			if (isCharacteristic((Element) elements.item(i), type))
				return (Element) elements.item(i);
		return null;
	}

	/** The direct children of the characteristic with that tag, in document order. */
	private static List<Element> children(XmlDoc xmlDoc, String type, String tag) {
		Element characteristic = findCharacteristic(xmlDoc.document, type);
		if (characteristic == null)
			return null;
		List<Element> found = new ArrayList<Element>();
		for (Node node = characteristic.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && tag.equals(((Element) node).getTagName()))
				found.add((Element) node);
		return found;
	}

	private static String[] attributes(XmlDoc xmlDoc, String type, String tag, String attribute) {
		List<Element> found = children(xmlDoc, type, tag);
		if (found == null)
			return null;
		String[] values = new String[found.size()];
		for (int i = 0; i < values.length; ++i)
			values[i] = found.get(i).getAttribute(attribute);
		return values;
	}

	public static String getDSDVersion(XmlDoc xmlDoc, String type) {
		Element characteristic = findCharacteristic(xmlDoc.document, type);
		if (characteristic == null || !characteristic.hasAttribute(XmlDoc.TAG_VERSION))
			return null;
		return characteristic.getAttribute(XmlDoc.TAG_VERSION);
	}

	public static String[] getParmQueryTypes(XmlDoc xmlDoc, String type) {
		return attributes(xmlDoc, type, TAG_PARM_QUERY, ATTR_NAME);
	}

	public static String[] getNormalParmNamesByCharacteristic(XmlDoc xmlDoc, String type) {
		return attributes(xmlDoc, type, TAG_PARM, ATTR_NAME);
	}

	public static String[] getInnerCharQueries(XmlDoc xmlDoc, String type) {
		return attributes(xmlDoc, type, TAG_CHAR_QUERY, XmlDoc.TAG_TYPE);
	}

	public static String[] getInnerCharTypesOneLvl(XmlDoc xmlDoc, String type) {
		return attributes(xmlDoc, type, XmlDoc.TAG_CHAR, XmlDoc.TAG_TYPE);
	}

	public static String getParmValue(XmlDoc xmlDoc, String type, String parmName) {
		List<Element> parms = children(xmlDoc, type, TAG_PARM);
		if (parms != null)
			for (Element parm : parms)
				if (parmName.equals(parm.getAttribute(ATTR_NAME)))
					return parm.getAttribute(ATTR_VALUE);
		return null;
	}

	/** A document rooted at each direct inner characteristic, in the order of getInnerCharTypesOneLvl. */
	public static XmlDoc[] getXmlDocForInnerCharacteristics(XmlDoc xmlDoc, String type) {
		List<Element> inner = children(xmlDoc, type, XmlDoc.TAG_CHAR);
		if (inner == null)
			return null;
		XmlDoc[] docs = new XmlDoc[inner.size()];
		for (int i = 0; i < docs.length; ++i) {
			Document document = XmlDoc.newBuilder().newDocument();
			document.appendChild(document.importNode(inner.get(i), true));
			docs[i] = new XmlDoc(document);
		}
		return docs;
	}

	/** The request with that characteristic turned into a characteristic-error carrying desc. */
	public static XmlDoc createCharErrorDoc(XmlDoc xmlDoc, String type, String desc) {
		Document copy = (Document) xmlDoc.document.cloneNode(true);
		Element characteristic = findCharacteristic(copy, type);
		if (characteristic == null)
			return null;
		Element error = (Element) copy.renameNode(characteristic, null, XmlDoc.TAG_CHAR_ERROR);
		error.setAttribute(XmlDoc.TAG_DESC, desc);
		return new XmlDoc(copy);
	}
}
