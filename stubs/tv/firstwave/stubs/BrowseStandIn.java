// Stands in for the vendor's prepared-browsing service at https://support.example/apps/api/browse/
// (session, catalog, artwork, guide, guide-search, close): it checks the provider account like the
// provider does, then pages, sorts and filters the provider stand-in's catalogue, renders its
// artwork and lays out its guide.
package tv.firstwave.stubs;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.firstwave.stubs.ProxyServer.Request;
import tv.firstwave.stubs.ProxyServer.Response;

final class BrowseStandIn {
    static final class Session {
        final String base, user; final long expires;
        Session(String base, String user, long expires) { this.base = base; this.user = user; this.expires = expires; }
    }

    final Catalogue catalogue;
    final ProviderStandIn provider;
    final Predicate<String> providerHost;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    volatile boolean preparing;

    /** providerHost tells whether "host:port" is one the provider stand-in answers. */
    BrowseStandIn(Catalogue catalogue, ProviderStandIn provider, Predicate<String> providerHost) {
        this.catalogue = catalogue; this.provider = provider; this.providerHost = providerHost;
    }

    static Response error(int status, String text) throws Exception { return Response.json(status, new JSONObject().put("error", text)); }

    Response handle(Request r) throws Exception {
        if (!r.path.startsWith("/apps/api/browse/")) return null;
        String action = r.path.substring("/apps/api/browse/".length());
        if (!action.matches("session|catalog|artwork|guide|guide-search|close")) return null;
        if (!r.method.equals("POST")) return Response.status(405);
        JSONObject body;
        try { body = new JSONObject(r.bodyText()); } catch (Exception e) { return error(400, "Body is not JSON"); }
        if (action.equals("session")) return session(body);
        String authorization = r.header("authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        Session session = sessions.get(token);
        if (session == null || session.expires <= System.currentTimeMillis() / 1000) {
            sessions.remove(token);
            return error(401, "Session expired");
        }
        if (action.equals("close")) { sessions.remove(token); return Response.json(200, new JSONObject()); }
        if (preparing) return Response.json(202, new JSONObject().put("status", "preparing"));
        switch (action) {
            case "catalog": return catalog(session, body);
            case "artwork": return artwork(body);
            case "guide": return guide(body);
            default: return guideSearch(session, body);
        }
    }

    Response session(JSONObject body) throws Exception {
        if (!body.optBoolean("consent", false)) return error(400, "Consent is required");
        URI host;
        try { host = new URI(body.optString("host")); } catch (Exception e) { return error(400, "Unknown provider"); }
        if (host.getHost() == null || !("http".equals(host.getScheme()) || "https".equals(host.getScheme()))) return error(400, "Unknown provider");
        int port = host.getPort() < 0 ? ("https".equals(host.getScheme()) ? 443 : 80) : host.getPort();
        if (!providerHost.test(host.getHost().toLowerCase(Locale.ROOT) + ":" + port)) return error(403, "This provider is not prepared here");
        JSONObject account = catalogue.account(body.optString("user"), body.optString("password"));
        if (!Catalogue.usable(account)) return error(403, "The provider did not accept this account");
        byte[] bytes = new byte[16]; random.nextBytes(bytes);
        String token = ConfigStandIn.hex(bytes).toLowerCase(Locale.ROOT);
        long expires = System.currentTimeMillis() / 1000 + catalogue.vendor().optLong("browse_session_seconds", 3600);
        String base = host.getScheme() + "://" + host.getRawAuthority();
        sessions.put(token, new Session(base, body.optString("user"), expires));
        return Response.json(200, new JSONObject().put("token", token).put("expires", expires));
    }

    static String idKey(String kind) { return kind.equals("series") ? "series_id" : "stream_id"; }

    Response catalog(Session session, JSONObject body) throws Exception {
        String kind = body.optString("kind", "live");
        if (!kind.matches("live|vod|series")) return error(400, "Unknown kind");
        JSONArray source = catalogue.items(kind), groupList = body.optJSONArray("groups");
        List<String> groups = null;
        if (groupList != null) { groups = new ArrayList<>(); for (int i = 0; i < groupList.length(); i++) groups.add(groupList.optString(i)); }
        boolean hideAdult = body.optBoolean("hideAdult", false);
        // Everything this viewer may see at all: the profile's groups, adult titles hidden on request.
        List<JSONObject> visible = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = ProviderStandIn.item(kind, source.getJSONObject(i), i, session.base);
            if (groups != null && !groups.contains(item.optString("category_id"))) continue;
            if (hideAdult && item.optInt("is_adult") == 1) continue;
            visible.add(item);
        }
        JSONArray categories = new JSONArray(), allCategories = catalogue.categories(kind);
        List<String> categoryOrder = new ArrayList<>();
        for (int i = 0; i < allCategories.length(); i++) {
            JSONObject category = allCategories.getJSONObject(i);
            String id = category.getString("category_id");
            categoryOrder.add(id);
            for (JSONObject item : visible) if (item.optString("category_id").equals(id)) {
                categories.put(new JSONObject().put("category_id", id).put("category_name", category.getString("category_name")));
                break;
            }
        }
        // This request's selection.
        String category = body.optString("category"), query = body.optString("query").trim().toLowerCase(Locale.ROOT);
        JSONArray idList = body.optJSONArray("ids");
        List<String> ids = null;
        if (idList != null) { ids = new ArrayList<>(); for (int i = 0; i < idList.length(); i++) ids.add(idList.optString(i)); }
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject item : visible) {
            if (!category.isEmpty() && !item.optString("category_id").equals(category)) continue;
            if (!query.isEmpty() && !item.optString("name").toLowerCase(Locale.ROOT).contains(query)) continue;
            if (ids != null && !ids.contains(item.optString(idKey(kind)))) continue;
            selected.add(item);
        }
        if (ids != null && body.optBoolean("idOrder", false)) {
            List<String> order = ids;
            selected.sort(Comparator.comparingInt(item -> order.indexOf(item.optString(idKey(kind)))));
        } else {
            sort(selected, body.optInt("sort", 2));
            if (body.optBoolean("group", false)) selected.sort(Comparator.comparingInt(item -> categoryOrder.indexOf(item.optString("category_id"))));
        }
        int total = selected.size();
        int limit = Math.max(1, Math.min(500, body.optInt("limit", 100)));
        int offset = Math.max(0, body.optInt("offset", 0));
        int anchorIndex = -1;
        String anchor = body.optString("anchor");
        if (!anchor.isEmpty()) {
            for (int i = 0; i < total; i++) if (selected.get(i).optString(idKey(kind)).equals(anchor)) { anchorIndex = i; break; }
            if (anchorIndex >= 0) offset = anchorIndex / limit * limit;
        }
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(total, offset + limit); i++) items.put(selected.get(i));
        return Response.json(200, new JSONObject().put("items", items).put("categories", categories).put("total", total)
                .put("offset", offset).put("nextOffset", offset + items.length()).put("revision", revision(kind))
                .put("anchorIndex", anchorIndex));
    }

    /** The orders of the app's sort menu: 0 last modified, 1 name, 2 as listed, 3 rating, 4 date added. */
    static void sort(List<JSONObject> items, int mode) {
        Comparator<JSONObject> order;
        switch (mode) {
            case 0: order = Comparator.comparingLong((JSONObject item) -> item.optLong("last_modified", 0)).reversed(); break;
            case 1: order = (left, right) -> left.optString("name").compareToIgnoreCase(right.optString("name")); break;
            case 3: order = Comparator.comparingDouble((JSONObject item) -> item.optDouble("rating", 0)).reversed(); break;
            case 4: order = Comparator.comparingLong((JSONObject item) -> item.optLong("added", 0)).reversed(); break;
            default: return;
        }
        items.sort(order);
    }

    String revision(String kind) throws Exception {
        return ConfigStandIn.hex(java.security.MessageDigest.getInstance("SHA-256")
                .digest(catalogue.items(kind).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8))).substring(0, 16);
    }

    Response artwork(JSONObject body) throws Exception {
        URI url;
        try { url = new URI(body.optString("url")); } catch (Exception e) { return error(400, "Bad artwork address"); }
        if (url.getHost() == null || url.getRawPath() == null) return error(400, "Bad artwork address");
        int port = url.getPort() < 0 ? ("https".equals(url.getScheme()) ? 443 : 80) : url.getPort();
        String[] parts = url.getRawPath().split("/");
        if (!providerHost.test(url.getHost().toLowerCase(Locale.ROOT) + ":" + port) || parts.length != 4 || !parts[1].equals("images"))
            return error(404, "No such artwork");
        Object[] art = provider.art(URLDecoder.decode(parts[2], "UTF-8"), URLDecoder.decode(parts[3], "UTF-8"));
        if (art == null) return error(404, "No such artwork");
        String size = body.optString("size");
        int box = size.equals("logo") ? 160 : size.equals("poster") ? 384 : 1280, boxHeight = size.equals("backdrop") || size.isEmpty() ? 720 : box;
        int width = (Integer) art[1], height = (Integer) art[2];
        double scale = Math.min(1, Math.min(box / (double) width, boxHeight / (double) height));
        byte[] png = Artwork.png((JSONObject) art[0], Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), (Double) art[3]);
        return Response.json(200, new JSONObject().put("data", Base64.getEncoder().encodeToString(png)));
    }

    static JSONObject program(Catalogue.Programme p) throws Exception {
        return new JSONObject().put("start", p.start).put("stop", p.stop).put("title", p.title).put("description", p.description);
    }

    /** channel is a stream_id or epg_channel_id; empty means every channel. start and end are ms. */
    Response guide(JSONObject body) throws Exception {
        long start = body.optLong("start", 0), end = body.optLong("end", 0);
        if (end <= start) return error(400, "Empty window");
        if (end - start > 15 * Catalogue.DAY) return error(400, "Window too long");
        String channel = body.optString("channel");
        List<JSONObject> channels = new ArrayList<>();
        if (channel.isEmpty()) { JSONArray all = catalogue.items("live"); for (int i = 0; i < all.length(); i++) channels.add(all.getJSONObject(i)); }
        else if (catalogue.channel(channel) != null) channels.add(catalogue.channel(channel));
        JSONArray programs = new JSONArray();
        for (JSONObject item : channels)
            for (Catalogue.Programme p : Catalogue.programmes(item, start, end))
                programs.put(program(p).put("channel", item.optString("epg_channel_id")));
        return Response.json(200, new JSONObject().put("programs", programs));
    }

    /** Programmes not yet over, up to two days ahead, whose title holds the query; at most 100. */
    Response guideSearch(Session session, JSONObject body) throws Exception {
        String query = body.optString("query").trim().toLowerCase(Locale.ROOT);
        JSONArray results = new JSONArray();
        if (query.isEmpty()) return Response.json(200, new JSONObject().put("results", results));
        long now = System.currentTimeMillis();
        List<Catalogue.Programme> found = new ArrayList<>();
        JSONArray channels = catalogue.items("live");
        Map<JSONObject, Integer> index = new HashMap<>();
        for (int i = 0; i < channels.length(); i++) {
            index.put(channels.getJSONObject(i), i);
            for (Catalogue.Programme p : Catalogue.programmes(channels.getJSONObject(i), now, now + 2 * Catalogue.DAY))
                if (p.title.toLowerCase(Locale.ROOT).contains(query)) found.add(p);
        }
        found.sort(Comparator.comparingLong(p -> p.start));
        for (Catalogue.Programme p : found) {
            if (results.length() >= 100) break;
            JSONObject item = ProviderStandIn.item("live", p.channel, index.get(p.channel), session.base);
            JSONObject channel = new JSONObject();
            for (String key : new String[] {"stream_id", "name", "stream_icon", "category_id", "epg_channel_id", "is_adult", "num", "tv_archive", "tv_archive_duration"})
                channel.put(key, item.opt(key));
            results.put(new JSONObject().put("channel", channel).put("program", program(p)));
        }
        return Response.json(200, new JSONObject().put("results", results));
    }
}
