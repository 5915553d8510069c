/*
 * Wraps an HttpURLConnection in the connection interface that the SOAP transport uses, forwarding
 * headers, streams and URL parts to it. The constructors open the connection and set caching,
 * input, output and timeouts, and connect then applies a fixed connect timeout. A static trust
 * manager array is also provided, and it defers every check to the platform's default X509 trust
 * manager.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.ixtetor.infowire.IOTApp.Consts;

import org.ksoap2.HeaderProperty;
import org.ksoap2.transport.ServiceConnection;

public class ServiceConnectionSE1 implements ServiceConnection {

    private HttpURLConnection connection;

    /**
     * Each method looks up the default trust manager anew and delegates to it. getAcceptedIssuers
     * returns an empty array when none can be obtained, while the two check methods pass the
     * CertificateException on.
     */
    public static TrustManager[] defaultTrustManagers = new TrustManager[] {
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    try {
                        return defaultTrustManager().getAcceptedIssuers();
                    } catch (CertificateException e) {
                        return new java.security.cert.X509Certificate[0];
                    }
                }

                public void checkClientTrusted(
                        java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrustManager().checkClientTrusted(certs, authType);
                }

                public void checkServerTrusted(
                        java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrustManager().checkServerTrusted(certs, authType);
                }
            }
    };

    /**
     * Initialising the factory with a null KeyStore selects the system's default trust store. The
     * first X509TrustManager found is returned, and setup errors or the lack of one surface as a
     * CertificateException.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    public ServiceConnectionSE1(String url) throws IOException {
        this(null, url);
    }

    public ServiceConnectionSE1(Proxy proxy, String url) throws IOException {
        // The prefix test is case-sensitive. https URLs are opened without the proxy, and other
        // URLs go through the proxy when one is given.
        if(url.startsWith("https"))
        {
            this.connection = (HttpsURLConnection) new URL(url)
                    .openConnection();
        }
        else {
            this.connection = proxy == null?(HttpURLConnection)(new URL(url)).openConnection():(HttpURLConnection)(new URL(url)).openConnection(proxy);
        }

        // The read timeout comes from Consts, and the connect timeout is left for connect to set.
        this.connection.setReadTimeout(Consts.socketReadTimeoutMS); //Timeout for reading InputStream
        this.connection.setUseCaches(false);
        this.connection.setDoOutput(true);
        this.connection.setDoInput(true);
    }

    /**
     * Uses the same timeout in milliseconds for connecting and reading, and opens without a proxy.
     */
    public ServiceConnectionSE1(String url, int timeout) throws IOException {
        this.connection = (HttpURLConnection)(new URL(url)).openConnection();
        this.connection.setUseCaches(false);
        this.connection.setDoOutput(true);
        this.connection.setDoInput(true);
        this.connection.setConnectTimeout(timeout);
        this.connection.setReadTimeout(timeout);
    }

    public void connect() throws IOException {
        // Sets a 60000 ms connect timeout before every connect, replacing any value a constructor
        // set.
        this.connection.setConnectTimeout(60000);
        this.connection.connect();
    }

    public void disconnect() {
        this.connection.disconnect();
    }

    public List getResponseProperties() {
        // Flattens the header map into one HeaderProperty per value, so a header with two values
        // yields two entries with the same key.
        Map properties = this.connection.getHeaderFields();
        Set keys = properties.keySet();
        LinkedList retHeaders = new LinkedList();
        Iterator keyIterator = keys.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            List values = (List)properties.get(key);

            for(int i = 0; i < values.size(); ++i) {
                HeaderProperty hp = new HeaderProperty(key, (String)values.get(i));
                retHeaders.add(hp);
            }
        }

        return retHeaders;
    }

    public void setRequestProperty(String key, String value) {
        this.connection.setRequestProperty(key, value);
    }

    public void setRequestMethod(String requestMethod) throws IOException {
        this.connection.setRequestMethod(requestMethod);
    }

    public OutputStream openOutputStream() throws IOException {
        return this.connection.getOutputStream();
    }

    public InputStream openInputStream() throws IOException {
        return this.connection.getInputStream();
    }

    /**
     * Returns null when the server sent no error body, which HttpTransportSE treats as a failed
     * read.
     */
    public InputStream getErrorStream() {
        return this.connection.getErrorStream();
    }

    public String getHost() {
        return this.connection.getURL().getHost();
    }

    public int getPort() {
        return this.connection.getURL().getPort();
    }

    public String getPath() {
        return this.connection.getURL().getPath();
    }


}
