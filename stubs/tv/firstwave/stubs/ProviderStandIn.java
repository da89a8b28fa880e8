// Stands in for the IPTV provider (an Xtream-style panel): player_api.php with its actions,
// xmltv.php, the M3U playlist get.php, live/movie/series/timeshift streams (MPEG-TS and HLS) and
// artwork, all answered from stubs/catalogue.json with the caller's credentials checked each time.
package tv.firstwave.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.firstwave.stubs.ProxyServer.Request;
import tv.firstwave.stubs.ProxyServer.Response;

/**
 * Answers requests aimed at an Xtream-style panel from the Catalogue. handle routes
 * player_api.php, xmltv.php and get.php by path, sends /images/{kind}/{file} to PNG art built by
 * Artwork, and sends /{live|movie|series|timeshift}/user/password/... to MPEG-TS or HLS answers
 * once the account in the path is found (401 if not) and usable (403 if not). JSON replies are
 * built field by field from catalogue entries, with artwork and stream URLs pointing back at the
 * request's own base. Guide replies take Catalogue.programmes over a window around the current
 * time. Segment, timeshift, archive and VOD .ts answers all end in stream(), which sets the length
 * and honours a single byte Range.
 */
final class ProviderStandIn {
    static final long SEGMENT_FRAMES = 96; // 2.048 s
    static final String TS = "video/mp2t", HLS = "application/vnd.apple.mpegurl";

    final Catalogue catalogue;
    volatile int liveSeconds;

    ProviderStandIn(Catalogue catalogue) {
        this.catalogue = catalogue;
        liveSeconds = catalogue.server().optInt("live_seconds", 20);
    }

    Response handle(Request r) throws Exception {
        String path = r.path;
        if (path.equals("/player_api.php")) return api(r);
        if (path.equals("/xmltv.php")) return xmltv(r);
        if (path.equals("/get.php")) return playlist(r);
        List<String> parts = new ArrayList<>();
        for (String part : path.substring(1).split("/", -1)) parts.add(URLDecoder.decode(part.replace("+", "%2B"), "UTF-8"));
        if (parts.size() == 3 && parts.get(0).equals("images")) return image(parts.get(1), parts.get(2));
        if (parts.size() < 4) return null;
        String kind = parts.get(0);
        if (!kind.equals("live") && !kind.equals("movie") && !kind.equals("series") && !kind.equals("timeshift")) return null;
        JSONObject account = catalogue.account(parts.get(1), parts.get(2));
        if (account == null) return Response.status(401);
        if (!Catalogue.usable(account)) return Response.status(403);
        if (kind.equals("timeshift")) return parts.size() == 6 ? timeshift(r, parts.get(3), parts.get(4), parts.get(5)) : null;
        if (parts.size() == 5) return segment(r, kind, parts.get(3), parts.get(4));
        if (parts.size() != 4) return null;
        String name = parts.get(3); int dot = name.lastIndexOf('.');
        if (dot <= 0) return null;
        String id = name.substring(0, dot), extension = name.substring(dot + 1);
        if (kind.equals("live")) return live(r, account, id, extension);
        return vod(r, kind, id, extension);
    }

    // ---- player_api.php ----

    Response api(Request r) throws Exception {
        JSONObject account = catalogue.account(r.param("username"), r.param("password"));
        JSONObject refused = new JSONObject().put("user_info", new JSONObject().put("auth", 0));
        if (account == null) return Response.json(200, refused);
        String action = r.param("action");
        if (action.isEmpty()) return Response.json(200, accountInfo(r, account));
        if (!Catalogue.usable(account)) return Response.json(200, refused);
        String base = r.base();
        switch (action) {
            case "get_live_categories": return Response.json(200, categories("live"));
            case "get_vod_categories": return Response.json(200, categories("vod"));
            case "get_series_categories": return Response.json(200, categories("series"));
            case "get_live_streams": case "get_vod_streams": case "get_series": {
                String kind = action.equals("get_live_streams") ? "live" : action.equals("get_vod_streams") ? "vod" : "series";
                JSONArray items = catalogue.items(kind), out = new JSONArray();
                for (int i = 0; i < items.length(); i++) out.put(item(kind, items.getJSONObject(i), i, base));
                return Response.json(200, out);
            }
            case "get_vod_info": {
                JSONObject movie = catalogue.find("vod", r.param("vod_id"));
                return Response.json(200, movie == null ? new JSONObject() : vodInfo(movie, base));
            }
            case "get_series_info": {
                JSONObject show = catalogue.find("series", r.param("series_id"));
                return Response.json(200, show == null ? new JSONObject() : seriesInfo(show, base));
            }
            case "get_short_epg": return Response.json(200, shortEpg(r.param("stream_id"), r.param("limit")));
            case "get_simple_data_table": return Response.json(200, dataTable(r.param("stream_id")));
            default: return Response.json(200, new JSONArray());
        }
    }

    JSONObject accountInfo(Request r, JSONObject account) throws Exception {
        long now = System.currentTimeMillis();
        Object expiry = Catalogue.expiry(account);
        // In this stub, active_cons is always "0" and the welcome message is fixed, whereas a real
        // panel reports how many connections the account has open at the moment.
        JSONObject user = new JSONObject()
                .put("username", account.getString("username")).put("password", account.getString("password"))
                .put("message", "Welcome to the stand-in provider").put("auth", 1)
                .put("status", account.getString("status"))
                .put("exp_date", expiry == null ? JSONObject.NULL : String.valueOf(expiry))
                .put("is_trial", String.valueOf(account.optInt("is_trial")))
                .put("active_cons", "0")
                .put("created_at", String.valueOf(Catalogue.today() / 1000 - 400 * 86_400L))
                .put("max_connections", String.valueOf(account.optInt("max_connections")))
                .put("allowed_output_formats", account.getJSONArray("allowed_output_formats"));
        JSONObject server = new JSONObject()
                .put("url", r.host).put("port", String.valueOf(r.port)).put("https_port", "")
                .put("server_protocol", r.scheme).put("rtmp_port", "")
                .put("timezone", catalogue.timezone.getID())
                .put("timestamp_now", now / 1000)
                .put("time_now", format("yyyy-MM-dd HH:mm:ss", now));
        return new JSONObject().put("user_info", user).put("server_info", server);
    }

    JSONArray categories(String kind) throws Exception {
        JSONArray source = catalogue.categories(kind), out = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject category = source.getJSONObject(i);
            out.put(new JSONObject().put("category_id", category.getString("category_id"))
                    .put("category_name", category.getString("category_name")).put("parent_id", 0));
        }
        return out;
    }

    /** A list entry as get_live_streams, get_vod_streams or get_series give it. */
    static JSONObject item(String kind, JSONObject source, int index, String base) throws Exception {
        if (kind.equals("live")) {
            String id = source.getString("stream_id");
            return new JSONObject().put("num", source.optInt("num", index + 1)).put("name", source.getString("name"))
                    .put("stream_type", "live").put("stream_id", source.getInt("stream_id"))
                    .put("stream_icon", base + "/images/live/" + id + ".png")
                    .put("epg_channel_id", source.optString("epg_channel_id"))
                    .put("added", String.valueOf(Catalogue.daysAgo(source, "added_days_ago")))
                    .put("is_adult", source.optInt("is_adult")).put("category_id", source.getString("category_id"))
                    .put("custom_sid", "").put("tv_archive", source.optInt("tv_archive"))
                    .put("direct_source", "").put("tv_archive_duration", source.optInt("tv_archive_duration"));
        }
        if (kind.equals("vod")) {
            String id = source.getString("stream_id");
            double rating = source.optDouble("rating", 0);
            return new JSONObject().put("num", index + 1).put("name", source.getString("name"))
                    .put("stream_type", "movie").put("stream_id", source.getInt("stream_id"))
                    .put("stream_icon", base + "/images/movie/" + id + ".png")
                    .put("rating", String.valueOf(rating)).put("rating_5based", rating / 2)
                    .put("added", String.valueOf(Catalogue.daysAgo(source, "added_days_ago")))
                    .put("last_modified", String.valueOf(Catalogue.daysAgo(source, "modified_days_ago")))
                    .put("is_adult", source.optInt("is_adult")).put("category_id", source.getString("category_id"))
                    .put("container_extension", "ts").put("custom_sid", "").put("direct_source", "");
        }
        String id = source.getString("series_id");
        double rating = source.optDouble("rating", 0);
        return new JSONObject().put("num", index + 1).put("name", source.getString("name"))
                .put("series_id", source.getInt("series_id"))
                .put("cover", base + "/images/series/" + id + ".png")
                .put("plot", source.optString("plot")).put("cast", source.optString("cast"))
                .put("director", source.optString("director")).put("genre", source.optString("genre"))
                .put("releaseDate", source.optString("year") + "-01-01")
                .put("last_modified", String.valueOf(Catalogue.daysAgo(source, "modified_days_ago")))
                .put("rating", String.valueOf(rating)).put("rating_5based", rating / 2)
                .put("backdrop_path", new JSONArray().put(base + "/images/series/" + id + "-backdrop.png"))
                .put("youtube_trailer", source.optString("youtube_trailer"))
                .put("episode_run_time", "3").put("category_id", source.getString("category_id"))
                .put("is_adult", source.optInt("is_adult"));
    }

    static String duration(int seconds) { return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60); }

    JSONObject vodInfo(JSONObject movie, String base) throws Exception {
        String id = movie.getString("stream_id");
        String poster = base + "/images/movie/" + id + ".png";
        int seconds = movie.optInt("duration_secs");
        JSONObject info = new JSONObject()
                .put("name", movie.getString("name")).put("o_name", movie.getString("name"))
                .put("movie_image", poster).put("cover_big", poster)
                .put("backdrop_path", new JSONArray().put(base + "/images/movie/" + id + "-backdrop.png"))
                .put("plot", movie.optString("plot")).put("description", movie.optString("plot"))
                .put("cast", movie.optString("cast")).put("actors", movie.optString("cast"))
                .put("director", movie.optString("director")).put("genre", movie.optString("genre"))
                .put("releasedate", movie.optString("year") + "-01-01").put("year", movie.optString("year"))
                .put("rating", String.valueOf(movie.optDouble("rating", 0)))
                .put("duration_secs", seconds).put("duration", duration(seconds))
                .put("youtube_trailer", movie.optString("youtube_trailer")).put("tmdb_id", "");
        JSONObject data = new JSONObject().put("stream_id", movie.getInt("stream_id")).put("name", movie.getString("name"))
                .put("added", String.valueOf(Catalogue.daysAgo(movie, "added_days_ago")))
                .put("category_id", movie.getString("category_id")).put("container_extension", "ts")
                .put("custom_sid", "").put("direct_source", "");
        return new JSONObject().put("info", info).put("movie_data", data);
    }

    JSONObject seriesInfo(JSONObject show, String base) throws Exception {
        String id = show.getString("series_id");
        JSONObject info = item("series", show, 0, base);
        info.remove("num");
        JSONArray seasons = new JSONArray();
        JSONObject episodes = new JSONObject();
        JSONArray source = show.getJSONArray("seasons");
        for (int s = 0; s < source.length(); s++) {
            JSONObject season = source.getJSONObject(s);
            int number = season.getInt("season_number");
            JSONArray list = season.getJSONArray("episodes"), out = new JSONArray();
            for (int e = 0; e < list.length(); e++) {
                JSONObject episode = list.getJSONObject(e);
                String still = base + "/images/episode/" + episode.getString("id") + ".png";
                int seconds = episode.optInt("duration_secs");
                out.put(new JSONObject().put("id", episode.getString("id")).put("episode_num", e + 1)
                        .put("title", episode.getString("title")).put("container_extension", "ts")
                        .put("info", new JSONObject().put("movie_image", still).put("cover_big", still)
                                .put("plot", episode.optString("plot")).put("duration_secs", seconds)
                                .put("duration", duration(seconds)).put("rating", String.valueOf(show.optDouble("rating", 0))))
                        .put("custom_sid", "").put("added", String.valueOf(Catalogue.daysAgo(show, "modified_days_ago")))
                        .put("season", number).put("direct_source", ""));
            }
            episodes.put(String.valueOf(number), out);
            seasons.put(new JSONObject().put("id", number).put("season_number", number).put("name", season.optString("name"))
                    .put("episode_count", list.length()).put("air_date", show.optString("year") + "-01-01")
                    .put("overview", "").put("cover", base + "/images/series/" + id + ".png")
                    .put("cover_big", base + "/images/series/" + id + ".png"));
        }
        return new JSONObject().put("seasons", seasons).put("info", info).put("episodes", episodes);
    }

    // ---- guide ----

    String format(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(catalogue.timezone);
        return format.format(new Date(millis));
    }

    static String base64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    JSONObject listing(Catalogue.Programme p) throws Exception {
        return new JSONObject().put("id", String.valueOf(p.index)).put("epg_id", p.channel.getString("stream_id"))
                .put("title", base64(p.title)).put("lang", "en")
                .put("start", format("yyyy-MM-dd HH:mm:ss", p.start)).put("end", format("yyyy-MM-dd HH:mm:ss", p.stop))
                .put("description", base64(p.description)).put("channel_id", p.channel.optString("epg_channel_id"))
                .put("start_timestamp", String.valueOf(p.start / 1000)).put("stop_timestamp", String.valueOf(p.stop / 1000));
    }

    /** The programme on now and those after it, limit in all (4 when not given). */
    JSONObject shortEpg(String streamId, String limitText) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject channel = catalogue.find("live", streamId);
        int limit;
        try { limit = Math.max(1, Math.min(100, Integer.parseInt(limitText))); } catch (NumberFormatException e) { limit = 4; }
        if (channel != null) {
            long now = System.currentTimeMillis();
            for (Catalogue.Programme p : Catalogue.programmes(channel, now, now + 7 * Catalogue.DAY)) {
                if (out.length() >= limit) break;
                out.put(listing(p));
            }
        }
        return new JSONObject().put("epg_listings", out);
    }

    /** The whole table: from the archive start (at least a day back) to a day ahead. */
    JSONObject dataTable(String streamId) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject channel = catalogue.find("live", streamId);
        if (channel != null) {
            long now = System.currentTimeMillis();
            int days = Catalogue.archiveDays(channel);
            for (Catalogue.Programme p : Catalogue.programmes(channel, now - Math.max(1, days) * Catalogue.DAY, now + Catalogue.DAY)) {
                out.put(listing(p).put("now_playing", p.start <= now && now < p.stop ? 1 : 0)
                        .put("has_archive", days > 0 && p.stop <= now && p.start >= now - days * Catalogue.DAY ? 1 : 0));
            }
        }
        return new JSONObject().put("epg_listings", out);
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    Response xmltv(Request r) throws Exception {
        JSONObject account = catalogue.account(r.param("username"), r.param("password"));
        if (account == null) return Response.status(401);
        if (!Catalogue.usable(account)) return Response.status(403);
        long now = System.currentTimeMillis();
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv generator-info-name=\"stand-in provider\">\n");
        JSONArray channels = catalogue.items("live");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (channel.optString("epg_channel_id").isEmpty()) continue;
            out.append("  <channel id=\"").append(xml(channel.getString("epg_channel_id"))).append("\"><display-name>")
                    .append(xml(channel.getString("name"))).append("</display-name><icon src=\"")
                    .append(xml(r.base() + "/images/live/" + channel.getString("stream_id") + ".png")).append("\"/></channel>\n");
        }
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            int days = Math.max(1, Catalogue.archiveDays(channel));
            for (Catalogue.Programme p : Catalogue.programmes(channel, now - days * Catalogue.DAY, now + 2 * Catalogue.DAY)) {
                out.append("  <programme start=\"").append(format("yyyyMMddHHmmss Z", p.start))
                        .append("\" stop=\"").append(format("yyyyMMddHHmmss Z", p.stop))
                        .append("\" channel=\"").append(xml(channel.getString("epg_channel_id"))).append("\">\n    <title lang=\"en\">")
                        .append(xml(p.title)).append("</title>\n    <desc lang=\"en\">").append(xml(p.description)).append("</desc>\n  </programme>\n");
            }
        }
        out.append("</tv>\n");
        return compressible(r, "application/xml; charset=utf-8", out.toString());
    }

    /** gzip when the client asks for it, as panels behind a web server do. */
    static Response compressible(Request r, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        String accept = r.header("accept-encoding");
        if (accept == null || !accept.toLowerCase(Locale.ROOT).contains("gzip")) return Response.of(200, type, data);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(packed)) { zip.write(data); }
        Response response = Response.of(200, type, packed.toByteArray());
        response.headers.put("Content-Encoding", "gzip");
        return response;
    }

    // ---- M3U ----

    Response playlist(Request r) throws Exception {
        String user = r.param("username"), password = r.param("password");
        JSONObject account = catalogue.account(user, password);
        if (account == null) return Response.status(401);
        if (!Catalogue.usable(account)) return Response.status(403);
        String output = r.param("output").equals("m3u8") || r.param("output").equals("hls") ? "m3u8" : "ts";
        String credentials = "username=" + encode(user) + "&password=" + encode(password);
        String guide = r.base() + "/xmltv.php?" + credentials;
        StringBuilder out = new StringBuilder("#EXTM3U url-tvg=\"" + guide + "\" x-tvg-url=\"" + guide + "\"\n");
        JSONArray channels = catalogue.items("live");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            String id = channel.getString("stream_id");
            out.append("#EXTINF:-1 tvg-id=\"").append(channel.optString("epg_channel_id"))
                    .append("\" tvg-name=\"").append(channel.getString("name"))
                    .append("\" tvg-logo=\"").append(r.base()).append("/images/live/").append(id).append(".png")
                    .append("\" group-title=\"").append(categoryName(channel.getString("category_id"))).append('"');
            int days = Catalogue.archiveDays(channel);
            if (days > 0) out.append(" catchup=\"append\" catchup-days=\"").append(days).append("\" catchup-source=\"?utc={utc}&lutc={lutc}\"");
            out.append(',').append(channel.getString("name")).append('\n')
                    .append(r.base()).append("/live/").append(pathEncode(user)).append('/').append(pathEncode(password))
                    .append('/').append(id).append('.').append(output).append('\n');
        }
        return compressible(r, "audio/x-mpegurl; charset=utf-8", out.toString());
    }

    String categoryName(String id) throws Exception {
        JSONArray categories = catalogue.categories("live");
        for (int i = 0; i < categories.length(); i++)
            if (categories.getJSONObject(i).getString("category_id").equals(id)) return categories.getJSONObject(i).getString("category_name");
        return "";
    }

    static String encode(String value) {
        try { return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (IOException e) { throw new IllegalStateException(e); }
    }
    static String pathEncode(String value) { return encode(value); }

    // ---- artwork ----

    /** The art of /images/{live|movie|series|episode}/{id}[-backdrop].png at its natural size, or null. */
    Object[] art(String kind, String file) {
        if (!file.endsWith(".png")) return null;
        String id = file.substring(0, file.length() - 4);
        boolean backdrop = id.endsWith("-backdrop");
        if (backdrop) id = id.substring(0, id.length() - "-backdrop".length());
        JSONObject art = null; int width, height; double shade = 0;
        switch (kind) {
            case "live": { JSONObject item = catalogue.find("live", id); if (item != null && !backdrop) art = item.optJSONObject("art"); width = 256; height = 256; break; }
            case "movie": { JSONObject item = catalogue.find("vod", id); if (item != null) art = item.optJSONObject("art"); width = backdrop ? 640 : 300; height = backdrop ? 360 : 450; break; }
            case "series": { JSONObject item = catalogue.find("series", id); if (item != null) art = item.optJSONObject("art"); width = backdrop ? 640 : 300; height = backdrop ? 360 : 450; break; }
            case "episode": {
                JSONObject[] found = backdrop ? null : catalogue.episode(id);
                if (found != null) { art = found[1].optJSONObject("art"); shade = 0.15 * (found[2].optInt("season_number") % 4); }
                width = 400; height = 225; break;
            }
            default: return null;
        }
        if (art == null) return null;
        if (backdrop) shade = 0.4;
        return new Object[] {art, width, height, shade};
    }

    Response image(String kind, String file) throws Exception {
        Object[] art = art(kind, file);
        if (art == null) return null;
        Response response = Response.of(200, "image/png", Artwork.png((JSONObject) art[0], (Integer) art[1], (Integer) art[2], (Double) art[3]));
        response.headers.put("Cache-Control", "max-age=86400");
        return response;
    }

    // ---- streams ----

    static boolean allows(JSONObject account, String format) throws Exception {
        JSONArray formats = account.getJSONArray("allowed_output_formats");
        for (int i = 0; i < formats.length(); i++) if (formats.getString(i).equals(format)) return true;
        return false;
    }

    Response live(Request r, JSONObject account, String id, String extension) throws Exception {
        JSONObject channel = catalogue.find("live", id);
        if (channel == null || !(extension.equals("ts") || extension.equals("m3u8")) || !allows(account, extension)) return null;
        long now = System.currentTimeMillis();
        if (!r.param("utc").isEmpty()) {
            // Archive by query (M3U catch-up "append"): from utc to lutc, or to now.
            long start, end;
            try {
                start = Long.parseLong(r.param("utc")) * 1000;
                end = r.param("lutc").isEmpty() ? now : Math.min(now, Long.parseLong(r.param("lutc")) * 1000);
            } catch (NumberFormatException e) { return Response.status(400); }
            return archive(r, channel, start, end);
        }
        if (extension.equals("m3u8")) {
            long last = TransportStream.framesFor(now) / SEGMENT_FRAMES - 1;
            StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:")
                    .append(last - 5).append('\n');
            for (long sequence = last - 5; sequence <= last; sequence++)
                out.append("#EXTINF:2.048,\n").append(id).append('/').append(sequence).append(".ts\n");
            Response response = Response.text(200, HLS, out.toString());
            response.headers.put("Cache-Control", "no-cache");
            return response;
        }
        int seconds = liveSeconds;
        Response response = new Response();
        response.headers.put("Content-Type", TS);
        response.body = out -> {
            long started = System.currentTimeMillis();
            // A burst of the last six seconds, then real time, for a bounded time.
            long sent = (TransportStream.framesFor(started) - TransportStream.framesFor(6000)) / 16 * 16;
            while (true) {
                long clock = System.currentTimeMillis();
                long target = TransportStream.framesFor(clock) / 16 * 16;
                if (target > sent) {
                    TransportStream stretch = new TransportStream(sent, target - sent, 0);
                    stretch.write(out, 0, stretch.length());
                    sent = target;
                }
                // In this stub, a live .ts response stops once liveSeconds have passed since it
                // started (live_seconds from the catalogue's server entry, 20 when that is
                // absent), whereas a real panel's live stream keeps sending until the client
                // disconnects.
                if (clock - started >= seconds * 1000L) return;
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        };
        return response;
    }

    /** A finished HLS segment: /live/u/p/id/sequence.ts on the wall-clock timeline; /movie and /series from 0. */
    Response segment(Request r, String kind, String id, String file) throws Exception {
        if (!file.endsWith(".ts")) return null;
        long sequence;
        try { sequence = Long.parseLong(file.substring(0, file.length() - 3)); } catch (NumberFormatException e) { return null; }
        if (sequence < 0) return null;
        if (kind.equals("live")) {
            JSONObject channel = catalogue.find("live", id);
            long current = TransportStream.framesFor(System.currentTimeMillis()) / SEGMENT_FRAMES;
            if (channel == null || sequence >= current || sequence < current - 1800) return null;
            return stream(r, new TransportStream(sequence * SEGMENT_FRAMES, SEGMENT_FRAMES, 0));
        }
        long frames = vodFrames(kind, id);
        if (frames < 0 || sequence * SEGMENT_FRAMES >= frames) return null;
        return stream(r, new TransportStream(sequence * SEGMENT_FRAMES, Math.min(SEGMENT_FRAMES, frames - sequence * SEGMENT_FRAMES), 90_000));
    }

    long vodFrames(String kind, String id) {
        JSONObject item;
        if (kind.equals("movie")) item = catalogue.find("vod", id);
        else { JSONObject[] found = catalogue.episode(id); item = found == null ? null : found[0]; }
        return item == null ? -1 : TransportStream.framesFor(item.optInt("duration_secs") * 1000L);
    }

    Response vod(Request r, String kind, String id, String extension) throws Exception {
        long frames = vodFrames(kind, id);
        if (frames < 0) return null;
        if (extension.equals("ts")) return stream(r, new TransportStream(0, frames, 90_000));
        if (!extension.equals("m3u8")) return null;
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (long sequence = 0; sequence * SEGMENT_FRAMES < frames; sequence++) {
            long count = Math.min(SEGMENT_FRAMES, frames - sequence * SEGMENT_FRAMES);
            out.append(String.format(Locale.US, "#EXTINF:%.3f,\n", count * 1024 / 48000.0)).append(id).append('/').append(sequence).append(".ts\n");
        }
        out.append("#EXT-X-ENDLIST\n");
        return Response.text(200, HLS, out.toString());
    }

    Response timeshift(Request r, String minutes, String when, String file) throws Exception {
        if (!file.endsWith(".ts")) return null;
        JSONObject channel = catalogue.find("live", file.substring(0, file.length() - 3));
        if (channel == null) return null;
        long start, length;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
            format.setLenient(false); format.setTimeZone(catalogue.timezone);
            start = format.parse(when).getTime();
            length = Long.parseLong(minutes) * 60_000L;
        } catch (Exception e) { return Response.status(400); }
        if (length <= 0) return Response.status(400);
        return archive(r, channel, start, Math.min(start + length, System.currentTimeMillis()));
    }

    /** A recorded stretch of a channel with catch-up, within its archive window and before now. */
    Response archive(Request r, JSONObject channel, long start, long end) throws IOException {
        int days = Catalogue.archiveDays(channel);
        long now = System.currentTimeMillis();
        if (days <= 0 || start < now - days * Catalogue.DAY || start >= now || end <= start) return null;
        long first = TransportStream.framesFor(start) / 16 * 16;
        return stream(r, new TransportStream(first, TransportStream.framesFor(end) - first, 0));
    }

    /** A finite stream with its length; with a request, Range is honoured. */
    static Response stream(Request r, TransportStream stream) {
        long length = stream.length(), from = 0, to = length;
        Response response = new Response();
        response.headers.put("Content-Type", TS);
        response.headers.put("Accept-Ranges", "bytes");
        String range = r == null ? null : r.header("range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] bounds = range.substring(6).split("-", -1);
            try {
                if (bounds[0].isEmpty()) from = Math.max(0, length - Long.parseLong(bounds[1]));
                else { from = Long.parseLong(bounds[0]); if (!bounds[1].isEmpty()) to = Math.min(length, Long.parseLong(bounds[1]) + 1); }
            } catch (NumberFormatException e) { return Response.status(400); }
            if (from >= length || from >= to) {
                Response refused = Response.status(416);
                refused.headers.put("Content-Range", "bytes */" + length);
                return refused;
            }
            response.status = 206;
            response.headers.put("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + length);
        }
        long start = from, end = to;
        response.length = end - start;
        response.body = out -> stream.write(out, start, end);
        return response;
    }
}
