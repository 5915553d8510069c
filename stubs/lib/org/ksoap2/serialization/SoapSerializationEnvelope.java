// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (the library is
// not on the registry): writes the request SoapObject as the Body's element with one child per
// property, and reads a reply's first Body element, keeping the text of its first child as the
// response (a SOAP Fault is kept as a SoapFault and thrown by getResponse).
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET style: the properties are in the namespace of the request element. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		return bodyIn;
	}

	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		String ns = request.getNamespace();
		writer.setPrefix(dotNet ? "" : "n0", ns);
		writer.startTag(ns, request.getName());
		String propertyNs = dotNet ? ns : "";
		for (int i = 0; i < request.getPropertyCount(); i++) {
			Object value = request.getProperty(i);
			writer.startTag(propertyNs, request.getPropertyName(i));
			// Values go out as plain text with no xsi:type attribute; ksoap2 types each property
			// unless implicitTypes is set.
			if (value != null)
				writer.text(value.toString());
			writer.endTag(propertyNs, request.getPropertyName(i));
		}
		writer.endTag(ns, request.getName());
	}

	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = null;
		parser.nextTag();
		if ("Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
			SoapFault fault = new SoapFault();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String text = readText(parser);
				if (name.equals("faultcode"))
					fault.faultcode = text;
				else if (name.equals("faultstring"))
					fault.faultstring = text;
			}
			bodyIn = fault;
			return;
		}
		// The response element: its first child holds the result; any further ones are skipped.
		boolean first = true;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String text = readText(parser);
			if (first)
				bodyIn = text;
			first = false;
		}
	}

	/** All text inside the current element, ending on its end tag. */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
			else if (event == XmlPullParser.TEXT)
				text.append(parser.getText());
			else if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("Unexpected end of the reply", parser, null);
		}
		return text.toString();
	}
}
