package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;
import java.util.List;

/**
 * Question copies each choice definition into a new Choice when it is built, so adding definitions
 * here later does not reach existing Questions.
 */
public class QuestionDefinition implements Serializable {

	private static final long serialVersionUID = 5234335195077918752L;

	/** id */
	public int id;
	/** index (for ordering) */
	public int index;
	/** mandatory */
	public boolean mandatory = false;
	/** question type */
	public Question.type questionType;
	/** question body */
	public String body;
	/** question description */
	public String description;
	/** low end of number */
	public float lowNum;
	/** high end of number */
	public float highNum;
	/** question choices */
	public List<ChoiceDefinition> choiceDefinitions;
	
}
