/*
 * Serialises one checkpoint into the AddCheckpoint request and reads back the numeric id the
 * server assigns to it. fillRequestParameters expects the filter map to hold a Checkpoint under
 * "checkpoint" and the parent coordinator's id under "coordinatorId". parseResponse takes the new
 * id from the Id attribute of the returned Checkpoint element.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.installation.Checkpoint;
import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class APICallAddCheckpoint extends APICall<Integer> {

	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		// The new element must be created by the request's own document so that it can be appended
		// under root.
		Document doc = root.getOwnerDocument();
		final String CHECKPOINT = "Checkpoint";
		Element checkpoint = doc.createElement(CHECKPOINT);
		Checkpoint cp = (Checkpoint)filters.get("checkpoint");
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
		root.appendChild(checkpoint);
		// The coordinator id is added through root rather than inside the Checkpoint element; a
		// missing "coordinatorId" entry throws NullPointerException at toString.
		appendElementWithValue(root, "CoordinatorId", filters.get("coordinatorId").toString());
	}

	@Override
	public Integer parseResponse(Element root) {
		Element child = NodeForName(root, "Checkpoint");
		return integerValue(child, "Id");
	}

	@Override
	public String getCallName() {
		return "AddCheckpoint";
	}

}
