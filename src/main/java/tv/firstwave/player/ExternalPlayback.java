/*
 * Hands a playable item to an installed external video player. choose copies the item, checks that
 * it is still available for the current account and profile and that app access is granted, builds
 * an http(s) URI, finds which listed player packages can open it, and shows a dialog with one
 * button per player. A button calls launch, which repeats the availability and access checks,
 * applies the channel lock, and confirms the chosen component still resolves before starting it.
 * After a successful start it stops in-app playback, suspends the guide and saves the library
 * position. The scope string captured in choose travels with every retry, so a provider or profile
 * change in between makes the item report as unavailable.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class ExternalPlayback {
    /**
     * PACKAGES and LABELS are parallel arrays: installed labels a match from PACKAGES[i] with
     * LABELS[i], so both must keep the same order and length.
     */
    static final String[] PACKAGES = {
        "org.videolan.vlc",
        "com.mxtech.videoplayer.ad",
        "com.mxtech.videoplayer.pro"
    };
    static final String[] LABELS = {"VLC", "MX Player", "MX Player Pro"};

    /**
     * One usable player activity for a URI: its display label and the exact component an intent
     * should target.
     */
    static final class Target {
        final String label;
        final ComponentName component;

        Target(String label, ComponentName component) {
            this.label = label;
            this.component = component;
        }
    }

    private ExternalPlayback() {}

    /**
     * Joins the provider cache scope and the active profile with "|", so a change to either gives
     * a new string that no longer equals a captured scope.
     */
    static String scope(MainActivity activity) {
        return activity.providerCache.scope() + "|" + activity.profiles.active;
    }

    static Uri uri(MainActivity activity, JSONObject item, boolean vod) {
        // Null items and items flagged "_recording" never get an external URI.
        if (item == null || item.optBoolean("_recording")) return null;
        Uri parsed = Uri.parse(VodActions.address(activity, item, vod));
        String scheme = parsed.getScheme();
        // Only http or https with a non-empty host passes; any other scheme, or a link with no
        // host, returns null, which callers treat as playable only inside the app.
        return (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && parsed.getHost() != null && !parsed.getHost().isEmpty()) ? parsed : null;
    }

    static String mime(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) return "application/x-mpegURL";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        if (path.endsWith(".ts")) return "video/mp2t";
        return "video/*";
    }

    static Intent request(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime(uri));
    }

    static List<Target> installed(MainActivity activity, Uri uri) {
        List<Target> found = new ArrayList<Target>();
        PackageManager packages = activity.getPackageManager();
        for (int i = 0; i < PACKAGES.length; i++) {
            // Queries one package at a time, so each match can be labelled with that package's
            // LABELS entry.
            Intent query = request(uri).setPackage(PACKAGES[i]);
            List<ResolveInfo> matches = packages.queryIntentActivities(query, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo match : matches) {
                ActivityInfo activityInfo = match.activityInfo;
                // Skips matches from another package, non-exported or disabled activities,
                // disabled apps, and activities guarded by a permission this app has not been
                // granted.
                if (activityInfo == null || !PACKAGES[i].equals(activityInfo.packageName)
                        || activityInfo.name == null || !activityInfo.exported || !activityInfo.enabled
                        || (activityInfo.applicationInfo != null && !activityInfo.applicationInfo.enabled)
                        || (activityInfo.permission != null && packages.checkPermission(activityInfo.permission,
                        activity.getPackageName()) != PackageManager.PERMISSION_GRANTED)) continue;
                found.add(new Target(LABELS[i], new ComponentName(
                        activityInfo.packageName, activityInfo.name)));
                // Keeps only the first usable activity per package, so the result has at most one
                // target per package, in PACKAGES order.
                break;
            }
        }
        return found;
    }

    static boolean available(MainActivity activity, JSONObject item, boolean vod, String scope) {
        // Every condition must hold: the activity is alive, the scope is unchanged, playlists are
        // enabled, the content kind is included and allowed, and a live channel is not hidden; VOD
        // items use activity.kind(item), live items use "live".
        return !activity.isFinishing() && !activity.isDestroyed() && scope.equals(scope(activity))
                && activity.prefs.getBoolean("playlistEnabled", true)
                && XtreamOptions.includes(activity, vod ? activity.kind(item) : "live")
                && activity.allowed(vod ? activity.kind(item) : "live", item)
                && (vod || !activity.channelControls.hidden(item));
    }

    static void choose(final MainActivity activity, JSONObject source, final boolean vod) {
        if (source == null) return;
        final JSONObject item;
        try {
            // Works on a copy, so adding "_kind" leaves the caller's object unchanged; a JSON
            // failure silently drops the action.
            item = new JSONObject(source.toString()).put("_kind", vod ? activity.kind(source) : "live");
        } catch (JSONException invalid) {
            return;
        }
        final String scope = scope(activity);
        if (!available(activity, item, vod, scope)) {
            unavailable(activity);
            return;
        }
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            // The retry reruns choose only if the scope still matches once access has been
            // granted.
            activity.appAccess.ensure(() -> {
                if (scope.equals(scope(activity))) choose(activity, item, vod);
            });
            return;
        }
        Uri uri = uri(activity, item, vod);
        if (uri == null) {
            VodActions.message(activity, "External player", "This item can only be played inside Sidekick.");
            return;
        }
        final List<Target> targets = installed(activity, uri);
        if (targets.isEmpty()) {
            VodActions.message(activity, "No external player found",
                    "Install VLC or MX Player on this device, then try again. You can continue watching inside Sidekick.");
            return;
        }
        LinearLayout box = activity.column();
        box.setPadding(activity.dp(22), activity.dp(12), activity.dp(22), activity.dp(12));
        TextView note = PlayerDesign.label(activity,
                "Choose a player for this video. Your provider username and password may be included in the video link sent to that app. Watch progress may not return to Sidekick.",
                15, 0xffafbfbd);
        note.setPadding(0, 0, 0, activity.dp(12));
        box.addView(note);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Open in external player").setView(box).setNegativeButton("Cancel", null).create();
        // The note is child 0 of box, so the player buttons start at child 1; the sizing loop and
        // the initial focus both depend on that order.
        for (final Target target : targets) {
            Button button = PlayerDesign.action(activity, target.label, () -> {
                dialog.dismiss();
                launch(activity, item, vod, scope, target, false);
            });
            button.setFocusableInTouchMode(true);
            button.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
            button.setMaxLines(2);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
            layout.gravity = Gravity.CENTER_HORIZONTAL;
            layout.bottomMargin = activity.dp(8);
            box.addView(button, layout);
        }
        dialog.setOnShowListener(created -> {
            final Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Give every player choice the same size as the Cancel button.
            Runnable match = () -> {
                int width = cancel.getWidth();
                int height = cancel.getHeight();
                // Before layout, Cancel reports a zero size, so matching waits for a later layout
                // change that has real dimensions.
                if (width <= 0 || height <= 0) return;
                for (int i = 1; i < box.getChildCount(); i++) {
                    View row = box.getChildAt(i);
                    LinearLayout.LayoutParams layout =
                            (LinearLayout.LayoutParams) row.getLayoutParams();
                    // Updates only when the size differs, because setLayoutParams triggers another
                    // layout pass and would otherwise keep re-firing the listener.
                    if (layout.width != width || layout.height != height) {
                        layout.width = width;
                        layout.height = height;
                        row.setLayoutParams(layout);
                    }
                }
            };
            cancel.addOnLayoutChangeListener((view, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> match.run());
            cancel.post(match);
            // targets is non-empty at this point, so child 1 exists and the first player button
            // gets focus.
            box.getChildAt(1).requestFocus();
        });
        dialog.show();
    }

    /**
     * unlocked is true only when launch is re-entered from the channel lock gate, so a locked live
     * channel prompts once and then continues.
     */
    static void launch(final MainActivity activity, final JSONObject item, final boolean vod,
                       final String scope, final Target target, final boolean unlocked) {
        if (!available(activity, item, vod, scope)) {
            unavailable(activity);
            return;
        }
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            // The retry passes false for unlocked, so a locked channel still goes through the gate
            // after access is granted.
            activity.appAccess.ensure(() -> launch(activity, item, vod, scope, target, false));
            return;
        }
        if (!vod && activity.channelControls.locked(item) && !unlocked) {
            activity.channelControls.gate(() -> launch(
                    activity, item, false, scope, target, true));
            return;
        }
        Uri uri = uri(activity, item, vod);
        if (uri == null) {
            unavailable(activity);
            return;
        }
        boolean stillInstalled = false;
        // Resolves again because the player may have been removed or disabled while the dialog was
        // open; the stored component must match exactly.
        for (Target candidate : installed(activity, uri)) {
            if (candidate.component.equals(target.component)) {
                stillInstalled = true;
                break;
            }
        }
        if (!stillInstalled) {
            VodActions.message(activity, "Player unavailable",
                    "The selected player is no longer available. Choose an installed VLC or MX Player and try again.");
            return;
        }
        // Setting both the component and the package sends the intent only to the chosen player,
        // with the item name as a "title" extra.
        Intent intent = request(uri).setComponent(target.component)
                .setPackage(target.component.getPackageName())
                .putExtra("title", item.optString("name"));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException missingPlayer) {
            VodActions.message(activity, "Unable to open player",
                    "The selected player could not open this video. You can keep watching inside Sidekick.");
            return;
        }
        // In-app playback is stopped and state is saved only after startActivity succeeds, so a
        // failed launch leaves current viewing untouched.
        if (activity.playing) activity.stopPlayback();
        if (activity.guide != null && !activity.guide.disposed) activity.guide.suspend();
        if (activity.library != null) {
            activity.library.cancelNextEpisode();
            activity.library.savePosition();
        }
    }

    static void unavailable(MainActivity activity) {
        VodActions.message(activity, "Item unavailable",
                "This item is no longer available for the current account or profile. Return to the library and choose it again.");
    }
}
