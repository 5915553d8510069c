/*
 * Holds one scanned item of a visit together with its questions, selected messages, pictures and
 * the answers given to them. resetAnswer puts all answer state back to unanswered.
 * calculateScoredValueIfNeeded turns the chosen choice weights into a percentage stored in
 * currentValue. getMessageGroup finds this item's message group in the active visit.
 */
package com.ixtetor.infowire.IOTApp.model;

import com.ixtetor.infowire.IOTApp.SharedObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BarcodeData implements Serializable {

	public enum ScoreType { None, Regular, Hidden}
	
    private static final long serialVersionUID = -7052806965055330707L;
    public String area;
    public String type;
    public String site;
    public int id;
    public String name;
    public String serial;
    public String description;
    public List<Question> questions;
    public ScoreType scoreType;
    public Picture barcodeScanImage;
    public SerializableLocation barcodeLocation;
    public boolean isCloseVisit;
    public Date reportTime;
    public boolean isReported = false;
    public boolean isMandatory;
    public String brand;
    public Integer messageGroupId;
    public boolean saveBarcodePic;
    public boolean hasInfo;
    public Map<Integer, MessageAnswer> selectedMessages;
    public String lastVisitTimeStamp;
    public boolean lastVisitData;
    public String currentValue = "";
    public Float defaultValue;
    public Scale scale;
    public boolean allowScan = false;
    public boolean barcodeUsed;
    public List<Picture> pictures = new ArrayList<Picture>();

    /**
     * Needs scale to be set; any value type other than none makes a value required.
     */
    public boolean isValueMandatory() {
		return scale.scaleValueType != ScaleValueType.none;
	}
	
	public enum ScaleValueType { integerValue, floatValue, none }

	public BarcodeData() {}
    
    /**
     * selectedMessages is keyed by message id and must be non-null here.
     */
    public boolean isMessageSelected(int msgId){
    	return selectedMessages.containsKey(msgId);
    }
    
	public Barcode getBarcodeObject() {
		Barcode barcode = new Barcode();
		barcode.serial = serial;
		barcode.id = this.id;
		// A non-negative id gives a Normal barcode and anything else gives a Serial one, matching
		// the -1 id that parseRawBarcode sets for Z codes.
		barcode.type = this.id>-1?Barcode.Type.Normal:Barcode.Type.Serial;
		return barcode;
	}
	
	public void resetAnswer() {
		isReported = false;
		// currentValue becomes null, not the empty string it starts as. questions and
		// selectedMessages must be non-null.
		currentValue = null;
		selectedMessages.clear();
		for (Question q: questions) {
			q.isAnswered = false;
			if (q.choices != null)
				for (Choice c: q.choices) {
					c.selected = false;
					c.note = "";
				}
			q.answerPicture = null;
			q.answer = "";
			q.note = null;
		}
		pictures.clear();
		this.barcodeScanImage = null;
		this.barcodeLocation = null;
		this.barcodeUsed = false;
	}
	
    public boolean anyQuestionAnswered() {
    	for (Question q: questions) {
    		if (q.isAnswered)
    			return true;
    	}
    	return false;
    }
	
    public void calculateScoredValueIfNeeded() {
    	if (scoreType == ScoreType.None)
    		return;
    	
    	// Scoring is skipped for ScoreType.None and when nothing is answered, leaving currentValue
    	// unchanged.
    	if (!anyQuestionAnswered())
    		return;
    		
    	float totalPoints = 0;
    	float totalPossiblePoints = 0;
    	
    	for (Question q: questions) {
			float selectedPoints = 0;
			// Starts far above any weight so that the first choice sets the minimum.
			float minPoints = 1000000000;
			float maxPoints = 0;
    		for (Choice c: q.choices) {
    			// If several choices are selected, the last one in the list sets the points.
    			if (q.isAnswered && c.selected)
    				selectedPoints = c.choiceDefinition.weight;
    			if (minPoints > c.choiceDefinition.weight)
    				minPoints = c.choiceDefinition.weight;
    			if (maxPoints < c.choiceDefinition.weight)
    				maxPoints = c.choiceDefinition.weight;
    		}   		
    		if  (!q.isAnswered)
    			selectedPoints = minPoints;
    		
    		totalPossiblePoints += maxPoints;
    		totalPoints += selectedPoints;
    	}
    	
    	// Example: Q1 has weights 0, 5 and 10 with 5 chosen. Q2 has weights 0 and 10 and is
    	// unanswered, so it counts its minimum of 0. That gives 5 of 20 possible, floor(25.0),
    	// stored as the text 25.0.
    	this.currentValue = String.valueOf(Math.floor(totalPoints / totalPossiblePoints * 100));
      
	}
    
	public MessageGroup getMessageGroup() {
		if (messageGroupId == null) {
			return null;
		}
		return SharedObjects.getActiveVisit().messageGroupsMap.get(messageGroupId);

	}

}
