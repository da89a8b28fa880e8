// Stands in for the vendor's licence (activation) server under https://portal.example/apps:
// POST /api/device/activate, /check and /release. Activation cannot be had here, so every call is
// refused with 403 and an {"error": ...} text, which AppAccess shows to the user.
package tv.firstwave.stubs;

import org.json.JSONObject;

import tv.firstwave.stubs.ProxyServer.Request;
import tv.firstwave.stubs.ProxyServer.Response;

final class LicenceStandIn {
    final String error;

    LicenceStandIn(String error) { this.error = error; }

    Response handle(Request r) throws Exception {
        if (!r.path.matches("/apps/api/device/(activate|check|release)")) return null;
        if (!r.method.equals("POST")) return Response.status(405);
        return Response.json(403, new JSONObject().put("error", error));
    }
}
