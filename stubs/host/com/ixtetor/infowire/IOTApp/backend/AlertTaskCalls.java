// Stand-in for the app's SOAP web service and picture upload (see Backend).
package com.ixtetor.infowire.IOTApp.backend;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Part of the stand-in web service (see Backend): open alerts and closing them, tasks (lists, count, data for a new
 * task, creating one).
 */
class AlertTaskCalls extends Calls {

    AlertTaskCalls(Backend b) {
        super(b);
    }

    @Override
    boolean answer(Backend.Call c) throws Exception {
        switch (c.name) {
            case "GetAlertsByClient": {
                Element client = need("Client", in(c.req, "ClientId"), 105);
                Element open = el(c.out, "OpenAlerts");
                for (Element cp : checkpointsOf(client.getAttribute("Id")))
                    checkpointAlerts(open, cp, false);
                return true;
            }
            case "GetAlertsByMAC": {
                Element cp = b.findBy("Checkpoint", "MAC", in(c.req, "CheckpointMAC"));
                if (cp == null)
                    throw new Backend.Fault(104, "Checkpoint " + in(c.req, "CheckpointMAC") + " not found");
                checkpointAlerts(el(c.out, "OpenAlerts"), cp, false);
                return true;
            }
            case "CloseAlerts":
                closeAlerts((Element) c.req.getElementsByTagName("Alerts").item(0), c, "");
                return true;
            case "GetTasks":
            case "GetTasksByBarcode": {
                Element barcode = null;
                if (c.name.equals("GetTasksByBarcode")) {
                    String id = in(c.req, "BarcodeId");
                    barcode = id != null && !id.equals("-1") ? b.find("Barcode", id)
                            : in(c.req, "BarcodeSerial") == null || in(c.req, "BarcodeSerial").isEmpty() ? null : b.findBy("Barcode", "Serial", in(c.req, "BarcodeSerial"));
                }
                Element tasks = el(c.out, "Tasks");
                for (Element task : tasksFor(c.phone)) {
                    if (c.name.equals("GetTasksByBarcode") && (barcode == null || !inTask(task, barcode)))
                        continue;
                    Element t = copy(tasks, "Task", task, "Id", "Name", "Type", "Template", "FromDate", "ToDate", "ClientGroupName", "Description", "Info");
                    Element clients = el(t, "ClientGroup");
                    for (String id : task.getAttribute("ClientIds").split(","))
                        if (b.find("Client", id) != null)
                            text(clients, "Client", b.find("Client", id).getAttribute("Name"));
                    Element group = b.find("UserGroup", task.getAttribute("UserGroupId"));
                    if (group != null) {
                        Element users = copy(t, "UserGroup", group, "Name");
                        for (Element u : Backend.kids(group, "User"))
                            copy(users, "User", u, "Name");
                    }
                }
                return true;
            }
            case "GetTasksCount":
                // "*" while this phone has a visit open, since a count above 0 makes the app drop its open visit
                text(c.out, "TasksCount", openVisit(c.phone) ? "*" : String.valueOf(tasksFor(c.phone).size()));
                return true;
            case "GetDataForCreateTask":
                createTaskLists(c, need("Client", in(c.req, "ClientId"), 105).getAttribute("Id"));
                return true;
            case "GetVisitDataForCreateTask": {
                Element visit = need("Visit", in(c.req, "VisitId"), 101);
                Element client = b.find("Client", visit.getAttribute("ClientId"));
                Element task = b.find("Task", visit.getAttribute("TaskId"));
                createTaskLists(c, client.getAttribute("Id"));
                text(c.out, "ClientId", client.getAttribute("Id"));
                text(c.out, "ClientName", client.getAttribute("Name"));
                text(c.out, "TaskName", task == null ? "" : task.getAttribute("Name"));
                text(c.out, "OrgTaskId", task == null ? "0" : task.getAttribute("Id"));
                text(c.out, "FromDate", task == null ? "" : task.getAttribute("FromDate"));
                text(c.out, "ToDate", task == null ? "" : task.getAttribute("ToDate"));
                text(c.out, "TaskReminder", task == null ? "" : task.getAttribute("Reminder"));
                text(c.out, "TaskDesc", task == null ? "" : task.getAttribute("Description"));
                boolean template = task != null && task.getAttribute("TemplateId").length() > 0;
                text(c.out, "BarTemplateId", template ? task.getAttribute("TemplateId") : "");
                text(c.out, "BarcodeId", template ? "" : visit.getAttribute("BarcodeId"));
                return true;
            }
            case "UploadAndCreateTask": {
                Element client = need("Client", in(c.req, "ClientId"), 105);
                Element group = need("UserGroup", in(c.req, "UserGroupId"), 111);
                Element template = b.find("Template", in(c.req, "BarTemplateId"));
                Element task = b.create("Task");
                task.setAttribute("Name", in(c.req, "TaskName"));
                task.setAttribute("Type", in(c.req, "OrgTaskId").length() > 0 ? "Follow-up" : "Ad hoc");
                task.setAttribute("Template", template == null ? "" : template.getAttribute("Name"));
                task.setAttribute("TemplateId", in(c.req, "BarTemplateId"));
                task.setAttribute("BarcodeIds", in(c.req, "BarcodeId"));
                task.setAttribute("FromDate", in(c.req, "FromDate"));
                task.setAttribute("ToDate", in(c.req, "ToDate"));
                task.setAttribute("ClientIds", client.getAttribute("Id"));
                task.setAttribute("ClientGroupName", client.getAttribute("Name"));
                task.setAttribute("UserGroupId", group.getAttribute("Id"));
                task.setAttribute("Description", in(c.req, "TaskDesc") == null ? "" : in(c.req, "TaskDesc"));
                task.setAttribute("Reminder", in(c.req, "TaskReminder") == null ? "" : in(c.req, "TaskReminder"));
                task.setAttribute("OrgTaskId", in(c.req, "OrgTaskId"));
                task.setAttribute("Info", String.valueOf(c.req.getElementsByTagName("InfoItem").getLength()));
                task.setAttribute("Status", "Open");
                task.setAttribute("CreatedBy", c.phone.getAttribute("Id"));
                b.keep(task, (Element) c.req.getElementsByTagName("InfoItems").item(0));
                text(c.out, "TaskCreateResultText", "Task " + task.getAttribute("Id") + " created: " + task.getAttribute("Name"));
                return true;
            }
        }
        return false;
    }

    /** Open tasks of the phone's user group. */
    private List<Element> tasksFor(Element phone) {
        List<Element> list = new ArrayList<Element>();
        for (Element task : b.allBy("Task", "Status", "Open"))
            if (task.getAttribute("UserGroupId").equals(phone.getAttribute("UserGroupId")))
                list.add(task);
        return list;
    }

    private boolean openVisit(Element phone) {
        for (Element visit : b.allBy("Visit", "PhoneId", phone.getAttribute("Id")))
            if (visit.getAttribute("Status").equals("Open"))
                return true;
        return false;
    }

    private void createTaskLists(Backend.Call c, String clientId) {
        Element groups = el(c.out, "UserGroups");
        for (Element g : b.all("UserGroup"))
            copy(groups, "UserGroup", g, "Id", "Name");
        Element templates = el(c.out, "BarcodeTemplates");
        for (Element t : b.all("Template"))
            copy(templates, "Template", t, "Id", "Name");
        Element barcodes = el(c.out, "Barcodes");
        for (Element barcode : barcodesOf(clientId))
            copy(barcodes, "Barcode", barcode, "Id", "Name");
    }
}
