/*
 * One selectable answer of a question: a ChoiceDefinition plus per-answer state such as a note and
 * a selected flag.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

public class Choice implements Serializable {
	
	public ChoiceDefinition choiceDefinition;
	public String note;
	public boolean selected = false;
	public Integer responsibility;
	public String catQuantity;

	private static final long serialVersionUID = 4160435218111495001L;

	/**
	 * Copies the id, text, index, description and weight into a new ChoiceDefinition, so the
	 * copy's definition is a separate object from the source's.
	 */
	public Choice(Choice c) {
		choiceDefinition = new ChoiceDefinition();
		choiceDefinition.id = c.choiceDefinition.id;
		choiceDefinition.text = c.choiceDefinition.text;
		choiceDefinition.index = c.choiceDefinition.index;
		choiceDefinition.choiceDescription = c.choiceDefinition.choiceDescription;
		choiceDefinition.weight = c.choiceDefinition.weight;
		note = c.note;
		selected = c.selected;
	}
	
	/**
	 * Shares the given definition object and starts with an empty note.
	 */
	public Choice(ChoiceDefinition choiceDefinition) { 
		this.choiceDefinition = choiceDefinition;
		note = "";
	}
	

}
