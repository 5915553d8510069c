/*
 * Fetches the whole installation of one site in a single call and rebuilds it as an object tree.
 * The request carries only the site id, which fillRequestParameters also stores so that
 * parseResponse can copy it into the result; the two methods must therefore run in that order on
 * the same instance. parseResponse first reads the coordinators and keys them by id. It then
 * attaches each router and checkpoint to its coordinator through its CoordinatorId, and finally
 * reads the type and area lists and the server's default timing and battery values.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import android.location.Location;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixtetor.infowire.IOTApp.model.SerializableLocation;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Checkpoint;
import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.model.installation.Router;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetCoordinators extends APICall<InstallationData>{

	/**
	 * Holds the site id between building the request and parsing the response; it is still null if
	 * parseResponse runs before fillRequestParameters.
	 */
	String siteid;
	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		siteid = filters.get("siteId").toString();
		appendElementWithValue(root, "SiteId", filters.get("siteId").toString());
	}

	@Override
	public InstallationData parseResponse(Element root) {
		InstallationData response = new InstallationData();
		response.siteId = siteid;
		response.coordinators = new SparseArray<Coordinator>();
		
		// Each child of Coordinators must be an element; Id, Sleep and Alive go through
		// Integer.valueOf and throw NumberFormatException when empty.
		NodeList children = NodeForName(root,"Coordinators").getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Element current = (Element)children.item(i);
			Coordinator toAdd = new Coordinator();
			toAdd.id = Integer.valueOf(current.getAttribute("Id"));
			toAdd.name = current.getAttribute("Name");
			toAdd.MAC = current.getAttribute("MAC");
			toAdd.sleep = Integer.valueOf(current.getAttribute("Sleep"));
			toAdd.type = integerValue(current, "TypeId");
			toAdd.area = integerValue(current, "AreaId");
			toAdd.sim = current.getAttribute("SIM");
			toAdd.description = current.getAttribute("Description");
			// Coordinates are read only when Longitude is non-empty. If either value fails to
			// parse, the exception is caught and location is not assigned, because fromLocation
			// runs only after both setters succeed.
			if(current.getAttribute("Longitude").length() > 0) {
				Location location = new Location("");
				try {
					location.setLongitude(Double.parseDouble(current.getAttribute("Longitude")));
					location.setLatitude( Double.parseDouble(current.getAttribute("Latitude")));
					toAdd.location = SerializableLocation.fromLocation(location);
				}
				catch(Exception ex) {
					
				}
				
			}
			// For coordinators the camera letter is "o", matched without regard to case; routers
			// use "t" and checkpoints "m".
			if(current.getAttribute("Class").equalsIgnoreCase("o"))
				toAdd.sensorClass = SensorClass.camera;
			else
				toAdd.sensorClass = SensorClass.sensor;
			toAdd.alive = Integer.valueOf(current.getAttribute("Alive"));
			toAdd.routers = new HashMap<Integer, Router>();
			toAdd.checkpoints = new HashMap<Integer, Checkpoint>();
			// CPCount is optional: an empty or missing attribute leaves the field at its default.
			String cpCountStr = current.getAttribute("CPCount");
			if(cpCountStr.length() > 0) {
				toAdd.CPCount = Integer.valueOf(cpCountStr);
			}
			
			// Keying by id means that a repeated coordinator id replaces the earlier entry.
			response.coordinators.put(toAdd.id, toAdd);
		}
		
		// Routers and checkpoints are looked up among the coordinators already collected, so the
		// coordinators must be parsed first.
		children = NodeForName(root,"Routers").getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Element current = (Element)children.item(i);
			Router toAdd = new Router();
			toAdd.id = Integer.valueOf(current.getAttribute("Id"));
			toAdd.name = current.getAttribute("Name");
			toAdd.MAC = current.getAttribute("MAC");
			toAdd.area = integerValue(current, "AreaId");
			toAdd.description = current.getAttribute("Description");
			toAdd.alive = intAttribute(current, "Alive");
			toAdd.power = intAttribute(current, "Power");
			if(current.getAttribute("Class").equalsIgnoreCase("t"))
				toAdd.sensorClass = SensorClass.camera;
			else
				toAdd.sensorClass = SensorClass.sensor;
			// A router whose CoordinatorId matches no listed coordinator is dropped; an empty
			// CoordinatorId throws NumberFormatException.
			Coordinator coordinator = response.coordinators.get(Integer.valueOf(current.getAttribute("CoordinatorId")));
			if(coordinator != null)
				coordinator.routers.put(toAdd.id, toAdd);
		}
		
		
		children = NodeForName(root,"Checkpoints").getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Element current = (Element)children.item(i);
			Checkpoint toAdd = new Checkpoint();
			toAdd.id = Integer.valueOf(current.getAttribute("Id"));
			toAdd.name = current.getAttribute("Name");
			toAdd.MAC = current.getAttribute("MAC");
			toAdd.sleep = intAttribute(current, "Sleep");
			toAdd.type = integerValue(current, "TypeId");
			toAdd.area = integerValue(current, "AreaId");
			toAdd.description = current.getAttribute("Description");
			toAdd.alive = intAttribute(current,"Alive");
			toAdd.quit = intAttribute(current, "Quit");
			// Battery falls back to Integer.MAX_VALUE when the attribute is missing or empty. For
			// example, Battery="" gives 2147483647, while Battery="35" gives 35 through
			// intAttribute.
			if (current.hasAttribute("Battery")) {
				if (TextUtils.isEmpty(current.getAttribute("Battery"))) {
					toAdd.battery = Integer.MAX_VALUE;
				} else {
					toAdd.battery = intAttribute(current, "Battery");
				}
			} else {
				toAdd.battery = Integer.MAX_VALUE;
			}
			if(current.getAttribute("Class").equalsIgnoreCase("m"))
				toAdd.sensorClass = SensorClass.camera;
			else
				toAdd.sensorClass = SensorClass.sensor;
			toAdd.reading = intAttribute(current, "Reading");
			toAdd.retry = intAttribute(current, "Retry");
			toAdd.alerts = intAttribute(current, "Alerts");
			
			// As with routers, a checkpoint whose coordinator id is not listed is left out.
			Coordinator coordinator = response.coordinators.get(Integer.valueOf(current.getAttribute("CoordinatorId")));
			if(coordinator != null)
				coordinator.checkpoints.put(toAdd.id, toAdd);
		}
		
		response.coordinatorTypes = buildGenericListForName(root, "CoordinatorTypes");
		
		response.checkpointTypes = buildGenericListForName(root, "CheckpointTypes");
		
		response.areas = buildGenericListForName(root, "Areas");
		
		// Each default goes through Integer.valueOf, so every value read here must be numeric
		// text, or the whole parse fails.
		response.defaultCoordinatorSleep = Integer.valueOf(XE(root, "CoordinatorSleep"));
		response.defaultCoordinatorAlive = Integer.valueOf(XE(root, "CoordinatorAlive"));
		response.defaultCheckpointSleep = Integer.valueOf(XE(root, "CheckpointSleep"));
		response.defaultCheckpointAlive = Integer.valueOf(XE(root, "CheckpointAlive"));
		response.defaultCheckpointQuit = Integer.valueOf(XE(root, "CheckpointQuit"));
		response.defaultCheckpointReading = Integer.valueOf(XE(root, "CheckpointReading"));
		response.defaultCheckpointRetry = Integer.valueOf(XE(root, "CheckpointRetry"));
		response.defaultRouterAlive = Integer.valueOf(XE(root, "RouterAlive"));
		response.defaultLowBattery = Integer.valueOf(XE(root, "LowBattery"));
		return response;
	}

	@Override
	public String getCallName() {
		return "GetCoordinators";
	}

}
