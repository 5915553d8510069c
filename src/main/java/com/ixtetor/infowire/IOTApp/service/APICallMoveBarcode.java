/*
 * Asks the server to move a barcode, sending whichever of BarcodeIdToMove, SelectedSite and
 * VisitId are present, each through toString. parseResponse reads nothing from the reply and
 * always returns an empty string.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallMoveBarcode extends APICall<String> {

    @Override
    protected void fillRequestParameters(Map<String, Object> params, Element request) {
        // Each key is optional and missing keys are left out. The order of these checks sets the
        // order of the elements.
        if (params.containsKey("BarcodeIdToMove")) {
            appendElementWithValue(request, "BarcodeIdToMove", params.get("BarcodeIdToMove").toString());
        }
        if (params.containsKey("SelectedSite")) {
            appendElementWithValue(request, "SelectedSite", params.get("SelectedSite").toString());
        }
        if (params.containsKey("VisitId")) {
            appendElementWithValue(request, "VisitId", params.get("VisitId").toString());
        }
    }

    @Override
    public String getCallName() {
        return "MoveBarcode";
    }

    @Override
    public String parseResponse(Element result) {
        return "";
    }
}
