// Stand-in for ksoap2-android's org.ksoap2.transport.Transport (the library is not on the
// registry): serializes an envelope to request bytes (after the XML version tag) with Android's
// XmlSerializer and reads a reply into an envelope with its XmlPullParser; subclasses do the HTTP.
package org.ksoap2.transport;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class Transport {

	protected Proxy proxy;
	protected String url;
	protected int timeout = 20000;
	public boolean debug;
	public String requestDump;
	public String responseDump;
	private String xmlVersionTag = "";

	public Transport(Proxy proxy, String url) {
		this.proxy = proxy;
		this.url = url;
	}

	public Transport(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void setXmlVersionTag(String tag) {
		xmlVersionTag = tag;
	}

	protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(xmlVersionTag.getBytes("UTF-8"));
		XmlSerializer writer = Xml.newSerializer();
		writer.setOutput(bos, "UTF-8");
		envelope.write(writer);
		writer.flush();
		return bos.toByteArray();
	}

	protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(is, null);
		envelope.parse(parser);
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		call(soapAction, envelope, null);
	}

	public abstract List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException;

	public abstract String getHost();

	public abstract int getPort();

	public abstract String getPath();
}
