/*
 * Fixed definition of a choice; its weight is the value that BarcodeData scoring adds up per
 * question.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

public class ChoiceDefinition implements Serializable {
	private static final long serialVersionUID = -4419585180884588600L;
	public int id;
	public String text;
	public int index;
	public String choiceDescription;
	public float weight;
	public int catId;

}
