/*
 * A string-keyed HashMap that carries request parameters to the API calls.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.util.HashMap;

public class APIParameters extends HashMap<String, Object> {
	
	
	private static final long serialVersionUID = 8402355695587767016L;

	public APIParameters() {
		super();
	}
}
