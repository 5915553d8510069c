// Stand-in for ksoap2-android's org.ksoap2.HeaderProperty (the library is not on the registry):
// one HTTP header, key and value.
package org.ksoap2;

/**
 * ksoap2's also has setKey and setValue.
 */
public class HeaderProperty {

	private String key;
	private String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
