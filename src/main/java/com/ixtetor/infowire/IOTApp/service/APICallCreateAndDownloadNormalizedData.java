/*
 * Builds the request for the CreateAndDownloadNormalizedData call from optional barcode, task and
 * serial keys plus a timestamp, and turns the XML reply into a fully populated Visit.
 * parseResponse first reads the lookup sections (sites, areas, scale intervals, message groups and
 * audit questions) into local maps keyed by Id. It then walks the Barcodes section and resolves
 * each barcode's SiteId, AreaId, ScaleId and AuditId against those maps, so the lookup sections
 * must be parsed before the barcodes. Alerts, templates and catalog items follow as independent
 * sections, and the visit's start date and its empty added and replaced barcode lists are set
 * last.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.Alert;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.CatalogItem;
import com.ixtetor.infowire.IOTApp.model.ChoiceDefinition;
import com.ixtetor.infowire.IOTApp.model.ClientCheckpoint;
import com.ixtetor.infowire.IOTApp.model.Interval;
import com.ixtetor.infowire.IOTApp.model.MessageDefinition;
import com.ixtetor.infowire.IOTApp.model.MessageGroup;
import com.ixtetor.infowire.IOTApp.model.Question;
import com.ixtetor.infowire.IOTApp.model.QuestionDefinition;
import com.ixtetor.infowire.IOTApp.model.Scale;
import com.ixtetor.infowire.IOTApp.model.Site;
import com.ixtetor.infowire.IOTApp.model.Template;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallCreateAndDownloadNormalizedData extends APICall<Visit>
{
    /**
     * Keys the caller puts into the parameters map. Each key that is present adds one child
     * element to the request, and a missing key is simply left out of the message.
     */
    public static final String barcodeId = "barcodeId";
    public static final String taskId = "taskId";
    public static final String barcodeSerial = "barcodeSerial";

    @Override
    protected void fillRequestParameters(Map<String,Object> parameters, Element messageNode) {
        // barcodeId is cast to String, so the caller must store it as a String; any other type
        // throws ClassCastException here.
        if (parameters.containsKey(barcodeId)) {
            appendElementWithValue(messageNode, "BarcodeId", (String) parameters.get(barcodeId));
        }
        
        if (parameters.containsKey(taskId)) {
            // taskId goes through toString, so either an Integer or a String works, but a key
            // mapped to null would throw NullPointerException.
            appendElementWithValue(messageNode, "TaskId", parameters.get(taskId).toString());
        }

        if (parameters.containsKey(barcodeSerial)) {
            appendElementWithValue(messageNode, "BarcodeSerial", (String)parameters.get(barcodeSerial));
        }
        
        // TimeStamp is appended on every call, even when none of the optional keys is present.
        appendElementWithValue(messageNode, "TimeStamp", Utils.getTimeStamp());
    }

    @Override
    public Visit parseResponse(Element rootElement) {
        Visit visit = new Visit();
        
        // A reply without VisitId is treated as a failed download: a RuntimeException carrying the
        // string-table text for code ML2001 is thrown before any field is filled.
        if (!hasNodeForName(rootElement, "VisitId")) {
            throw new RuntimeException(StringTableManager.stringForCode("ML2001"));
        }
        
        // VisitId and ClientId go through Integer.parseInt, so a non-numeric or empty value throws
        // NumberFormatException and aborts the whole parse.
        visit.visitId = Integer.parseInt(XE(rootElement, "VisitId"));
        visit.clientId = Integer.parseInt(XE(rootElement, "ClientId"));
        visit.taskName = XE(rootElement, "TaskName");
        visit.clientName = XE(rootElement, "ClientName");
        
        String visitSignature = XE(rootElement, "VisitSignature");
        // Only "m" (in any case) makes the signature Mandatory; an empty value or any other value
        // falls to Optional.
        if (visitSignature.equalsIgnoreCase("m")) {
            visit.visitSignatureType = Visit.VisitSignatureType.Mandatory;
        } else {
            visit.visitSignatureType = Visit.VisitSignatureType.Optional;
        }
        
        visit.visitSignatureText = XE(rootElement, "VisitSignatureText");
        
        // Holds site names by Id so the barcode loop can store a site name instead of the numeric
        // SiteId. It stays empty when there is no Sites section, and visit.sites then stays
        // unassigned.
        Map<Integer, String> sitesNamesById = new HashMap<Integer, String>();
        
        if (hasNodeForName(rootElement, "Sites")) {
            NodeList sites = NodeForName(rootElement, "Sites").getChildNodes();
            visit.sites = new ArrayList<Site>();
            
            for (int i=0; i<sites.getLength(); i++) {
                Site site = new Site();
                // Every child is cast to Element, so the Sites node must hold only element
                // children; a text node such as indentation whitespace would throw
                // ClassCastException. The same holds for every child list cast in this method.
                Element node = (Element) sites.item(i);
                
                site.id = Integer.valueOf(node.getAttribute("Id"));
                site.name = node.getAttribute("Name");
                site.hasMap = node.getAttribute("HasMap").equalsIgnoreCase("1");
                
                visit.sites.add(site);
                // With duplicate Ids the list keeps both sites, but the map keeps only the name of
                // the later one.
                sitesNamesById.put(site.id, site.name);
            }
        }
        
        Map<Integer, String> areasNamesById = new HashMap<Integer, String>();
        // areasNamesById is handed to the helper and is read afterwards only by the barcode AreaId
        // lookup.
        visit.areas = buildGenericListAndMapForName(rootElement, "Areas", areasNamesById);
        visit.responsibilities = buildGenericListForName(rootElement, "Responsibilities");
        
        // Barcode Scales
        Map<Integer, Scale> scalesById = new HashMap<Integer, Scale>();
        // Scales are collected only into scalesById and never go onto the visit directly; a
        // barcode reaches its scale through ScaleId further down.
        if (hasNodeForName(rootElement, "ScaleIntervals")) {
            NodeList scaleIntervals = NodeForName(rootElement, "ScaleIntervals").getChildNodes();
            
            for (int i=0; i<scaleIntervals.getLength(); i++) {
                Scale scale = new Scale();
                Element node = (Element) scaleIntervals.item(i);
                
                scale.id = Integer.valueOf(node.getAttribute("Id"));
                // ValueType "i" selects integer and "f" selects float, in any case; any other
                // value leaves scaleValueType as the Scale had it after construction.
                if (node.getAttribute("ValueType").equalsIgnoreCase("i")) {
                    scale.scaleValueType = BarcodeData.ScaleValueType.integerValue;
                }
                
                if (node.getAttribute("ValueType").equalsIgnoreCase("f")) {
                    scale.scaleValueType = BarcodeData.ScaleValueType.floatValue;
                }
                
                scale.scaleName = node.getAttribute("Name");

                // HighRange and LowRange are optional. An absent or empty attribute leaves the
                // field untouched instead of passing an empty string to Float.valueOf, which would
                // throw NumberFormatException. The same guard is used for every optional numeric
                // attribute below.
                if (node.hasAttribute("HighRange") && node.getAttribute("HighRange").length() > 0) {
                    scale.highRange = Float.valueOf(node.getAttribute("HighRange"));
                }

                if (node.hasAttribute("LowRange") && node.getAttribute("LowRange").length() > 0) {
                    scale.lowRange = Float.valueOf(node.getAttribute("LowRange"));
                }

                scale.scaleIntervals = new ArrayList<Interval>();
                NodeList intervals = node.getChildNodes();

                for (int j=0; j<intervals.getLength(); j++) {
                    Element interval = (Element) intervals.item(j);
                    Interval intObj = new Interval();

                    intObj.name = interval.getAttribute("Name");
                    // From and To are not guarded, so every interval must carry both as numbers,
                    // for example From="0" To="10.5".
                    intObj.from = Float.valueOf(interval.getAttribute("From"));
                    intObj.to = Float.valueOf(interval.getAttribute("To"));

                    intObj.color = interval.getAttribute("Color");
                    
                    scale.scaleIntervals.add(intObj);
                }
                
                scalesById.put(scale.id, scale);
            }
        }
        
        // Message additional parameters
        Map<Integer, MessageGroup> messageGroupsMap = new HashMap<Integer, MessageGroup>();
        // Each group element's children become MessageDefinition entries in document order. The
        // whole map is stored on the visit, and barcodes keep only the group Id to look into it.
        if (hasNodeForName(rootElement, "MessageGroups")) {
            NodeList messageGroups = NodeForName(rootElement, "MessageGroups").getChildNodes();
            for (int i=0; i<messageGroups.getLength(); i++) {
                Element messagesElement = (Element) messageGroups.item(i);
                MessageGroup messageGroup = new MessageGroup();
                NodeList groupNode = messagesElement.getChildNodes();
                
                for (int j=0; j<groupNode.getLength(); j++) {
                    MessageDefinition currentMessage = new MessageDefinition();
                    Element messageDefinitionElement = (Element) groupNode.item(j);
                    
                    currentMessage.id = Integer.valueOf(messageDefinitionElement.getAttribute("Id"));
                    currentMessage.text = messageDefinitionElement.getAttribute("Name");
                    currentMessage.guid = messageDefinitionElement.getAttribute("guid");
                    
                    if (messageDefinitionElement.hasAttribute("CatId") && messageDefinitionElement.getAttribute("CatId").length() > 0) {
                        currentMessage.catId = Integer.valueOf(messageDefinitionElement.getAttribute("CatId"));
                    }
                    
                    messageGroup.add(currentMessage);
                }
                
                // Each group is keyed by its own Id attribute, so a repeated Id replaces the
                // earlier group in the map.
                messageGroupsMap.put(Integer.valueOf(messagesElement.getAttribute("Id")), messageGroup);
            }
        }
        visit.messageGroupsMap = messageGroupsMap;
        
        Map<Integer, List<QuestionDefinition>> auditQuestionsById = new HashMap<Integer, List<QuestionDefinition>>();
        // Question lists are keyed by the audit element's Id and stay local. Barcodes reach them
        // through AuditId below, so this section must be parsed before Barcodes.
        if (hasNodeForName(rootElement, "AuditQuestions")) {
            NodeList auditQuestionsNodeList = NodeForName(rootElement, "AuditQuestions").getChildNodes();
            
            for (int i=0; i<auditQuestionsNodeList.getLength(); i++) {
                Element auditElem = (Element) auditQuestionsNodeList.item(i);
                List<QuestionDefinition> auditQuestionList = new ArrayList<QuestionDefinition>();
                
                NodeList questionNodes = auditElem.getChildNodes();
                
                for (int j=0; j<questionNodes.getLength(); j++) {
                    Element questionElem = (Element) questionNodes.item(j);
                    QuestionDefinition questionDefinition = new QuestionDefinition();
                    
                    questionDefinition.id = Integer.valueOf(questionElem.getAttribute("Id"));
                    questionDefinition.index = Integer.valueOf(questionElem.getAttribute("Index"));
                    questionDefinition.body = questionElem.getAttribute("Body");
                    questionDefinition.description = questionElem.getAttribute("Desc");
                    
                    // Type is a letter code mapped by Question.questionTypeByLetter; Mandatory
                    // counts as true only for "y" in any case.
                    questionDefinition.questionType = Question.questionTypeByLetter(questionElem.getAttribute("Type"));
                    
                    questionDefinition.mandatory = questionElem.getAttribute("Mandatory").equalsIgnoreCase("y");
                    
                    if (questionElem.hasAttribute("HighNum") && questionElem.getAttribute("HighNum").length() > 0) {
                        questionDefinition.highNum = Float.valueOf(questionElem.getAttribute("HighNum"));
                    }
                    
                    if (questionElem.hasAttribute("LowNum") && questionElem.getAttribute("LowNum").length() > 0) {
                        questionDefinition.lowNum = Float.valueOf(questionElem.getAttribute("LowNum"));
                    }
                    
                    // Choices is read without a presence check, so every question element is
                    // expected to contain a Choices child, even an empty one.
                    Element choicesElem = NodeForName(questionElem, "Choices");
                    
                    NodeList choices = choicesElem.getChildNodes();
                    
                    // With an empty Choices element, choiceDefinitions is not assigned here and
                    // keeps whatever value the QuestionDefinition was constructed with.
                    if (choices.getLength() > 0) {
                        questionDefinition.choiceDefinitions = new ArrayList<ChoiceDefinition>();

                        for (int k=0; k<choices.getLength(); k++) {
                            ChoiceDefinition choiceObject = new ChoiceDefinition();
                            
                            Element choiceElem = (Element) choices.item(k);
                            
                            choiceObject.id = Integer.valueOf(choiceElem.getAttribute("Id"));
                            choiceObject.index = Integer.valueOf(choiceElem.getAttribute("Index"));
                            choiceObject.text = choiceElem.getAttribute("Text");
                            choiceObject.choiceDescription = choiceElem.getAttribute("Desc");
                            
                            if (choiceElem.hasAttribute("Weight") && choiceElem.getAttribute("Weight").length() > 0) {
                                choiceObject.weight = Float.valueOf(choiceElem.getAttribute("Weight"));
                            }
                            
                            if (choiceElem.hasAttribute("CatId") && choiceElem.getAttribute("CatId").length() > 0) {
                                choiceObject.catId = Integer.valueOf(choiceElem.getAttribute("CatId"));
                            }
                            
                            questionDefinition.choiceDefinitions.add(choiceObject);
                        }
                    }
                    
                    auditQuestionList.add(questionDefinition);
                }
                
                auditQuestionsById.put(Integer.valueOf(auditElem.getAttribute("Id")), auditQuestionList);
            }
        }
        
        visit.barcodes = new ArrayList<BarcodeData>();
        // Unlike the other sections, Barcodes is read without a presence check, so the reply must
        // contain it; an empty Barcodes element yields an empty list.
        NodeList barcodesNodeList = NodeForName(rootElement, "Barcodes").getChildNodes();
        
        for (int i=0; i<barcodesNodeList.getLength(); i++) {
            Element barcodeElement = (Element) barcodesNodeList.item(i);
            BarcodeData barcodeData = new BarcodeData();
            
            barcodeData.id = Integer.valueOf(barcodeElement.getAttribute("Id"));
            barcodeData.name = barcodeElement.getAttribute("Name");
            // SiteId is required and must be numeric. It is replaced by the site's name from
            // sitesNamesById, and an Id not listed under Sites yields a null site.
            barcodeData.site = sitesNamesById.get(Integer.valueOf(barcodeElement.getAttribute("SiteId")));

            // AreaId is optional. When present it is resolved to an area name the same way;
            // otherwise area is left unassigned.
            if (barcodeElement.hasAttribute("AreaId") && barcodeElement.getAttribute("AreaId").length() > 0) {
                barcodeData.area = areasNamesById.get(Integer.valueOf(barcodeElement.getAttribute("AreaId")));
            }

            barcodeData.type = barcodeElement.getAttribute("Type");
            barcodeData.description = barcodeElement.getAttribute("Description");
            barcodeData.isCloseVisit = barcodeElement.getAttribute("CloseVisit").equalsIgnoreCase("y");
            barcodeData.description = barcodeElement.getAttribute("Description");
            barcodeData.isMandatory = barcodeElement.getAttribute("Mandatory").equalsIgnoreCase("y");
            barcodeData.saveBarcodePic = barcodeElement.getAttribute("SaveBarcodePic").equalsIgnoreCase("y");
            barcodeData.lastVisitData = barcodeElement.getAttribute("LastVisitData").equalsIgnoreCase("y");
            barcodeData.allowScan = barcodeElement.getAttribute("AnalyzeBarcode").equalsIgnoreCase("y");
            barcodeData.hasInfo = barcodeElement.getAttribute("Info").equalsIgnoreCase("y");
            barcodeData.brand = barcodeElement.getAttribute("Brand");
            
            // "r" means Regular and "h" means Hidden, in any case; anything else, including an
            // absent attribute, which reads as an empty string, falls to None.
            String scoreAttribute = barcodeElement.getAttribute("Score");
            if (scoreAttribute.equalsIgnoreCase("r")) {
                barcodeData.scoreType = BarcodeData.ScoreType.Regular;
            } else if (scoreAttribute.equalsIgnoreCase("h")) {
                barcodeData.scoreType = BarcodeData.ScoreType.Hidden;
            } else {
                barcodeData.scoreType = BarcodeData.ScoreType.None;
            }
            
            if (barcodeElement.hasAttribute("DefaultValue") && barcodeElement.getAttribute("DefaultValue").length() > 0) {
                barcodeData.defaultValue = Float.valueOf(barcodeElement.getAttribute("DefaultValue"));
            }
            
            barcodeData.serial = barcodeElement.getAttribute("Serial");
            
            // A barcode without ScaleId gets a fresh Scale rather than null, while a ScaleId
            // missing from scalesById yields null.
            if (barcodeElement.hasAttribute("ScaleId") && barcodeElement.getAttribute("ScaleId").length() > 0) {
                barcodeData.scale = scalesById.get(Integer.valueOf(barcodeElement.getAttribute("ScaleId")));
            } else {
                barcodeData.scale = new Scale();
            }
            
            // Every barcode starts with an empty selectedMessages map.
            barcodeData.selectedMessages = new HashMap<>();
            //Parsing of message additional details
            
            if (barcodeElement.hasAttribute("MessageGroupId") && barcodeElement.getAttribute("MessageGroupId").length() > 0) {
                // Only the group Id is stored; the definitions themselves are found in
                // visit.messageGroupsMap under this Id.
                barcodeData.messageGroupId = Integer.valueOf(barcodeElement.getAttribute("MessageGroupId"));
            }
            
            barcodeData.questions = new ArrayList<Question>();
            
            // AuditId must match an Id from AuditQuestions, because the list looked up here is
            // iterated directly.
            if (barcodeElement.hasAttribute("AuditId") && barcodeElement.getAttribute("AuditId").length() > 0) {
                List<QuestionDefinition> auditQuestionsList = auditQuestionsById.get(Integer.valueOf(barcodeElement.getAttribute("AuditId")));

                for (int j=0; j<auditQuestionsList.size(); j++) {
                    // A new Question is built around each shared definition, so two barcodes with
                    // the same AuditId hold separate Question objects, in the audit's question
                    // order.
                    Question questionObj = new Question(auditQuestionsList.get(j));
                    
                    barcodeData.questions.add(questionObj);
                }
            }
            
            visit.barcodes.add(barcodeData);
        }
        
        visit.measureUnits = buildGenericListForName(rootElement, "MeasurUnits");
        visit.emails = buildGenericListForName(rootElement, "Emails");

        //Client Alerts
        if (hasNodeForName(rootElement, "ClientAlerts")) {
            // Client alerts are optional, and visit.clientCheckpoints is assigned only when the
            // section exists. A checkpoint without Alerts keeps alerts unassigned and alertsCount
            // unchanged.
            NodeList clientAlerts = NodeForName(rootElement, "ClientAlerts").getChildNodes();
            visit.clientCheckpoints = new ArrayList<ClientCheckpoint>();
            
            for (int i=0; i<clientAlerts.getLength(); i++) {
                Element checkPointElem = (Element) clientAlerts.item(i);
                ClientCheckpoint clientCheckoint = new ClientCheckpoint();
                
                clientCheckoint.cpName = checkPointElem.getAttribute("CPName");
                clientCheckoint.cpMAC = checkPointElem.getAttribute("CPMAC");
                clientCheckoint.cpDescription = checkPointElem.getAttribute("CPDesc");
                
                if (hasNodeForName(checkPointElem, "Alerts")) {
                    clientCheckoint.alerts = new ArrayList<Alert>();

                    NodeList alerts = NodeForName(checkPointElem, "Alerts").getChildNodes();
                    
                    for (int j=0; j<alerts.getLength(); j++) {
                        Element alertElem = (Element) alerts.item(j);
                        Alert alertObj = new Alert();
                        
                        alertObj.id = Integer.valueOf(alertElem.getAttribute("Id"));
                        
                        // Alerts with Id -1 stay in the list but are not counted: Ids 5, -1 and 7
                        // give three alerts and an alertsCount of 2.
                        if (alertObj.id != -1) {
                            clientCheckoint.alertsCount++;
                        }
                        
                        // Here the alert's description comes from the alert element's own CPDesc,
                        // while name and mac are copied from the enclosing checkpoint.
                        alertObj.description = alertElem.getAttribute("CPDesc");
                        alertObj.index = Integer.valueOf(alertElem.getAttribute("Index"));
                        alertObj.dateTime = alertElem.getAttribute("Date");
                        alertObj.value = Float.valueOf(alertElem.getAttribute("Value"));
                        alertObj.name = clientCheckoint.cpName;
                        alertObj.mac = clientCheckoint.cpMAC;
                        
                        clientCheckoint.alerts.add(alertObj);
                    }
                }
                
                visit.clientCheckpoints.add(clientCheckoint);
            }
        }
        
        //Templates
        if (hasNodeForName(rootElement, "Templates")) {
            // Templates are optional, and visit.templates stays unassigned when the section is
            // missing; Prod is stored as productCode.
            NodeList templates = NodeForName(rootElement, "Templates").getChildNodes();
            visit.templates = new ArrayList<Template>();
            
            for (int i=0; i<templates.getLength(); i++) {
                Template template = new Template();
                Element templateElem = (Element) templates.item(i);
                
                template.id = Integer.valueOf(templateElem.getAttribute("Id"));
                template.name = templateElem.getAttribute("Name");
                template.productCode = templateElem.getAttribute("Prod");
                
                visit.templates.add(template);
            }
        }
        
        //Catalog items
        visit.catalogItems = new ArrayList<CatalogItem>();
        
        // catalogItems was set to an empty list just above, so it is never null even when
        // CatalogItems is missing, unlike sites, templates and clientCheckpoints.
        if (hasNodeForName(rootElement, "CatalogItems")) {
            NodeList catalogItems = NodeForName(rootElement, "CatalogItems").getChildNodes();
            
            for (int i=0; i<catalogItems.getLength(); i++) {
                CatalogItem item = new CatalogItem();
                Element catElem = (Element) catalogItems.item(i);
                
                item.id = Integer.valueOf(catElem.getAttribute("Id"));
                item.num = catElem.getAttribute("Num");
                item.name = catElem.getAttribute("Name");
                item.unitName = catElem.getAttribute("Unit");
                
                visit.catalogItems.add(item);
            }
        }
        
        // The start date is the local clock at the moment the reply is parsed, not a value from
        // the reply. addedBarcodes and replacedBarcodes start empty for later filling.
        visit.visitStartDate = new Date();
        visit.addedBarcodes = new ArrayList<>();
        visit.replacedBarcodes = new ArrayList<>();
        
        return visit;
    }

    @Override
    public String getCallName() {
        return "CreateAndDownloadNormalizedData";
    }
}
