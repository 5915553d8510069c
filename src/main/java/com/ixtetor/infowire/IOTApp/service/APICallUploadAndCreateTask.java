/*
 * Builds the request that creates a task from the given parameters and attaches already uploaded
 * pictures as info items, then returns the server's result text. Most fields are sent only when
 * their key is present, while three are always sent, as empty text when absent.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.Picture;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class APICallUploadAndCreateTask extends APICall<String> {

    @Override
    public String getCallName() {
        return "UploadAndCreateTask";
    }

    @Override
    protected void fillRequestParameters(Map<String, Object> params, Element rootElement) {

        // A present key must map to a non-null value, since toString is called on it.
        if (params.containsKey("ClientId"))
            appendElementWithValue(rootElement, "ClientId", params.get("ClientId").toString());

        if (params.containsKey("TaskName"))
            appendElementWithValue(rootElement, "TaskName", params.get("TaskName").toString());

        if (params.containsKey("TaskDesc"))
            appendElementWithValue(rootElement, "TaskDesc", params.get("TaskDesc").toString());

        if (params.containsKey("UserGroupId"))
            appendElementWithValue(rootElement, "UserGroupId", params.get("UserGroupId").toString());

        if (params.containsKey("FromDate"))
            appendElementWithValue(rootElement, "FromDate", params.get("FromDate").toString());

        if (params.containsKey("ToDate"))
            appendElementWithValue(rootElement, "ToDate", params.get("ToDate").toString());

        // BarTemplateId, BarcodeId and OrgTaskId are always sent, as empty text when their key is
        // absent.
        if (params.containsKey("BarTemplateId"))
            appendElementWithValue(rootElement, "BarTemplateId", params.get("BarTemplateId").toString());
        else
            appendElementWithValue(rootElement, "BarTemplateId", "");

        if (params.containsKey("BarcodeId"))
            appendElementWithValue(rootElement, "BarcodeId", params.get("BarcodeId").toString());
        else
            appendElementWithValue(rootElement, "BarcodeId", "");

        if (params.containsKey("TaskReminder"))
            appendElementWithValue(rootElement, "TaskReminder", params.get("TaskReminder").toString());

        if (params.containsKey("OrgTaskId"))
            appendElementWithValue(rootElement, "OrgTaskId", params.get("OrgTaskId").toString());
        else
            appendElementWithValue(rootElement, "OrgTaskId", "");

        Element infoItemsElemen = rootElement.getOwnerDocument().createElement("InfoItems");
        // The pictures list is required: a missing key yields null and the loop below fails.
        List<Picture> pictures = (List<Picture>) params.get("pictures");
        // Index counts only the pictures that are sent, starting at 1.
        int i = 1;
        for (Picture picture : pictures) {

            // Local pictures are skipped. For example, the list local, remote, remote gives Index
            // 1 and 2 to the two remote pictures.
            if(!picture.isLocal())
            {
                Element infoItem = rootElement.getOwnerDocument().createElement("InfoItem");

                infoItem.setAttribute("Index", String.valueOf(i++));
                infoItem.setAttribute("Name", picture.name == null ? "" : picture.name);
                infoItem.setAttribute("Text", picture.note == null ? "" : picture.note);
                infoItem.setAttribute("PicId", picture.getPictureRemoteId());

                infoItemsElemen.appendChild(infoItem);
            }
        }

        // InfoItems is appended even when no picture qualified.
        rootElement.appendChild(infoItemsElemen);
    }

    @Override
    public String parseResponse(Element bodyElement) {
        // The whole result is the text of TaskCreateResultText.
        return XE(bodyElement, "TaskCreateResultText");
    }
}
