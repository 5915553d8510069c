package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.installation.Router;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Sends one Router element under the request parent. The reply is not parsed, so parseResponse
 * returns null.
 */
public class APICallUpdateRouter extends APICall<Void> {

	@Override
	protected void fillRequestParameters(Map<String, Object> parameters, Element parent) {
		Element routeri = parent.getOwnerDocument().createElement("Router");
		// The key "router" is a literal here. A missing entry leaves router null, and reading
		// router.id throws.
		Router router = (Router) parameters.get("router");
		routeri.setAttribute("Id", valueof(router.id));
		routeri.setAttribute("Name", router.name);
		routeri.setAttribute("MAC", router.MAC);
		routeri.setAttribute("AreaId", valueof(router.area));
		routeri.setAttribute("Description", router.description);
		// sensorClass must not be null. It supplies the router letter for the Class attribute.
		routeri.setAttribute("Class", router.sensorClass.getRouterLetter());
		routeri.setAttribute("Alive", valueof(router.alive));
		parent.appendChild(routeri);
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
