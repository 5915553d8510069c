// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (the library is not on the
// registry): a named request element in a namespace with its properties in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private String namespace;
	private String name;
	private List<String> propertyNames = new ArrayList<String>();
	private List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public int getPropertyCount() {
		return propertyNames.size();
	}

	public String getPropertyName(int index) {
		return propertyNames.get(index);
	}

	/**
	 * Read by index only; ksoap2 also looks properties up by name.
	 */
	public Object getProperty(int index) {
		return propertyValues.get(index);
	}
}
