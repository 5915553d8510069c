/*
 * Sends an id and a type to GetClientNavigate and reads the client's name, coordinates and address
 * into a Result. The Result is flagged empty when neither a usable location nor a usable address
 * came back.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallGetClientNavigate extends APICall<APICallGetClientNavigate.Result> {

    /**
     * Result is an inner, non-static class, so it can only be created through an instance of this
     * call, as parseResponse does.
     */
    public class Result {
        public String clientId;
        public String clientName;
        public String clientLon;
        public String clientLat;
        public String clientAddress;
        public String clientCity;
        public boolean isEmpty;
    }
    
    @Override
    protected void fillRequestParameters(Map<String, Object> parameters, Element messageNode) {
        // id must be present and stored as an Integer; a missing key fails when null is unboxed.
        int id = (Integer) parameters.get("id");
        String type = (String) parameters.get("type");
        
        appendElementWithValue(messageNode, "InputId", String.valueOf(id));
        appendElementWithValue(messageNode, "InputType", type);
    }

    @Override
    public Result parseResponse(Element rootElement) {
        Result response = new Result();
        
        response.clientId = XE(rootElement, "ClientId");
        response.clientName = XE(rootElement, "ClientName");
        response.clientLon = XE(rootElement, "ClientLon");
        response.clientLat = XE(rootElement, "ClientLat");
        response.clientAddress = XE(rootElement, "ClientAddress");
        response.clientCity = XE(rootElement, "ClientCity");

        // isEmpty is set only when both pairs are incomplete. For example, lon "34.8" with an
        // empty lat, plus an address with an empty city, gives true, while a full lon/lat pair
        // alone gives false.
        if ((response.clientLon.isEmpty() || response.clientLat.isEmpty()) &&
                (response.clientAddress.isEmpty() || response.clientCity.isEmpty())) {
            response.isEmpty = true;
        }
        
        return response;
    }

    @Override
    public String getCallName() {
        return "GetClientNavigate";
    }
}
