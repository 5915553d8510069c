/*
 * Builds the XML request that uploads a visit and closes it, then reads the server's result texts
 * back. fillRequestParameters walks the Visit found in params. It writes the header fields first,
 * then four container elements for closed alerts, added barcodes, replaced barcodes and barcode
 * reports, each appended to the root even when empty. Each barcode report nests its answers,
 * selected messages and pictures. parseResponse copies five named result texts into an
 * UploadAndCloseVisitResponse, whose toString joins them for display.
 */
package com.ixtetor.infowire.IOTApp.service;

import android.text.TextUtils;

import com.ixtetor.infowire.IOTApp.model.Alert;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Choice;
import com.ixtetor.infowire.IOTApp.model.ClientCheckpoint;
import com.ixtetor.infowire.IOTApp.model.MessageAnswer;
import com.ixtetor.infowire.IOTApp.model.NewBarcodeData;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.Question;
import com.ixtetor.infowire.IOTApp.model.ReplaceBarcodeData;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.util.Utils;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Element;

public class APICallUploadAndCloseVisit extends APICall<APICallUploadAndCloseVisit.UploadAndCloseVisitResponse> {

    /**
     * Keys under which callers put the Visit and a Boolean incomplete flag; fillRequestParameters
     * reads the same literal strings.
     */
    public static final String activeVisit = "activeVisit";
    public static final String incompleteVisit = "incompleteVisit";
    @Override
    public String getCallName() {
        return "UploadAndCloseVisit";
    }

    @Override
    protected void fillRequestParameters(Map<String, Object> params, Element rootElement) {
        // Both keys are required: if either is missing the method returns before appending
        // anything, leaving the root element empty.
        if (!params.containsKey("activeVisit"))
            return;
        if (!params.containsKey("incompleteVisit"))
            return;

        // The values must be non-null: a null Visit fails on its first field access, and a null
        // Boolean fails when it is unboxed below.
        Visit activeVisit = (Visit) params.get("activeVisit");
        Boolean isIncompleteVisit = (Boolean) params.get("incompleteVisit");
        appendElementWithValue(rootElement, "VisitId", String.valueOf(activeVisit.visitId));
        appendElementWithValue(rootElement, "Code", activeVisit.visitCode == null ? "" : activeVisit.visitCode);
        appendElementWithValue(rootElement, "Note", activeVisit.visitNote == null ? "" : activeVisit.visitNote);
        // The SignaturePic element is always sent; the picture data goes in a CDATA section, and
        // empty text stands for no signature.
        if(activeVisit.signaturePic != null){
            appendElementWithCDATAValue(rootElement, "SignaturePic", activeVisit.signaturePic.getPictureString());
        }else{
            appendElementWithValue(rootElement, "SignaturePic", "");
        }

        appendElementWithValue(rootElement, "TimeStamp", Utils.getTimeStamp());
        // The incomplete flag is sent as 1 for true and 0 for false.
        appendElementWithValue(rootElement, "UncompletedTask", isIncompleteVisit ? "1" : "0");

        // SignatureName is left out entirely when null, unlike Code and Note, which fall back to
        // empty text.
        if(activeVisit.signatureName!= null)
            appendElementWithValue(rootElement, "SignatureName", activeVisit.signatureName);

        appendElementWithValue(rootElement, "EmailId", valueof(activeVisit.emailId));


        // Only alerts marked reported are collected, from every checkpoint of the visit;
        // unreported alerts are not sent.
        Element alertsElement = rootElement.getOwnerDocument().createElement("ClosedAlerts");
        for (ClientCheckpoint cc : activeVisit.clientCheckpoints) {
            for (Alert alert : cc.alerts) {
                if (alert.reported) {
                    Element alertElement = rootElement.getOwnerDocument().createElement("Alert");
                    alertElement.setAttribute("Id", String.valueOf(alert.id));
                    alertElement.setAttribute("Time", Utils.formatDateForSending(alert.reportTime));
                    alertElement.setAttribute("Note", alert.note == null ? "" : alert.note);
                    // Value is added only when a close value exists.
                    if (alert.closeValue != null)
                        alertElement.setAttribute("Value", alert.closeValue);
                    // Status is F when the alert was marked false and C otherwise.
                    alertElement.setAttribute("Status", alert.isFalse ? "F" : "C");
                    alertsElement.appendChild(alertElement);
                }
            }
        }
        // The container is appended even when no alert qualified, so the request always carries a
        // ClosedAlerts element.
        rootElement.appendChild(alertsElement);

        // Every barcode added during the visit is sent; template, site and area pass through
        // valueof to become attribute text.
        Element barcodeCreatesElement = rootElement.getOwnerDocument().createElement("AddedBarcodes");
        for (NewBarcodeData newBarcode : activeVisit.addedBarcodes) {
            Element barcodeElement = rootElement.getOwnerDocument().createElement("Barcode");
            barcodeElement.setAttribute("SerialId",  newBarcode.SerialId);
            barcodeElement.setAttribute("Name", newBarcode.name);
            barcodeElement.setAttribute("TemplateId", valueof(newBarcode.template));
            barcodeElement.setAttribute("SiteId", valueof(newBarcode.site));
            barcodeElement.setAttribute("AreaId", valueof(newBarcode.area));
            barcodeElement.setAttribute("Description", newBarcode.description);
            barcodeCreatesElement.appendChild(barcodeElement);
        }
        rootElement.appendChild(barcodeCreatesElement);

        // Each replacement is sent as a pair of serials, the old one in SerialSource and the new
        // one in SerialNew.
        Element barcodeReplacesElement = rootElement.getOwnerDocument().createElement("ReplacedBarcodes");
        for (ReplaceBarcodeData replaceBarcode : activeVisit.replacedBarcodes) {
            Element barcodeElement = rootElement.getOwnerDocument().createElement("Barcode");
            barcodeElement.setAttribute("SerialSource",  replaceBarcode.sourceSerialId);
            barcodeElement.setAttribute("SerialNew", replaceBarcode.targetSerialId);
            barcodeReplacesElement.appendChild(barcodeElement);
        }
        rootElement.appendChild(barcodeReplacesElement);

        Element barcodeReportsElement = rootElement.getOwnerDocument().createElement("BarcodeReports");
        // Only barcodes flagged isReported produce a BarcodeReport; the others are skipped with no
        // output.
        for (BarcodeData barcode : activeVisit.barcodes) {
            if (!barcode.isReported)
                continue;

            Element barcodeReportElement = rootElement.getOwnerDocument().createElement("BarcodeReport");

            appendElementWithValue(barcodeReportElement, "BarcodeId", String.valueOf(barcode.id));
            appendElementWithValue(barcodeReportElement, "Value", barcode.currentValue);
            appendElementWithValue(barcodeReportElement, "BarcodeUsed", barcode.barcodeUsed ? "1" : "0");

            // A missing report time is set to the current time on the barcode itself, so the model
            // keeps it and a repeated upload of the same object sends the same time.
            if(barcode.reportTime == null)
            {
                barcode.reportTime = new Date();
            }

            appendElementWithValue(barcodeReportElement, "TimeStamp", Utils.formatDateForSending(barcode.reportTime));

            // The scan image data and its remote id are sent only when a scan image exists.
            if (barcode.barcodeScanImage != null){
                appendElementWithCDATAValue(barcodeReportElement, "BarcodePicImage", barcode.barcodeScanImage.getPictureString());
                appendElementWithValue(barcodeReportElement, "BarcodePicId", barcode.barcodeScanImage.getPictureRemoteId());
            }

            // Longitude and Latitude are always present, as empty text when the barcode has no
            // location.
            if (barcode.barcodeLocation != null) {
                appendElementWithValue(barcodeReportElement, "Longitude", String.valueOf(barcode.barcodeLocation.longitude));
                appendElementWithValue(barcodeReportElement, "Latitude", String.valueOf(barcode.barcodeLocation.latitude));
            } else {
                appendElementWithValue(barcodeReportElement, "Longitude", "");
                appendElementWithValue(barcodeReportElement, "Latitude", "");
            }

            Element answersElement = rootElement.getOwnerDocument().createElement("Answers");
            // Only answered questions are sent.
            for (Question a : barcode.questions) {
                if (!a.isAnswered)
                    continue;

                Element answerElement = rootElement.getOwnerDocument().createElement("Answer");
                answerElement.setAttribute("QuestionId", String.valueOf(a.questionDefinition.id));
                answerElement.setAttribute("AnswerText", a.answer);
                answerElement.setAttribute("Note", a.note == null ? "" : a.note);
                answerElement.setAttribute("AnswerResId", valueof(a.responsibility));

                // MultiChoices is appended to every answer, and stays empty when choices is null
                // or none is selected.
                Element multiChoicesElement = rootElement.getOwnerDocument().createElement("MultiChoices");
                if (a.choices != null) {
                    for (Choice choice : a.choices) {
                        if (choice.selected) {
                            Element choiceElement = rootElement.getOwnerDocument().createElement("MultiChoice");
                            choiceElement.setAttribute("Id", String.valueOf(choice.choiceDefinition.id));
                            choiceElement.setAttribute("Note", choice.note == null ? "" : choice.note);
                            choiceElement.setAttribute("ResId", valueof(choice.responsibility));

                            // CatQty needs both a positive category id and a quantity. For
                            // example, catId 0 with quantity 3 sends no CatQty, while catId 4 with
                            // quantity 3 sends CatQty 3.
                            if(choice.choiceDefinition.catId > 0 && choice.catQuantity != null)
                            {
                                choiceElement.setAttribute("CatQty", choice.catQuantity);
                            }

                            multiChoicesElement.appendChild(choiceElement);
                        }
                    }
                }
                answerElement.appendChild(multiChoicesElement);

                // The answer picture is nested under its answer with its note, its remote id and
                // the CDATA image data.
                if (a.answerPicture != null) {
                    Element answerPicElement = rootElement.getOwnerDocument().createElement("AnswerPic");
                    answerPicElement.setAttribute("Note", a.answerPicture.note == null ? "" : a.answerPicture.note);
                    answerPicElement.setAttribute("AnswerPicId", a.answerPicture.getPictureRemoteId());
                    appendElementWithCDATAValue(answerPicElement, "PicImage", a.answerPicture.getPictureString());
                    answerElement.appendChild(answerPicElement);
                }

                answersElement.appendChild(answerElement);
            }
            barcodeReportElement.appendChild(answersElement);

            Element messagesElement = rootElement.getOwnerDocument().createElement("SelectedMessages");
            // One Message is written per value in the selected-messages map, in the map's
            // iteration order; the map keys are not sent.
            for (MessageAnswer messageAnswer : barcode.selectedMessages.values()) {
                Element messageElement = rootElement.getOwnerDocument().createElement("Message");
                messageElement.setAttribute("Id", String.valueOf(messageAnswer.id));
                messageElement.setAttribute("Value", messageAnswer.value == null ? "" : messageAnswer.value);
                messageElement.setAttribute("Note", messageAnswer.note == null ? "" : messageAnswer.note);
                messageElement.setAttribute("UnitId", valueof(messageAnswer.unitId));
                messageElement.setAttribute("MessageResId", valueof(messageAnswer.responsibility));

                // Here CatQty depends only on the quantity being non-null, with no category check
                // as there is for choices.
                if(messageAnswer.catQty != null)
                {
                    messageElement.setAttribute("CatQty", messageAnswer.catQty);
                }

                messagesElement.appendChild(messageElement);
            }
            barcodeReportElement.appendChild(messagesElement);

            Element picsElement = rootElement.getOwnerDocument().createElement("Pics");
            // Every picture is sent. ToScan is 1 or 0, the image data goes in a child CDATA
            // element, and PicId stays an attribute.
            for (Picture p : barcode.pictures) {
                Element picElement = rootElement.getOwnerDocument().createElement("Pic");
                picElement.setAttribute("Id", String.valueOf(p.id));
                picElement.setAttribute("Note", p.note == null ? "" : p.note);
                picElement.setAttribute("ToScan", p.toScan ? "1" : "0");
                appendElementWithCDATAValue(picElement, "PicImage", p.getPictureString());
                picElement.setAttribute("PicId", p.getPictureRemoteId());
                picsElement.appendChild(picElement);
            }
            barcodeReportElement.appendChild(picsElement);

            barcodeReportsElement.appendChild(barcodeReportElement);
        }
        rootElement.appendChild(barcodeReportsElement);
    }

    @Override
    public UploadAndCloseVisitResponse parseResponse(Element bodyElement) {
        UploadAndCloseVisitResponse result = new UploadAndCloseVisitResponse();
        result.visitResultText = XE(bodyElement, "VisitResultText");
        result.alertResultText = XE(bodyElement, "AlertResultText");
        result.addResultText =  XE(bodyElement, "AddResultText");

        result.replaceResultText =  XE(bodyElement, "ReplaceResultText");

        result.moveResultText = XE(bodyElement, "MoveResultText");

        return result;
    }


    /**
     * An inner, non-static class, so it is created from an instance of the call; it holds the
     * server's result texts.
     */
    public class UploadAndCloseVisitResponse {
        public String visitResultText;
        public String alertResultText;
        public String addResultText;
        public String replaceResultText;
        public String moveResultText;
        /**
         * Set by APICallUploadDraftVisit; parseResponse in this class leaves it null.
         */
        public String draftVisitUrl;

        public String toString()
        {
            // Joins four texts with CRLF and adds the move text on a new line only when it is
            // non-empty; null fields print as null. For example, OK, Done, empty, empty and a null
            // move text give OK, CRLF, Done, CRLF, CRLF.
            return visitResultText + "\r\n" + alertResultText + "\r\n" + addResultText + "\r\n" + replaceResultText +  (TextUtils.isEmpty(moveResultText) ? "" : ("\r\n" + moveResultText ));
        }
    }
}
