/*
 * Turns the GetLanguages reply into id/name pairs, one GenericIdPair for each child of the first
 * Languages element, in document order. fillRequestParameters is not overridden.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.GenericIdPair;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetLanguages extends APICall<List<GenericIdPair>> {

	@Override
	public List<GenericIdPair> parseResponse(Element result) {
		Element languagesElement = (Element) result.getElementsByTagName("Languages").item(0);
		NodeList languages = languagesElement.getChildNodes();
		List<GenericIdPair> answer = new ArrayList<GenericIdPair>();
		for (int i=0; i<languages.getLength(); i++){
			GenericIdPair p = new GenericIdPair();
			Element e = (Element) languages.item(i);
			// A missing or non-numeric Id throws NumberFormatException and stops the whole parse.
			p.id = Integer.valueOf(e.getAttribute("Id"));
			p.name = e.getAttribute("Name");
			answer.add(p);
		}
		return answer;
	}

	@Override
	public String getCallName() {
		return "GetLanguages";
	}

}
