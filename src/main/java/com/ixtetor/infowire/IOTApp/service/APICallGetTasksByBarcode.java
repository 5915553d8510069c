/*
 * Runs the same task query and Task parsing as APICallGetTasks, narrowed by a barcode id, a
 * barcode serial, or both. Only the request contents and the call name differ.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallGetTasksByBarcode extends APICallGetTasks {

	/**
	 * These are the map keys callers use, and fillRequestParameters checks the same literal
	 * strings.
	 */
	public static final String barcodeId = "barcodeId";
	public static final String barcodeSerial = "barcodeSerial";
	
	@Override
	protected void fillRequestParameters(Map<String, Object> params, Element request) {
		// This rebuilds the parent's Date element instead of calling super. The order is Date,
		// then BarcodeId, then BarcodeSerial.
		Element date = request.getOwnerDocument().createElement("Date");
		date.setTextContent((String) params.get("date"));
		request.appendChild(date);
		
		if (params.containsKey("barcodeId")){
			appendElementWithValue(request, "BarcodeId", (String) params.get("barcodeId"));
		}
		if (params.containsKey("barcodeSerial")){
			appendElementWithValue(request, "BarcodeSerial", (String) params.get("barcodeSerial"));
		}
	}
	
	@Override
	public String getCallName() {
		return "GetTasksByBarcode";
	}

	
}
