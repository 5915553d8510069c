/*
 * Asks for the keep-alive records of one device, identified by MAC and class, and maps each child
 * of the reply's Checks element to a Keepalive. Only Id is converted to a number; the other
 * attributes stay strings.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Keepalive;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetKeepalives extends APICall<List<Keepalive>> {

	/**
	 * Filter-map keys; both must be present, because toString is called on each entry.
	 */
	public static final String Mac = "Mac";
	public static final String Class = "Class";
	
	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		appendElementWithValue(root, "MAC", filters.get(Mac).toString());
		appendElementWithValue(root, "Class", filters.get(Class).toString());
		
	}

	@Override
	public List<Keepalive> parseResponse(Element root) {
		List<Keepalive> response = new ArrayList<Keepalive>();
		// Every child of Checks must be an element, and an empty Id throws NumberFormatException.
		NodeList checks = NodeForName(root, "Checks").getChildNodes();
		for(int i = 0; i < checks.getLength(); i++) {
			Element node = (Element)checks.item(i);
			Keepalive toAdd = new Keepalive();
			toAdd.id = Integer.valueOf(node.getAttribute("Id"));
			toAdd.time = node.getAttribute("Time");
			toAdd.battery = node.getAttribute("Battery");
			toAdd.fails = node.getAttribute("Fails");
			toAdd.rssi = node.getAttribute("Rssi");
			toAdd.rssiColor = node.getAttribute("RSSIColor");
			toAdd.cpv = node.getAttribute("Cpv");
			// "m" in either case marks a camera; any other or missing Class gives sensor.
			if(node.getAttribute("Class").equalsIgnoreCase("m"))
				toAdd.sensorClass = SensorClass.camera;
			else
				toAdd.sensorClass = SensorClass.sensor;
			toAdd.parent = node.getAttribute("Parent");
			toAdd.moreInfo = node.getAttribute("MoreInfo");
			response.add(toAdd);
		}
		
		return response;
	}

	@Override
	public String getCallName() {
		return "GetKeepAlive";
	}

}
