/*
 * Serialises one router into the AddRouter request, together with its parent coordinator's id
 * taken from the "coordinatorId" filter entry. It returns the id read from the Id attribute of the
 * Router element in the reply.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.installation.Router;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class APICallAddRouter extends APICall<Integer>{

	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		Document doc = root.getOwnerDocument();
		final String ROUTER = "Router";
		Element router = doc.createElement(ROUTER);
		Router r = (Router)filters.get("router");
		// Unlike the checkpoint and coordinator add calls, the router's current id is sent as
		// well.
		router.setAttribute("Id", valueof(r.id));
		router.setAttribute("Name", r.name);
		router.setAttribute("MAC", r.MAC);
		router.setAttribute("AreaId", valueof(r.area));
		router.setAttribute("Description", r.description);
		router.setAttribute("Class", r.sensorClass.getRouterLetter());
		router.setAttribute("Alive", valueof(r.alive));
		root.appendChild(router);
		appendElementWithValue(root, "CoordinatorId", filters.get("coordinatorId").toString());
	}

	@Override
	public Integer parseResponse(Element root) {
		Element child = NodeForName(root, "Router");
		return integerValue(child, "Id");
	}

	@Override
	public String getCallName() {
		return "AddRouter";
	}

}
