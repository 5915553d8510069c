/*
 * Sends the same visit request as the close-visit call under another call name, and reads back
 * only the draft visit URL, leaving the result texts null.
 */
package com.ixtetor.infowire.IOTApp.service;

import org.w3c.dom.Element;

public class APICallUploadDraftVisit extends APICallUploadAndCloseVisit {

    @Override
    public APICallUploadAndCloseVisit.UploadAndCloseVisitResponse parseResponse(Element bodyElement) {
        APICallUploadAndCloseVisit.UploadAndCloseVisitResponse result = new APICallUploadAndCloseVisit.UploadAndCloseVisitResponse();
        result.draftVisitUrl = XE(bodyElement, "DraftVisitUrl");
        return result;
    }

    @Override
    public String getCallName() {
        return "UploadDraftVisit";
    }
}
