/*
 * Sends the id from the "routerId" filter entry as the DeleteRouter request; the reply is not
 * read, and parseResponse returns null.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.service.APICall;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallDeleteRouter extends APICall<Void> {

	/**
	 * The same string as the key that fillRequestParameters reads.
	 */
	public static final String routerId = "routerId";

	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		appendElementWithValue(root, "RouterId", filters.get("routerId")
				.toString());
	}

	@Override
	public Void parseResponse(Element root) {
		return null;
	}

	@Override
	public String getCallName() {
		return "DeleteRouter";
	}

}
