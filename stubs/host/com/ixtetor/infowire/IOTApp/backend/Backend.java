// Stand-in for the app's SOAP web service and picture upload (see Backend).
package com.ixtetor.infowire.IOTApp.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the app's web service host: the SOAP 1.1 "Execute(InputXml)" endpoint that every APICall posts to
 * (GetURL's fixed address and each environment's urlWS) and the multipart picture upload (urlUploadPics).
 * Records live in memory as the elements of seed.xml (beside this class); the calls read and change them.
 *
 * Backend b = Backend.start();   loads the seed, listens on 127.0.0.1 (free port), sets system property iotapp.geturl
 * b.stop();                      stops listening and clears iotapp.geturl
 * b.url(path)                    http://127.0.0.1:port + path
 * b.find(type, id), b.all(type)  records by tag name (Phone, Client, Site, Barcode, Task, Alert, Visit, Coordinator,
 *                                Router, Checkpoint, Check, Keepalive, Picture, ...); attributes as in seed.xml
 * b.findBy / b.allBy(type, attr, value)  first / all records whose attribute equals value (ignoring case)
 * b.picture(id)                  bytes of a stored picture
 * b.calls()                      names of the SOAP calls received, in order
 * Error ids: 1 unknown token, 2 unknown phone id (GetURL), 98 bad request, 99 unknown call, 101 visit not found,
 * 102 visit not open, 103 barcode not found, 104 MAC not found, 105 client/site not found, 106 MAC in use,
 * 107 device/check not found, 108 no image, 109 no earlier visit, 110 task not found, 111 user group not found.
 */
public class Backend {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final List<String> OPEN_CALLS = Arrays.asList("GetURL", "AndroidLogin", "AndroidHasPassword", "AndroidSetPassword");

    /** One SOAP call: the request's PhoneId and RequestData, the caller's Phone record, the reply's ResponseData. */
    public static class Call {
        public String name, phoneId, status = "OK";
        public Element phone, req, out;
    }

    /** Thrown by a handler: answered as a non-zero ResponseStatus. */
    public static class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        public Fault(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private HttpServer server;
    private Document records;
    private final List<Calls> handlers = new ArrayList<Calls>();
    private final List<String> calls = new ArrayList<String>();

    public static Backend start() throws IOException {
        Backend b = new Backend();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        InputStream in = Backend.class.getResourceAsStream("seed.xml");
        b.records = parse(new String(readAll(in), "UTF-8").replace("{port}", String.valueOf(b.server.getAddress().getPort())), false);
        strip(b.records.getDocumentElement());
        b.handlers.add(new SetupCalls(b));
        b.handlers.add(new QualityCalls(b));
        b.handlers.add(new AlertTaskCalls(b));
        b.handlers.add(new InstallationCalls(b));
        final Backend backend = b;
        b.server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                backend.soap(ex);
            }
        });
        b.server.createContext("/upload", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                backend.upload(ex);
            }
        });
        b.server.start();
        System.setProperty("iotapp.geturl", b.url("/infourlws/MobileV4.asmx"));
        return b;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("iotapp.geturl");
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // ---- records

    public synchronized List<Element> all(String type) {
        return kids(records.getDocumentElement(), type);
    }

    public synchronized Element find(String type, String id) {
        return findBy(type, "Id", id);
    }

    public synchronized Element findBy(String type, String attr, String value) {
        for (Element e : all(type))
            if (value != null && e.getAttribute(attr).equalsIgnoreCase(value))
                return e;
        return null;
    }

    public synchronized List<Element> allBy(String type, String attr, String value) {
        List<Element> list = new ArrayList<Element>();
        for (Element e : all(type))
            if (e.getAttribute(attr).equalsIgnoreCase(value))
                list.add(e);
        return list;
    }

    /** A new record with the next free Id (largest Id of its type + 1). */
    synchronized Element create(String type) {
        int id = 0;
        for (Element e : all(type))
            id = Math.max(id, Integer.parseInt(e.getAttribute("Id")));
        Element e = records.createElement(type);
        e.setAttribute("Id", String.valueOf(id + 1));
        records.getDocumentElement().appendChild(e);
        return e;
    }

    synchronized Element keep(Element parent, Element from) {
        return (Element) parent.appendChild(records.importNode(from, true));
    }

    synchronized void remove(Element e) {
        e.getParentNode().removeChild(e);
    }

    public synchronized byte[] picture(String id) {
        Element p = find("Picture", id);
        return p == null ? null : Base64.getMimeDecoder().decode(p.getTextContent());
    }

    public synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    // ---- SOAP

    private void soap(HttpExchange ex) throws IOException {
        String envelope;
        int code = 200;
        try {
            Document d = parse(new String(readAll(ex.getRequestBody()), "UTF-8"), true);
            String input = d.getElementsByTagNameNS("*", "InputXml").item(0).getTextContent();
            boolean plain = input.trim().startsWith("<");
            String reply = answer(plain ? input : inflate(input));
            envelope = "<ExecuteResponse xmlns=\"http://tempuri.org/\"><ExecuteResult>" + escape(plain ? reply : deflate(reply))
                    + "</ExecuteResult></ExecuteResponse>";
        } catch (Exception e) {
            code = 500;
            envelope = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(e.toString()) + "</faultstring></soap:Fault>";
        }
        send(ex, code, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
                + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + envelope + "</soap:Body></soap:Envelope>");
    }

    /** Request XML (root = call name) to reply XML: Response(ResponseStatus(Id, Text), ResponseData). */
    synchronized String answer(String xml) throws Exception {
        Element root = parse(xml, false).getDocumentElement();
        Document reply = parse("<Response><ResponseStatus/></Response>", false);
        Call c = new Call();
        c.name = root.getTagName();
        c.phoneId = Calls.in(root, "PhoneId");
        c.req = (Element) root.getElementsByTagName("RequestData").item(0);
        c.out = reply.createElement("ResponseData");
        calls.add(c.name);
        int id = 0;
        try {
            c.phone = findBy("Phone", "Token", c.phoneId);
            if (c.phone == null && !OPEN_CALLS.contains(c.name))
                throw new Fault(1, "Unknown user, please log in again");
            boolean done = false;
            for (int i = 0; i < handlers.size() && !done; i++)
                done = handlers.get(i).answer(c);
            if (!done)
                throw new Fault(99, "Unknown call " + c.name);
        } catch (Fault f) {
            id = f.code;
            c.status = f.getMessage();
        } catch (RuntimeException e) {
            id = 98;
            c.status = e.toString();
        }
        Element status = (Element) reply.getElementsByTagName("ResponseStatus").item(0);
        Calls.text(status, "Id", String.valueOf(id));
        Calls.text(status, "Text", c.status);
        if (id == 0)
            reply.getDocumentElement().appendChild(c.out);
        return serialize(reply.getDocumentElement());
    }

    // ---- picture upload: multipart parts "images" (the file), <phone id> = <phone id>, optional UploadType

    private void upload(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        String body = new String(readAll(ex.getRequestBody()), "ISO-8859-1");
        String image = null, phoneId = null, type = "", fileName = "";
        if (m.find()) {
            for (String part : body.split(Pattern.quote("--" + m.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (!name.find())
                    continue;
                String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
                if (name.group(1).equals("images")) {
                    image = Base64.getEncoder().encodeToString(value.getBytes("ISO-8859-1"));
                    fileName = file.find() ? file.group(1) : "";
                } else if (name.group(1).equals("UploadType"))
                    type = value;
                else if (name.group(1).equals(value))
                    phoneId = value;
            }
        }
        synchronized (this) {
            if (image == null || find("Phone", phoneId) == null) {
                send(ex, image == null ? 400 : 403, "text/plain", image == null ? "No image" : "Unknown phone id");
                return;
            }
            Element p = create("Picture");
            p.setAttribute("PhoneId", phoneId);
            p.setAttribute("UploadType", type);
            p.setAttribute("Name", fileName);
            p.setTextContent(image);
            send(ex, 200, "text/plain", p.getAttribute("Id"));
        }
    }

    // ---- codec and XML helpers

    static String inflate(String b64) throws IOException {
        return new String(readAll(new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)))), "UTF-8");
    }

    static String deflate(String xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes);
        out.write(xml.getBytes("UTF-8"));
        out.close();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Document parse(String xml, boolean namespaces) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(namespaces);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static String serialize(Node node) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }

    /** Drops whitespace-only text between elements, so copied records stay compact. */
    static void strip(Node node) {
        NodeList list = node.getChildNodes();
        for (int i = list.getLength() - 1; i >= 0; i--) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().isEmpty() && list.getLength() > 1)
                node.removeChild(n);
            else if (n.getNodeType() == Node.COMMENT_NODE)
                node.removeChild(n);
            else
                strip(n);
        }
    }

    static List<Element> kids(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag)))
                list.add((Element) n);
        return list;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
