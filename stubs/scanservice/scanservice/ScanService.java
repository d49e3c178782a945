/*
 * Stand-in for the company's scan web service (unreachable here): a small SOAP 1.1 server on
 * 127.0.0.1 answering the calls the app makes. Accounts come from accounts.txt (login,password; an
 * encoded password from the app is decoded first) and vehicles from vehicles.txt (module id,VIN,
 * stock number) in its data folder; every reply is computed from the request and those files.
 * Run: java scanservice.ScanService PORT [DATA_FOLDER]
 */
package scanservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ScanService {
    private final HttpServer server;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String[]> vehicles = new HashMap<>();
    /** Every call received: its method name and its parameters, in order. */
    public final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());

    public ScanService(int port, File dataFolder) throws IOException {
        for (String[] row : read(new File(dataFolder, "accounts.txt")))
            accounts.put(row[0], row[1]);
        for (String[] row : read(new File(dataFolder, "vehicles.txt")))
            vehicles.put(row[0].toLowerCase(), row);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ScanService service = new ScanService(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/scanservice"));
        System.out.println("scan service on " + service.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/scan2/scan.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    private static List<String[]> read(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath()))
            if (!line.isBlank() && !line.startsWith("#"))
                rows.add(line.trim().split("\\s*,\\s*"));
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = "";
        String reply;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("*", "Body").item(0);
            Element request = firstElement(body.getFirstChild());
            method = request.getLocalName();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("method", method);
            for (Element e = firstElement(request.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
                params.put(e.getLocalName(), e.getTextContent());
            calls.add(params);
            reply = answer(method, params);
        } catch (Exception exc) {
            status = 500;
            reply = null;
            method = exc.toString();
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + (reply == null ? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(method) + "</faultstring></soap:Fault>"
                : "<" + method + "Response xmlns=\"https://scanservice.example/scan\"><" + method + "Result>" + escape(reply)
                + "</" + method + "Result></" + method + "Response>")
                + "</soap:Body></soap:Envelope>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String method, Map<String, String> p) {
        String password = plainPassword(p.get("password"), p.get("phoneIMEI"));
        boolean loggedIn = password != null && password.equals(accounts.get(p.get("login")));
        if (!loggedIn)
            return "Invalid login or password";
        switch (method) {
            case "VerifyLogin":
                return "Success,password=" + p.get("password");
            case "ReportSpoof":
                return "OK";
            case "UpdateLocation":
                return sighting(p.get("MAC"), p.get("packetSeenTime"), p.get("rssi"));
            case "UpdateLocations": {
                String[] macs = p.get("MACs").split(",");
                String[] times = p.get("packetSeenTimes").split(",");
                String[] rssis = p.get("rssis").split(",");
                StringBuilder sb = new StringBuilder("OK");
                for (int i = 0; i < macs.length; i++)
                    sb.append("###").append(sighting(macs[i], times[i], rssis[i]));
                return sb.toString();
            }
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    /**
     * The app sends a password either as typed or encoded as its first letter, its length, ":" and
     * the Base64 of its AES encryption under a key of the phone's IMEI bytes repeated to 32 bytes.
     */
    private static String plainPassword(String password, String phoneIMEI) {
        Matcher encoded = Pattern.compile("(.)(\\d+):([A-Za-z0-9+/=\\s]+)").matcher(password == null ? "" : password);
        if (!encoded.matches() || phoneIMEI == null || phoneIMEI.isEmpty())
            return password;
        try {
            byte[] imei = phoneIMEI.getBytes(StandardCharsets.UTF_8);
            byte[] key = new byte[32];
            for (int i = 0; i < key.length; i++)
                key[i] = imei[i % imei.length];
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encoded.group(3))), StandardCharsets.UTF_8);
        } catch (Exception exc) {
            return password;
        }
    }

    private String sighting(String mac, String seenTime, String rssi) {
        String[] vehicle = vehicles.getOrDefault(mac.toLowerCase(), new String[]{mac, "", ""});
        return "MAC=" + mac + ", packetSeenTime=" + seenTime + ", rssi=" + rssi
                + ", vin=" + vehicle[1] + ", stocknumber=" + vehicle[2];
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
            node = node.getNextSibling();
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
