/*
 * Base for the app's XML web-service calls. execute builds a request document rooted at
 * getCallName, with a UserInfo block holding the phone id or mobile token and a RequestData block
 * the subclass fills, serializes it, and sends it to getUrl through kSoap_Stub on a background
 * AsyncTask. The reply's ResponseStatus is read first; only with status 0 is the ResponseData
 * element handed to the subclass's parseResponse. The outcome reaches the APICallReceiver on the
 * main thread as gotResponse or gotError. Each execute overwrites lastInputXml and networkTask, so
 * one instance tracks only its latest call.
 */
package com.ixtetor.infowire.IOTApp.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.activities.ActivitySetPassword;
import com.ixtetor.infowire.IOTApp.activities.ActivitySetPhoneId;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// GENERIC API CALL SUPERCLASS
public abstract class APICall<T> {
    public APICall() {
    }

    /**
     * Names the request's root element and is the label logged for each send.
     */
    protected abstract String getCallName();

    /**
     * Read from the active environment in user preferences on every send attempt, including
     * retries.
     */
    protected String getUrl() {
        return SharedObjects.getUserPreferences().getObjEnv().urlWS;
    }

    /**
     * Hook for subclasses to add children under RequestData; by default nothing is added and an
     * empty RequestData element is sent.
     */
    protected void fillRequestParameters(Map<String, Object> parameters, Element requestDataNode) {
        ;
    }

    /**
     * Unless a subclass overrides this, a successful call delivers a null result to gotResponse.
     */
    protected T parseResponse(Element rndNode) {
        return null;
    }

    /**
     * The value is passed on to kSoap_Stub.execute; when it is false, execute also adds
     * VersionNumber and AppName elements to UserInfo.
     */
    protected boolean useCompression() {
        return true;
    }

    /**
     * A null Integer becomes an empty string, so optional numbers are sent as empty text rather
     * than as "null".
     */
    protected String valueof(Integer value) {
        if (value == null)
            return "";
        return String.valueOf(value);
    }

    /**
     * Task of the most recent execute; every new call replaces it.
     */
    AsyncTask<Void, Integer, T> networkTask;

    /**
     * Uses the stored mobile token and falls back to the phone id when the token is null or empty,
     * then hands over to the four-argument execute.
     */
    public void execute(final Activity caller, final APIParameters parameters, final APICallReceiver<T> receiver) {
        String phoneIdOrMobToken = SharedObjects.getUserPreferences().getMobileToken();
        if (phoneIdOrMobToken == null || phoneIdOrMobToken.isEmpty()) {
            phoneIdOrMobToken = SharedObjects.getUserPreferences().getPhoneId();
        }
        execute(caller, phoneIdOrMobToken, parameters, receiver);
    }

    /**
     * Serialized request of the most recent execute; it is set before the network check, so it
     * holds the request even when the device was offline.
     */
    private String lastInputXml;

    public String getLastInputXml() {
        return lastInputXml;
    }

    /**
     * Text of the first descendant with the tag; when there is none, item(0) is null and a
     * NullPointerException follows, which inside doInBackground becomes status -1001.
     */
    protected String XE(Element node, String tagName) {
        return node.getElementsByTagName(tagName).item(0).getTextContent();
    }

    /**
     * Text of the index-th direct child; getChildNodes counts text nodes too, so whitespace
     * between elements would shift the index.
     */
    protected String XE(Element node, int index) {
        return node.getChildNodes().item(index).getTextContent();
    }

    /**
     * First descendant element with the tag, or null when there is none.
     */
    protected Element NodeForName(Element node, String tagName) {
        return (Element) node.getElementsByTagName(tagName).item(0);
    }

    protected boolean hasNodeForName(Element node, String tagName) {
        return node.getElementsByTagName(tagName).getLength() > 0;
    }

    /**
     * getAttribute returns "" for an absent attribute, so both missing and empty give null;
     * non-numeric text throws NumberFormatException.
     */
    public Integer integerValue(Element node, String tagName) {
        if (node.getAttribute(tagName).length() > 0)
            return Integer.valueOf(node.getAttribute(tagName));
        return null;
    }

    /**
     * Same parsing as integerValue, but a missing attribute yields 0, so a sent 0 and an absent
     * value look the same.
     */
    public int intAttribute(Element node, String tagName) {
        if (node.getAttribute(tagName).length() > 0)
            return Integer.valueOf(node.getAttribute(tagName));
        return 0;
    }

    /**
     * Builds id/name pairs from the Id and Name attributes of each child of the first matching
     * element; returns null, not an empty list, when the tag is absent. Every child is cast to
     * Element, so all children must be elements.
     */
    protected List<GenericIdPair> buildGenericListForName(Element node, String tagName) {
        if (!hasNodeForName(node, tagName))
            return null;
        else {
            NodeList list = NodeForName(node, tagName).getChildNodes();
            List<GenericIdPair> retVal = new ArrayList<>();
            for (int i = 0; i < list.getLength(); i++) {
                GenericIdPair pair = new GenericIdPair();
                Element item = (Element) list.item(i);
                pair.id = Integer.valueOf(item.getAttribute("Id"));
                pair.name = item.getAttribute("Name");
                retVal.add(pair);
            }
            return retVal;
        }
    }

    /**
     * Same as buildGenericListForName, and also puts each id and name into the given map; a
     * repeated id appears twice in the list, but the map keeps only the last name.
     */
    protected List<GenericIdPair> buildGenericListAndMapForName(Element node, String tagName, Map<Integer, String> map) {
        if (!hasNodeForName(node, tagName))
            return null;
        else {
            NodeList list = NodeForName(node, tagName).getChildNodes();
            List<GenericIdPair> retVal = new ArrayList<>();
            for (int i = 0; i < list.getLength(); i++) {
                GenericIdPair pair = new GenericIdPair();
                Element item = (Element) list.item(i);
                pair.id = Integer.valueOf(item.getAttribute("Id"));
                pair.name = item.getAttribute("Name");
                retVal.add(pair);
                map.put(pair.id, pair.name);
            }
            return retVal;
        }
    }

    /**
     * Text content is escaped when serialized, for example & becomes &amp;.
     */
    protected void appendElementWithValue(Element parent, String tagName, String value) {
        Element element = parent.getOwnerDocument().createElement(tagName);
        element.setTextContent(value);
        parent.appendChild(element);
    }

    /**
     * The value goes into a CDATA section, so it is written without escaping.
     */
    protected void appendElementWithCDATAValue(Element parent, String tagName, String value) {
        Element element = parent.getOwnerDocument().createElement(tagName);
        CDATASection cdata = parent.getOwnerDocument().createCDATASection(value);
        element.appendChild(cdata);
        parent.appendChild(element);
    }

    /**
     * A null context skips the check and counts as online; otherwise any active network counts,
     * whether or not it is connected yet.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Builds and serializes the request on the calling thread, then sends it in the background.
     * Transformer errors are only printed and the receiver is never called; an offline device gets
     * gotError with code -1000 at once, on the calling thread.
     */
    public void execute(final Activity caller, String phoneId, final APIParameters parameters, final APICallReceiver<T> receiver) {
        try {
            final DocumentBuilder documentBuilder = Utils.getXMLDocumentBuilder();

            Document document = documentBuilder.newDocument();
            final Element root = document.createElement(getCallName());

            //UserInfo node
            if (phoneId == null) {
                // A null id is sent as the text "(null)" instead of leaving the text node null.
                phoneId = "(null)";
            }

            // Any exception in this lookup, such as one from a null caller, is swallowed and the
            // id chosen so far is sent.
            try {
                String myToken = SharedObjects.getUserPreferences().getMobileToken();

                // on the phone id and password screens, send the newest known phone id instead of the token
                if (caller.getClass().getName().equals(ActivitySetPhoneId.class.getName()) || caller.getClass().getName().equals(ActivitySetPassword.class.getName()))  {
                    if (phoneId == myToken || myToken == null) {
                        phoneId = SharedObjects.getUserPreferences().getPhoneId();
                    }
                }
            }
            catch (Exception e) { }

            // UserInfo has to be root's first child, because the version block below reaches it as
            // item(0).
            Element userInfo = document.createElement("UserInfo");
            Element phoneIdNode = document.createElement("PhoneId");
            phoneIdNode.appendChild(document.createTextNode(phoneId));
            userInfo.appendChild(phoneIdNode);
            root.appendChild(userInfo);

            // When a package name cannot be resolved, only the stack trace is printed and the
            // request goes out without those two elements.
            if (!useCompression()) {
                try {
                    String packageVersionName = caller.getPackageManager().getPackageInfo(caller.getPackageName(), 0).versionName;
                    Element versionNumber = document.createElement("VersionNumber");
                    versionNumber.appendChild(document.createTextNode(packageVersionName));
                    root.getChildNodes().item(0).appendChild(versionNumber);

                    String appPackage = caller.getPackageName();
                    Element appName = document.createElement("AppName");
                    appName.appendChild(document.createTextNode(appPackage));
                    root.getChildNodes().item(0).appendChild(appName);
                }
                catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            //RequestData node
            Element requestData = document.createElement("RequestData");
            // RequestData is filled before it is attached, and the root is attached to the
            // document only after both blocks exist.
            fillRequestParameters(parameters, requestData);

            root.appendChild(requestData);

            document.appendChild(root);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // No indentation and no XML declaration, so the body begins directly with the call's
            // root tag.
            Properties props = new Properties();
            props.setProperty(OutputKeys.INDENT, "no");
            props.setProperty(OutputKeys.METHOD, "xml");
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            props.setProperty(OutputKeys.VERSION, "1.0");
            props.setProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperties(props);
            DOMSource source = new DOMSource(document.getDocumentElement());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(baos);
            transformer.transform(source, result);

            // toString() decodes with the platform default charset, which is UTF-8 on Android and
            // matches the declared encoding.
            final String xml = baos.toString();
            lastInputXml = xml;

            // -1000 marks the offline case, with its message taken from string code PM8023.
            if (!isNetworkAvailable(caller)) {
                receiver.gotError(caller, -1000, StringTableManager.stringForCode("PM8023"));
                return;
            }

            //C O N T A C T   S E R V E R S
            if (caller != null)
                caller.setProgressBarIndeterminateVisibility(true);

            // Runs on the shared thread pool, so separate calls can overlap instead of waiting in
            // line on the serial executor.
            networkTask = new AsyncTask<Void, Integer, T>() {
                // Written in doInBackground and read in onPostExecute; AsyncTask makes the
                // background write visible to the main thread.
                ResponseStatus status;

                @Override
                protected T doInBackground(Void... unused) {
                    // Only IOExceptions mentioning "Broken pipe" are retried. With attempts at 5
                    // and the loop running while attempts > 1, that is at most 4 sends; when all
                    // fail, the last one's -1001 stands. Other failures end at once with status
                    // -1001.
                    int attempts = 5;
                    while (attempts > 1) {
                        try {
                            Log.v("infowire", "SENDING: " + getCallName());
                            String response = kSoap_Stub.execute(xml, getUrl(), useCompression());
                            Log.v("infowire", "RECEIVED: " + response.length() + " chars for " + getCallName());

                            // The response is parsed from its UTF-8 bytes; a parse failure or a
                            // missing ResponseStatus ends in the generic catch as status -1001.
                            Document responseDoc = documentBuilder.parse(new InputSource(new ByteArrayInputStream(response.getBytes("utf-8"))));
                            Element rs = (Element) responseDoc.getElementsByTagName("ResponseStatus").item(0);
                            // The first two child nodes of ResponseStatus build the status, which
                            // is later read as id and text.
                            status = new ResponseStatus(XE(rs, 0), XE(rs, 1));
                            // A non-zero status skips ResponseData entirely, and onPostExecute
                            // reports it through gotError.
                            if (status.id != 0) {
                                return null;
                            } else {
                                Element rnd = (Element) responseDoc.getElementsByTagName("ResponseData").item(0);
                                return parseResponse(rnd);
                            }
                        } catch (IOException ex) {
                            if (ex.getMessage() != null && ex.getMessage().contains("Broken pipe")) {
                                status = new ResponseStatus("-1001", ex.toString());
                                attempts--;
                            } else {
                                Log.e("infowire", "Communcation error:" + ex);
                                status = new ResponseStatus("-1001", ex.toString());
                                return null;
                            }
                        } catch (Exception e) {
                            status = new ResponseStatus("-1001", e.toString());
                            return null;
                        }
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    receiver.gotProgress(values[0]);
                }

                @Override
                protected void onPostExecute(T result) {
                    if (caller != null)
                        caller.setProgressBarIndeterminateVisibility(false);
                    if (status.id != 0)
                        receiver.gotError(caller, status.id, status.text);
                    else
                        receiver.gotResponse(status, result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
    }
}
