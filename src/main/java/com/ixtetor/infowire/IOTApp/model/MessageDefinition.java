/*
 * Serializable message definition with an id, text, a guid and a category id.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

public class MessageDefinition implements Serializable {

	private static final long serialVersionUID = -7835602584315331716L;
	
	public int id;
	public String text;
	public String guid;
	public int catId;

}
