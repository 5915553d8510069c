/*
 * Sends a SOAP envelope as an HTTP POST over a ServiceConnectionSE1 and parses the reply into the
 * same envelope. call serializes the envelope, sets the headers and writes the body. It then opens
 * the response, or the error stream on failure, and hands it to the parser. The connection is kept
 * in a field so getConnection can expose it after a call, and each call replaces it.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE extends Transport {

    /**
     * Null until the first call, then replaced by each call.
     */
    private ServiceConnection connection;

    public HttpTransportSE(String url) {
        this(null, url);
    }

    public HttpTransportSE(Proxy proxy, String url) {
        super(proxy, url);
    }

    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    /**
     * Same as the three-argument call, but the response headers are discarded.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        this.call(soapAction, envelope, null);
    }

    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        // A null action becomes a pair of double quotes, so the SOAPAction header always has a
        // value.
        if(soapAction == null) {
            soapAction = "\"\"";
        }

        byte[] requestData = this.createRequestData(envelope);
        // With debug on, the request is kept as text, and the response dump from any earlier call
        // is cleared.
        this.requestDump = this.debug?new String(requestData):null;
        this.responseDump = null;
        this.connection = this.getServiceConnection();
        this.connection.setRequestProperty("User-Agent", "kSOAP/2.0");
        this.connection.setRequestProperty("SOAPAction", soapAction);
        this.connection.setRequestProperty("Content-Type", "text/xml");
        this.connection.setRequestProperty("Connection", "close");
        // Content-Length is the byte count of the serialized body.
        this.connection.setRequestProperty("Content-Length", "" + requestData.length);
        List retHeaders = null;
        // Extra headers are applied after the defaults, so one with the same key replaces the
        // default value.
        if(headers != null) {
            for(int index = 0; index < headers.size(); ++index) {
                HeaderProperty header = (HeaderProperty)headers.get(index);
                this.connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        this.connection.setRequestMethod("POST");
        this.connection.connect();

        try {
            OutputStream outputStream = this.connection.openOutputStream();
            outputStream.write(requestData, 0, requestData.length);
            outputStream.flush();
            outputStream.close();
        } catch (IOException writeException) {
            throw writeException;
        }

        InputStream inputStream;
        try {
            // connect is called a second time here; an HttpURLConnection that is already connected
            // ignores the call.
            this.connection.connect();
            inputStream = this.connection.openInputStream();
            retHeaders = this.connection.getResponseProperties();
        } catch (IOException readException) {
            // When reading fails, for example on an HTTP error status, the error body is parsed
            // instead so a SOAP fault can still reach the envelope, and the returned headers stay
            // null. With no error body, the connection is closed and the read error is rethrown.
            if((inputStream = this.connection.getErrorStream()) == null) {
                this.connection.disconnect();
                throw readException;
            }
        }

        // Reads the whole response in 256-byte chunks into responseDump, then swaps in an
        // in-memory stream so the parser still sees every byte.
        if(this.debug) {
            ByteArrayOutputStream dumpStream = new ByteArrayOutputStream();
            byte[] dump = new byte[256];

            while(true) {
                int len = inputStream.read(dump, 0, 256);
                if(len == -1) {
                    dumpStream.flush();
                    dump = dumpStream.toByteArray();
                    this.responseDump = new String(dump);
                    inputStream.close();
                    inputStream = new ByteArrayInputStream(dump);
                    break;
                }

                dumpStream.write(dump, 0, len);
            }
        }

        this.parseResponse(envelope, inputStream);
        return retHeaders;
    }

    public ServiceConnection getConnection() {
        return this.connection;
    }

    /**
     * Overridable factory for the connection; the transport's proxy and URL are passed through.
     */
    protected ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnectionSE1(this.proxy, this.url);
    }

    /**
     * Each of these three getters parses the URL afresh. A malformed URL gives null or -1, and
     * getPort also gives -1 when the URL names no port.
     */
    public String getHost() {
        try {
            URL parsedUrl = new URL(this.url);
            return parsedUrl.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getPort() {
        try {
            URL parsedUrl = new URL(this.url);
            return parsedUrl.getPort();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public String getPath() {
        try {
            URL parsedUrl = new URL(this.url);
            return parsedUrl.getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
