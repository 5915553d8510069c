/*
 * Id pair for a task with its template, dates, type and assigned group and name lists.
 */
package com.ixtetor.infowire.IOTApp.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class Task extends GenericIdPair implements Serializable {

	private static final long serialVersionUID = 1686876986310449024L;
	
	public String template;

	public String description;

	public int info;

	public String fromDate;
	
	public String toDate;
	
	public String type;
	
	public String userGroupName;

	public String clientGroupName;

	public List<String> clientNames;

	public List<String> userNames;
	
	/**
	 * Client names come first, then user names, joined by one extra comma: clients [A] and users
	 * [] give "A,", and clients [A,B] with users [C] give "A,B,C".
	 */
	public String getClientNamesAsString() {
		return TextUtils.join(",", clientNames) + "," + TextUtils.join(",", userNames);
	}
	
}
