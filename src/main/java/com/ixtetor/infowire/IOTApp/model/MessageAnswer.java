/*
 * Serializable answer to one message, keyed by id in BarcodeData.selectedMessages; the constructor
 * sets only the id.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

public class MessageAnswer implements Serializable {
	private static final long serialVersionUID = -500218576685016696L;

	public int id;
	public String value;
	public String note;
	public Integer unitId;
	public Integer responsibility;
	public String catQty;

	public MessageAnswer(int id) {
		this.id = id;
	}
	
}
