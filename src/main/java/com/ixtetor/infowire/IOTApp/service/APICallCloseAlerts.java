/*
 * Close-alerts request: it sends the reported alerts with their time, note, optional value and
 * status, and expects no data back.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.Alert;
import com.ixtetor.infowire.IOTApp.util.Utils;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class APICallCloseAlerts extends APICall<Void> {
    @Override
    public String getCallName() {
        return "CloseAlerts";
    }

    public static final String visitId = "visitId";

    @Override
    protected void fillRequestParameters(Map<String, Object> parameters, Element requestDataNode) {
        Element alerts = requestDataNode.getOwnerDocument().createElement("Alerts");
        List<Alert> theAlerts = (List<Alert>) parameters.get("alerts");
        for (Alert alert : theAlerts) {
            if (alert.reported) {
                Element a = requestDataNode.getOwnerDocument().createElement("Alert");
                a.setAttribute("Id", String.valueOf(alert.id));
                a.setAttribute("Time", Utils.formatDateForSending(alert.reportTime));
                a.setAttribute("Note", alert.note == null ? "" : alert.note);
                if (alert.closeValue != null)
                    a.setAttribute("Value", alert.closeValue);
                a.setAttribute("Status", alert.isFalse ? "F" : "C");
                alerts.appendChild(a);
            }
        }
        requestDataNode.appendChild(alerts);
    }

    @Override
    public Void parseResponse(Element rndNode) {
        return null;
    }
}
