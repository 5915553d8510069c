/*
 * Asks for the last visit recorded for a barcode and rebuilds it as a BarcodeData. The result
 * holds the current value, used flag, timestamp and optional location, the answered questions with
 * their choices and pictures, the selected messages keyed by id, and the visit pictures.
 * parseResponse reads these sections in a fixed order. It reads Answers, SelectedMessages and Pics
 * without a hasNodeForName check, so the reply must contain them. Picture bytes arrive as Base64
 * text, are decoded, and are handed to Picture.createFile.
 */
package com.ixtetor.infowire.IOTApp.service;

import android.location.Location;

import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Choice;
import com.ixtetor.infowire.IOTApp.model.ChoiceDefinition;
import com.ixtetor.infowire.IOTApp.model.MessageAnswer;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.Question;
import com.ixtetor.infowire.IOTApp.model.QuestionDefinition;
import com.ixtetor.infowire.IOTApp.model.SerializableLocation;
import com.ixtetor.infowire.IOTApp.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetLastVisitCall extends APICall<BarcodeData> {

	/**
	 * This is the key under which the caller passes the barcode id. fillRequestParameters casts
	 * the value, so it must be a String.
	 */
	public static final String barcode = "barcode"; //in String

	@Override
	protected void fillRequestParameters(Map<String, Object> params, Element request) {
		if (params.containsKey(barcode)){
			// The value is cast rather than converted, so an Integer under this key throws
			// ClassCastException.
			appendElementWithValue(request, "BarcodeId",(String) params.get(barcode));
		}
	}

	@Override
	public BarcodeData parseResponse(Element result) {
		BarcodeData res = new BarcodeData();
		res.currentValue = XE(result, "Value");
		// Only the exact text "1" marks the barcode as used.
		res.barcodeUsed = XE(result, "BarcodeUsed").equals("1");
		res.lastVisitTimeStamp = XE(result,"TimeStamp");
		// The location is read only when a Longitude element exists and is not empty. Latitude is
		// then read alongside it.
		if ((hasNodeForName(result,"Longitude")) && (XE(result,"Longitude").length() > 0)){// We have location
			Location loc = new Location("");
			// If either coordinate fails to parse, the exception is caught and barcodeLocation
			// stays unset. A bad location therefore does not stop the rest of the parse.
			try {
				loc.setLongitude(Double.parseDouble(XE(result, "Longitude")));
				loc.setLatitude(Double.parseDouble(XE(result, "Latitude")));
				res.barcodeLocation = SerializableLocation.fromLocation(loc);
			} catch (Exception e){
			}
		}
		NodeList answers = NodeForName(result, "Answers").getChildNodes();
		res.questions = new ArrayList<Question>();
		for (int i=0; i<answers.getLength(); i++){
			Element e = (Element) answers.item(i);
			// The reply gives only the question id, so each Question is built on a bare
			// QuestionDefinition that carries just that id.
			QuestionDefinition q = new QuestionDefinition();
			q.id = Integer.valueOf(e.getAttribute("QuestionId"));
			Question question = new Question(q);
			question.answer = e.getAttribute("AnswerText");
			question.note = e.getAttribute("Note");
			question.choices = new ArrayList<Choice>();
			// Every answer must have a MultiChoices element. Each of its children becomes a Choice
			// marked selected, with its note.
			NodeList choices = NodeForName(e, "MultiChoices").getChildNodes(); 
			for (int j=0; j<choices.getLength(); j++){
				Element choiceElement = (Element) choices.item(j);
				ChoiceDefinition cd = new ChoiceDefinition();
				cd.id = Integer.valueOf(choiceElement.getAttribute("Id"));
				Choice c = new Choice(cd);
				c.note = choiceElement.getAttribute("Note");
				c.selected = true;
				question.choices.add(c);
			}
			
			// AnswerPic is looked up for every answer, but a picture is built only when it
			// contains PicImage. The Base64 text is the first child node of PicImage.
			Element answerPicture = NodeForName(e, "AnswerPic");
			if (hasNodeForName(answerPicture, "PicImage")){
				question.answerPicture = new Picture();
				question.answerPicture.note = answerPicture.getAttribute("Note");
				byte[] binary = Base64.decode(NodeForName(answerPicture, "PicImage").getChildNodes().item(0).getTextContent());
				question.answerPicture.createFile(binary);
			}
			res.questions.add(question);
		}
		// Messages are keyed by Id, so if an Id repeats, only the last message with that Id is
		// kept.
		res.selectedMessages = new HashMap<Integer, MessageAnswer>();
		NodeList messages = NodeForName(result, "SelectedMessages").getChildNodes();
		for (int i=0; i<messages.getLength(); i++){
			Element e = (Element) messages.item(i);
			MessageAnswer ma = new MessageAnswer(Integer.valueOf(e.getAttribute("Id")));
			ma.value = e.getAttribute("Value");
			ma.note = e.getAttribute("Note");
			// UnitId is optional, and an empty attribute leaves ma.unitId at its default.
			if (e.getAttribute("UnitId").length() > 0){
				ma.unitId = Integer.valueOf(e.getAttribute("UnitId"));
			}
			res.selectedMessages.put(ma.id, ma);
		}
		
		res.pictures = new ArrayList<Picture>();
		NodeList pics = NodeForName(result, "Pics").getChildNodes();
		for (int i=0; i<pics.getLength(); i++){
			Element e = (Element) pics.item(i);
			Picture p = new Picture();
			p.note = e.getAttribute("Note");
			// ToScan is true only for the text "1".
			p.toScan = e.getAttribute("ToScan").equals("1");
			// Unlike answer pictures, every Pics entry must contain PicImage with Base64 text as
			// its first child.
			p.createFile(Base64.decode(NodeForName(e, "PicImage").getChildNodes().item(0).getTextContent()));
			res.pictures.add(p);
		}
		
		return res;
	}

	@Override
	public String getCallName() {
		return "GetLastVisit";
	}

}
