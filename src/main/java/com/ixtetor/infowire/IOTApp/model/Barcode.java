/*
 * Parses scanned text into a typed Barcode, choosing the type from the first letter after
 * upper-casing. Coordinator, Router and Checkpoint codes keep the rest of the text as
 * checkpointMAC and get a camera or sensor class. B codes carry a numeric id, and Z codes carry a
 * template and a serial. parseRawBarcode returns null for any text it cannot read.
 */
package com.ixtetor.infowire.IOTApp.model;

import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.util.PincodeCalculator;

import java.io.Serializable;

public class Barcode implements Serializable {
	
	private static final long serialVersionUID = 6175261068807911437L;
	public enum Type { Normal, Serial, Checkpoint, Coordinator, Router, Unknown };
	
	public Type type;
	public int id;
	public String serial;
	public String defaultTemplate;
	public String checkpointMAC;
	public SensorClass sensorClass;

	public static Barcode parseRawBarcode(String rawBarcode) {
		
		// Text under two characters gives null; a null argument throws, so callers check first.
		if (rawBarcode.length() < 2) 
			return null;
		
		// Upper-casing first lets lowercase codes match: r12ab yields a Router with MAC 12AB of
		// class sensor.
		rawBarcode = rawBarcode.toUpperCase();
		String firstLetter = rawBarcode.substring(0, 1);
		Barcode barcode = new Barcode();

		if (firstLetter.equals("A") || firstLetter.equals("O")) {
			barcode.type = Type.Coordinator;
			barcode.checkpointMAC = rawBarcode.substring(1);	
			if (firstLetter.equalsIgnoreCase("o")) {
                barcode.sensorClass =  SensorClass.camera;
            } else {
                barcode.sensorClass = SensorClass.sensor;
            }
			return barcode;			
		}
		if (firstLetter.equals("R") || firstLetter.equals("T")) {
			barcode.type = Type.Router;
			barcode.checkpointMAC = rawBarcode.substring(1);
			if (firstLetter.equalsIgnoreCase("t")) {
				barcode.sensorClass =  SensorClass.camera;
			} else {
				barcode.sensorClass = SensorClass.sensor;
			}
			return barcode;			
		}

				
		if (firstLetter.equals("B")) {
			barcode.type = Type.Normal;
			try {
				// A non-numeric rest, as in BX1, gives null instead of a Barcode.
				barcode.id = Integer.parseInt(rawBarcode.substring(1));
				barcode.serial = "";
				barcode.defaultTemplate = "";
				return barcode;
			} catch(NumberFormatException e){
				return null;
			}
		}
		
		if (firstLetter.equals("Z")) {
			barcode.type = Type.Serial;
			barcode.id = -1;
			// Example: ZXSHS123 has no underscore part, so no pin is checked. SHS sits at index 2,
			// giving template X and serial 123. When a second part is present, PincodeCalculator's
			// pin for the first part must equal it, ignoring case.
			String[] temp = rawBarcode.split("_",0);
			if (temp.length > 1) {
				String pin = PincodeCalculator.GetPinCodeForString(temp[0]);
				if (!pin.equalsIgnoreCase(temp[1]))	{	
					return null;
				}
			}
			int index = temp[0].indexOf("SHS");
			if(index ==-1)
				return null;

			barcode.defaultTemplate = temp[0].substring(1,index);
			barcode.serial = temp[0].substring(index+3);
			return barcode;			
		}
		
		if (firstLetter.equals("C") ||  firstLetter.equals("M")) {
			barcode.type = Type.Checkpoint;
			barcode.checkpointMAC = rawBarcode.substring(1);
			if (firstLetter.equalsIgnoreCase("m")) {
				barcode.sensorClass = SensorClass.camera;
			} else {
				barcode.sensorClass = SensorClass.sensor;
			}

			return barcode;			
		}
		
		return null;
	}

}
