/*
 * Gives each sensor class a coordinator, router and checkpoint letter: camera maps to O, T and M,
 * and sensor maps to A, R and C.
 */
package com.ixtetor.infowire.IOTApp.model.enums;

public enum SensorClass {

	/** generic sensor */
	sensor,
	/** camera */
	camera;
	
	public String getCoordinatorLetter() {
		return this == camera ? "O" : "A";
	}

	public String getRouterLetter() {
		return this == camera ? "T" : "R";
	}

	public String getCheckpointLetter() {
		return this == camera ? "M" : "C";
	}
	
	
}
