/*
 * Serializable named range of float values, from one bound to another, with colour text.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

public class Interval implements Serializable {
	
	private static final long serialVersionUID = -6080942847889453727L;
	public float from;
	public float to;
	public String color;
	public String name;
}
