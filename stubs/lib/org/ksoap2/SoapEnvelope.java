// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (the library is not on the registry):
// writes the SOAP 1.1 Envelope and Body around what a subclass writes, and finds the Body of a
// reply for a subclass to read.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {

	public static final int VER11 = 110;

	/** SOAP 1.1 envelope namespace. */
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	public String encodingStyle;
	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("v", ENV);
		// Always the 1.1 namespace whatever version says, with no Header; ksoap2 sets namespaces
		// by version.
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Body");
		if (encodingStyle != null)
			writer.attribute(ENV, "encodingStyle", encodingStyle);
		writeBody(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	/** Reads up to the start of the Body, then lets parseBody read what is in it. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event;
		// Skips anything before Body; ksoap2 requires the Envelope root first.
		while ((event = parser.next()) != XmlPullParser.START_TAG || !"Body".equals(parser.getName()) || !ENV.equals(parser.getNamespace())) {
			if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("No SOAP Body in the reply", parser, null);
		}
		parseBody(parser);
	}

	protected void writeBody(XmlSerializer writer) throws IOException {
	}

	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
	}
}
