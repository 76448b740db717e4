// Replacement (stubs/) for the maker's servers and the map tile servers, which can't be had here. It runs on this machine as the
// HTTP/HTTPS proxy that the JVM settings of the tests and the start command name (pom.xml, property stubs.net): plain requests
// arrive with their absolute URL, HTTPS ones as CONNECT tunnels that it ends with its own certificate (made by the build).
// Each request is answered by StubHandlers from the files in stubs/server/data.
package sollerix.test.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StubServer {

    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String host, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    /** An answer: status, content type and bytes. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response notFound(Request request) {
            return text(404, "text/plain", "not found: " + request);
        }
    }

    private static final String REQUESTS = "stubs.server.requests";

    /**
     * Every request served since the start ("METHOD host/path?query" and, after a blank line, a text body), for tests that check
     * what the app sent. Kept in the system properties: the server runs in the JVM's class loader, a test in Robolectric's.
     */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        return (List<String>) System.getProperties().get(REQUESTS);
    }

    private final ServerSocket socket;
    private final SSLContext ssl;

    private StubServer(int port, String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // sets up the JDK's TLS state now, before Robolectric puts its own security provider first
        ssl.createSSLEngine();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "stub-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the server once per JVM on the port and with the certificate that the JVM settings name. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (requests() != null) {
                return;
            }
            try {
                new StubServer(Integer.parseInt(System.getProperty("stubs.port")), System.getProperty("stubs.keystore"));
            } catch (Exception e) {
                throw new IllegalStateException("the servers' replacement cannot start", e);
            }
            System.getProperties().put(REQUESTS, new CopyOnWriteArrayList<String>());
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread worker = new Thread(() -> serve(client), "stub-server-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null) {
                return;
            }
            String[] parts = line.split(" ");
            if (parts[0].equals("CONNECT")) {
                String host = parts[1].substring(0, parts[1].lastIndexOf(':'));
                readHeaders(in);
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, host, s.getPort(), true);
                tls.setUseClientMode(false);
                InputStream tin = new BufferedInputStream(tls.getInputStream());
                OutputStream tout = tls.getOutputStream();
                String tline;
                while ((tline = readLine(tin)) != null && !tline.isEmpty()) {
                    if (!handle(tline, "https://" + (parts[1].endsWith(":443") ? host : parts[1]), tin, tout)) {
                        break;
                    }
                }
                tls.close();
            } else {
                while (line != null && !line.isEmpty()) {
                    if (!handle(line, null, in, out)) {
                        break;
                    }
                    line = readLine(in);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Answers one request; returns whether the connection stays open. */
    private boolean handle(String requestLine, String origin, InputStream in, OutputStream out) throws IOException {
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String target = parts[1];
        Map<String, String> headers = readHeaders(in);
        String url = origin == null ? target : origin + target;
        int scheme = url.indexOf("://");
        int slash = url.indexOf('/', scheme + 3);
        String host = url.substring(scheme + 3, slash < 0 ? url.length() : slash);
        String pathAndQuery = slash < 0 ? "/" : url.substring(slash);
        int q = pathAndQuery.indexOf('?');
        String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        String query = q < 0 ? null : pathAndQuery.substring(q + 1);
        byte[] body = new byte[0];
        // Only a Content-Length header sizes the request body here; a body sent with
        // Transfer-Encoding: chunked is not decoded, as a standard HTTP/1.1 server would do, so
        // its bytes are read as the next request line.
        String length = headers.get("content-length");
        if (length != null) {
            body = in.readNBytes(Integer.parseInt(length.trim()));
        }
        Request request = new Request(method, host, path, query, headers, body);
        requests().add(request + (body.length == 0 ? "" : "\n\n" + request.bodyText()));
        Response response;
        try {
            response = StubHandlers.answer(request);
        } catch (RuntimeException e) {
            response = Response.text(500, "text/plain", String.valueOf(e));
        }
        // The protocol version on the request line is ignored. Every connection stays open unless
        // the client sends "Connection: close", whereas a standard HTTP server closes an HTTP/1.0
        // connection that does not ask for keep-alive.
        boolean keepAlive = !"close".equalsIgnoreCase(headers.get("connection"));
        // Every status other than 200 gets the reason phrase "Error" (for example "404 Error"),
        // unlike standard HTTP servers, which send each status's own phrase such as "Not Found".
        String head = "HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + response.contentType + "\r\n"
                + "Content-Length: " + response.body.length + "\r\n"
                + (keepAlive ? "" : "Connection: close\r\n") + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!method.equals("HEAD")) {
            out.write(response.body);
        }
        out.flush();
        return keepAlive;
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
