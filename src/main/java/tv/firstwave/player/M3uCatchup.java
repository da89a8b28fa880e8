/*
 * Turns a channel's M3U catch-up attributes into a playable archive URL for one programme window.
 * copy stores the attributes on the channel's JSON, and mode and days read them back. build either
 * expands the provider template or appends a shift query to the live URL, and throws
 * IllegalArgumentException when it cannot produce a URL. supported runs build once on a sample
 * window, so a channel can be tested without a real programme.
 */
package tv.firstwave.player;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class M3uCatchup {
    /**
     * Matches {name} or ${name}. The optional dollar sign is part of the match, so it is removed
     * along with the braces. Names cannot contain braces, so nested tokens stay in the text and
     * are caught later by the leftover-brace check.
     */
    static final Pattern TOKEN = Pattern.compile("\\$?\\{([^{}]+)\\}");

    /** Copy the channel's archive attributes; the correction falls back to the playlist header. */
    static void copy(Map<String,String> attrs, Map<String,String> header,
                     JSONObject item) throws Exception {
        for (String key : new String[]{"catchup", "catchup-type", "catchup-source",
                "catchup-days", "timeshift", "catchup-correction"}) {
            String value = attrs.get(key);
            // Only the time correction inherits the playlist header value, and a channel's own
            // attribute takes precedence over it.
            if (value == null && key.equals("catchup-correction")) value = header.get(key);
            if (value != null) item.put(key, value);
        }
    }

    static String mode(JSONObject item) {
        // An explicit catchup attribute, even an empty one, hides catchup-type. catchup-type is
        // used only when catchup is absent.
        String value = item.optString("catchup", item.optString("catchup-type"))
                .toLowerCase(Locale.ROOT);
        if (value.isEmpty() && item.optInt("timeshift") > 0) return "shift";
        return value;
    }

    static int days(JSONObject channel) {
        // catchup-days wins whenever the key exists. A non-numeric value yields 0, which disables
        // archive rather than falling back to timeshift.
        return channel.optInt(channel.has("catchup-days") ? "catchup-days"
                : "timeshift");
    }

    /** Whether an archive URL can be built for a fixed sample window. */
    static boolean supported(JSONObject channel) {
        if (channel == null || days(channel) <= 0) return false;
        try {
            // In this sample window, stop is one hour after start and now is one hour after stop,
            // so only the channel's own attributes can make it fail.
            build(channel, 1_700_000_000_000L, 1_700_003_600_000L, 1_700_007_200_000L);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Expand a non-empty provider template or append a shift query verbatim. */
    static String build(JSONObject channel, long startMs, long stopMs,
                        long nowMs) {
        String live = channel.optString("direct_url");
        String catchup = mode(channel);
        // A live URL that passes GuideSourceStore.valid is required in every mode, because append
        // mode builds on it.
        if (!GuideSourceStore.valid(live) || days(channel) <= 0
                || startMs <= 0 || stopMs <= startMs) {
            throw new IllegalArgumentException("Unsupported archive");
        }
        // The value is in hours and may be fractional or negative. Text such as "abc" makes
        // parseDouble throw.
        double correctionHours = Double.parseDouble(
                channel.optString("catchup-correction", "0"));
        if (!Double.isFinite(correctionHours) || Math.abs(correctionHours) > 24) {
            throw new IllegalArgumentException("Unsupported correction");
        }
        // A correction of 1.5 hours adds 5_400_000 ms to both ends, so the duration is unchanged.
        // The current time is not shifted.
        long correction = Math.round(correctionHours * 3_600_000D);
        startMs += correction;
        stopMs += correction;
        // M3U catchup templates use UNIX seconds.
        long start = startMs / 1_000;
        long stop = stopMs / 1_000;
        long now = nowMs / 1_000;
        String expanded;
        String template = channel.optString("catchup-source");
        // Shift mode is append mode with a fixed utc/lutc query, and it ignores catchup-source.
        if (catchup.equals("shift")) {
            template = "?utc={utc}&lutc={lutc}";
            catchup = "append";
        }
        if (!catchup.equals("default") && !catchup.equals("append")) {
            throw new IllegalArgumentException("Unsupported archive mode");
        }
        if (template.isEmpty() || template.length() > 8192) {
            throw new IllegalArgumentException("Missing archive template");
        }
        Matcher token = TOKEN.matcher(template);
        StringBuffer out = new StringBuffer();
        // Only tokens tied to the programme start set this flag. A template with only end,
        // duration or now cannot locate the programme and is rejected.
        boolean hasTime = false;
        while (token.find()) {
            String name = token.group(1);
            String value;
            switch (name) {
                case "utc": case "start": value = String.valueOf(start);
                    hasTime = true; break;
                case "utcend": case "end": value = String.valueOf(stop); break;
                case "duration": value = String.valueOf(stop - start); break;
                case "offset": value = String.valueOf(now - start);
                    hasTime = true; break;
                case "lutc": case "now": case "timestamp":
                    value = String.valueOf(now); break;
                case "Y": case "m": case "d": case "H": case "M": case "S":
                    String pattern = name.equals("Y") ? "yyyy"
                            : name.equals("m") ? "MM" : name.equals("d") ? "dd"
                            : name.equals("H") ? "HH" : name.equals("M") ? "mm"
                            : "ss";
                    SimpleDateFormat format = new SimpleDateFormat(pattern,
                            Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // start holds whole seconds, so the date fields drop any sub-second part of
                    // the corrected start.
                    value = format.format(new Date(start * 1_000));
                    hasTime = true; break;
                default:
                    // Accepts duration:N or offset:N, where N runs from 1 to 999999999, so a
                    // divisor of zero cannot occur. For example, {duration:60} on a 3600-second
                    // programme gives "60".
                    String[] bounded = name.matches("(?:duration|offset):[1-9][0-9]{0,8}")
                            ? name.split(":") : null;
                    if (bounded == null) {
                        throw new IllegalArgumentException(
                                "Unsupported archive placeholder");
                    }
                    long seconds = bounded[0].equals("duration") ? stop - start
                            : now - start;
                    value = String.valueOf(seconds / Long.parseLong(bounded[1]));
                    if (bounded[0].equals("offset")) hasTime = true;
            }
            // quoteReplacement stops any $ or \ in the value from being read as a group reference.
            token.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        token.appendTail(out);
        expanded = out.toString();
        if (!hasTime || expanded.contains("{") || expanded.contains("}")) {
            throw new IllegalArgumentException("Missing archive time");
        }
        if (catchup.equals("append")) {
            // An append template must start with ? or &. That character is dropped and replaced by
            // a separator that suits the live URL.
            if (!expanded.startsWith("?") && !expanded.startsWith("&")) {
                throw new IllegalArgumentException("Invalid archive query");
            }
            // A live URL ending in "/live?id=5" takes "&", giving "/live?id=5&utc=1000&lutc=4600".
            // A URL already ending in ? or & gets no separator.
            String separator = live.endsWith("?") || live.endsWith("&") ? ""
                    : live.contains("?") ? "&" : "?";
            expanded = live + separator + expanded.substring(1);
        }
        // Default-mode templates replace the live URL entirely, so the result goes through the
        // same check.
        if (!GuideSourceStore.valid(expanded)) {
            throw new IllegalArgumentException("Invalid archive URL");
        }
        return expanded;
    }
}
