// Stand-in for the app's SOAP web service and picture upload (see Backend).
package com.ixtetor.infowire.IOTApp.backend;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the stand-in web service (see Backend): base of the per-domain call handlers, with the helpers they share
 * for reading requests, building reply XML and walking the records (client - site - coordinator - checkpoint - alert).
 */
abstract class Calls {
    final Backend b;

    Calls(Backend b) {
        this.b = b;
    }

    /** Answers the call into c.out and returns true, or returns false when the call is not this domain's. */
    abstract boolean answer(Backend.Call c) throws Exception;

    /** Text of the first descendant with that tag, or null. */
    static String in(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    /** A child element with attribute name/value pairs. */
    static Element el(Element parent, String tag, String... attrs) {
        Element e = parent.getOwnerDocument().createElement(tag);
        for (int i = 0; i < attrs.length; i += 2)
            e.setAttribute(attrs[i], attrs[i + 1] == null ? "" : attrs[i + 1]);
        parent.appendChild(e);
        return e;
    }

    static Element text(Element parent, String tag, String value) {
        Element e = el(parent, tag);
        e.setTextContent(value == null ? "" : value);
        return e;
    }

    /** A child element with the named attributes the record has. */
    static Element copy(Element parent, String tag, Element from, String... names) {
        Element e = el(parent, tag);
        for (String n : names)
            if (from.hasAttribute(n))
                e.setAttribute(n, from.getAttribute(n));
        return e;
    }

    /** A container holding deep copies of the records. */
    static Element copyAll(Element parent, String container, List<Element> records) {
        Element e = el(parent, container);
        for (Element r : records)
            e.appendChild(e.getOwnerDocument().importNode(r, true));
        return e;
    }

    /** Sets the attributes of a record from those of a request element, except Id. */
    static void assign(Element record, Element from) {
        for (int i = 0; i < from.getAttributes().getLength(); i++)
            if (!from.getAttributes().item(i).getNodeName().equals("Id"))
                record.setAttribute(from.getAttributes().item(i).getNodeName(), from.getAttributes().item(i).getNodeValue());
    }

    static boolean listed(String list, String id) {
        return ("," + list + ",").contains("," + id + ",");
    }

    Element need(String type, String id, int code) {
        Element e = b.find(type, id);
        if (e == null)
            throw new Backend.Fault(code, type + " " + id + " not found");
        return e;
    }

    /** A task's barcodes: those it lists, else those of its template, else those of its clients. */
    boolean inTask(Element task, Element barcode) {
        if (task.getAttribute("BarcodeIds").length() > 0)
            return listed(task.getAttribute("BarcodeIds"), barcode.getAttribute("Id"));
        if (task.getAttribute("TemplateId").length() > 0)
            return task.getAttribute("TemplateId").equals(barcode.getAttribute("TemplateId"));
        Element site = b.find("Site", barcode.getAttribute("SiteId"));
        return site != null && listed(task.getAttribute("ClientIds"), site.getAttribute("ClientId"));
    }

    List<Element> sitesOf(String clientId) {
        return b.allBy("Site", "ClientId", clientId);
    }

    List<Element> barcodesOf(String clientId) {
        List<Element> list = new ArrayList<Element>();
        for (Element s : sitesOf(clientId))
            list.addAll(b.allBy("Barcode", "SiteId", s.getAttribute("Id")));
        return list;
    }

    List<Element> checkpointsOf(String clientId) {
        List<Element> list = new ArrayList<Element>();
        for (Element s : sitesOf(clientId))
            for (Element co : b.allBy("Coordinator", "SiteId", s.getAttribute("Id")))
                list.addAll(b.allBy("Checkpoint", "CoordinatorId", co.getAttribute("Id")));
        return list;
    }

    List<Element> openAlerts(Element checkpoint) {
        List<Element> list = new ArrayList<Element>();
        for (Element a : b.allBy("Alert", "CheckpointId", checkpoint.getAttribute("Id")))
            if (a.getAttribute("Status").equals("Open"))
                list.add(a);
        return list;
    }

    /** Checkpoint element (CPName CPMAC CPDesc) with its open alerts; ownDesc adds each alert's CPDesc. */
    void checkpointAlerts(Element parent, Element cp, boolean ownDesc) {
        Element e = el(parent, "Checkpoint", "CPName", cp.getAttribute("Name"), "CPMAC", cp.getAttribute("MAC"), "CPDesc", cp.getAttribute("Description"));
        Element alerts = el(e, "Alerts");
        for (Element a : openAlerts(cp)) {
            Element x = copy(alerts, "Alert", a, "Id", "Index", "Date", "Value");
            if (ownDesc)
                x.setAttribute("CPDesc", a.getAttribute("Desc"));
        }
    }

    /** Closes the alerts of an Alerts/ClosedAlerts request element; returns how many were open. */
    int closeAlerts(Element alerts, Backend.Call c, String visitId) {
        int n = 0;
        for (Element a : Backend.kids(alerts, "Alert")) {
            Element r = b.find("Alert", a.getAttribute("Id"));
            if (r == null || !r.getAttribute("Status").equals("Open"))
                continue;
            r.setAttribute("Status", a.getAttribute("Status"));
            r.setAttribute("CloseTime", a.getAttribute("Time"));
            r.setAttribute("CloseNote", a.getAttribute("Note"));
            r.setAttribute("CloseValue", a.getAttribute("Value"));
            r.setAttribute("ClosedBy", c.phone.getAttribute("Id"));
            r.setAttribute("VisitId", visitId);
            n++;
        }
        return n;
    }

    /** A language's table: its Base language's, then the Items of its File (if present), then its own Items. */
    Map<String, String> table(Element lang) throws Exception {
        Map<String, String> map = lang.hasAttribute("Base") ? table(b.find("Language", lang.getAttribute("Base"))) : new LinkedHashMap<String, String>();
        File file = new File(lang.getAttribute("File"));
        if (lang.hasAttribute("File") && file.isFile())
            put(map, Backend.parse(new String(Backend.readAll(new FileInputStream(file)), "UTF-8"), false).getElementsByTagName("Item"));
        put(map, lang.getElementsByTagName("Item"));
        return map;
    }

    private static void put(Map<String, String> map, NodeList items) {
        for (int i = 0; i < items.getLength(); i++)
            map.put(((Element) items.item(i)).getAttribute("Code"), ((Element) items.item(i)).getAttribute("Text"));
    }
}
