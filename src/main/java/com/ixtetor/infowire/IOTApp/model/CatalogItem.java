/*
 * Serializable catalog entry with an id, a num code, a name and a unit name.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

public class CatalogItem implements Serializable {
	
	private static final long serialVersionUID = -8118494531191376031L;
	public int id;
	public String num;
	public String name;
	public String unitName;

}
