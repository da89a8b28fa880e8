/*
 * Builds playback and trailer links for catalog items. address returns a fixed sample in demo
 * mode, an item's direct_url when present, or else a provider path of
 * host/type/user/password/id.extension. The trailer helpers take the first usable trailer field
 * and normalize it to a YouTube watch link, falling back to a YouTube search by title. trailer
 * launches the link behind the app access check.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class VodActions {
  static String address(MainActivity activity, JSONObject item, boolean movie) {
    // Demo mode ignores the item entirely and always plays the same sample video.
    if (activity.demo) return "https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4";
    if (!item.optString("direct_url").isEmpty()) return item.optString("direct_url");
    String extension = movie ? item.optString("container_extension", "mp4")
      : XtreamOptions.preferTransportStream(activity) ? "ts" : "m3u8";
    // An extension with anything other than letters and digits becomes mp4, so a value such as
    // "mp4?x=1" cannot alter the path.
    if (!extension.matches("[a-zA-Z0-9]+")) extension = "mp4";
    // The type segment is series for series items, otherwise movie or live depending on the flag,
    // e.g. host/movie/user/pass/42.mkv.
    return activity.host + "/" + (activity.kind(item).equals("series") ? "series" : movie ? "movie" : "live") + "/"
      + activity.enc(activity.username) + "/" + activity.enc(activity.password) + "/"
      + activity.enc(item.optString("stream_id")) + "." + extension;
  }

  static String trailerValue(JSONObject item, JSONObject info) {
    // Detail info is checked before the list item, and within each the keys are tried in order.
    // The literal text "null" counts as empty.
    for (JSONObject source : new JSONObject[] {info, item}) {
      if (source == null) continue;
      for (String key : new String[] {"youtube_trailer", "trailer_url", "trailer"}) {
        String value = source.optString(key, "").trim();
        if (!value.isEmpty() && !value.equalsIgnoreCase("null")) return value;
      }
    }
    return "";
  }

  // Accepts a bare YouTube video id or an http(s) YouTube link; anything else yields null
  static Uri trailerUri(String value) {
    String candidate = value.trim();
    // Eleven id-alphabet characters are taken as a bare video id, e.g. "abcdefghijk" becomes a
    // watch link.
    if (candidate.matches("[A-Za-z0-9_-]{11}")) return Uri.parse("https://www.youtube.com/watch?v=" + candidate);
    // Scheme-less YouTube links are given https so Uri.parse yields a host.
    if (candidate.startsWith("www.youtube.com/") || candidate.startsWith("youtu.be/")) candidate = "https://" + candidate;
    Uri uri = Uri.parse(candidate);
    String host = uri.getHost();
    if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) ||
        uri.getUserInfo() != null || host == null) return null;
    host = host.toLowerCase(Locale.ROOT);
    String videoId = "";
    if (host.equals("youtu.be")) {
      List<String> segments = uri.getPathSegments();
      if (!segments.isEmpty()) videoId = segments.get(0);
    } else if (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com")) {
      videoId = uri.getQueryParameter("v");
      if (videoId == null) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && (segments.get(0).equals("embed") || segments.get(0).equals("shorts")))
          videoId = segments.get(1);
      }
    }
    // For example youtu.be/abcdefghijk?t=5 becomes watch?v=abcdefghijk. Any id that is not 11
    // valid characters returns null.
    return videoId != null && videoId.matches("[A-Za-z0-9_-]{11}")
      ? Uri.parse("https://www.youtube.com/watch?v=" + videoId) : null;
  }

  static String trailerLabel(JSONObject item, JSONObject info) {
    // The label says whether a direct trailer exists or a search will be opened.
    return trailerUri(trailerValue(item, info)) != null ? "Trailer" : "Find trailer";
  }

  static Intent trailerIntent(JSONObject item, JSONObject info) {
    Uri trailer = trailerUri(trailerValue(item, info));
    if (trailer == null) {
      // Falls back to a YouTube search for "<name> official trailer".
      trailer = Uri.parse("https://www.youtube.com/results").buildUpon()
        .appendQueryParameter("search_query", item.optString("name") + " official trailer").build();
    }
    return new Intent(Intent.ACTION_VIEW, trailer);
  }

  static void trailer(MainActivity activity, JSONObject item, JSONObject info) {
    if (item == null) return;
    // When access is not granted, the access flow runs and then retries this same call.
    if (activity.appAccess != null && !activity.appAccess.allowed()) {
      activity.appAccess.ensure(() -> trailer(activity, item, info));
      return;
    }
    try {
      activity.startActivity(trailerIntent(item, info));
      // Playback stops only after the trailer activity has started, so a failed launch leaves the
      // stream playing.
      if (activity.playing) activity.stopPlayback();
    } catch (ActivityNotFoundException | SecurityException error) {
      message(activity, "Unable to open trailer", "Install YouTube or a browser to watch trailers.");
    }
  }

  static void message(MainActivity activity, String title, String body) {
    new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
      .setPositiveButton("OK", null).show();
  }
}
