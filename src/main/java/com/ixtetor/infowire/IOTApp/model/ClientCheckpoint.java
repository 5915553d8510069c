/*
 * Serializable checkpoint record with a name, a description, a MAC, its alert list and an alert
 * count that starts at zero.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;
import java.util.List;

public class ClientCheckpoint implements Serializable {
	private static final long serialVersionUID = 1573496467989506573L;
	
	public String cpName;
	public String cpDescription;
	public String cpMAC;
	public List<Alert> alerts;
	public int alertsCount = 0;

}
