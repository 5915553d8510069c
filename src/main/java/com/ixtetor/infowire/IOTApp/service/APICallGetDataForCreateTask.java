/*
 * Requests the lists needed to create a task, optionally for one client, and returns them in a
 * Response. parseResponse fills only the three id/name lists, so the other Response fields keep
 * their Java defaults here. APICallGetVisitDataForCreateTask reuses Response and fills the rest
 * from a fuller reply.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.Client;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class APICallGetDataForCreateTask extends APICall<APICallGetDataForCreateTask.Response> { 

	/**
	 * Response is an inner class, so it can only be created with an enclosing call instance, as
	 * parseResponse does.
	 */
	public class Response {
		public List<GenericIdPair> userGroups;
		public List<GenericIdPair> barcodeTemplates;
		public List<GenericIdPair> barcodes;
		public Client client;
		public String taskName;
		public String taskDescription;
		public int orgTaskId;
		public Date fromDate;
		public Date toDate;
		public int barcodeTemplateId;
		public int barcodeId;
		public String taskReminder;
		
	}
	
	@Override
	protected void fillRequestParameters(Map<String, Object> params,
			Element request) {
		// Without a ClientId key the request carries no parameters. The value goes through
		// toString, so an Integer or a String both work.
		if (params.containsKey("ClientId")) {
			appendElementWithValue(request, "ClientId", params.get("ClientId").toString());
		}
	}

	@Override
	public Response parseResponse(Element result) {
		Response r = new Response();
		// Each list comes from the reply element of that name through buildGenericListForName.
		r.userGroups = buildGenericListForName(result, "UserGroups");
		r.barcodeTemplates = buildGenericListForName(result, "BarcodeTemplates");
		r.barcodes = buildGenericListForName(result, "Barcodes");
		return r;
	}

	@Override
	public String getCallName() {
		return "GetDataForCreateTask";
	}

}
