/*
 * Asks for the clients a barcode can be moved to, and parses each client, with its optional list
 * of sites, into a Client object.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.Client;
import com.ixtetor.infowire.IOTApp.model.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetClientsToMoveBarcodes extends APICall<List<Client>> {
	@Override
	protected void fillRequestParameters(Map<String, Object> parameters,
			Element messageNode) {
		// BarcodeIdToMove is optional and is sent through toString when present; without it the
		// request carries no child element.
		if (parameters.containsKey("BarcodeIdToMove")) {
			appendElementWithValue(messageNode, "BarcodeIdToMove", parameters.get("BarcodeIdToMove").toString());
		}
	}

	@Override
	public List<Client> parseResponse(Element rootElement) {
		// getElementsByTagName searches all descendants and takes the first Clients element in
		// document order. If there is none, item(0) is null and the following call throws
		// NullPointerException.
		NodeList clientsList = ((Element)rootElement.getElementsByTagName("Clients").item(0)).getChildNodes();
		ArrayList<Client> list = new ArrayList<Client>();

		for (int i=0; i<clientsList.getLength(); i++) {
			Element clientElement = (Element) clientsList.item(i);
			Client client = new Client();

			client.id = Integer.valueOf(clientElement.getAttribute("Id"));
			client.name = clientElement.getAttribute("Name");
			
			// Sites is optional, and without it client.sites is not assigned; only Id and Name are
			// read for each site here.
			if (hasNodeForName(clientElement, "Sites")) {
			    NodeList sites = NodeForName(clientElement, "Sites").getChildNodes();
			    client.sites = new ArrayList<Site>();
			    
			    for (int j=0; j<sites.getLength(); j++) {
			        Site site = new Site();
			        Element siteElem = (Element) sites.item(j);
			        
			        site.id = Integer.valueOf(siteElem.getAttribute("Id"));
			        site.name = siteElem.getAttribute("Name");
			        
			        client.sites.add(site);
			    }
			}

			list.add(client);
		}
		return list;
	}

	@Override
	public String getCallName() {
		return "GetClientsToMoveBarcodes";
	}
}
