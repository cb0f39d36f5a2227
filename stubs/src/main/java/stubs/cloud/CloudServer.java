/*
 * Stand-in for the servers the pen reaches through its desktop: AWS S3, AWS SQS and the pen's own
 * server (its credentials and settings services). Not part of the penlet. It stores what it receives under a
 * data folder and checks each AWS request against the session credentials it issued.
 *
 * The pen sends every request through this server as an HTTP proxy, so requests are routed by
 * the host they name: s3.amazonaws.com and *.s3.amazonaws.com go to S3, queue.amazonaws.com to
 * SQS, any other host to the pen's own server.
 *
 * Usage: CloudServer <port> <data folder>
 */
package stubs.cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Answers the pen's HTTP requests in place of its cloud services: handle picks a handler by Host
 * header and path, closes the exchange in its finally block, and answers an exception with a 500
 * carrying the exception text. The credentials handler records each token it hands out in issued,
 * and the S3 and SQS handlers accept only a token found there, so a client must call the
 * credentials service before it can upload. Settings calls are synchronized because each one
 * reads, merges and rewrites the whole per-device file.
 */
public class CloudServer {

    private static final String S3_HOST = "s3.amazonaws.com";
    private static final String SQS_HOST = "queue.amazonaws.com";

    private final File data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Session token -> { access key id, secret key } of each set of credentials issued. */
    private final Map<String, String[]> issued = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: CloudServer <port> <data folder>");
            System.exit(2);
        }
        CloudServer server = new CloudServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("CloudServer listening on localhost:" + server.getPort()
                + ", data in " + args[1]);
    }

    /** Starts serving on localhost; port 0 takes a free port. */
    public CloudServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = (host == null) ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            if (host.equals(S3_HOST) || host.endsWith("." + S3_HOST)) {
                s3(exchange, host);
            } else if (host.equals(SQS_HOST)) {
                sqs(exchange, host);
            } else if (path.equals("/services/lscredentialservice/requestCredentials.xml")) {
                credentials(exchange);
            } else if (path.equals("/services/lssettingsservice/processSettings.xml")) {
                settings(exchange);
            } else {
                reply(exchange, 404, "text/plain", "Not found: " + host + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    // ---- The pen's credentials service

    /** Form type (metric or data) and deviceid; answers fresh session credentials. */
    private void credentials(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String type = form.get("type");
        if (!"metric".equals(type) && !"data".equals(type)) {
            reply(exchange, 200, "text/xml",
                    "<error errorDetail=\"" + escape("Unknown credentials type: " + type) + "\"/>");
            return;
        }
        String accessKeyId = "ASIA" + HexFormat.of().withUpperCase().formatHex(randomBytes(8));
        String secretKey = Base64.getEncoder().encodeToString(randomBytes(30));
        String token = Base64.getEncoder().encodeToString(randomBytes(48));
        issued.put(token, new String[] { accessKeyId, secretKey });
        reply(exchange, 200, "text/xml", "<credentials accessKeyId=\"" + accessKeyId
                + "\" secretKey=\"" + secretKey + "\" sessionToken=\"" + token + "\"/>");
    }

    // ---- The pen's settings service

    /**
     * Form xml: <settings deviceid><namespace name><setting key value modificationoffset/>...
     * A posted setting replaces the stored one when it is newer (changed modificationoffset
     * seconds ago). The answer holds, for each namespace posted, every setting stored for it.
     *
     * Settings are kept per device in <data>/settings/<deviceid>.properties, one line
     * "namespace/key=value,time" each: the value as the pen sends it (Base64 of its typed value),
     * the time of its last change in ms. A line written by hand without a time counts as changed
     * when the file was.
     */
    private synchronized void settings(HttpExchange exchange) throws Exception {
        Map<String, String> form = readForm(exchange);
        Element posted = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(form.get("xml")))).getDocumentElement();
        File file = new File(data, "settings/" + posted.getAttribute("deviceid") + ".properties");
        Properties stored = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                stored.load(in);
            }
            for (String id : stored.stringPropertyNames()) {
                if (stored.getProperty(id).indexOf(',') < 0) {
                    stored.setProperty(id, stored.getProperty(id) + "," + file.lastModified());
                }
            }
        }

        long now = System.currentTimeMillis();
        StringBuilder answer = new StringBuilder("<settings>");
        NodeList namespaces = posted.getElementsByTagName("namespace");
        for (int i = 0; i < namespaces.getLength(); i++) {
            Element namespace = (Element) namespaces.item(i);
            String prefix = namespace.getAttribute("name") + "/";
            NodeList settings = namespace.getElementsByTagName("setting");
            for (int j = 0; j < settings.getLength(); j++) {
                Element setting = (Element) settings.item(j);
                String id = prefix + setting.getAttribute("key");
                long changed = now - 1000 * Long.parseLong(setting.getAttribute("modificationoffset"));
                if (!stored.containsKey(id) || changed > timeOf(stored.getProperty(id))) {
                    stored.setProperty(id, setting.getAttribute("value") + "," + changed);
                }
            }

            answer.append("<namespace name=\"").append(escape(namespace.getAttribute("name")))
                    .append("\">");
            List<String> ids = new ArrayList<>(stored.stringPropertyNames());
            Collections.sort(ids);
            for (String id : ids) {
                if (id.startsWith(prefix)) {
                    String entry = stored.getProperty(id);
                    answer.append("<setting key=\"").append(escape(id.substring(prefix.length())))
                            .append("\" value=\"").append(escape(entry.substring(0, entry.lastIndexOf(','))))
                            .append("\" modificationoffset=\"").append((now - timeOf(entry)) / 1000)
                            .append("\"/>");
                }
            }
            answer.append("</namespace>");
        }
        answer.append("</settings>");

        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, null);
        }
        reply(exchange, 200, "text/xml", answer.toString());
    }

    private static long timeOf(String entry) {
        return Long.parseLong(entry.substring(entry.lastIndexOf(',') + 1).trim());
    }

    // ---- S3

    /**
     * PUT of an object, signed with signature version 2 (HmacSHA1) and a session token this
     * server issued. The body is stored as <data>/s3/<bucket>/<key>.
     */
    private void s3(HttpExchange exchange, String host) throws Exception {
        String rawPath = exchange.getRequestURI().getRawPath();
        String resource = host.equals(S3_HOST) ? rawPath
                : "/" + host.substring(0, host.length() - S3_HOST.length() - 1) + rawPath;
        String[] bucketAndKey = URLDecoder.decode(resource, StandardCharsets.UTF_8)
                .substring(1).split("/", 2);
        // Unlike S3, which also serves GET, DELETE and bucket requests, anything here but a PUT
        // naming both a bucket and a key is refused with 405.
        if (!exchange.getRequestMethod().equals("PUT") || bucketAndKey.length < 2) {
            s3Error(exchange, 405, "MethodNotAllowed", "Only object PUT is served here");
            return;
        }

        Headers headers = exchange.getRequestHeaders();
        // Real AWS accepts session tokens from its own token service; only tokens from this
        // server's credentials service pass here, and since issued is never pruned they do not
        // expire.
        String[] credentials = issuedFor(headers.getFirst("x-amz-security-token"));
        if (credentials == null) {
            s3Error(exchange, 403, "InvalidAccessKeyId",
                    "The security token is not one this server issued");
            return;
        }
        // Unlike S3, the Date header is not checked against the clock, so an old request still
        // passes; and where S3 signs an empty Date line once x-amz-date is sent, this signs Date
        // regardless.
        StringBuilder toSign = new StringBuilder(exchange.getRequestMethod()).append('\n');
        for (String name : new String[] { "Content-MD5", "Content-Type", "Date" }) {
            String value = headers.getFirst(name);
            toSign.append(value == null ? "" : value.trim()).append('\n');
        }
        List<String> amzHeaders = new ArrayList<>();
        for (String name : headers.keySet()) {
            if (name.toLowerCase().startsWith("x-amz-")) {
                amzHeaders.add(name.toLowerCase() + ":" + String.join(",", headers.get(name)).trim());
            }
        }
        Collections.sort(amzHeaders);
        for (String header : amzHeaders) {
            toSign.append(header).append('\n');
        }
        // S3 appends subresources such as ?acl to the signed resource; here the query string is
        // left out.
        toSign.append(resource);
        String expected = "AWS " + credentials[0] + ":"
                + sign("HmacSHA1", credentials[1], toSign.toString());
        if (!expected.equals(headers.getFirst("Authorization"))) {
            s3Error(exchange, 403, "SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided");
            return;
        }

        // Content-MD5 is signed but never compared with the body, whereas S3 rejects a mismatch
        // with BadDigest.
        byte[] body = exchange.getRequestBody().readAllBytes();
        File object = new File(data, "s3/" + bucketAndKey[0] + "/" + bucketAndKey[1]);
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), body);
        exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
        reply(exchange, 200, null, "");
    }

    private void s3Error(HttpExchange exchange, int status, String code, String message)
            throws IOException {
        reply(exchange, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Error><Code>" + code + "</Code><Message>" + escape(message)
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
    }

    // ---- SQS

    /**
     * GET /<queue>?Action=SendMessage&MessageBody=..., signed with signature version 2
     * (HmacSHA256) and a session token this server issued. The body is stored as
     * <data>/sqs/<queue>/<MessageId>.xml.
     */
    private void sqs(HttpExchange exchange, String host) throws Exception {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(rawQuery == null ? "" : rawQuery);
        String[] credentials = issuedFor(params.get("SecurityToken"));
        if (credentials == null) {
            sqsError(exchange, 403, "InvalidClientTokenId",
                    "The security token included in the request is invalid");
            return;
        }
        List<String> names = new ArrayList<>(params.keySet());
        names.remove("Signature");
        Collections.sort(names);
        StringBuilder query = new StringBuilder();
        for (String name : names) {
            query.append(query.length() == 0 ? "" : "&").append(encode(name)).append('=')
                    .append(encode(params.get(name)));
        }
        String path = exchange.getRequestURI().getRawPath();
        String toSign = exchange.getRequestMethod() + "\n" + host + "\n" + path + "\n" + query;
        // Only the signature is checked; unlike SQS, Timestamp or Expires are not compared with
        // the clock.
        if (!sign("HmacSHA256", credentials[1], toSign).equals(params.get("Signature"))) {
            sqsError(exchange, 403, "SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided");
            return;
        }
        // Only SendMessage is served, and any queue path is accepted, while SQS also serves calls
        // such as ReceiveMessage and rejects a queue that does not exist.
        if (!"SendMessage".equals(params.get("Action"))) {
            sqsError(exchange, 400, "InvalidAction", "Not served here: " + params.get("Action"));
            return;
        }

        byte[] body = params.getOrDefault("MessageBody", "").getBytes(StandardCharsets.UTF_8);
        String messageId = UUID.randomUUID().toString();
        File message = new File(data, "sqs" + path + "/" + messageId + ".xml");
        message.getParentFile().mkdirs();
        Files.write(message.toPath(), body);
        reply(exchange, 200, "text/xml", "<SendMessageResponse><SendMessageResult>"
                + "<MD5OfMessageBody>" + md5(body) + "</MD5OfMessageBody>"
                + "<MessageId>" + messageId + "</MessageId></SendMessageResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId>"
                + "</ResponseMetadata></SendMessageResponse>");
    }

    private void sqsError(HttpExchange exchange, int status, String code, String message)
            throws IOException {
        reply(exchange, status, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + escape(message) + "</Message><Detail/></Error><RequestId>"
                + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    /** Percent-encodes all but the unreserved characters A-Z a-z 0-9 - _ . ~, as SQS requires. */
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20")
                .replace("*", "%2A").replace("%7E", "~");
    }

    // ---- Helpers

    private String[] issuedFor(String token) {
        return (token == null) ? null : issued.get(token);
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String sign(String algorithm, String secret, String text)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm));
        return Base64.getEncoder().encodeToString(
                mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5(byte[] bytes) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        return parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** name=value pairs joined by &, each URL-encoded; a name without = has an empty value. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
