/*
 * Sends an XML request string to the Execute operation of a SOAP 1.1 service and returns the reply
 * string. With wrap set, the request is zlib-deflated and Base64-encoded before sending, and the
 * reply is Base64-decoded and inflated before it is returned; without it, both travel as plain
 * text. The two-argument overload always wraps.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.util.Base64;
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class kSoap_Stub {
	
	public static String execute(String inputXML, String serviceEndpoint) throws XmlPullParserException, IOException{
		return execute(inputXML, serviceEndpoint, true);
	}
	
	public static String execute(String inputXML, String serviceEndpoint, boolean wrap) throws XmlPullParserException, IOException {
		
		// Create request
		SoapObject request = new SoapObject("http://tempuri.org/", "Execute");
		// Create HTTP call object
		HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceEndpoint);
		// Sets the XML declaration the transport writes, declaring version 1.0 in UTF-8.
		androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// Set the desired soapAction header property
		String SOAP_ACTION = "http://tempuri.org/Execute";
		
		if (wrap) {
			// Deflate the request and send it Base64-encoded
			ByteArrayOutputStream boasDeflaterOut = new ByteArrayOutputStream();
			ZOutputStream zosDeflaterOut = new ZOutputStream(boasDeflaterOut, JZlib.Z_DEFAULT_COMPRESSION);
			zosDeflaterOut.write(inputXML.getBytes("UTF-8"));
			// Closing finishes the deflate stream and flushes its remaining output; reading the
			// byte array before this would give truncated data.
			zosDeflaterOut.close();
			byte[] xmlData = boasDeflaterOut.toByteArray();
			String b64Data = Base64.encode(xmlData);
			// Set Input XML Param
			request.addProperty("InputXml", b64Data);
		}
		else {
			request.addProperty("InputXml", inputXML);
		}

		// Create envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Set output SOAP object
		envelope.setOutputSoapObject(request);
		// Makes ksoap2 serialise the request in the form that .NET services expect.
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/envelope/";
		// Make the soap call.
		androidHttpTransport.call(SOAP_ACTION, envelope);

		// getResponse returns the result value of the body; toString turns it into the text that
		// is returned or unwrapped below.
		Object response = envelope.getResponse();
		String soapString = response.toString();

		String result = soapString;
		if (wrap) {
			ByteArrayInputStream bisInflaterIn = new ByteArrayInputStream(Base64.decode(soapString));
			ZInputStream zisInflaterIn = new ZInputStream(bisInflaterIn);
			byte[] buffer = new byte[256];
			int bytesRead;
			ByteArrayOutputStream boasInflaterOut = new ByteArrayOutputStream();
			// The reply is inflated in 256-byte chunks until read returns -1 at the end of the
			// stream.
			while((bytesRead = zisInflaterIn.read(buffer, 0, buffer.length)) != -1) {
				boasInflaterOut.write(buffer, 0, bytesRead);
			}
			boasInflaterOut.flush();
			byte[] return_value = boasInflaterOut.toByteArray();
			// Decodes the bytes as UTF-8, the same charset used to encode the request.
			result = new String(return_value, "UTF-8");
		}
		
		return result;
	}

}
