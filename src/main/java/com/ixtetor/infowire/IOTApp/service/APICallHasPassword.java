/*
 * Sends a user id and returns the reply's ResultCode as raw text for the caller to interpret.
 * userId must be a String, since it is cast.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallHasPassword extends APICall<String> {

	@Override
	protected void fillRequestParameters(Map<String, Object> params, Element request) {
		Element e = request.getOwnerDocument().createElement("UserId");
		e.setTextContent((String) params.get("userId"));
		request.appendChild(e);
	}

	@Override
	public String parseResponse(Element result) {
		return XE(result, "ResultCode");
	}

	@Override
	public String getCallName() {
		return "AndroidHasPassword";
	}

	
}
