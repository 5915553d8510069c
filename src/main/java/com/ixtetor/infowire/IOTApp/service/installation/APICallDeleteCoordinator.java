/*
 * Sends the id from the "coordinatorId" filter entry as the DeleteCoordinator request; the reply
 * carries nothing that is read, so parseResponse returns null.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallDeleteCoordinator extends APICall<Void> {

	/**
	 * The same string as the key that fillRequestParameters reads.
	 */
	public static final String coordinatorId = "coordinatorId";
	
	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		appendElementWithValue(root, "CoordinatorId", filters.get("coordinatorId").toString());
	}

	@Override
	public Void parseResponse(Element root) {
		return null;
	}

	@Override
	public String getCallName() {
		return "DeleteCoordinator";
	}

}
