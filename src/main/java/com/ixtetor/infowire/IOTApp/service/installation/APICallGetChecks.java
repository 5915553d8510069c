/*
 * Asks for the checks recorded for one checkpoint, identified by MAC and class, and maps each
 * child of the reply's Checks element to a Check. Apart from Id and the class, every attribute is
 * kept as a raw string.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Check;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetChecks extends APICall<List<Check>>{

	/**
	 * Filter-map keys; both entries must be present, because toString is called on each of them.
	 */
	public static final String checkpointMac = "checkpointMac";
	public static final String checkpointClass = "checkpointClass";
	
	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		appendElementWithValue(root, "CheckpointMAC", filters.get(checkpointMac).toString());
		appendElementWithValue(root, "CheckpointClass", filters.get(checkpointClass).toString());
	}

	@Override
	public List<Check> parseResponse(Element root) {
		List<Check> response = new ArrayList<Check>();
		NodeList checks = NodeForName(root, "Checks").getChildNodes();
		for(int i = 0; i < checks.getLength(); i++) {
			// Every child of Checks must be an element, otherwise this cast throws
			// ClassCastException.
			Element node = (Element)checks.item(i);
			Check toAdd = new Check();
			// An empty or non-numeric Id throws NumberFormatException and stops the whole parse.
			toAdd.id = Integer.valueOf(node.getAttribute("Id"));
			toAdd.time = node.getAttribute("Time");
			toAdd.battery = node.getAttribute("Battery");
			toAdd.fails = node.getAttribute("Fails");
			toAdd.rssi = node.getAttribute("Rssi");
			toAdd.rssiColor = node.getAttribute("RSSIColor");
			toAdd.cpv = node.getAttribute("Cpv");
			toAdd.sensorLevel = node.getAttribute("SensorLevel");
			toAdd.sensorCounter = node.getAttribute("SensorCounter");
			// A Class of "m" or "M" marks a camera; any other value, including the empty string
			// that DOM returns for a missing attribute, gives sensor.
			if(node.getAttribute("Class").equalsIgnoreCase("m"))
				toAdd.sensorClass = SensorClass.camera;
			else
				toAdd.sensorClass = SensorClass.sensor;
			response.add(toAdd);
		}
		
		return response;
	}

	@Override
	public String getCallName() {
		return "GetChecks";
	}

}
