/*
 * Serializes a Coordinator taken from the parameters map into a Coordinator XML element and
 * appends it under the request's parent element for the UpdateCoordinator call. The reply carries
 * nothing back, since parseResponse ignores its element and returns null.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallUpdateCoordinator extends APICall<Void> {
	/**
	 * Key under which callers must put the Coordinator in the parameters map; without that entry
	 * the field reads below throw NullPointerException.
	 */
	public static final String coordinator = "coordinator";

	@Override
	protected void fillRequestParameters(Map<String, Object> parameters, Element parent) {
		Element coord = parent.getOwnerDocument().createElement("Coordinator");
		Coordinator c = (Coordinator)parameters.get(coordinator);
		coord.setAttribute("Id", valueof(c.id));
		coord.setAttribute("Name", c.name);
		coord.setAttribute("MAC", c.MAC);
		coord.setAttribute("Sleep", valueof(c.sleep));
		coord.setAttribute("Alive", valueof(c.alive));
		coord.setAttribute("TypeId", valueof(c.type));
		coord.setAttribute("AreaId", valueof(c.area));
		coord.setAttribute("Description", c.description);
		coord.setAttribute("SIM", c.sim);
		// Without a location both coordinates are still written, as empty strings, so the element
		// always carries Longitude and Latitude.
		if (c.location != null) {
			coord.setAttribute("Longitude", String.valueOf(c.location.longitude));
			coord.setAttribute("Latitude", String.valueOf(c.location.latitude));
		} else {
			coord.setAttribute("Longitude", "");
			coord.setAttribute("Latitude", "");
		}
		coord.setAttribute("Class", c.sensorClass.getCoordinatorLetter());

		parent.appendChild(coord);

	}

	@Override
	public String getCallName() {
		return "UpdateCoordinator";
	}

	@Override
	public Void parseResponse(Element responseElement) {
		return null;
	}

}
