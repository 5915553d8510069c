/*
 * The code is stateless and ignores case, depending only on the upper-cased text; empty text gives
 * 0000, and null text throws.
 */
package com.ixtetor.infowire.IOTApp.util;

import java.util.Locale;

/**
 * Check code ("pin") of a serial barcode, the part after "_" in "Z..._pin".
 * Over the upper-cased text, sum = (sum * 31 + char) mod 10000, written as 4 digits.
 * For example "ZT1SHS99" gives "6375". Never null.
 */
public class PincodeCalculator {

	public static String GetPinCodeForString(String text) {
		int sum = 0;
		// Keeping sum under 10000 at each step keeps sum * 31 + c far from int overflow; for
		// example, "ab" gives 65, then 65 * 31 + 66 = 2081.
		for (char c : text.toUpperCase(Locale.US).toCharArray())
			sum = (sum * 31 + c) % 10000;
		return String.format(Locale.US, "%04d", sum);
	}
}
