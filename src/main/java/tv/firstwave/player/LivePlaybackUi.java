/*
 * Builds the Live TV player's settings menu and the dialogs it opens, all acting on the guide's
 * preview player and tuned channel. Only one dialog is tracked at a time: show closes the previous
 * one, and dismissing the shown one brings back the guide overlay unless the guide is disposed.
 * The menu is a three-by-two grid whose button position becomes an action index, and
 * settingsAction routes that index to the audio or caption chooser, picture size, return to live,
 * the guide or multiview. The settings, settingsAction, tracks and returnToLive methods first
 * check available(), so they do nothing once playback is gone. Track and picture choices are
 * written to the activity's shared preferences.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.ArrayList;
import java.util.Locale;

final class LivePlaybackUi {

    final LiveGuide guide;

    final MainActivity activity;

    /**
     * The dialog currently shown through show(); null when none is shown, or once it has been
     * closed or dismissed.
     */
    AlertDialog dialog;

    /**
     * Root layout of the most recent settings menu, rebuilt on every settings() call.
     */
    LinearLayout settingsPanel;

    LivePlaybackUi(LiveGuide guide) {
        this.guide = guide;
        this.activity = guide.a;
    }

    /**
     * True only while the guide is not disposed, has a preview player and has a non-empty tuned
     * channel.
     */
    boolean available() {
        return !guide.disposed && guide.preview != null && !guide.tuned.isEmpty();
    }

    /**
     * The dismiss listener clears the field only when it still points at next, so a late dismissal
     * of an older dialog cannot unregister a newer one.
     */
    void show(AlertDialog next) {
        close();
        dialog = next;
        next.setOnDismissListener(dismissed -> {
            if (dialog == next) {
                dialog = null;
            }
            // Every dismissal restores the overlay, whether it comes from a button, a list pick or
            // the back key.
            if (!guide.disposed) {
                guide.showOverlay();
            }
        });
        next.show();
    }

    /**
     * The listener is detached before dismissing, so closing in code neither clears a newer dialog
     * nor triggers the overlay restore.
     */
    void close() {
        if (dialog != null) {
            AlertDialog current = dialog;
            dialog = null;
            current.setOnDismissListener(null);
            current.dismiss();
        }
    }

    void settings() {
        if (!available()) {
            return;
        }
        settingsPanel = activity.column();
        settingsPanel.setPadding(
                activity.dp(18),
                activity.dp(18),
                activity.dp(18),
                activity.dp(16));
        settingsPanel.setBackgroundColor(activity.theme.panel(0xFF152127));
        settingsPanel.addView(PlayerDesign.title(activity, "Live TV player", 27));
        settingsPanel.addView(
                PlayerDesign.label(
                        activity,
                        "Choose a control for the channel you’re watching",
                        14,
                        0xFFAFBFBD));

        // Labels and icons are parallel arrays. A button's index of row * 2 + col gives the
        // numbering settingsAction expects: 0 audio, 1 captions, 2 picture size, 3 return to live,
        // 4 guide, 5 multiview.
        String[] labels = {
            "Audio tracks", "Closed captions", "Picture size",
            "Return to live", "TV guide", "Multiview"
        };
        int[] icons = {
            R.drawable.vod_audio,
            R.drawable.player_captions,
            R.drawable.vod_size,
            R.drawable.player_recent,
            R.drawable.player_guide,
            R.drawable.player_multiview
        };
        // Created before the buttons so their click handlers can dismiss it.
        AlertDialog menu =
                new AlertDialog.Builder(activity).setView(settingsPanel).create();
        // Holds the first grid button, Audio tracks, so it can take focus after the dialog is
        // shown.
        Button[] first = new Button[1];
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(activity);
            settingsPanel.addView(line);
            for (int col = 0; col < 2; col++) {
                int index = row * 2 + col;
                Button option =
                        PlayerDesign.iconAction(
                                activity,
                                labels[index],
                                icons[index],
                                false,
                                () -> {
                                    // The menu is dismissed before the action runs. If its dismiss
                                    // callback arrives after the action has shown a new dialog,
                                    // the identity check in show keeps the new dialog registered.
                                    menu.dismiss();
                                    settingsAction(index);
                                });
                styleSettingsButton(option, false);
                option.setOnFocusChangeListener(
                        (view, focused) -> styleSettingsButton(option, focused));
                option.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                option.setTextSize(16f);
                option.setSingleLine(false);
                option.setMaxLines(2);
                // Zero width with weight 1 splits each row evenly between its two buttons.
                LinearLayout.LayoutParams layout =
                        new LinearLayout.LayoutParams(
                                0, activity.dp(64), 1f);
                layout.setMargins(
                        activity.dp(4),
                        activity.dp(7),
                        activity.dp(4),
                        activity.dp(2));
                line.addView(option, layout);
                if (first[0] == null) {
                    first[0] = option;
                }
            }
        }
        Button close =
                PlayerDesign.action(activity, "Close", menu::dismiss);
        styleSettingsButton(close, false);
        close.setOnFocusChangeListener(
                (view, focused) -> styleSettingsButton(close, focused));
        LinearLayout.LayoutParams closeLayout =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44));
        closeLayout.setMargins(activity.dp(4), activity.dp(15), activity.dp(4), 0);
        settingsPanel.addView(close, closeLayout);
        // The window background and size are set on the window after show(menu). The width is the
        // smaller of 620dp and the screen width minus 40dp. For example, a 1920px-wide screen at
        // density 2 gives min(1240, 1840) = 1240px.
        show(menu);
        menu.getWindow()
                .setBackgroundDrawable(
                        PlayerDesign.surface(activity.theme.panel(0xFF152127), 0));
        menu.getWindow()
                .setLayout(
                        Math.min(
                                activity.dp(620),
                                activity.getResources().getDisplayMetrics().widthPixels
                                        - activity.dp(40)),
                        WindowManager.LayoutParams.WRAP_CONTENT);
        // Starting focus on the first option lets remote navigation begin inside the grid.
        if (first[0] != null) {
            first[0].requestFocus();
        }
    }

    /**
     * Focused buttons get an accent fill and border with dark text. Unfocused buttons use the
     * theme row colour with a fixed border and light text. Compound drawable icons are tinted with
     * the same text colour so they match.
     */
    void styleSettingsButton(Button option, boolean focused) {
        int text = focused ? 0xFF080E11 : 0xFFF2F6F5;
        option.setBackground(
                PlayerDesign.surface(
                        focused ? activity.accent : activity.theme.row(0xFF263B40),
                        focused ? activity.accent : 0xFF486165));
        option.setTextColor(text);
        for (Drawable drawable : option.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setTint(text);
            }
        }
    }

    /**
     * Indexes 0 and 1 share tracks() with a captions flag. Any index outside 0–5 does nothing.
     */
    void settingsAction(int action) {
        if (!available()) {
            return;
        }
        if (action == 0 || action == 1) {
            tracks(action == 1);
        } else if (action == 2) {
            pictureSize();
        } else if (action == 3) {
            returnToLive();
        } else if (action == 4) {
            // The guide is opened only after switching to full screen, if the player was not
            // already full screen.
            if (!guide.full) {
                guide.enterFullScreen();
            }
            guide.chrome.guide();
        } else if (action == 5) {
            guide.openMultiview();
        }
    }

    /**
     * Builds parallel label and override lists. Index 0 is a null entry meaning captions Off or
     * the provider's default audio, and each supported track of the matching type adds one entry
     * after it.
     */
    void tracks(boolean captions) {
        if (!available()) {
            return;
        }
        // The player and channel are captured so the click handler can tell whether either changed
        // while the dialog was open.
        ExoPlayer player = guide.preview;
        String channel = guide.tuned;
        int trackType = captions ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<TrackSelectionOverride> choices = new ArrayList<>();
        labels.add(captions ? "Off" : "Provider default");
        choices.add(null);
        int checked = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                if (!group.isTrackSupported(trackIndex)) {
                    continue;
                }
                Format format = group.getTrackFormat(trackIndex);
                // Label fallback order: the format label, then the display name of the language
                // tag unless it is "und", then a numbered name. The number is choices.size(), so
                // the first unnamed audio track becomes "Audio 1" because the null entry already
                // occupies slot 0.
                String display = format.label;
                if (display == null || display.isEmpty()) {
                    display =
                            format.language != null && !format.language.equals("und")
                                    ? Locale.forLanguageTag(format.language)
                                            .getDisplayLanguage()
                                    : (captions ? "Captions " : "Audio ") + choices.size();
                }
                // Covers a language tag whose display language comes back empty.
                if (display.isEmpty()) {
                    display = (captions ? "Captions " : "Audio ") + choices.size();
                }
                // A selected track is pre-checked only when its type is not disabled, so captions
                // that are turned off leave "Off" checked. If several tracks are selected, the
                // last one wins.
                if (group.isTrackSelected(trackIndex)
                        && !player.getTrackSelectionParameters()
                                .disabledTrackTypes
                                .contains(trackType)) {
                    checked = choices.size();
                }
                labels.add(display);
                choices.add(
                        new TrackSelectionOverride(
                                group.getMediaTrackGroup(), trackIndex));
            }
        }
        // Only audio with no real tracks gets the message dialog. Captions with no tracks still
        // show a chooser holding just "Off".
        if (choices.size() == 1 && !captions) {
            show(
                    new AlertDialog.Builder(activity)
                            .setTitle(captions ? "Closed captions" : "Audio tracks")
                            .setMessage(
                                    captions
                                            ? "This channel has no available caption tracks yet."
                                            : "The provider has not supplied alternative audio tracks for this channel.")
                            .setPositiveButton("Close", null)
                            .create());
            return;
        }
        show(
                new AlertDialog.Builder(activity)
                        .setTitle(captions ? "Live TV captions" : "Live TV audio")
                        .setSingleChoiceItems(
                                labels.toArray(new String[0]),
                                checked,
                                (dialog, which) -> {
                                    // The pick is ignored when playback became unavailable or the
                                    // player or tuned channel changed since the dialog opened.
                                    if (!available()
                                            || guide.preview != player
                                            || !channel.equals(guide.tuned)) {
                                        return;
                                    }
                                    // Previous overrides of this type are cleared. The type is
                                    // disabled only for captions entry 0, so picking any caption
                                    // track re-enables text.
                                    TrackSelectionParameters.Builder selection =
                                            player.getTrackSelectionParameters()
                                                    .buildUpon()
                                                    .clearOverridesOfType(trackType)
                                                    .setTrackTypeDisabled(
                                                            trackType, captions && which == 0);
                                    TrackSelectionOverride choice = choices.get(which);
                                    if (choice != null) {
                                        selection.addOverride(choice);
                                    } else if (!captions) {
                                        selection.setPreferredAudioLanguage(null);
                                    }
                                    player.setTrackSelectionParameters(selection.build());
                                    SharedPreferences.Editor preferences =
                                            activity.prefs.edit();
                                    // Caption state is persisted as on for any entry except Off.
                                    if (captions) {
                                        preferences.putBoolean(
                                                "liveCaptionsEnabled", which != 0);
                                    }
                                    // The chosen track's language is saved only if it is a real
                                    // tag accepted by PlaybackLanguages.validTag. The audio
                                    // default stores an empty string. Captions Off leaves the
                                    // saved subtitle language untouched.
                                    if (choice != null) {
                                        String language =
                                                choice.mediaTrackGroup
                                                        .getFormat(choice.trackIndices.get(0))
                                                        .language;
                                        if (language != null
                                                && !language.equals("und")
                                                && PlaybackLanguages.validTag(language)) {
                                            preferences.putString(
                                                    captions
                                                            ? "preferredLiveSubtitleLanguage"
                                                            : "preferredLiveAudioLanguage",
                                                    language);
                                        }
                                    } else if (!captions) {
                                        preferences.putString(
                                                "preferredLiveAudioLanguage", "");
                                    }
                                    preferences.apply();
                                    // Here dialog is the handler's own argument, not the field.
                                    // Dismissing it runs show's listener.
                                    dialog.dismiss();
                                })
                        .setNegativeButton("Cancel", null)
                        .create());
    }

    void pictureSize() {
        // Maps the stored resize mode to a list position: FILL becomes 1, ZOOM becomes 2, and
        // anything else, including the missing default 0, becomes 0.
        int current = activity.prefs.getInt("livePictureMode", 0);
        int checked = current == AspectRatioFrameLayout.RESIZE_MODE_FILL ? 1 : current == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? 2 : 0;
        // Ordered to match the list items, so modes[which] is the mode for the tapped entry.
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
        show(
                new AlertDialog.Builder(activity)
                        .setTitle("Live TV picture size")
                        .setSingleChoiceItems(
                                new String[] {
                                    "Normal · show the whole picture",
                                    "Stretch · fill the screen",
                                    "Zoom · crop to fill"
                                },
                                checked,
                                (dialog, which) -> {
                                    activity.prefs.edit()
                                            .putInt("livePictureMode", modes[which])
                                            .apply();
                                    // Applies the saved mode to playback right away.
                                    activity.applyPlaybackPreferences();
                                    dialog.dismiss();
                                })
                        .setNegativeButton("Cancel", null)
                        .create());
    }

    void returnToLive() {
        if (!available()) {
            return;
        }
        ExoPlayer player = guide.preview;
        // When the live edge can be reached by seeking, it seeks there. Otherwise the stream is
        // reopened with recovery reset, using "ts" if the transport stream was already tried and
        // "m3u8" if not.
        if (player.isCurrentMediaItemLive() && player.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)) {
            player.seekToDefaultPosition();
        } else {
            guide.recovery.reset();
            guide.openStream(guide.triedTransportStream ? "ts" : "m3u8");
        }
        // Both paths resume playback and refresh the overlay.
        player.play();
        guide.showOverlay();
    }

    void unavailableSeek() {
        Toast.makeText(
                        activity,
                        "Rewind is not available for this live channel. Use Catch-up TV when your provider offers it.",
                        Toast.LENGTH_SHORT)
                .show();
        // The overlay is refreshed only when it is already visible.
        if (guide.overlay) {
            guide.showOverlay();
        }
    }
}
