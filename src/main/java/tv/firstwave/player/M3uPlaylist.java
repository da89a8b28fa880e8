/*
 * Reads an extended M3U channel list into JSON arrays of categories and live channels, plus a list
 * of guide URLs. download fetches the text, follows redirects itself so every hop passes
 * GuideSourceStore.valid, and hands the body and final URL to parse. parse keeps one pending
 * #EXTINF entry: attribute and group lines fill it, the next non-comment line supplies its stream
 * URL, and then the entry is cleared. Stream and category ids are SHA-256 hex of the URL and the
 * group label, so an unchanged playlist yields the same ids on every load.
 */
package tv.firstwave.player;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class M3uPlaylist {
    /**
     * A key is word characters and hyphens. Its value is double-quoted, single-quoted, or a bare
     * run up to whitespace, captured in group 2, 3 or 4.
     */
    static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s]+))");
    final JSONArray categories = new JSONArray();
    final JSONArray channels = new JSONArray();
    final List<String> guides = new ArrayList<>();

    static Map<String, String> attributes(String line) {
        Map<String, String> out = new HashMap<>();
        Matcher match = ATTRIBUTE.matcher(line);
        // Keys are lowercased, and a repeated key keeps its last value. Tokens without =, such as
        // the -1 duration, are skipped.
        while (match.find()) out.put(match.group(1).toLowerCase(Locale.ROOT),
                match.group(2) != null ? match.group(2)
                        : match.group(3) != null ? match.group(3)
                        : match.group(4));
        return out;
    }

    static String hash(String text) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder out = new StringBuilder();
        for (byte value : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02x", value));
        }
        return out.toString();
    }

    static String resolve(String base, String value) {
        // Relative entries resolve against the playlist's URL. Blank, malformed or rejected
        // results become "", which callers treat as absent.
        if (value.trim().isEmpty()) return "";
        try {
            String resolved = new URI(base).resolve(value.trim()).toString();
            return GuideSourceStore.valid(resolved) ? resolved : "";
        } catch (Exception ignored) { return ""; }
    }

    /** Index of the first comma outside quotes, or -1. */
    static int comma(String line) {
        char quote = 0;
        for (int index = 0; index < line.length(); ++index) {
            char value = line.charAt(index);
            // Either quote character opens a span, and only the same character closes it, so the
            // comma in tvg-name="A, B" is skipped. An unclosed quote hides every later comma.
            if (value == '"' || value == '\'') {
                if (quote == 0) quote = value;
                else if (quote == value) quote = 0;
            } else if (value == ',' && quote == 0) return index;
        }
        return -1;
    }

    /** Guide URLs from the header attributes, deduplicated, at most 20. */
    static List<String> guideAddresses(String header, String finalUrl) {
        Map<String,String> attrs = attributes(header);
        Set<String> found = new LinkedHashSet<>();
        for (String key : new String[]{"url-tvg", "x-tvg-url", "tvg-url"}) {
            for (String value : attrs.getOrDefault(key, "")
                    .split("\\s+|\\s*,\\s*(?=(?:https?://|/))")) {
                String address = resolve(finalUrl, value);
                if (!address.isEmpty()) found.add(address);
                // The cap of 20 covers all three keys together.
                if (found.size() >= 20) return new ArrayList<>(found);
            }
        }
        return new ArrayList<>(found);
    }

    static M3uPlaylist parse(String source, String finalUrl) throws Exception {
        if (source.length() > 24_000_000) throw new IOException("Playlist too large");
        try (BufferedReader reader = new BufferedReader(
                new StringReader(source.replaceFirst("^\\uFEFF", "")))) {
            String line = reader.readLine();
            if (line == null || !line.trim().matches("#EXTM3U(?:\\s.*)?")) {
                throw new IOException("Not an extended M3U playlist");
            }
            M3uPlaylist result = new M3uPlaylist();
            result.guides.addAll(guideAddresses(line, finalUrl));
            // Header attributes are kept only as the fallback for catch-up correction.
            Map<String,String> globalAttrs = attributes(line);
            // null means no #EXTINF is pending, so a URL line without one is ignored.
            Map<String, String> attrs = null;
            String title = "";
            String group = "";
            Set<String> streams = new HashSet<>();
            Map<String, String> categoryIds = new LinkedHashMap<>();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // HLS tags mean a media playlist was supplied instead of a channel list.
                if (line.startsWith("#EXT-X-")) {
                    throw new IOException("Use a channel playlist, not an HLS stream manifest");
                }
                if (line.startsWith("#EXTINF:")) {
                    int comma = comma(line);
                    // Attributes are read only from the text before the first unquoted comma, and
                    // the rest is the title.
                    attrs = attributes(comma < 0 ? line : line.substring(0, comma));
                    title = comma < 0 ? "" : line.substring(comma + 1).trim();
                    group = attrs.getOrDefault("group-title", "");
                    continue;
                }
                if (line.startsWith("#EXTGRP:")) {
                    // #EXTGRP overrides group-title only when it follows the #EXTINF, because each
                    // #EXTINF resets the group.
                    group = line.substring(8).trim();
                    continue;
                }
                // Other directives, such as option lines, are skipped without clearing the pending
                // entry.
                if (line.startsWith("#") || attrs == null) continue;
                String url = resolve(finalUrl, line);
                // Unresolvable or repeated URLs add no channel but still reach the reset below, so
                // they consume the entry.
                if (!url.isEmpty() && streams.add(url)) {
                    String name = title.isEmpty() ? attrs.getOrDefault("tvg-name", "") : title;
                    // The name falls back to tvg-name, then to a number one past the current
                    // count, e.g. "Channel 4" after three channels.
                    if (name.isEmpty()) name = "Channel " + (result.channels.length() + 1);
                    String label = group.isEmpty() ? "Other channels" : group;
                    // Each distinct label creates one category, in order of first use.
                    String categoryId = categoryIds.get(label);
                    if (categoryId == null) {
                        categoryId = hash(label);
                        categoryIds.put(label, categoryId);
                        result.categories.put(new JSONObject()
                                .put("category_id", categoryId)
                                .put("category_name", label));
                    }
                    JSONObject item = new JSONObject().put("name", name).put("stream_id", hash(url))
                            .put("category_id", categoryId).put("epg_channel_id", attrs.getOrDefault("tvg-id", ""))
                            .put("stream_icon", resolve(finalUrl, attrs.getOrDefault("tvg-logo", "")))
                            .put("direct_url", url).put("_kind", "live");
                    M3uCatchup.copy(attrs, globalAttrs, item);
                    result.channels.put(item);
                    // The check runs after the insert, so the 100,001st channel fails the whole
                    // parse.
                    if (result.channels.length() > 100_000) throw new IOException("Too many channels");
                }
                attrs = null; title = ""; group = "";
            }
            if (result.channels.length() == 0) throw new IOException("No supported HTTP channels");
            return result;
        }
    }

    static M3uPlaylist download(String rawUrl, String userAgent) throws Exception {
        String url = rawUrl;
        // Makes at most six requests, so a chain that still redirects on the sixth response fails.
        for (int redirect = 0; redirect < 6; ++redirect) {
            if (!GuideSourceStore.valid(url)) throw new IOException("Invalid playlist URL");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(12_000); connection.setReadTimeout(20_000);
            // Redirects are followed by hand so the loop top re-validates each target.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            // The finally block disconnects on every exit, including the continue after a
            // redirect.
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String target = connection.getHeaderField("Location");
                    if (target == null) throw new IOException();
                    // A relative Location is resolved against the current hop's URL.
                    url = new URI(url).resolve(target).toString();
                    continue;
                }
                if (status != 200) throw new IOException("Playlist unavailable");
                try (InputStream raw = connection.getInputStream();
                     InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                             ? new GZIPInputStream(raw) : raw;
                     ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The cap counts decompressed bytes and is checked before each write, so a
                        // small gzip body cannot expand past the limit.
                        if (bytes.size() + read > 24_000_000) throw new IOException("Playlist too large");
                        bytes.write(buffer, 0, read);
                    }
                    // The body is always decoded as UTF-8, and the post-redirect URL becomes the
                    // base for relative entries.
                    return parse(bytes.toString("UTF-8"), url);
                }
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many redirects");
    }
}
