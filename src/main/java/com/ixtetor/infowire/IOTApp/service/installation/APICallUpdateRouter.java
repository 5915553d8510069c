/*
 * Writes a Router, read from the parameters under the literal key "router", as a Router XML
 * element appended under the request's parent element for the UpdateRouter call. Unlike the
 * coordinator update it sends no location, sleep, type or SIM attributes, and parseResponse
 * discards the reply by returning null.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.installation.Router;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallUpdateRouter extends APICall<Void> {

	@Override
	protected void fillRequestParameters(Map<String, Object> parameters, Element parent) {
		Element routerElement = parent.getOwnerDocument().createElement("Router");
		Router router = (Router) parameters.get("router");
		routerElement.setAttribute("Id", valueof(router.id));
		routerElement.setAttribute("Name", router.name);
		routerElement.setAttribute("MAC", router.MAC);
		routerElement.setAttribute("AreaId", valueof(router.area));
		routerElement.setAttribute("Description", router.description);
		routerElement.setAttribute("Class", router.sensorClass.getRouterLetter());
		routerElement.setAttribute("Alive", valueof(router.alive));
		parent.appendChild(routerElement);
	}

	@Override
	public String getCallName() {
		return "UpdateRouter";
	}

	@Override
	public Void parseResponse(Element responseElement) {
		return null;
	}

}
