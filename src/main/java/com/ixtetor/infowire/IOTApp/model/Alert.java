/*
 * Serializable record of one alert with public fields set by other code; the flags selected,
 * reported and isFalse start false.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;
import java.util.Date;

public class Alert implements Serializable {

	private static final long serialVersionUID = 5112242641150084451L;
	public String description;
	public int id;
	public String name;
	public String mac;
	public int index;
	public String note;
	public String dateTime;
	public float value;
	public String closeValue;
	public Date reportTime;
	public boolean selected = false;
	public boolean reported = false;
	public boolean isFalse = false;
}
