/*
 * Keeps only a Location's longitude and latitude so a position can be serialized; fromLocation
 * returns null for a null Location instead of building one.
 */
package com.ixtetor.infowire.IOTApp.model;

import android.location.Location;

import java.io.Serializable;

public class SerializableLocation implements Serializable {
	
	private static final long serialVersionUID = 1034326946137299519L;
	
	public double longitude;
	public double latitude;
	
	static public SerializableLocation fromLocation(Location l) {
		if (l == null)
			return null;
		else
			return new SerializableLocation(l);
	}
	
	private SerializableLocation(Location l) {
		this.longitude = l.getLongitude();
		this.latitude = l.getLatitude();
	}
}
