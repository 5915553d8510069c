/*
 * Loads an existing visit's data so a task can be created from it. It gets the parent's three
 * id/name lists plus the client, task name, description, original task id, date range, reminder,
 * and optional barcode template and barcode ids. It reuses the parent's Response type but sends
 * VisitId instead of ClientId.
 */
package com.ixtetor.infowire.IOTApp.service;

import android.text.TextUtils;

import com.ixtetor.infowire.IOTApp.model.Client;
import com.ixtetor.infowire.IOTApp.util.Utils;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Element;

public class APICallGetVisitDataForCreateTask extends
		APICallGetDataForCreateTask {

	@Override
	protected void fillRequestParameters(Map<String, Object> params,
			Element request) {
		if (params.containsKey("VisitId")) {
			appendElementWithValue(request, "VisitId", params.get("VisitId").toString());
		}
	}

	@Override
	public Response parseResponse(Element result) {
		Response r = new Response();
		r.userGroups = buildGenericListForName(result, "UserGroups");
		r.barcodeTemplates = buildGenericListForName(result, "BarcodeTemplates");
		r.barcodes = buildGenericListForName(result, "Barcodes");
		
		Client c = new Client();
		// ClientId and OrgTaskId must be numeric, or Integer.valueOf throws NumberFormatException.
		c.id = Integer.valueOf(XE(result, "ClientId"));
		c.name = XE(result, "ClientName");
		r.client = c;
		r.taskName = XE(result, "TaskName");
		r.orgTaskId = Integer.valueOf(XE(result, "OrgTaskId"));
		r.fromDate = Utils.parseXMLDate(XE(result, "FromDate"));
		r.toDate = Utils.parseXMLDate(XE(result, "ToDate"));
		// When Utils.parseXMLDate returns null, the date falls back to the current time, so
		// fromDate and toDate are never left null.
		if (r.fromDate == null){
			r.fromDate = new Date();
		}
		if (r.toDate == null){
			r.toDate = new Date();
		}
		// Both ids are optional. When the element is missing or empty, the field stays 0, the int
		// default.
		if (hasNodeForName(result, "BarTemplateId") && !TextUtils.isEmpty(XE(result, "BarTemplateId"))){
			r.barcodeTemplateId = Integer.valueOf(XE(result, "BarTemplateId"));
		}
		if (hasNodeForName(result, "BarcodeId") && !TextUtils.isEmpty(XE(result, "BarcodeId"))){
			r.barcodeId = Integer.valueOf(XE(result, "BarcodeId"));
		}
		r.taskReminder = XE(result, "TaskReminder");
		r.taskDescription = XE(result, "TaskDesc");
		return r;
	}

	@Override
	public String getCallName() {
		return "GetVisitDataForCreateTask";
	}

}
