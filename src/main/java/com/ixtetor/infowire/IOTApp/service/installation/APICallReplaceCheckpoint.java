/*
 * Sends the id of the Checkpoint under "checkpoint" together with the replacement MAC under
 * "newMac" as the ReplaceCheckpoint request. The reply is not read, and null is returned.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.installation.Checkpoint;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallReplaceCheckpoint extends APICall<Void>{

	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		Checkpoint cp = (Checkpoint)filters.get("checkpoint");
		// The cast requires the "newMac" entry to be a String or null.
		String newMac = (String)filters.get("newMac");
		appendElementWithValue(root,"CheckpointId", valueof(cp.id));
		appendElementWithValue(root, "CheckpointNewMAC", newMac);
	}

	@Override
	public Void parseResponse(Element root) {
		return null;
	}

	@Override
	public String getCallName() {
		return "ReplaceCheckpoint";
	}

	

}
