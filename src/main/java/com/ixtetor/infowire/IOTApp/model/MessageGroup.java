/*
 * An ArrayList of MessageDefinition entries, returned by BarcodeData.getMessageGroup.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.util.ArrayList;

public class MessageGroup extends ArrayList<MessageDefinition> {

	private static final long serialVersionUID = -4526262881656992872L;

}
