// Stand-in for the framework's XML parser library: only the members that this service calls,
// written from its callers, parsing for real with the platform's DOM.
package com.symbol.tool.xmlparser;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * A parsed provisioning document, and the pieces that a response is built from.
 */
public class XmlDoc {
	public static final String TAG_CHAR = "characteristic";
	public static final String TAG_CHAR_ERROR = "characteristic-error";
	public static final String TAG_CHAR_QUERY_ERROR = "characteristic-query-error";
	public static final String TAG_TYPE = "type";
	public static final String TAG_VERSION = "version";
	public static final String TAG_DESC = "desc";

	final Document document;

	/** Parses the request; one that does not parse raises IllegalArgumentException. */
	public XmlDoc(String xml) {
		try {
			document = newBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (SAXException | IOException e) {
			throw new IllegalArgumentException("Request does not parse: " + e.getMessage(), e);
		}
	}

	XmlDoc(Document document) {
		this.document = document;
	}

	static DocumentBuilder newBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The whole document as XML text, with no declaration. */
	@Override
	public String toString() {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String formDocOpen() {
		return "<wap-provisioningdoc>";
	}

	public static String formDocClose() {
		return "</wap-provisioningdoc>";
	}

	public static String formCharClose() {
		return "</" + TAG_CHAR + ">";
	}

	public static String formCharErrorClose() {
		return "</" + TAG_CHAR_ERROR + ">";
	}

	public static String formCharQueryErrorClose() {
		return "</" + TAG_CHAR_QUERY_ERROR + ">";
	}

	public static String formParm(String name, String value) {
		return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	public static String formParmError(String name, String value, String desc) {
		return "<parm-error name=\"" + name + "\" value=\"" + value + "\" " + TAG_DESC + "=\"" + desc + "\"/>";
	}

	public static String formParmQueryError(String name, String desc) {
		return "<parm-query-error name=\"" + name + "\" " + TAG_DESC + "=\"" + desc + "\"/>";
	}
}
