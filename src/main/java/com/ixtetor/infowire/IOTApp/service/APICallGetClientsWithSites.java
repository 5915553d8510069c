/*
 * Builds the GetClientsWithSites request and turns its reply into a list of Client objects, each
 * with its own list of Site objects. fillRequestParameters adds an empty SearchByName element and,
 * if given, a TaskId. parseResponse walks the children of the first Clients element in document
 * order and builds one Client per child.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.Client;
import com.ixtetor.infowire.IOTApp.model.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetClientsWithSites extends APICall<List<Client>> {

	@Override
	protected void fillRequestParameters(Map<String, Object> params, Element request) {
		// An empty SearchByName element is always appended first, so it comes before any TaskId in
		// the request.
		request.appendChild(request.getOwnerDocument().createElement("SearchByName"));
		// The map key is intTaskId but the element is named TaskId, and the value goes through
		// toString, so an Integer 42 is sent as "42".
		if (params.containsKey("intTaskId")){
			appendElementWithValue(request, "TaskId", params.get("intTaskId").toString());
		}
	}

	@Override
	public List<Client> parseResponse(Element result) {
		// Only the first Clients element found anywhere under result is read, and each of its
		// child nodes is cast to Element.
		Element clientsNode = (Element) result.getElementsByTagName("Clients").item(0);
		NodeList clientNodes = clientsNode.getChildNodes();
		List<Client> clients = new ArrayList<Client>();
		for (int i=0; i<clientNodes.getLength(); i++){
			Element e = (Element) clientNodes.item(i);
			Client c = new Client();
			// Id and AlertsCount must be numeric, because a missing attribute reads as "" and
			// parsing it throws NumberFormatException.
			c.id = Integer.valueOf(e.getAttribute("Id"));
			c.name = e.getAttribute("Name");
            c.alertsCount = Integer.parseInt(e.getAttribute("AlertsCount"));
			// c.sites is assigned only when a Sites child exists, so a client without one is left
			// with whatever Client sets.
			if (this.hasNodeForName(e, "Sites")){
				NodeList sites = this.NodeForName(e, "Sites").getChildNodes();
				c.sites = new ArrayList<Site>();
				for (int j=0 ; j<sites.getLength(); j++){
					Site s = new Site();
					Element site = (Element) sites.item(j);

					s.id = Integer.valueOf(site.getAttribute("Id"));
					s.name = site.getAttribute("Name");
                    // HasMap is true only for "1". Any other text, including a missing attribute,
                    // gives false.
                    s.hasMap = site.getAttribute("HasMap").equalsIgnoreCase("1");

					c.sites.add(s);
				}
			}
			clients.add(c);
		}
		return clients;
	}

	@Override
	public String getCallName() {
		return "GetClientsWithSites";
	}

}
