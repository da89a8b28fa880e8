// Stands in for the network between the app and its servers: an HTTP proxy on loopback that the
// JVM proxy settings point at. Plain requests are answered by their host; CONNECT tunnels to the
// https hosts end in TLS here, under the stand-ins' own certificate.
package tv.firstwave.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Accepts loopback connections on one daemon thread and hands each socket to a pooled daemon
 * thread. For a plain request, serve reads the request line and headers and takes scheme, host and
 * port from an absolute target or else from the Host header. A CONNECT instead gets a 200, is
 * wrapped in a server-side TLS socket, and has one request read inside it. Both paths end in
 * handle, which parses path, query and body, asks the Gate and then the Router, and writes exactly
 * one response.
 */
final class ProxyServer {
    /** One request as the stand-ins see it; host is lower case and without the port. */
    static final class Request {
        String method, scheme, host, path, rawQuery = "";
        int port;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> query = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        String param(String name) { String value = query.get(name); return value == null ? "" : value; }
        boolean defaultPort() { return port == ("https".equals(scheme) ? 443 : 80); }
        /** "host" or "host:port" as a browser would write it. */
        String authority() { return defaultPort() ? host : host + ":" + port; }
        String base() { return scheme + "://" + authority(); }
        String bodyText() { return new String(body, StandardCharsets.UTF_8); }
    }

    interface Body { void write(OutputStream out) throws IOException; }

    static final class Response {
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<>();
        Body body;
        long length = -1;

        static Response of(int status, String type, byte[] data) {
            Response r = new Response(); r.status = status;
            if (type != null) r.headers.put("Content-Type", type);
            r.length = data.length; r.body = out -> out.write(data);
            return r;
        }
        static Response text(int status, String type, String text) { return of(status, type, text.getBytes(StandardCharsets.UTF_8)); }
        static Response json(int status, Object json) { return text(status, "application/json; charset=utf-8", json.toString()); }
        static Response status(int status) { return text(status, "text/plain; charset=utf-8", reason(status) + "\n"); }
    }

    interface Router { Response route(Request request) throws Exception; }
    interface Gate { boolean reachable(String host, int port, boolean tls); }

    final ServerSocket server;
    final SSLSocketFactory tls;
    final Router router;
    final Gate gate;
    final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "stand-in connection"); thread.setDaemon(true); return thread;
    });
    volatile boolean stopped;

    ProxyServer(SSLSocketFactory tls, Router router, Gate gate) throws IOException {
        this.tls = tls; this.router = router; this.gate = gate;
        server = new ServerSocket(0, 100, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "stand-in proxy " + server.getLocalPort());
        accept.setDaemon(true); accept.start();
    }

    int port() { return server.getLocalPort(); }

    void stop() {
        stopped = true;
        try { server.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    void acceptLoop() {
        while (!stopped) {
            try {
                Socket socket = server.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                if (stopped) return;
            }
        }
    }

    void serve(Socket socket) {
        try (Socket plain = socket) {
            plain.setSoTimeout(30_000);
            InputStream in = plain.getInputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] parts = line.split(" ");
            if (parts.length < 3) { write(plain.getOutputStream(), Response.status(400), false); return; }
            Map<String, String> headers = readHeaders(in);
            if (parts[0].equals("CONNECT")) { tunnel(plain, parts[1]); return; }
            Request request = new Request();
            request.method = parts[0]; request.headers.putAll(headers);
            URI target;
            try { target = new URI(parts[1]); }
            catch (URISyntaxException malformed) { write(plain.getOutputStream(), Response.status(400), false); return; }
            if (target.getScheme() != null) {
                request.scheme = target.getScheme().toLowerCase(Locale.ROOT);
                request.host = target.getHost().toLowerCase(Locale.ROOT);
                request.port = target.getPort() < 0 ? ("https".equals(request.scheme) ? 443 : 80) : target.getPort();
            } else {
                request.scheme = "http";
                setHost(request, headers.getOrDefault("host", ""), 80);
            }
            handle(request, parts[1], in, plain.getOutputStream());
        } catch (Exception ignored) {
        }
    }

    void tunnel(Socket plain, String authority) throws Exception {
        int colon = authority.lastIndexOf(':');
        String host = (colon < 0 ? authority : authority.substring(0, colon)).toLowerCase(Locale.ROOT);
        int port = colon < 0 ? 443 : Integer.parseInt(authority.substring(colon + 1));
        OutputStream raw = plain.getOutputStream();
        if (!gate.reachable(host, port, true)) { write(raw, Response.status(502), false); return; }
        raw.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        raw.flush();
        try (SSLSocket secure = (SSLSocket) tls.createSocket(plain, host, port, true)) {
            secure.setUseClientMode(false);
            secure.startHandshake();
            InputStream in = secure.getInputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] parts = line.split(" ");
            Request request = new Request();
            request.method = parts[0]; request.scheme = "https";
            request.headers.putAll(readHeaders(in));
            request.host = host; request.port = port;
            handle(request, parts.length > 1 ? parts[1] : "/", in, secure.getOutputStream());
        }
    }

    static void setHost(Request request, String value, int defaultPort) {
        int colon = value.lastIndexOf(':');
        boolean hasPort = colon > 0 && value.indexOf(']') < colon;
        request.host = (hasPort ? value.substring(0, colon) : value).toLowerCase(Locale.ROOT);
        request.port = hasPort ? Integer.parseInt(value.substring(colon + 1)) : defaultPort;
    }

    void handle(Request request, String target, InputStream in, OutputStream out) throws Exception {
        try {
            URI uri = new URI(target);
            request.path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) {
                request.rawQuery = uri.getRawQuery();
                for (String pair : request.rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    request.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (URISyntaxException | IllegalArgumentException malformed) {
            write(out, Response.status(400), false);
            return;
        }
        // Only a Content-Length body is read here; unlike a full HTTP/1.1 server, a chunked
        // request body is not decoded and is left unread.
        String length = request.header("content-length");
        if (length != null) {
            int size = Integer.parseInt(length.trim());
            if (size > 4_000_000) { write(out, Response.status(413), false); return; }
            byte[] body = new byte[size];
            for (int read = 0; read < size; ) {
                int count = in.read(body, read, size - read);
                if (count < 0) throw new IOException("Body cut short");
                read += count;
            }
            request.body = body;
        }
        Response response;
        if (!gate.reachable(request.host, request.port, "https".equals(request.scheme))) response = Response.status(502);
        else {
            try { response = router.route(request); }
            catch (Exception failure) { response = Response.status(500); }
            if (response == null) response = Response.status(404);
        }
        write(out, response, "HEAD".equals(request.method));
    }

    static void write(OutputStream out, Response response, boolean head) throws IOException {
        StringBuilder text = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet())
            text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        if (response.length >= 0) text.append("Content-Length: ").append(response.length).append("\r\n");
        // Each connection carries one request and one response and is then closed, unlike HTTP/1.1
        // servers that keep connections open for further requests.
        text.append("Connection: close\r\n\r\n");
        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (response.body != null && !head && response.status != 304) response.body.write(out);
        out.flush();
    }

    /** Reads one CRLF line a byte at a time, so nothing past the head is taken from the socket. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') return line.toString("ISO-8859-1").replaceFirst("\r$", "");
            if (line.size() > 16_384) throw new IOException("Line too long");
            line.write(c);
        }
        return line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            if (headers.size() > 100) throw new IOException("Too many headers");
        }
        return headers;
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 202: return "Accepted";
            case 206: return "Partial Content";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 413: return "Payload Too Large";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }
}
