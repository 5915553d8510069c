// Stand-in for the app's SOAP web service and picture upload (see Backend).
package com.ixtetor.infowire.IOTApp.backend;

import org.w3c.dom.Element;

/**
 * Part of the stand-in web service (see Backend): a site's coordinators, routers and checkpoints (list, add, update,
 * delete, replace), their checks, check images and keepalives.
 */
class InstallationCalls extends Calls {
    static final String[] DEVICES = {"Coordinator", "Router", "Checkpoint"};

    InstallationCalls(Backend b) {
        super(b);
    }

    @Override
    boolean answer(Backend.Call c) throws Exception {
        switch (c.name) {
            case "GetCoordinators": {
                Element site = need("Site", in(c.req, "SiteId"), 105);
                Element coordinators = el(c.out, "Coordinators");
                Element routers = el(c.out, "Routers");
                Element checkpoints = el(c.out, "Checkpoints");
                for (Element co : b.allBy("Coordinator", "SiteId", site.getAttribute("Id"))) {
                    String id = co.getAttribute("Id");
                    copy(coordinators, "Coordinator", co, "Id", "Name", "MAC", "Sleep", "TypeId", "AreaId", "SIM", "Description", "Longitude",
                            "Latitude", "Class", "Alive").setAttribute("CPCount", String.valueOf(b.allBy("Checkpoint", "CoordinatorId", id).size()));
                    for (Element r : b.allBy("Router", "CoordinatorId", id))
                        copy(routers, "Router", r, "Id", "Name", "MAC", "AreaId", "Description", "Alive", "Power", "Class", "CoordinatorId");
                    for (Element cp : b.allBy("Checkpoint", "CoordinatorId", id))
                        copy(checkpoints, "Checkpoint", cp, "Id", "Name", "MAC", "Sleep", "TypeId", "AreaId", "Description", "Alive", "Quit",
                                "Battery", "Class", "Reading", "Retry", "CoordinatorId").setAttribute("Alerts", String.valueOf(openAlerts(cp).size()));
                }
                copyAll(c.out, "CoordinatorTypes", b.all("CoordinatorType"));
                copyAll(c.out, "CheckpointTypes", b.all("CheckpointType"));
                copyAll(c.out, "Areas", b.all("Area"));
                Element defaults = b.all("Defaults").get(0);
                for (int i = 0; i < defaults.getAttributes().getLength(); i++)
                    text(c.out, defaults.getAttributes().item(i).getNodeName(), defaults.getAttributes().item(i).getNodeValue());
                return true;
            }
            case "AddCoordinator":
                add(c, "Coordinator", "SiteId", need("Site", in(c.req, "SiteId"), 105));
                return true;
            case "AddRouter":
                add(c, "Router", "CoordinatorId", need("Coordinator", in(c.req, "CoordinatorId"), 107));
                return true;
            case "AddCheckpoint":
                add(c, "Checkpoint", "CoordinatorId", need("Coordinator", in(c.req, "CoordinatorId"), 107));
                return true;
            case "UpdateCoordinator":
            case "UpdateRouter":
            case "UpdateCheckpoint": {
                Element sent = Backend.kids(c.req, null).get(0);
                Element device = need(sent.getTagName(), sent.getAttribute("Id"), 107);
                freeMac(sent.getAttribute("MAC"), device);
                assign(device, sent);
                return true;
            }
            case "DeleteCoordinator":
            case "DeleteRouter":
            case "DeleteCheckpoint": {
                String type = c.name.substring("Delete".length());
                Element device = need(type, in(c.req, type + "Id"), 107);
                if (type.equals("Coordinator"))
                    for (String t : DEVICES)
                        for (Element child : b.allBy(t, "CoordinatorId", device.getAttribute("Id")))
                            b.remove(child);
                b.remove(device);
                return true;
            }
            case "ReplaceCheckpoint": {
                Element cp = need("Checkpoint", in(c.req, "CheckpointId"), 107);
                freeMac(in(c.req, "CheckpointNewMAC"), cp);
                cp.setAttribute("OldMAC", cp.getAttribute("MAC"));
                cp.setAttribute("MAC", in(c.req, "CheckpointNewMAC"));
                return true;
            }
            case "GetChecks":
            case "GetKeepAlive": {
                String mac = in(c.req, c.name.equals("GetChecks") ? "CheckpointMAC" : "MAC");
                if (device(mac) == null)
                    throw new Backend.Fault(104, "Device " + mac + " not found");
                Element checks = el(c.out, "Checks");
                if (c.name.equals("GetChecks"))
                    for (Element e : b.allBy("Check", "MAC", mac))
                        copy(checks, "Check", e, "Id", "Time", "Battery", "Fails", "Rssi", "RSSIColor", "Cpv", "SensorLevel", "SensorCounter", "Class");
                else
                    for (Element e : b.allBy("Keepalive", "MAC", mac))
                        copy(checks, "Keepalive", e, "Id", "Time", "Battery", "Fails", "Rssi", "RSSIColor", "Cpv", "Class", "Parent", "MoreInfo");
                return true;
            }
            case "GetCheckImage": {
                Element picture = b.find("Picture", need("Check", in(c.req, "CheckId"), 107).getAttribute("PicId"));
                if (picture == null)
                    throw new Backend.Fault(108, "No image for check " + in(c.req, "CheckId"));
                text(c.out, "Image", picture.getTextContent());
                return true;
            }
        }
        return false;
    }

    /** A new device from the request's element of that type, under its parent (site or coordinator); answers its Id. */
    private void add(Backend.Call c, String type, String parentAttr, Element parent) {
        Element sent = (Element) c.req.getElementsByTagName(type).item(0);
        freeMac(sent.getAttribute("MAC"), null);
        Element device = b.create(type);
        assign(device, sent);
        device.setAttribute(parentAttr, parent.getAttribute("Id"));
        el(c.out, type, "Id", device.getAttribute("Id"));
    }

    private Element device(String mac) {
        for (String type : DEVICES)
            if (b.findBy(type, "MAC", mac) != null)
                return b.findBy(type, "MAC", mac);
        return null;
    }

    private void freeMac(String mac, Element self) {
        Element other = device(mac);
        if (other != null && other != self)
            throw new Backend.Fault(106, "MAC " + mac + " is already in use by " + other.getAttribute("Name"));
    }
}
