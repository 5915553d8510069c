/*
 * Serialises one coordinator into the AddCoordinator request and returns the id the server
 * assigns, read from the Id attribute of the returned Coordinator element. The filter map must
 * hold a Coordinator under "coordinator" and the owning site's id under "siteId", the two keys
 * also exposed as constants.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class APICallAddCoordinator extends APICall<Integer>{


	/**
	 * Public key names for the filter map; they are the same strings that fillRequestParameters
	 * reads.
	 */
	public static final String coordinator = "coordinator";
	public static final String siteId = "siteId";
	
	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		Document doc = root.getOwnerDocument();
		final String COORDINATOR = "Coordinator";
		Element coordinator = doc.createElement(COORDINATOR);
		Coordinator coor = (Coordinator)filters.get("coordinator");
		coordinator.setAttribute("Name", coor.name);
		coordinator.setAttribute("MAC", coor.MAC);
		coordinator.setAttribute("Sleep", valueof(coor.sleep));
		coordinator.setAttribute("Alive", valueof(coor.alive));
		coordinator.setAttribute("TypeId", valueof(coor.type));
		coordinator.setAttribute("AreaId", valueof(coor.area));
		coordinator.setAttribute("SIM", coor.sim);
		coordinator.setAttribute("Description", coor.description);
		// Without a location, both coordinate attributes are still written, as empty strings, so
		// the request carries them in every case.
		if(coor.location != null) {
			coordinator.setAttribute("Longitude", String.valueOf(coor.location.longitude));
			coordinator.setAttribute("Latitude", String.valueOf(coor.location.latitude));
		} else {
			coordinator.setAttribute("Longitude", "");
			coordinator.setAttribute("Latitude", "");
		}
		// The class letter comes from the coordinator-specific mapping of the sensor class, not
		// the checkpoint or router one.
		coordinator.setAttribute("Class", coor.sensorClass.getCoordinatorLetter());
		
		root.appendChild(coordinator);
		appendElementWithValue(root, "SiteId", filters.get("siteId").toString());
	}

	@Override
	public Integer parseResponse(Element root) {
		Element child = NodeForName(root, "Coordinator");
		return integerValue(child, "Id");
	}

	@Override
	public String getCallName() {
		return "AddCoordinator";
	}

}
