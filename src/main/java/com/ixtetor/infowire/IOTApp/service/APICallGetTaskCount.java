/*
 * Sends a date string and returns the reply's TasksCount value as text, leaving any number parsing
 * to the caller. The date must be a String, since it is cast.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallGetTaskCount extends APICall<String> {

	@Override
	protected void fillRequestParameters(Map<String, Object> params,
			Element request) {
		Element e = request.getOwnerDocument().createElement("Date");
		e.setTextContent((String) params.get("date"));
		request.appendChild(e);
	}

	@Override
	public String parseResponse(Element result) {
		return XE(result, "TasksCount");
	}

	@Override
	public String getCallName() {
		return "GetTasksCount";
	}

}
