// Stands in for the vendor's playback report service at
// https://support.example/apps/api/support/report: takes the JSON report and answers a support
// reference of 12 upper-case hex digits made from the report and its arrival order.
package tv.firstwave.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import tv.firstwave.stubs.ProxyServer.Request;
import tv.firstwave.stubs.ProxyServer.Response;

final class ReportStandIn {
    final AtomicLong received = new AtomicLong();

    Response handle(Request r) throws Exception {
        if (!r.path.equals("/apps/api/support/report")) return null;
        if (!r.method.equals("POST")) return Response.status(405);
        JSONObject report;
        try { report = new JSONObject(r.bodyText()); } catch (Exception e) { return Response.json(400, new JSONObject().put("error", "Report is not JSON")); }
        if (report.optString("category").isEmpty() || !report.has("errorCode"))
            return Response.json(400, new JSONObject().put("error", "Report needs category and errorCode"));
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((received.incrementAndGet() + ":" + report).getBytes(StandardCharsets.UTF_8));
        return Response.json(200, new JSONObject().put("reference", ConfigStandIn.hex(digest).substring(0, 12)));
    }
}
