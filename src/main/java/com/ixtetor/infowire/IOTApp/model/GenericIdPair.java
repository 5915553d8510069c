/*
 * Serializable pair of an id and a name, used as the base class of Client.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

public class GenericIdPair implements Serializable {

	private static final long serialVersionUID = 6564839359649352929L;
	public int id;
	public String name;

}
