package com.ixtetor.infowire.IOTApp.model;

import java.io.Serializable;

/**
 * Pairs the serial being replaced with the serial that replaces it. Visit keeps these in
 * replacedBarcodes.
 */
public class ReplaceBarcodeData implements Serializable {

	private static final long serialVersionUID = 6420422658280271133L;

	/** source barcode serial */
	public String sourceSerialId;
	/** target barcode serial */
	public String targetSerialId;

}
