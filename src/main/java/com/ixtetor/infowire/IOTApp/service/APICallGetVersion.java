/*
 * Returns the server's mobile version as a Float parsed from strVersion. A non-numeric value
 * throws NumberFormatException.
 */
package com.ixtetor.infowire.IOTApp.service;

import org.w3c.dom.Element;

public class APICallGetVersion extends APICall<Float> {

	@Override
	public Float parseResponse(Element result) {
		return Float.parseFloat(XE(result, "strVersion"));
	}

	@Override
	public String getCallName() {
		return "GetMobileV4Version";
	}

	
}
