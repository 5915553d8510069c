/*
 * Fetches the barcodes of one site, optionally within a task, together with the client and site
 * names, and returns them in a Result. fillRequestParameters always adds SearchByName and SiteId,
 * then TaskId when given. parseResponse builds one BarcodeData for each child of the first
 * Barcodes element.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.BarcodeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetSiteBarcodes extends APICall<APICallGetSiteBarcodes.Result> {

	/**
	 * Result is an inner class and is created inside parseResponse, which supplies the enclosing
	 * call instance.
	 */
	public class Result {
		public List<BarcodeData> barcodes;
		public String clientName;
		public String siteName;
	}
	
	@Override
	protected void fillRequestParameters(Map<String, Object> params,
			Element request) {
		request.appendChild(request.getOwnerDocument().createElement("SearchByName"));
		// siteId is required: without it params.get returns null and the toString call throws
		// NullPointerException.
		appendElementWithValue(request, "SiteId", params.get("siteId").toString());
		if (params.containsKey("taskId")){
			appendElementWithValue(request, "TaskId", params.get("taskId").toString());
		}
	}

	@Override
	public Result parseResponse(Element result) {
		Result res = new Result();
		res.clientName = XE(result, "ClientName");
		res.siteName = XE(result, "SiteName");
		NodeList barcodes = ((Element) result.getElementsByTagName("Barcodes").item(0)).getChildNodes();
		res.barcodes = new ArrayList<BarcodeData>();
		for (int i=0; i<barcodes.getLength(); i++){
			BarcodeData barcode = new BarcodeData();
			Element e = (Element) barcodes.item(i);
			barcode.id = Integer.valueOf(e.getAttribute("Id"));
			barcode.name = e.getAttribute("Name");
			barcode.description = e.getAttribute("Description");
			// CloseVisit and Mandatory are true only for "y" or "Y". Anything else, including a
			// missing attribute, gives false.
			barcode.isCloseVisit = e.getAttribute("CloseVisit").equalsIgnoreCase("y");
			barcode.isMandatory = e.getAttribute("Mandatory").equalsIgnoreCase("y");
			res.barcodes.add(barcode);
		}
		return res;
	}

	@Override
	public String getCallName() {
		return "GetSiteBarcodes";
	}

	
}
