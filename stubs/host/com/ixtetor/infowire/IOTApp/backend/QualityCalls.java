// Stand-in for the app's SOAP web service and picture upload (see Backend).
package com.ixtetor.infowire.IOTApp.backend;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the stand-in web service (see Backend): clients, sites, barcodes and visits (create, last visit, draft,
 * close, delete), navigation and barcode moves.
 */
class QualityCalls extends Calls {

    QualityCalls(Backend b) {
        super(b);
    }

    @Override
    boolean answer(Backend.Call c) throws Exception {
        switch (c.name) {
            case "GetClientsWithSites": {
                Element task = in(c.req, "TaskId") == null ? null : need("Task", in(c.req, "TaskId"), 110);
                Element clients = el(c.out, "Clients");
                for (Element client : b.all("Client")) {
                    String id = client.getAttribute("Id");
                    if (task != null && !listed(task.getAttribute("ClientIds"), id))
                        continue;
                    int alerts = 0;
                    for (Element cp : checkpointsOf(id))
                        alerts += openAlerts(cp).size();
                    Element e = copy(clients, "Client", client, "Id", "Name");
                    e.setAttribute("AlertsCount", String.valueOf(alerts));
                    // a client without any site gets no Sites node
                    Element sites = sitesOf(id).isEmpty() ? null : el(e, "Sites");
                    for (Element site : sitesOf(id))
                        if (task == null || siteInTask(task, site))
                            copy(sites, "Site", site, "Id", "Name", "HasMap");
                }
                return true;
            }
            case "GetSiteBarcodes": {
                Element site = need("Site", in(c.req, "SiteId"), 105);
                String taskId = in(c.req, "TaskId");
                Element task = taskId == null || taskId.equals("0") ? null : need("Task", taskId, 110);
                text(c.out, "ClientName", b.find("Client", site.getAttribute("ClientId")).getAttribute("Name"));
                text(c.out, "SiteName", site.getAttribute("Name"));
                Element barcodes = el(c.out, "Barcodes");
                for (Element barcode : b.allBy("Barcode", "SiteId", site.getAttribute("Id")))
                    if (task == null || inTask(task, barcode))
                        copy(barcodes, "Barcode", barcode, "Id", "Name", "Description", "CloseVisit", "Mandatory");
                return true;
            }
            case "CreateAndDownloadNormalizedData": {
                Element barcode = barcode(in(c.req, "BarcodeId"), in(c.req, "BarcodeSerial"));
                if (barcode == null)
                    throw new Backend.Fault(103, "Barcode not found");
                String clientId = b.find("Site", barcode.getAttribute("SiteId")).getAttribute("ClientId");
                Element client = b.find("Client", clientId);
                String taskId = in(c.req, "TaskId") == null ? "0" : in(c.req, "TaskId");
                Element task = taskId.equals("0") ? null : need("Task", taskId, 110);
                Element visit = b.create("Visit");
                visit.setAttribute("PhoneId", c.phone.getAttribute("Id"));
                visit.setAttribute("ClientId", clientId);
                visit.setAttribute("TaskId", taskId);
                visit.setAttribute("BarcodeId", barcode.getAttribute("Id"));
                visit.setAttribute("Status", "Open");
                visit.setAttribute("Opened", in(c.req, "TimeStamp"));
                text(c.out, "VisitId", visit.getAttribute("Id"));
                text(c.out, "ClientId", clientId);
                text(c.out, "TaskName", task == null ? "" : task.getAttribute("Name"));
                text(c.out, "ClientName", client.getAttribute("Name"));
                text(c.out, "VisitSignature", client.getAttribute("Signature"));
                text(c.out, "VisitSignatureText", client.getAttribute("SignatureText"));
                Element sites = el(c.out, "Sites");
                for (Element site : sitesOf(clientId))
                    copy(sites, "Site", site, "Id", "Name", "HasMap");
                copyAll(c.out, "Areas", b.all("Area"));
                copyAll(c.out, "Responsibilities", b.all("Responsibility"));
                copyAll(c.out, "ScaleIntervals", b.all("Scale"));
                copyAll(c.out, "MessageGroups", b.all("MessageGroup"));
                copyAll(c.out, "AuditQuestions", b.all("Audit"));
                Element barcodes = el(c.out, "Barcodes");
                for (Element e : barcodesOf(clientId))
                    copy(barcodes, "Barcode", e, "Id", "Name", "SiteId", "AreaId", "Type", "Description", "CloseVisit", "Mandatory",
                            "SaveBarcodePic", "LastVisitData", "AnalyzeBarcode", "Info", "Brand", "Score", "DefaultValue", "Serial",
                            "ScaleId", "MessageGroupId", "AuditId");
                copyAll(c.out, "MeasurUnits", b.all("Unit"));
                copyAll(c.out, "Emails", b.all("Email"));
                Element alerts = el(c.out, "ClientAlerts");
                for (Element cp : checkpointsOf(clientId))
                    checkpointAlerts(alerts, cp, true);
                copyAll(c.out, "Templates", b.all("Template"));
                copyAll(c.out, "CatalogItems", b.all("CatalogItem"));
                return true;
            }
            case "GetLastVisit":
                lastVisit(c, in(c.req, "BarcodeId"));
                return true;
            case "UploadAndCloseVisit":
            case "UploadDraftVisit": {
                Element visit = need("Visit", in(c.req, "VisitId"), 101);
                if (!visit.getAttribute("Status").equals("Open"))
                    throw new Backend.Fault(102, "Visit " + visit.getAttribute("Id") + " is not open");
                for (Element old : Backend.kids(visit, null))
                    b.remove(old);
                if (c.name.equals("UploadDraftVisit")) {
                    b.keep(visit, c.req);
                    visit.setAttribute("Drafts", String.valueOf(Integer.parseInt("0" + visit.getAttribute("Drafts")) + 1));
                    text(c.out, "DraftVisitUrl", b.url("/draft?VisitId=" + visit.getAttribute("Id")));
                } else
                    close(c, visit);
                return true;
            }
            case "DeleteVisit": {
                Element visit = need("Visit", in(c.req, "VisitId"), 101);
                if (!visit.getAttribute("Status").equals("Open"))
                    throw new Backend.Fault(102, "Visit " + visit.getAttribute("Id") + " is not open");
                visit.setAttribute("Status", "Deleted");
                text(c.out, "ResultCode", "SV1001");
                return true;
            }
            case "GetClientNavigate": {
                Element client;
                if ("T".equals(in(c.req, "InputType")))
                    client = b.find("Client", need("Task", in(c.req, "InputId"), 110).getAttribute("ClientIds").split(",")[0]);
                else
                    client = need("Client", in(c.req, "InputId"), 105);
                text(c.out, "ClientId", client.getAttribute("Id"));
                text(c.out, "ClientName", client.getAttribute("Name"));
                text(c.out, "ClientLon", client.getAttribute("Lon"));
                text(c.out, "ClientLat", client.getAttribute("Lat"));
                text(c.out, "ClientAddress", client.getAttribute("Address"));
                text(c.out, "ClientCity", client.getAttribute("City"));
                return true;
            }
            case "GetClientsToMoveBarcodes": {
                Element barcode = need("Barcode", in(c.req, "BarcodeIdToMove"), 103);
                Element clients = el(c.out, "Clients");
                for (Element client : b.all("Client")) {
                    List<Element> sites = new ArrayList<Element>();
                    for (Element site : sitesOf(client.getAttribute("Id")))
                        if (!site.getAttribute("Id").equals(barcode.getAttribute("SiteId")))
                            sites.add(site);
                    if (sites.isEmpty())
                        continue;
                    Element list = el(copy(clients, "Client", client, "Id", "Name"), "Sites");
                    for (Element site : sites)
                        copy(list, "Site", site, "Id", "Name");
                }
                return true;
            }
            case "MoveBarcode": {
                Element barcode = need("Barcode", in(c.req, "BarcodeIdToMove"), 103);
                Element site = need("Site", in(c.req, "SelectedSite"), 105);
                Element move = b.create("Move");
                move.setAttribute("BarcodeId", barcode.getAttribute("Id"));
                move.setAttribute("FromSiteId", barcode.getAttribute("SiteId"));
                move.setAttribute("ToSiteId", site.getAttribute("Id"));
                move.setAttribute("VisitId", in(c.req, "VisitId") == null ? "" : in(c.req, "VisitId"));
                move.setAttribute("PhoneId", c.phone.getAttribute("Id"));
                barcode.setAttribute("SiteId", site.getAttribute("Id"));
                c.status = "Barcode " + barcode.getAttribute("Name") + " moved to " + site.getAttribute("Name");
                return true;
            }
        }
        return false;
    }

    /** By id, or by serial when the id is -1 or missing. */
    private Element barcode(String id, String serial) {
        if (id != null && !id.equals("-1"))
            return b.find("Barcode", id);
        return serial == null || serial.isEmpty() ? null : b.findBy("Barcode", "Serial", serial);
    }

    private boolean siteInTask(Element task, Element site) {
        for (Element barcode : b.allBy("Barcode", "SiteId", site.getAttribute("Id")))
            if (inTask(task, barcode))
                return true;
        return false;
    }

    /** Keeps what the app sent under the visit, then applies closed alerts, added and replaced barcodes. */
    private void close(Backend.Call c, Element visit) {
        String id = visit.getAttribute("Id");
        for (Element e : Backend.kids(c.req, null))
            b.keep(visit, e);
        visit.setAttribute("Status", "Closed");
        visit.setAttribute("Closed", in(c.req, "TimeStamp"));
        visit.setAttribute("UncompletedTask", in(c.req, "UncompletedTask"));
        int alerts = closeAlerts((Element) c.req.getElementsByTagName("ClosedAlerts").item(0), c, id);
        int added = 0, replaced = 0;
        for (Element e : Backend.kids((Element) c.req.getElementsByTagName("AddedBarcodes").item(0), "Barcode")) {
            if (b.findBy("Barcode", "Serial", e.getAttribute("SerialId")) != null)
                continue;
            Element barcode = b.create("Barcode");
            barcode.setAttribute("Serial", e.getAttribute("SerialId"));
            for (String n : new String[] {"Name", "TemplateId", "SiteId", "AreaId", "Description"})
                if (e.getAttribute(n).length() > 0)
                    barcode.setAttribute(n, e.getAttribute(n));
            barcode.setAttribute("VisitId", id);
            added++;
        }
        for (Element e : Backend.kids((Element) c.req.getElementsByTagName("ReplacedBarcodes").item(0), "Barcode")) {
            Element barcode = b.findBy("Barcode", "Serial", e.getAttribute("SerialSource"));
            if (barcode != null && b.findBy("Barcode", "Serial", e.getAttribute("SerialNew")) == null) {
                barcode.setAttribute("Serial", e.getAttribute("SerialNew"));
                replaced++;
            }
        }
        Element task = b.find("Task", visit.getAttribute("TaskId"));
        if (task != null && "0".equals(in(c.req, "UncompletedTask")))
            task.setAttribute("Status", "Done");
        int moved = b.allBy("Move", "VisitId", id).size();
        text(c.out, "VisitResultText", "Visit " + id + " closed, " + c.req.getElementsByTagName("BarcodeReport").getLength() + " barcode(s) reported");
        text(c.out, "AlertResultText", alerts + " alert(s) closed");
        text(c.out, "AddResultText", added + " barcode(s) added");
        text(c.out, "ReplaceResultText", replaced + " barcode(s) replaced");
        text(c.out, "MoveResultText", moved == 0 ? "" : moved + " barcode(s) moved");
    }

    /** The barcode's report in the latest closed visit, as GetLastVisit gives it back. */
    private void lastVisit(Backend.Call c, String barcodeId) throws Exception {
        Element report = null;
        for (Element visit : b.allBy("Visit", "Status", "Closed"))
            for (Element r : Backend.kids((Element) visit.getElementsByTagName("BarcodeReports").item(0), "BarcodeReport"))
                if (in(r, "BarcodeId").equals(barcodeId))
                    report = r;
        if (report == null)
            throw new Backend.Fault(109, "No earlier visit of barcode " + barcodeId);
        String time = in(report, "TimeStamp");
        // the app shows the first 8 characters: the date, as dd/MM/yy
        if (time.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d.*"))
            time = time.substring(8, 10) + "/" + time.substring(5, 7) + "/" + time.substring(2, 4) + " " + time.substring(11, 16);
        for (String tag : new String[] {"Value", "BarcodeUsed", "TimeStamp", "Longitude", "Latitude"})
            text(c.out, tag, tag.equals("TimeStamp") ? time : in(report, tag));
        List<String> yes = new ArrayList<String>();
        yes.add("yes");
        for (Element lang : b.all("Language"))
            yes.add(String.valueOf(table(lang).get("AD1018")).toLowerCase());
        Element answers = el(c.out, "Answers");
        for (Element a : Backend.kids((Element) report.getElementsByTagName("Answers").item(0), "Answer")) {
            String text = a.getAttribute("AnswerText");
            Element q = question(a.getAttribute("QuestionId"));
            if (q != null && q.getAttribute("Type").equalsIgnoreCase("y"))
                text = yes.contains(text.toLowerCase()) ? "yes" : "no";
            Element answer = el(answers, "Answer", "QuestionId", a.getAttribute("QuestionId"), "AnswerText", text, "Note", a.getAttribute("Note"));
            Element choices = el(answer, "MultiChoices");
            for (Element m : Backend.kids((Element) a.getElementsByTagName("MultiChoices").item(0), "MultiChoice"))
                copy(choices, "MultiChoice", m, "Id", "Note");
            NodeList pic = a.getElementsByTagName("AnswerPic");
            Element answerPic = el(answer, "AnswerPic", "Note", pic.getLength() == 0 ? "" : ((Element) pic.item(0)).getAttribute("Note"));
            if (pic.getLength() > 0 && image((Element) pic.item(0), "AnswerPicId").length() > 0)
                text(answerPic, "PicImage", image((Element) pic.item(0), "AnswerPicId"));
        }
        Element messages = el(c.out, "SelectedMessages");
        for (Element m : Backend.kids((Element) report.getElementsByTagName("SelectedMessages").item(0), "Message"))
            copy(messages, "Message", m, "Id", "Value", "Note", "UnitId");
        Element pics = el(c.out, "Pics");
        for (Element p : Backend.kids((Element) report.getElementsByTagName("Pics").item(0), "Pic"))
            if (image(p, "PicId").length() > 0)
                text(copy(pics, "Pic", p, "Note", "ToScan"), "PicImage", image(p, "PicId"));
    }

    /** Inline PicImage text, else the uploaded picture named by the id attribute. */
    private String image(Element e, String idAttr) {
        String inline = in(e, "PicImage");
        if (inline != null && inline.trim().length() > 0)
            return inline.trim();
        Element picture = b.find("Picture", e.getAttribute(idAttr));
        return picture == null ? "" : picture.getTextContent();
    }

    private Element question(String id) {
        for (Element audit : b.all("Audit"))
            for (Element q : Backend.kids(audit, "Question"))
                if (q.getAttribute("Id").equals(id))
                    return q;
        return null;
    }
}
