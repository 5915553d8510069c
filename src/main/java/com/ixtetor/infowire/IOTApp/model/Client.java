/*
 * A GenericIdPair id and name, extended with the client's sites and an alert count.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.util.List;

public class Client extends GenericIdPair {

	private static final long serialVersionUID = -1850887969103014234L;

	public List<Site> sites;
	public int alertsCount;
}
