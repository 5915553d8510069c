/*
 * Serializable measurement scale whose value type defaults to none, with optional intervals and a
 * low and high range held as nullable Floats.
 */
package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;
import java.util.List;

public class Scale implements Serializable {

	private static final long serialVersionUID = -8083596968822633470L;
	
	public Integer id;
	public String scaleName;
	public BarcodeData.ScaleValueType scaleValueType = BarcodeData.ScaleValueType.none;
	public List<Interval> scaleIntervals;
	public Float lowRange;
	public Float highRange;

}
