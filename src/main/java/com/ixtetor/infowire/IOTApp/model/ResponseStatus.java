package com.ixtetor.infowire.IOTApp.model;

/** Response status */
public class ResponseStatus {

	/** status id */
	public int id;
	/** status text */
	public String text;
	
	
	public ResponseStatus(String id, String text) {
		// The id arrives as text. A non-numeric or null id throws NumberFormatException.
		this.id = Integer.parseInt(id);
		this.text = text;
	}

}
