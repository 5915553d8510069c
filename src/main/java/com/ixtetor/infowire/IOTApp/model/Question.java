/*
 * Holds one question's definition together with the user's answer state: free text, note, picture,
 * yes/no value and an answered flag. The constructor turns each choice definition into its own
 * Choice, so selections are kept per question. A static lookup maps descriptor letters to question
 * types.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Question implements Serializable {

	private static final long serialVersionUID = -5800838389901313839L;

	public static enum type {
		questionTypeYesNo, questionTypeNumberInRange, questionTypeNumberUnlimited, questionTypeFreeText, questionTypeMultipleChoiceOneAnswer, questionTypeMultipleChoiceMultipleAnswers, questionTypeUnknown,
		getQuestionTypeTime,
		getQuestionTypeDate
	}
	
	/** question responsibility */
	public Integer responsibility;
	/** question choices */
	public List<Choice> choices;
	/** question definition */
	public QuestionDefinition questionDefinition;
	
	/** this question answered? */
	public boolean isAnswered = false;
	/** text answer */
	public String answer = "";
	/** note */
	public String  note;
	/** picture */
	public Picture answerPicture;
	/** yes/no answer */
	public boolean yesNoAnswer = true;  
	
	public Question(QuestionDefinition questionDefinition) {
		this.questionDefinition = questionDefinition;
		// choices stays null when the definition has no choice definitions, and then setChoice,
		// getChoice and clearMultichoice throw NullPointerException.
		if (questionDefinition.choiceDefinitions != null) { 
			choices = new ArrayList<Choice>();
			for (int i = 0; i < questionDefinition.choiceDefinitions.size(); i++) {
				choices.add(new Choice(questionDefinition.choiceDefinitions.get(i)));
			}
		}
	}

	
	/** Returns question type by descriptor letter */
	static public type questionTypeByLetter(String letter) {
		// Matching ignores case, so "Y" and "y" both give questionTypeYesNo; any other letter
		// falls through to questionTypeUnknown, while a null letter throws.
		if (letter.equalsIgnoreCase("y")) return type.questionTypeYesNo;
		if (letter.equalsIgnoreCase("n")) return type.questionTypeNumberInRange;
		if (letter.equalsIgnoreCase("l")) return type.questionTypeNumberUnlimited;
		if (letter.equalsIgnoreCase("f")) return type.questionTypeFreeText;
		if (letter.equalsIgnoreCase("o")) return type.questionTypeMultipleChoiceOneAnswer;
		if (letter.equalsIgnoreCase("m")) return type.questionTypeMultipleChoiceMultipleAnswers;
		if (letter.equalsIgnoreCase("t")) return type.getQuestionTypeTime;
		if (letter.equalsIgnoreCase("d")) return type.getQuestionTypeDate;
 		return type.questionTypeUnknown;
	}
	
	/**
	 * Toggles rather than sets, so calling it twice with the same index restores the original
	 * selection.
	 */
	public void setChoice(int index) {
		choices.get(index).selected = !choices.get(index).selected;
	}
	
	public boolean getChoice(int index) {
		return choices.get(index).selected;
	}
	
	public void clearMultichoice() {
		for (Choice choice : choices)
			choice.selected = false;
	}
	
}
