/*
 * Requests the tasks for a date and turns each child of the first Tasks element into a Task. Each
 * Task gets the element's attributes, client names from ClientGroup and user names from UserGroup.
 * Both name lists are always created, so they are empty rather than null when a group is missing.
 * APICallGetTasksByBarcode reuses this parsing and changes only the request and the call name.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetTasks extends APICall<List<Task>> {
	@Override
	protected void fillRequestParameters(Map<String, Object> params, Element request) {
		// The date is cast to String and sent as given, with no formatting here.
		Element date = request.getOwnerDocument().createElement("Date");
		date.setTextContent((String) params.get("date"));
		request.appendChild(date);		
	}

	@Override
	public List<Task> parseResponse(Element result) {
		Element tasksElement = (Element) result.getElementsByTagName("Tasks").item(0);
		NodeList tasks = tasksElement.getChildNodes();
		List<Task> answer = new ArrayList<Task>();
		for (int i=0; i<tasks.getLength(); i++){
			Element e = (Element) tasks.item(i);
			Task t = new Task();
			t.id = Integer.valueOf(e.getAttribute("Id"));
			t.name = e.getAttribute("Name");
			t.type = e.getAttribute("Type");
			t.template = e.getAttribute("Template");
			// Dates are kept as the reply's raw text, not parsed into Date objects.
			t.fromDate = e.getAttribute("FromDate");
			t.toDate = e.getAttribute("ToDate");
			t.clientGroupName = e.getAttribute("ClientGroupName");
			t.description = e.getAttribute("Description");
			// Info must be an integer, because an empty attribute throws NumberFormatException.
			t.info = Integer.parseInt(e.getAttribute("Info"));
			t.clientNames = new ArrayList<String>();
			if (this.hasNodeForName(e, "ClientGroup")){
				NodeList clientGroup = this.NodeForName(e, "ClientGroup").getChildNodes();
				for (int j=0; j<clientGroup.getLength(); j++){
					Element clientElement = (Element) clientGroup.item(j);
					// Client names are each ClientGroup child's text content, while user names
					// come from a Name attribute.
					t.clientNames.add(clientElement.getTextContent());
				}
			}
			t.userNames = new ArrayList<String>();
			if (this.hasNodeForName(e, "UserGroup")){
				Element userGroupElement = this.NodeForName(e, "UserGroup");
				// userGroupName is set only when a UserGroup element exists. Otherwise it keeps
				// its default.
				t.userGroupName = userGroupElement.getAttribute("Name");
				NodeList users = userGroupElement.getChildNodes();
				for (int j=0; j<users.getLength(); j++){
					Element userElement = (Element) users.item(j);
					t.userNames.add(userElement.getAttribute("Name"));
				}
			}
			answer.add(t);
		}
		return answer;
	}

	@Override
	public String getCallName() {
		return "GetTasks";
	}

}
