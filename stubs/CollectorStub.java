/*
 * Stand-in for the two servers the agent talks to, which can't be had here: the collector
 * http://apm-collector.example/ and the DNS-info page http://dns-info.example/info.js. Both names
 * are pointed at this machine by the hosts file beside this file (-Djdk.net.hosts.file).
 *
 * POST /data, /diagnose, /api/v1/log: checks X-Sign with the agent's rule (util.SignUtil) and the
 * product secret, gunzips when X-MAM-Compressed is set, keeps and prints what it received.
 * GET /api/v1/getconfig: the remote switch and this server's clock. GET /api/config/getClientIp:
 * the caller's address. GET /info.js: the name server this machine uses, as GB2312 text.
 *
 * Run: java stubs/CollectorStub.java SECRET [ISCONNECT] [PORT]
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class CollectorStub {

    /** One upload the stand-in accepted: its path, its X- headers (lower-case names) and body. */
    public static class Received {
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Received(String path, Map<String, String> headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final String secret;
    private final List<Received> received = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private volatile boolean isconnect;
    private volatile long clockOffset;
    private HttpServer server;

    public CollectorStub(String secret, boolean isconnect) {
        this.secret = secret;
        this.isconnect = isconnect;
    }

    public void setIsconnect(boolean isconnect) {
        this.isconnect = isconnect;
    }

    /** Moves this server's clock by the given milliseconds. */
    public void setClockOffset(long clockOffset) {
        this.clockOffset = clockOffset;
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Every request seen, as "METHOD /path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public CollectorStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path);
        }
        try {
            byte[] body = readAll(exchange.getRequestBody());
            switch (path) {
                case "/data":
                case "/diagnose":
                case "/api/v1/log":
                    upload(exchange, path, body);
                    break;
                case "/api/v1/getconfig":
                    String config = "{\"code\":200,\"timestamp\":" + (System.currentTimeMillis() + clockOffset)
                            + ",\"data\":{\"isconnect\":" + isconnect + "}}";
                    System.out.println("CONFIG " + config);
                    answer(exchange, 200, config, StandardCharsets.UTF_8);
                    break;
                case "/api/config/getClientIp":
                    answer(exchange, 200, "{\"result\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}",
                            StandardCharsets.UTF_8);
                    break;
                case "/info.js":
                    answer(exchange, 200, "// 本机域名服务器\nvar dns = \"" + nameServer() + "\";\n", Charset.forName("GB2312"));
                    break;
                default:
                    answer(exchange, 404, "{\"code\":404}", StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer(exchange, 500, "{\"code\":500}", StandardCharsets.UTF_8);
        }
    }

    private void upload(HttpExchange exchange, String path, byte[] body) throws Exception {
        Headers requestHeaders = exchange.getRequestHeaders();
        if ("true".equals(requestHeaders.getFirst("X-MAM-Compressed"))) {
            body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        String data = new String(body, StandardCharsets.UTF_8);
        Map<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : requestHeaders.entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-") && !name.equals("x-sign")) {
                signed.put(name, header.getValue().get(0));
            }
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> header : signed.entrySet()) {
            text.append(header.getKey()).append('=').append(header.getValue()).append('&');
        }
        text.append(data).append(secret);
        if (!md5Hex(text.toString()).equals(requestHeaders.getFirst("X-Sign"))) {
            System.out.println("REJECTED " + path + ": wrong X-Sign");
            answer(exchange, 200, "{\"code\":401}", StandardCharsets.UTF_8);
            return;
        }
        synchronized (this) {
            received.add(new Received(path, signed, data));
        }
        System.out.println("RECEIVED " + path + " " + signed + "\n" + data);
        answer(exchange, 200, "{\"code\":200}", StandardCharsets.UTF_8);
    }

    private static String nameServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length > 1 && parts[0].equals("nameserver")) {
                return parts[1];
            }
        }
        return "undefined";
    }

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String text, Charset charset) throws IOException {
        byte[] bytes = text.getBytes(charset);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String secret = args.length > 0 ? args[0] : "secret";
        boolean isconnect = args.length <= 1 || Boolean.parseBoolean(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        new CollectorStub(secret, isconnect).start(port);
        System.out.println("collector stand-in listening on 127.0.0.1:" + port);
    }
}
