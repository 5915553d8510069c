/*
 * Id pair for a template, extended with the product code it carries.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

/** Template with its product code */
public class Template  extends GenericIdPair implements Serializable {

	private static final long serialVersionUID = -8294242365257806074L;
	
	public String productCode;

}
