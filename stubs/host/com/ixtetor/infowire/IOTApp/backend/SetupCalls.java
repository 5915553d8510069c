// Stand-in for the app's SOAP web service and picture upload (see Backend).
package com.ixtetor.infowire.IOTApp.backend;

import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Part of the stand-in web service (see Backend): environments, login, passwords, version and languages.
 */
class SetupCalls extends Calls {

    SetupCalls(Backend b) {
        super(b);
    }

    @Override
    boolean answer(Backend.Call c) throws Exception {
        Element phone = b.find("Phone", c.phoneId);
        switch (c.name) {
            case "GetURL":
                if (c.phone == null && phone == null)
                    throw new Backend.Fault(2, "Unknown phone id " + c.phoneId);
                Element list = el(c.out, "URLList");
                for (Element env : b.all("Env")) {
                    Element u = el(list, "URL");
                    text(u, "IntURLId", env.getAttribute("Id"));
                    text(u, "StrURLName", env.getAttribute("Name"));
                    text(u, "StrURLWap", env.getAttribute("Wap"));
                    text(u, "StrURLUpdate", env.getAttribute("Update"));
                    text(u, "StrURLWS", env.getAttribute("WS"));
                    text(u, "StrURLPic", env.getAttribute("Pic"));
                    text(u, "StrURLSiteTool", env.getAttribute("SiteTool"));
                }
                return true;
            case "AndroidLogin":
                boolean ok = phone != null && phone.getAttribute("Password").length() > 0
                        && phone.getAttribute("Password").equals(in(c.req, "MobPassword"));
                text(c.out, "Result", ok ? "OK" : "FAILED");
                text(c.out, "MobToken", ok ? newToken(phone) : "");
                if (!ok)
                    return true;
                phone.setAttribute("MobileRegId", in(c.req, "MobileRegId"));
                phone.setAttribute("AlertNotify", in(c.req, "AlertNotify"));
                phone.setAttribute("TaskNotify", in(c.req, "TaskNotify"));
                Element brand = b.find("Brand", phone.getAttribute("BrandId"));
                if (brand != null) {
                    text(copy(c.out, "Brand", brand, "AppName", "FromColor", "ToColor", "TextColor", "HideFields"), "LogoPic", brand.getTextContent());
                    text(c.out, "AppOption", phone.getAttribute("AppOption"));
                    text(c.out, "UploadPic", phone.getAttribute("UploadPic"));
                    text(c.out, "EditDevice", phone.getAttribute("EditDevice"));
                }
                return true;
            case "AndroidHasPassword":
                boolean user = phone != null && phone.getAttribute("UserId").length() > 0 && phone.getAttribute("UserId").equals(in(c.req, "UserId"));
                text(c.out, "ResultCode", !user ? "ERROR" : phone.getAttribute("Password").length() > 0 ? "YES" : "NO");
                return true;
            case "AndroidSetPassword":
                // PASS: the phone has a password already, or the new one breaks the policy (it needs a digit)
                String code = phone == null || phone.getAttribute("UserId").length() == 0 || !phone.getAttribute("UserId").equals(in(c.req, "UserId"))
                        ? "ERROR" : phone.getAttribute("Password").length() > 0 || !in(c.req, "MobPassword").matches(".*\\d.*") ? "PASS" : "OK";
                if (code.equals("OK"))
                    phone.setAttribute("Password", in(c.req, "MobPassword"));
                text(c.out, "ResultCode", code);
                text(c.out, "MobToken", code.equals("OK") ? newToken(phone) : "");
                return true;
            case "GetMobileV4Version":
                text(c.out, "strVersion", b.all("Version").get(0).getAttribute("Number"));
                return true;
            case "GetLanguages":
                Element languages = el(c.out, "Languages");
                for (Element l : b.all("Language"))
                    copy(languages, "Language", l, "Id", "Name");
                return true;
            case "GetLanguageStringTable":
                Element lang = b.find("Language", in(c.req, "LanguageId"));
                // the list heading (Id -1) is no language: answered as an unknown id
                if (lang == null || lang.getAttribute("Id").equals("-1"))
                    lang = b.all("Language").get(0);
                c.phone.setAttribute("LanguageId", lang.getAttribute("Id"));
                // a language without any text gets no StringTable
                Element table = table(lang).isEmpty() ? null : el(c.out, "StringTable");
                for (Map.Entry<String, String> item : table(lang).entrySet())
                    el(table, "Item", "Code", item.getKey(), "Text", item.getValue());
                return true;
        }
        return false;
    }

    private String newToken(Element phone) {
        String token = UUID.randomUUID().toString();
        phone.setAttribute("Token", token);
        return token;
    }
}
