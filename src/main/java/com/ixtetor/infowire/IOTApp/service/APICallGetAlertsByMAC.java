/*
 * Requests the open alerts for one checkpoint MAC and parses the reply the same way as the
 * by-client call. The result is a list of ClientCheckpoint objects whose alerts take the
 * checkpoint's name, MAC and description.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.Alert;
import com.ixtetor.infowire.IOTApp.model.ClientCheckpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetAlertsByMAC extends APICall<List<ClientCheckpoint>> {

	@Override
	protected void fillRequestParameters(Map<String, Object> parameters, Element messageNode) {
		// checkpointMAC is required; a missing key throws NullPointerException when toString is
		// called on null.
		appendElementWithValue(messageNode, "CheckpointMAC", parameters.get("checkpointMAC").toString());
	}

	@Override
	public List<ClientCheckpoint> parseResponse(Element rootElement) {
		NodeList checkpoints = NodeForName(rootElement, "OpenAlerts").getChildNodes();
		List<ClientCheckpoint> list = new ArrayList<ClientCheckpoint>();
		
		for (int i=0; i<checkpoints.getLength(); i++) {
			Element ckeckpoint = (Element) checkpoints.item(i);
			ClientCheckpoint clientCheckpoint = new ClientCheckpoint();

			clientCheckpoint.cpName = ckeckpoint.getAttribute("CPName");
			clientCheckpoint.cpMAC = ckeckpoint.getAttribute("CPMAC");
			clientCheckpoint.cpDescription = ckeckpoint.getAttribute("CPDesc");

	        // A checkpoint without an Alerts child is still added, with alerts unassigned and
	        // alertsCount unchanged.
	        if (hasNodeForName(ckeckpoint, "Alerts")) {
    			clientCheckpoint.alerts = new ArrayList<Alert>();
    			NodeList alerts = NodeForName(ckeckpoint, "Alerts").getChildNodes();
    
    			for (int j=0; j<alerts.getLength(); j++) {
    				Element alert = (Element) alerts.item(j);
    				Alert alertObj = new Alert();
    				
    				alertObj.id = Integer.valueOf(alert.getAttribute("Id"));
    				// Only Ids other than -1 are counted: Ids 4, 9 and -1 give three alerts and an
    				// alertsCount of 2.
    				if (alertObj.id != -1) {
    				    clientCheckpoint.alertsCount++;
    				}
    				
    				alertObj.index = Integer.valueOf(alert.getAttribute("Index"));
    				alertObj.dateTime = alert.getAttribute("Date");
    				alertObj.value = Float.valueOf(alert.getAttribute("Value"));
    
    				alertObj.name = clientCheckpoint.cpName;
    				alertObj.mac = clientCheckpoint.cpMAC;
    				// The description comes from the checkpoint's CPDesc, not from the alert
    				// element.
    				alertObj.description = clientCheckpoint.cpDescription;
    				
    				clientCheckpoint.alerts.add(alertObj);
    			}
	        }

			list.add(clientCheckpoint);
		}
		
		return list;
	}

	@Override
	public String getCallName() {
		return "GetAlertsByMAC";
	}
}
