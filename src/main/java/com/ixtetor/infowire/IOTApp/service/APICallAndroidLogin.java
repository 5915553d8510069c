/*
 * Login request: it sends the password, push registration id, platform letter and the two
 * notification choices, and reads back whether login succeeded, the mobile token and, when a Brand
 * element is present, branding and app options.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.Branding;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallAndroidLogin extends APICall<APICallAndroidLogin.Result> {
    @Override
    public String getCallName() {
        return "AndroidLogin";
    }

    @Override
    protected void fillRequestParameters(Map<String, Object> parameters, Element requestDataNode) {
        Element password = requestDataNode.getOwnerDocument().createElement("MobPassword");
        password.setTextContent(parameters.get("password").toString());
        requestDataNode.appendChild(password);
        Element registrationId = requestDataNode.getOwnerDocument().createElement("MobileRegId");
        registrationId.setTextContent((String) parameters.get("registrationId"));
        requestDataNode.appendChild(registrationId);
        Element mobileType = requestDataNode.getOwnerDocument().createElement("MobileType");
        mobileType.setTextContent("A"); //A is for Android
        requestDataNode.appendChild(mobileType);
        Element alertNotify = requestDataNode.getOwnerDocument().createElement("AlertNotify");
        alertNotify.setTextContent(((Boolean) parameters.get("alertNotify")) ? "Y" : "N");
        requestDataNode.appendChild(alertNotify);
        Element taskNotify = requestDataNode.getOwnerDocument().createElement("TaskNotify");
        taskNotify.setTextContent(((Boolean) parameters.get("taskNotify")) ? "Y" : "N");
        requestDataNode.appendChild(taskNotify);
    }

    public class Result {
        public boolean success;
        public Branding branding;
        public String appOption;
        public String mobToken;
        public boolean uploadPic, editDevice;
    }

    // Reads the login result, the mobile token and, when present, the branding and app options
    @Override
    public Result parseResponse(Element rndNode) {
        Result res = new Result();
        // Any Result text other than "ok", compared ignoring case, counts as failure.
        res.success = XE(rndNode, "Result").equalsIgnoreCase("ok");
        res.mobToken = XE(rndNode, "MobToken");
        // AppOption, UploadPic and EditDevice are read only inside a Brand response; without Brand
        // the default branding and option "Q" apply, and both flags stay false.
        if (rndNode.getElementsByTagName("Brand").getLength() > 0) {
            Element brand = NodeForName(rndNode, "Brand");
            res.branding = new Branding();
            res.branding.appName = brand.getAttribute("AppName");
            res.branding.setFromColor(brand.getAttribute("FromColor"));
            res.branding.setToColor(brand.getAttribute("ToColor"));
            res.branding.setTextColor(brand.getAttribute("TextColor"));
            res.branding.setHideFields(brand.getAttribute("HideFields").toUpperCase().equals("Y"));
            Element logoPic = NodeForName(brand, "LogoPic");
            // LogoPic must have at least one child node; if it is empty, item(0) is null and a
            // NullPointerException follows.
            res.branding.LogoPic = logoPic.getChildNodes().item(0).getTextContent();
            res.appOption = XE(rndNode, "AppOption").toUpperCase();
            res.uploadPic = XE(rndNode, "UploadPic").toUpperCase().equals("Y");
            res.editDevice = XE(rndNode, "EditDevice").toUpperCase().equals("Y");
        }
        else {
            res.branding = Branding.getDefaultBranding();
            res.appOption = "Q";
        }
        return res;
    }
}
