/*
 * Sends a language id and returns the reply's first StringTable element as an XML string with no
 * XML declaration. The caller gets raw markup rather than parsed objects.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class APICallGetLanguageStringTable extends APICall<String> {

	@Override
	protected void fillRequestParameters(Map<String, Object> params,
			Element request) {
		Element e = request.getOwnerDocument().createElement("LanguageId");
		// String.valueOf turns a missing languageId into the text "null" instead of throwing. A
		// number such as 3 becomes "3".
		e.setTextContent(String.valueOf(params.get("languageId")));
		request.appendChild(e);
	}

	@Override
	public String parseResponse(Element result) {
		// A new factory and transformer are made on every call, and newTransformer() with no
		// stylesheet copies the node unchanged.
		TransformerFactory transFactory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = transFactory.newTransformer();
			StringWriter buffer = new StringWriter();
		     // Without this property the output would begin with an XML declaration.
		     transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
		                                       "yes");
			// Only the first StringTable element is written out, including its own tag and
			// everything under it.
			transformer.transform(new DOMSource(result.getElementsByTagName("StringTable").item(0)),
		         new StreamResult(buffer));
			return buffer.toString();
		} catch (TransformerConfigurationException e1) {
			throw new RuntimeException();
		} catch (TransformerException e2){
			throw new RuntimeException();
		}
	}

	@Override
	public String getCallName() {
		return "GetLanguageStringTable";
	}

	
}
