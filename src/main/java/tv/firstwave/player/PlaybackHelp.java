/*
 * Turns a Media3 playback error into a user-facing Problem and shows a dialog with Back, an
 * optional Try again and a Send report path. describe walks the cause chain for an HTTP status and
 * maps it, and then the error code, to a category, title, advice and retry flag. confirmReport
 * builds a small JSON report, asks for consent and posts it on activity.io. It then shows the
 * outcome on the UI thread through activity.ui. send accepts only an HTTPS endpoint and a
 * 12-character uppercase hex reference.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.os.Build;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class PlaybackHelp {
    /**
     * One classified failure. httpStatus is 0 when no response code was found in the cause chain,
     * and retry decides whether show offers Try again.
     */
    static final class Problem {
        final String category;
        final String title;
        final String advice;
        final int errorCode;
        final int httpStatus;
        final boolean retry;

        Problem(String category, String title, String advice, int errorCode,
                int httpStatus, boolean retry) {
            this.category = category;
            this.title = title;
            this.advice = advice;
            this.errorCode = errorCode;
            this.httpStatus = httpStatus;
            this.retry = retry;
        }
    }

    static Problem describe(PlaybackException error) {
        int status = 0;
        // The identity set stops the walk when a throwable repeats, so a cause chain that points
        // back to itself cannot loop forever.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The first InvalidResponseCodeException found in the chain supplies the status.
        for (Throwable t = error; t != null && seen.add(t); t = t.getCause()) {
            if (t instanceof HttpDataSource.InvalidResponseCodeException) {
                status = ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
                break;
            }
        }
        int code = error.errorCode;
        // A found status decides the category before the error code is consulted; statuses not
        // matched here, such as 400, fall through to the error-code checks.
        if (status == 401 || status == 403) {
            return new Problem("provider_rejected", "Provider declined playback",
                    "Check your provider subscription and connection allowance. If another channel works, this title may be restricted. Your saved login has not been changed.",
                    code, status, false);
        }
        if (status == 404 || status == 410) {
            return new Problem("missing_stream", "This stream is unavailable",
                    "The provider could not find this stream. Try another title or refresh the playlist in Settings.",
                    code, status, false);
        }
        if (status == 429) {
            return new Problem("provider_busy", "Provider is busy",
                    "Wait a moment and close any other streams using this provider account, then try again.",
                    code, status, true);
        }
        // Covers every 5xx response, for example 502 or 503.
        if (status >= 500 && status <= 599) {
            return new Problem("provider_unavailable", "Provider is not responding normally",
                    "Try another channel or wait a moment before retrying. This can be a temporary provider problem.",
                    code, status, true);
        }
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
            return new Problem("connection", "Could not reach the stream",
                    "Check this device’s Wi-Fi or Ethernet connection. If other apps work, the provider may be unreachable.",
                    code, status, true);
        }
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || code == PlaybackException.ERROR_CODE_TIMEOUT) {
            return new Problem("timeout", "The connection took too long",
                    "Check your connection, then try again. A slow or unavailable provider can also cause this.",
                    code, status, true);
        }
        // Parsing (3xxx) and decoding (4xxx) errors
        if (code >= 3000 && code < 5000) {
            return new Problem("format", "This format could not be played",
                    "Try another version of this title or channel. Its video, audio or stream format may not be supported by this device.",
                    code, status, false);
        }
        // Anything unmatched is a generic failure that still offers Try again.
        return new Problem("playback", "Playback stopped",
                "Try again or choose another title. If the problem continues, you can send a short diagnostic report.",
                code, status, true);
    }

    /**
     * Only the category, codes, app version, sanitised model, API level, DNS revision and last
     * playback kind go into the report. dnsRevision is clamped to at least 0, so a missing or
     * negative value reports 0.
     */
    static JSONObject report(MainActivity activity, Problem p) throws JSONException {
        return new JSONObject()
                .put("category", p.category)
                .put("errorCode", p.errorCode)
                .put("httpStatus", p.httpStatus)
                .put("appVersion", "0.1.0-partner-preview")
                .put("deviceModel", safeModel(Build.MODEL))
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("dnsRevision", Math.max(0, activity.config.optLong("dnsRevision", 0)))
                .put("playback", activity.lastPlaybackKind);
    }

    static String safeModel(String raw) {
        // Keeps letters, digits, space, dot, underscore, parentheses and hyphen, so "Box/4K+"
        // becomes "Box4K". Null or an empty result becomes Unknown, and the value is cut to 80
        // characters.
        String value = (raw == null ? "Unknown" : raw).replaceAll("[^A-Za-z0-9 ._()-]", "");
        return value.isEmpty() ? "Unknown" : value.substring(0, Math.min(80, value.length()));
    }

    static void show(MainActivity activity, Problem problem, Runnable retry, Runnable back) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(problem.title)
                .setMessage(problem.advice)
                .setNegativeButton("Back", (d, w) -> back.run())
                .setOnCancelListener(d -> back.run());
        if (problem.retry) {
            dialog.setPositiveButton("Try again", (d, w) -> retry.run());
        }
        if (!"https://support.example/apps".isEmpty()) {
            // back is passed on as the after callback, so the report flow returns the same way
            // Back does.
            dialog.setNeutralButton("Send report", (d, w) -> confirmReport(activity, problem, back));
        }
        dialog.show();
    }

    /**
     * Every exit runs after: a JSON failure, Cancel, cancelling the consent dialog, and closing
     * the result dialog.
     */
    static void confirmReport(MainActivity activity, Problem problem, Runnable after) {
        JSONObject payload;
        try {
            // The payload is built before consent, so the text the user approves and the body that
            // is sent come from the same snapshot.
            payload = report(activity, problem);
        } catch (JSONException ignored) {
            after.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Send a playback report?")
                .setMessage("Send the issue type, app version, device model, Android version and DNS version to Sidekick support. Channel and movie names, provider addresses, usernames and passwords are excluded.\n\n" +
                        problem.title + "\n0.1.0-partner-preview · " + safeModel(Build.MODEL))
                .setNegativeButton("Cancel", (d, w) -> after.run())
                .setOnCancelListener(d -> after.run())
                .setPositiveButton("Send report", (d, w) -> {
                    Toast.makeText(activity, "Sending report…", Toast.LENGTH_SHORT).show();
                    // The upload runs on activity.io, off the UI thread. Any exception leaves
                    // reference empty, and the result dialog shows that as not sent.
                    activity.io.execute(() -> {
                        String reference = "";
                        try {
                            reference = send("https://support.example/apps/api/support/report", payload);
                        } catch (Exception ignored) {}
                        // Copied into an effectively final local so the lambda below can capture
                        // it.
                        String result = reference;
                        activity.ui(() -> new AlertDialog.Builder(activity)
                                .setTitle(result.isEmpty() ? "Report was not sent" : "Report sent")
                                .setMessage(result.isEmpty()
                                        ? "Check your connection and try again later. No saved login or settings were changed."
                                        : "Your support reference is " + result + ". Share it with your administrator when asking for help.")
                                .setPositiveButton("Done", (done, which) -> after.run())
                                .setOnCancelListener(done -> after.run())
                                .show());
                    });
                })
                .show();
    }

    /**
     * Returns the reference only when every check passes. Any failure surfaces as an exception,
     * which confirmReport treats as not sent.
     */
    static String send(String endpoint, JSONObject payload) throws Exception {
        URL url = new URL(endpoint);
        // Refuses non-HTTPS URLs and URLs carrying user info before any connection is opened.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
            throw new IOException();
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends exactly the UTF-8 byte count as the body length instead of
            // buffering or chunking.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException();
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                // The size check runs after each chunk of up to 1024 bytes, so at most 9216 bytes
                // are held before giving up.
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // Reject oversized responses
                    if (output.size() > 8192) {
                        throw new IOException();
                    }
                }
                String reference = new JSONObject(output.toString("UTF-8")).optString("reference");
                // The reference must be exactly 12 uppercase hex characters. optString yields an
                // empty string for a missing key, which fails the match.
                if (!reference.matches("[A-F0-9]{12}")) {
                    throw new IOException();
                }
                return reference;
            }
        } finally {
            // Releases the connection on success and on every thrown failure.
            connection.disconnect();
        }
    }

    private PlaybackHelp() {}
}
