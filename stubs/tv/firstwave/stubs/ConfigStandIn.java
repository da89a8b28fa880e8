// Stands in for the vendor's remote service config at
// https://support.streamhaven.example/streamhaven-config.json (RemoteConfig.configUrl()): the
// current config as JSON with an ETag taken from its bytes, and 304 when If-None-Match matches.
package tv.firstwave.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

import tv.firstwave.stubs.ProxyServer.Request;
import tv.firstwave.stubs.ProxyServer.Response;

final class ConfigStandIn {
    volatile String body;

    ConfigStandIn(JSONObject config) { set(config); }

    void set(JSONObject config) { body = config.toString(); }

    Response handle(Request r) throws Exception {
        if (!r.path.equals("/streamhaven-config.json")) return null;
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) return Response.status(405);
        String text = body;
        String tag = "\"" + hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 20) + "\"";
        String asked = r.header("if-none-match");
        Response response;
        if (asked != null && matches(asked, tag)) { response = new Response(); response.status = 304; }
        else response = Response.text(200, "application/json; charset=utf-8", text);
        response.headers.put("ETag", tag);
        response.headers.put("Cache-Control", "no-cache");
        return response;
    }

    static boolean matches(String header, String tag) {
        for (String candidate : header.split(",")) {
            String value = candidate.trim();
            if (value.startsWith("W/")) value = value.substring(2);
            if (value.equals(tag) || value.equals("*")) return true;
        }
        return false;
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02X", b));
        return out.toString();
    }
}
