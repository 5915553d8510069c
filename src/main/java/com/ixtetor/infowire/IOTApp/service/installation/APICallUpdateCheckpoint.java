/*
 * Sends every editable field of the Checkpoint under "checkpoint", including its id, as one
 * Checkpoint element in the UpdateCheckpoint request. The reply is not read, so parseResponse
 * returns null.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.installation.Checkpoint;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class APICallUpdateCheckpoint extends APICall<Void> {

	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		Document doc = root.getOwnerDocument();
		final String CHECKPOINT = "Checkpoint";
		Element checkpoint = doc.createElement(CHECKPOINT);
		Checkpoint cp = (Checkpoint)filters.get("checkpoint");
		// The id is what tells the server which existing checkpoint to change; the add call omits
		// it.
		checkpoint.setAttribute("Id", valueof(cp.id));
		checkpoint.setAttribute("Name", cp.name);
		checkpoint.setAttribute("MAC", cp.MAC);
		checkpoint.setAttribute("Sleep", valueof(cp.sleep));
		checkpoint.setAttribute("Alive", valueof(cp.alive));
		checkpoint.setAttribute("Quit", valueof(cp.quit));
		checkpoint.setAttribute("Reading", valueof(cp.reading));
		checkpoint.setAttribute("Retry", valueof(cp.retry));
		checkpoint.setAttribute("AreaId", valueof(cp.area));
		checkpoint.setAttribute("TypeId", valueof(cp.type));
		checkpoint.setAttribute("Description", cp.description);
		checkpoint.setAttribute("Class", cp.sensorClass.getCheckpointLetter());
		// Unlike the add call, no coordinator id is sent, so an update cannot move a checkpoint to
		// another coordinator.
		root.appendChild(checkpoint);
	}

	@Override
	public Void parseResponse(Element root) {
		return null;
	}

	@Override
	public String getCallName() {
		return "UpdateCheckpoint";
	}

}
