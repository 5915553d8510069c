/*
 * Id pair for a site, with a flag telling whether the site has a map.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

public class Site  extends GenericIdPair implements Serializable {
	
	private static final long serialVersionUID = 7703677058720923373L;
	
	/** site has a map */
	public boolean hasMap;

}
