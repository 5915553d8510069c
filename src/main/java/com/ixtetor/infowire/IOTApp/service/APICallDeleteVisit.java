/*
 * Sends a DeleteVisit request with an optional VisitId and returns the ResultCode text of the
 * reply without interpreting it.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallDeleteVisit extends APICall<String> {
    public static final String visitId = "visitId";

    @Override
    protected void fillRequestParameters(Map<String, Object> parameters,
            Element messageNode) {
        if (parameters.containsKey(visitId)) {
            // visitId must be stored as a String; an absent key sends the request with no VisitId.
            appendElementWithValue(messageNode, "VisitId", (String) parameters.get(visitId));
        }
    }

    @Override
    public String parseResponse(Element rootElement) {
        return XE(rootElement, "ResultCode");
    }

    @Override
    public String getCallName() {
        return "DeleteVisit";
    }

}
