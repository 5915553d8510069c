// Stand-in for ksoap2-android's org.ksoap2.SoapFault (the library is not on the registry):
// a SOAP 1.1 Fault read from a reply, thrown as an IOException.
package org.ksoap2;

import java.io.IOException;

/**
 * ksoap2's also carries faultactor and detail.
 */
public class SoapFault extends IOException {

	public String faultcode;
	public String faultstring;

	public String getMessage() {
		return faultstring;
	}
}
