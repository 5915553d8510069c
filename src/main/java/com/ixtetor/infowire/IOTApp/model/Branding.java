/*
 * Holds the app's branding: a name, a logo field and three colours kept as hex text without the
 * leading hash. Each int colour is parsed on first request and cached. Each setter clears its
 * cache, so the next read parses the new text. getDefaultBranding supplies the fixed fallback set.
 */
package com.ixtetor.infowire.IOTApp.model;

import android.graphics.Color;

import com.ixtetor.infowire.managers.StringTableManager;

public class Branding {
	public String appName;
	private String toColor;
	private String fromColor;
	private String textColor;
	/**
	 * -1 marks a colour that is not yet parsed. It is also the int for opaque white, so ffffffff,
	 * the default text colour, is parsed again on each read, with the same result.
	 */
	private int colorFrom = -1;
	private int colorTo = -1;
	private int colorText = -1;
    private boolean hideFields;
	public String LogoPic;

	public static Branding getDefaultBranding() {
		Branding b = new Branding();
		b.appName = StringTableManager.stringForCode("APPNAME"); 
		b.setFromColor("ff3a5496");
		b.setToColor("ff3a5496");
		b.setTextColor("ffffffff");
		b.LogoPic = null;
		return b;
	}
	
	public int getFromColorValue() {
		if (colorFrom == -1) {
			try {
				// A null or malformed string, such as #null, makes parseColor throw, and black is
				// used instead; the text colour falls back to white.
				colorFrom = Color.parseColor("#" + getFromColor());
			}
			catch(Exception ex) {
				colorFrom = Color.BLACK;
			}
		}
		return colorFrom;
	}

	public int getToColorValue() {
		if (colorTo == -1) {
			try {
				colorTo = Color.parseColor("#" + getToColor());
			}
			catch(Exception ex) {
				colorTo = Color.BLACK;
			}
		}
		return colorTo;
	}

	public int getTextColorValue() {
		if (colorText == -1) {
			try {
				colorText = Color.parseColor("#" + getTextColor());
			}
			catch(Exception ex) {
				colorText = Color.WHITE;
			}
		}
		return colorText;
	}

	
	public String getToColor() {
		return toColor;
	}

	public void setToColor(String toColor) {
		this.toColor = toColor;
		colorTo = -1;
	}

	public String getFromColor() {
		return fromColor;
	}

	public void setFromColor(String fromColor) {
		this.fromColor = fromColor;
		colorFrom = -1;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
		colorText = -1;
	}

    public Boolean getHideFields() {
        return hideFields;
    }

    /**
     * A null argument throws on unboxing into the primitive field.
     */
    public void setHideFields(Boolean hideFields) {
        this.hideFields = hideFields;
    }
}
