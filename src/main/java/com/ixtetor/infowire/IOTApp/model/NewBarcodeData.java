/*
 * Serializable record for a barcode being registered, holding a serial, area, site and template
 * ids, a name and a description; isNew starts true.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

public class NewBarcodeData implements Serializable {

	private static final long serialVersionUID = 32304308482927341L;
	public String SerialId;
	public Integer area;
	public Integer site;
	public Integer template;
	public String name;
	public String description;
	public boolean isNew = true;

}
