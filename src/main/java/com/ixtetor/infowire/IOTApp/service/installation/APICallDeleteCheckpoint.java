/*
 * Sends the id from the "checkpointId" filter entry as the DeleteCheckpoint request and ignores
 * the reply, so parseResponse returns null in every case.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallDeleteCheckpoint extends APICall<Void> {

	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		appendElementWithValue(root, "CheckpointId", filters.get("checkpointId").toString());
	}

	@Override
	public Void parseResponse(Element root) {
		return null;
	}

	@Override
	public String getCallName() {
		return "DeleteCheckpoint";
	}

}
