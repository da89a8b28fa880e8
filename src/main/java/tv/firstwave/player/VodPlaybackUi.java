/*
 * Drives the on-screen controls for on-demand playback inside a PlayerView. It wires option
 * buttons to dialogs and keeps labels such as the clock, time left, finish time, format badges,
 * track and sleep labels current; it also manages an expandable options sheet that, for series
 * episodes, shows a paged row of episode cards. Labels are refreshed by a one-second tick on the
 * main-thread handler and by every batch of player events through onEvents. The activity routes
 * keys through dispatch and back, which choose between revealing the controller, toggling the
 * sheet, moving focus and paging episodes, while interacted re-arms an idle timer that hides the
 * controls. close must be called when playback ends: it sets closed, which the tick, dialogs and
 * key handling check, and detaches the handler callbacks and listeners.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
     Cinema-mode controller for movie, series, catch-up and recording playback.
     Down or Menu expands the episode/options sheet; visible controls hide again
     after a period without interaction.
     */
    final class VodPlaybackUi implements Player.Listener {
        /**
         * Number of episode cards built per page; a flat episode index i sits on page i / 8, so
         * index 19 is on page 2, which holds indices 16 to 23.
         */
        static final int EPISODES_PER_PAGE = 8;
        /**
         * Milliseconds from the last interaction until hideIfIdle runs. interacted reschedules it,
         * so the controls hide 10 seconds after the most recent click or key.
         */
        static final int CONTROLS_IDLE_MS = 10_000;
        /**
         * Buttons styled by styleOptions. Each must have a ViewGroup parent whose child at index 1
         * is the TextView label, or the casts there fail. rememberEpisode and buildEpisodes
         * rewrite the up-focus target of every id listed here.
         */
        static final int[] OPTION_IDS = {R.id.vod_library, R.id.vod_external,
                androidx.media3.ui.R.id.exo_audio_track, androidx.media3.ui.R.id.exo_subtitle,
                R.id.vod_size, R.id.vod_speed, R.id.vod_restart, R.id.vod_sleep,
                R.id.vod_details, R.id.vod_video, R.id.vod_sync, R.id.vod_pip,
                androidx.media3.ui.R.id.exo_settings};
        /**
         * Runs the tick and idle-hide callbacks on the main thread; close drops all pending work
         * at once with removeCallbacksAndMessages(null).
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        final MainActivity activity;
        final ExoPlayer player;
        final PlayerView view;
        final View options;
        final View expand;
        final VodRenderersFactory renderers;
        /**
         * True while the options sheet is shown; only layoutExpanded writes it.
         */
        boolean expanded;
        /**
         * Set once by close and never cleared; the tick, key handling, dialog actions and artwork
         * callbacks check it so nothing acts on the player after teardown.
         */
        boolean closed;
        /**
         * Zero-based page of the episode row; layoutExpanded and turnEpisodePage set it, and
         * buildEpisodes clamps it to the episode count.
         */
        int episodePage;
        /**
         * Key code whose press was already consumed. dispatch swallows further events for that
         * code, including repeats, until its ACTION_UP arrives, and then resets it to -1. The
         * release of a key that revealed the controls or moved focus therefore never reaches
         * default handling.
         */
        int wakeKey = -1;
        /**
         * Card that last gained focus; focusEpisode returns to it while it is still on the built
         * page.
         */
        View rememberedEpisode;
        /**
         * The season picker button of the current sheet, or null when the sheet shows no episodes.
         */
        View seasonButton;
        /**
         * Maps flat episode index to card for the built page only. Insertion order follows the
         * build loop, so the first value is the leftmost card.
         */
        final LinkedHashMap<Integer, View> episodeCards = new LinkedHashMap<>();
        /**
         * Kept in a field so that removeCallbacks can cancel this exact instance.
         */
        final Runnable hideWhenIdle = this::hideIfIdle;
        /**
         * Gaining window focus re-arms the idle timer, and losing it cancels the timer, so the
         * controls stay up while a dialog or other window holds focus. It is kept in a field so
         * close can remove the same instance.
         */
        final ViewTreeObserver.OnWindowFocusChangeListener windowFocus =
                focused -> { if (focused) interacted(); else handler.removeCallbacks(hideWhenIdle); };
        /**
         * Refreshes labels once a second so the clock and remaining time advance even without
         * player events; it stops rescheduling itself once closed.
         */
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                refresh();
                handler.postDelayed(this, 1000);
            }
        };

        VodPlaybackUi(MainActivity activity, ExoPlayer player, PlayerView view,
                      VodRenderersFactory renderers) {
            this.activity = activity;
            this.player = player;
            this.view = view;
            this.renderers = renderers;
            // Both views must exist in the controller layout; layoutExpanded and the key handling
            // dereference them without checks.
            options = view.findViewById(R.id.vod_options);
            expand = view.findViewById(R.id.vod_expand);
            view.setShowSubtitleButton(true);
            view.setBackgroundColor(Color.BLACK);
            view.setShutterBackgroundColor(Color.BLACK);
            View content = view.findViewById(androidx.media3.ui.R.id.exo_content_frame);
            if (content != null) content.setBackgroundColor(Color.BLACK);

            // Each click wrapper also re-arms the idle timer before the action runs.
            click(R.id.vod_speed, this::speed);
            click(R.id.vod_restart, this::restart);
            click(R.id.vod_details, this::details);
            styleOptions();
            click(R.id.vod_external, () ->
                    ExternalPlayback.choose(activity, activity.playingItem, true));
            // Hide the external-player option when no external URI is available.
            ((View) view.findViewById(R.id.vod_external).getParent()).setVisibility(
                    ExternalPlayback.uri(activity, activity.playingItem, true) == null
                            ? View.GONE : View.VISIBLE);
            // Gives the rewind, play/pause and fast-forward buttons the shared transport styling.
            for (int id : new int[]{androidx.media3.ui.R.id.exo_rew,
                    androidx.media3.ui.R.id.exo_play_pause, androidx.media3.ui.R.id.exo_ffwd}) {
                PlayerDesign.transportStyle(activity, view.findViewById(id));
            }
            expand.setBackground(null);
            ((ImageView) expand).setImageTintList(ColorStateList.valueOf(0xFFF2F6F5));
            // Stopping playback is how the library or episode list is reached again.
            click(R.id.vod_library, activity::stopPlayback);
            // Series playback leads back to the episode list.
            text(R.id.label_vod_library, activity.playingItem != null
                    && !activity.playingItem.optString("_seriesKey").isEmpty()
                    ? "Episodes" : "Back");
            click(R.id.vod_pip, this::pictureInPicture);
            click(R.id.vod_video, this::videoOptions);
            click(R.id.vod_sync, this::audioDelay);
            click(R.id.vod_size, this::pictureSize);
            click(R.id.vod_sleep, this::sleep);
            click(androidx.media3.ui.R.id.exo_settings, this::settings);
            // A timeout of 0 stops PlayerView from hiding the controller itself, and auto-show is
            // off, so showing and hiding are left to this class and the idle timer.
            view.setControllerShowTimeoutMs(0);
            view.setControllerAutoShow(false);
            // When the controller appears, the idle timer is armed. When it hides, the timer is
            // cancelled and the sheet collapses, so the controls always reappear in transport
            // layout.
            view.setControllerVisibilityListener(
                    (PlayerView.ControllerVisibilityListener) visibility -> {
                        if (visibility == View.VISIBLE) {
                            interacted();
                        } else {
                            handler.removeCallbacks(hideWhenIdle);
                            if (expanded) layoutExpanded(false);
                        }
                    });
            view.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocus);
            // Player events reach onEvents, which refreshes the labels.
            player.addListener(this);
            applyAppearance();
            // Fills the labels immediately, starts the one-second tick, and arms the idle timer;
            // interacted posts only if the controller is already fully visible.
            refresh();
            handler.post(tick);
            interacted();
        }

        /**
         * Tints the played bar and scrubber with activity.accent only when the progress view is a
         * DefaultTimeBar. It then reapplies the expand icon tint and the shared button appearance.
         */
        void applyAppearance() {
            View progress = view.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (progress instanceof DefaultTimeBar) {
                ((DefaultTimeBar) progress).setPlayedColor(activity.accent);
                ((DefaultTimeBar) progress).setScrubberColor(activity.accent);
            }
            ((ImageView) expand).setImageTintList(ColorStateList.valueOf(0xFFF2F6F5));
            Appearance.refreshButtons(view);
        }

        /**
         * Gives every option card its unfocused background. A focus listener then swaps in the
         * focused background and switches the icon filter and label to the focused colour, and
         * switches them back on blur. The listener replaces any focus listener already set on the
         * button.
         */
        void styleOptions() {
            for (int id : OPTION_IDS) {
                ImageButton button = view.findViewById(id);
                ViewGroup card = (ViewGroup) button.getParent();
                TextView label = (TextView) card.getChildAt(1);
                label.setTextColor(0xFFF2F6F5);
                card.setBackground(PlayerDesign.vodOption(activity, false));
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setOnFocusChangeListener((v, focused) -> {
                    card.setBackground(PlayerDesign.vodOption(activity, focused));
                    button.setColorFilter(focused ? 0xFF080E11 : 0xFFF2F6F5);
                    label.setTextColor(focused ? 0xFF080E11 : 0xFFF2F6F5);
                });
            }
        }

        /**
         * Shows the plot in a dialog, looking it up in order: info.plot, info.description, then
         * the item's own plot and description, and finally a fixed fallback line. info falls back
         * to null when the item has no "info" object.
         */
        void details() {
            JSONObject item = activity.playingItem;
            if (item == null) return;
            JSONObject info = item.optJSONObject("info");
            // Use the selected series' metadata when this item belongs to that series.
            if (activity.library != null && activity.library.selected() != null
                    && activity.key(activity.library.selected()).equals(item.optString("_seriesKey",
                    activity.key(item)))) {
                info = activity.library.info();
            }
            String plot = info == null ? item.optString("plot", item.optString("description", ""))
                    : info.optString("plot", info.optString("description", ""));
            if (plot.isEmpty()) plot = "No description was supplied for this title.";
            new AlertDialog.Builder(activity)
                    .setTitle(item.optString("name", "About this title"))
                    .setMessage(plot)
                    .setPositiveButton("Close", null)
                    .show();
        }

        /**
         * Every button wired here re-arms the idle timer before its action runs, so opening a
         * dialog from a button counts as interaction.
         */
        void click(int id, Runnable action) {
            view.findViewById(id).setOnClickListener(v -> { interacted(); action.run(); });
        }

        /**
         * Calls setText only when the text differs, so the one-second tick does not reset
         * unchanged labels.
         */
        void text(int id, String value) {
            TextView text = view.findViewById(id);
            if (!value.contentEquals(text.getText())) text.setText(value);
        }

        /**
         * Recomputes every visible label from the current item, player position, formats, track
         * selection, resize mode and sleep timer. It runs from the tick, from onEvents and after
         * option dialogs.
         */
        void refresh() {
            text(R.id.vod_clock, new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date()));
            JSONObject item = activity.playingItem;
            // An item counts as a series episode exactly when it carries a non-empty _seriesKey;
            // buildEpisodes and the constructor use the same test.
            boolean series = item != null && !item.optString("_seriesKey").isEmpty();
            text(R.id.vod_mode, series ? "SIDEKICK / SERIES" : "SIDEKICK / CINEMA");
            // Precedence is series, then catch-up, then recording, then movie. A series item with
            // _season "2" and no episode_num shows "SEASON 2  ·  EPISODE 1".
            text(R.id.vod_context, series
                    ? "SEASON " + item.optString("_season") + "  ·  EPISODE " + item.optInt("episode_num", 1)
                    : item != null && item.optBoolean("_catchup") ? "CATCH-UP TV"
                    : item != null && item.optBoolean("_recording") ? "RECORDING" : "MOVIE");

            // getDuration is negative (C.TIME_UNSET) when unknown, so the time labels stay empty
            // until a positive duration exists.
            long total = player.getDuration();
            long remaining = total > 0 ? Math.max(0, total - player.getCurrentPosition()) : 0;
            float speed = player.getPlaybackParameters().speed;
            // Rounds up to whole minutes: 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2, so
            // "2 min left"; exactly 0 ms gives "0 min left".
            text(R.id.vod_remaining, total > 0 ? ((remaining + 59_999) / 60_000) + " min left" : "");
            // Wall-clock remaining time is media time divided by speed, with speed floored at 0.1
            // so it never divides by zero. For example, 30 minutes of media at 1.5× ends in 20
            // minutes.
            text(R.id.vod_finish, total > 0
                    ? "Ends about "
                    + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(
                    new Date(System.currentTimeMillis()
                            + (long) (remaining / Math.max(0.1f, speed)))) : "");
            // Speed 1 prints "1×"; other speeds use Float.toString, so 1.5 gives "1.5×" and 0.75
            // gives "0.75×".
            text(R.id.label_vod_speed, String.format(Locale.ROOT, "%s×",
                    speed == 1f ? "1" : Float.toString(speed)));

            Format video = player.getVideoFormat();
            Format audio = player.getAudioFormat();
            text(R.id.vod_badges, badges(video, audio));
            text(R.id.label_vod_video, videoLabel(video));
            text(R.id.label_exo_audio_track, audioLabel(audio));
            text(R.id.label_vod_sync, activity.getString(R.string.ui_audio_delay, renderers.audioDelayMs));
            // Captions count as on only when a text track is actually selected and the text type
            // is not disabled in the track selection parameters.
            boolean captions = player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT)
                    && !player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
            text(R.id.label_exo_subtitle, captions ? "Captions on" : "Off");
            text(R.id.vod_track_summary, audioLanguage(audio) + "   ·   "
                    + (captions ? "Captions on" : "Captions off") + "   ·   ↓ Playback options");
            // FILL reads "Stretch", ZOOM reads "Zoom", and FIT or any other mode reads "Normal",
            // matching the choices in pictureSize.
            int size = view.getResizeMode();
            text(R.id.label_vod_size, size == AspectRatioFrameLayout.RESIZE_MODE_FILL ? "Stretch"
                    : size == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? "Zoom" : "Normal");
            long sleep = activity.vodSleep.remainingMinutes();
            text(R.id.label_vod_sleep, sleep > 0 ? sleep + " min" : "Off");
            // Restart is enabled only while the player allows seeking within the current item;
            // restart checks the same command again.
            view.findViewById(R.id.vod_restart).setEnabled(
                    player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM));
        }

        /**
         * Gives "1920 × 1080", or an empty string when the format is null or either dimension is
         * unknown (not positive).
         */
        static String resolution(Format format) {
            return format == null || format.width <= 0 || format.height <= 0
                    ? "" : format.width + " × " + format.height;
        }

        /**
         * Rounds to whole frames: 23.976 gives "24 FPS". Empty when the rate is unknown.
         */
        static String fps(Format format) {
            return format == null || format.frameRate <= 0 ? ""
                    : String.format(Locale.ROOT, "%.0f FPS", format.frameRate);
        }

        /**
         * Maps 1, 2, 6 and 8 channels to names, other positive counts to "N channels" (3 gives "3
         * channels"), and zero or negative counts to "".
         */
        static String channels(int count) {
            return count == 1 ? "Mono" : count == 2 ? "Stereo" : count == 6 ? "5.1"
                    : count == 8 ? "7.1" : count > 0 ? count + " channels" : "";
        }

        /**
         * More than two channels adds " surround": 6 gives "5.1 surround" and 2 gives "Stereo". An
         * unknown layout falls back to "Audio".
         */
        static String audioLabel(Format format) {
            if (format == null) return "Audio";
            String layout = channels(format.channelCount);
            return layout.isEmpty() ? "Audio"
                    : layout + (format.channelCount > 2 ? " surround" : "");
        }

        /**
         * Adds a second line with the bitrate when known: 5,500,000 bps gives "1920 × 1080\n5.50
         * Mbps". Without a resolution the label is just "Video".
         */
        static String videoLabel(Format format) {
            String label = resolution(format);
            if (label.isEmpty()) return "Video";
            // format is non-null here, because resolution returned a non-empty string.
            if (format.bitrate > 0) label += String.format(Locale.ROOT, "\n%.2f Mbps",
                    format.bitrate / 1_000_000f);
            return label;
        }

        /**
         * Joins only non-empty parts, for example "1280 × 720   ·   25 FPS   ·   Stereo"; when
         * nothing is known the result is "".
         */
        static String badges(Format video, Format audio) {
            ArrayList<String> parts = new ArrayList<>();
            for (String value : new String[]{resolution(video), fps(video),
                    audio == null ? "" : channels(audio.channelCount)}) if (!value.isEmpty())
                parts.add(value);
            return TextUtils.join("   ·   ", parts);
        }

        /**
         * "und" is the BCP 47 code for an undetermined language. Other tags are shown by name in
         * the default locale, and unrecognised tags give an empty name and fall back to "Audio".
         */
        static String audioLanguage(Format format) {
            if (format == null || format.language == null || format.language.equals("und")) return "Audio";
            String name = Locale.forLanguageTag(format.language).getDisplayLanguage();
            return name.isEmpty() ? "Audio" : name;
        }

        /**
         * Switches the controller between transport layout and options sheet without touching
         * focus or the idle timer; setExpanded adds those.
         */
        void layoutExpanded(boolean expand) {
            if (closed) return;
            expanded = expand;
            // Cancels any running fade so a collapse during the fade-in is not undone by the
            // animation finishing later.
            options.animate().cancel();
            options.setVisibility(expand ? View.VISIBLE : View.GONE);
            options.setAlpha(expand ? 0f : 1f);
            // The 180 ms fade-in runs only when system animators are enabled; otherwise alpha goes
            // straight to 1 so the sheet is never left invisible.
            if (expand && ValueAnimator.areAnimatorsEnabled())
                options.animate().alpha(1f).setDuration(180).start();
            else options.setAlpha(1f);
            // Transport controls are hidden while the sheet is open, and the title shrinks to make
            // room.
            view.findViewById(R.id.vod_transport).setVisibility(expand ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(R.id.media_title)).setTextSize(expand ? 23 : 30);
            if (expand) {
                // Opens on the page holding the library's current episode: episodeIndex 11 gives
                // page 1. Without a library it opens page 0, and buildEpisodes clamps the page
                // either way.
                episodePage = activity.library == null ? 0 : activity.library.episodeIndex / EPISODES_PER_PAGE;
                buildEpisodes();
            }
            // The expand arrow points the other way while the sheet is open, and its description
            // tells accessibility services what a click will do next.
            this.expand.setRotation(expand ? 180 : 0);
            this.expand.setContentDescription(expand
                    ? "Hide playback options" : "Show playback options");
        }

        /**
         * Besides changing layout, shows the controller and re-arms the timer. Opening moves focus
         * to an episode card, or to the library button when no card takes focus; closing focuses
         * play/pause.
         */
        void setExpanded(boolean expand) {
            if (closed) return;
            layoutExpanded(expand);
            view.showController();
            interacted();
            if (expand) {
                if (!focusEpisode()) view.findViewById(R.id.vod_library).requestFocus();
            } else view.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus();
        }

        /**
         * Skips hiding while the window lacks focus, such as when a dialog is open; the window
         * focus listener re-arms the timer when focus returns.
         */
        void hideIfIdle() {
            if (!closed && view.hasWindowFocus()) hideControls();
        }

        /**
         * Removing first keeps at most one pending hide. Nothing is posted unless the controller
         * is enabled and fully visible, so a hidden controller never carries a pending timer.
         */
        void interacted() {
            handler.removeCallbacks(hideWhenIdle);
            if (!closed && view.getUseController() && view.isControllerFullyVisible())
                handler.postDelayed(hideWhenIdle, CONTROLS_IDLE_MS);
        }

        /**
         * Collapses the sheet before hiding, so the next reveal starts in transport layout.
         */
        void hideControls() {
            handler.removeCallbacks(hideWhenIdle);
            layoutExpanded(false);
            view.hideController();
        }

        /**
         * Returns true when the key was consumed here and false to let the view and activity
         * handle it. Any key re-arms the idle timer while the controller is in use.
         */
        boolean dispatch(KeyEvent event) {
            // When closed or while the controller is disabled, as in picture-in-picture, every key
            // passes through untouched.
            if (closed || !view.getUseController()) return false;
            int code = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            interacted();
            if (code == wakeKey) {
                if (!down) wakeKey = -1;
                return true;
            }
            // Menu toggles the sheet only on the first down event, so holding the key does not
            // flip it repeatedly; the whole press is consumed.
            if (code == KeyEvent.KEYCODE_MENU) {
                if (down && event.getRepeatCount() == 0) setExpanded(!expanded);
                return true;
            }
            // With the sheet collapsed, Down from a focused progress bar on visible controls moves
            // to play/pause; any other Down opens the sheet.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && !expanded) {
                if (down && event.getRepeatCount() == 0) {
                    View progress = view.findViewById(androidx.media3.ui.R.id.exo_progress);
                    if (view.isControllerFullyVisible() && progress.hasFocus())
                        view.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus();
                    else setExpanded(true);
                    wakeKey = code;
                }
                return true;
            }
            // Inside the sheet, Up, Down and page turns are handled here; other keys fall through
            // to the checks below.
            if (expanded) {
                View focused = view.findFocus();
                if (code == KeyEvent.KEYCODE_DPAD_UP) {
                    if (down && event.getRepeatCount() == 0) {
                        // Up from an episode moves to the season button; up from the
                        // season button collapses the sheet.
                        if (episodeCards.containsValue(focused) && seasonButton != null)
                            seasonButton.requestFocus();
                        else if (focused == seasonButton) setExpanded(false);
                        else if (!focusEpisode()) {
                            // No episode card could take focus, so focus goes to the season
                            // button, or the sheet collapses when there is none.
                            if (seasonButton != null) seasonButton.requestFocus();
                            else setExpanded(false);
                        }
                        wakeKey = code;
                    }
                    return true;
                }
                // Down from an episode card goes to the library button. From the season button it
                // first tries an episode card via focusEpisode, then falls back to the library
                // button.
                if (code == KeyEvent.KEYCODE_DPAD_DOWN
                        && (episodeCards.containsValue(focused)
                        || (focused != null && focused == seasonButton))) {
                    if (down && event.getRepeatCount() == 0) {
                        if (focused != seasonButton || !focusEpisode())
                            view.findViewById(R.id.vod_library).requestFocus();
                        wakeKey = code;
                    }
                    return true;
                }
                // Left or Right is consumed only when the move crosses a page boundary; moves
                // within a page fall through to normal focus search.
                if (down && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
                        && turnEpisodePage(focused, code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)) {
                    wakeKey = code;
                    return true;
                }
            }
            // Centre, Enter, Left, Right and Up count as navigation; Down is not listed because it
            // was handled above.
            boolean navigate = code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_LEFT
                    || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_UP;
            // While controls are hidden, the first navigation press only reveals them and focuses
            // play/pause, so it does not also seek or toggle playback; wakeKey then swallows its
            // release.
            if (navigate && !view.isControllerFullyVisible()) {
                if (down) {
                    view.showController();
                    view.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus();
                    wakeKey = code;
                }
                return true;
            }
            // Visible controls are shown again, which re-arms the timer through the visibility
            // listener, and the key goes on to the focused view.
            if (navigate && down) view.showController();
            return false;
        }

        /**
         * Back closes one layer at a time: first the sheet, then the controls. It returns false
         * only when neither is showing, so the caller's own Back handling runs.
         */
        boolean back() {
            if (expanded) {
                setExpanded(false);
                return true;
            }
            if (view.isControllerFullyVisible()) {
                hideControls();
                return true;
            }
            return false;
        }

        /**
         * The seek check is repeated here because the settings menu calls restart even when the
         * restart button is disabled.
         */
        void restart() {
            if (!player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) return;
            confirmRestart();
        }

        /**
         * The confirm action checks closed because the dialog can still be open after close.
         */
        void confirmRestart() {
            new AlertDialog.Builder(activity)
                    .setTitle("Start from the beginning?")
                    .setMessage("Your current position will be reset for this title.")
                    .setPositiveButton("Start over", (d, w) -> {
                        if (!closed) {
                            player.seekTo(0);
                            player.play();
                        }
                    })
                    .setNegativeButton("Keep watching", null)
                    .show();
        }

        /**
         * Checks the system feature first, then requests a fixed 16:9 window. On success it hides
         * and disables the controller, so dispatch passes every key through. A false return or any
         * of the caught exceptions shows the same unavailable message.
         */
        void pictureInPicture() {
            if (!activity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                VodActions.message(activity, "Picture-in-picture",
                        "This device does not support picture-in-picture.");
                return;
            }
            try {
                if (activity.enterPictureInPictureMode(
                        new PictureInPictureParams.Builder()
                                .setAspectRatio(new Rational(16, 9)).build())) {
                    view.hideController();
                    view.setUseController(false);
                } else VodActions.message(activity, "Picture-in-picture",
                        "Picture-in-picture is unavailable on this device.");
            } catch (IllegalStateException | IllegalArgumentException | SecurityException e) {
                VodActions.message(activity, "Picture-in-picture",
                        "Picture-in-picture is unavailable on this device.");
            }
        }

        /**
         * Leaving picture-in-picture re-enables the controller, shows it and puts focus on
         * play/pause; entering hides it so keys pass through dispatch.
         */
        void pipChanged(boolean inPip) {
            // The controller is disabled while in picture-in-picture and restored afterwards.
            view.setUseController(!inPip);
            if (inPip) view.hideController();
            else {
                view.showController();
                view.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus();
            }
        }

        /**
         * The labels and modes arrays are parallel. The checked row comes from the current resize
         * mode: FILL is 1, ZOOM is 2, and anything else is 0 (Normal).
         */
        void pictureSize() {
            final String[] labels = {"Normal · show the whole picture",
                    "Stretch · fill the screen", "Zoom · crop to fill"};
            final int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT,
                    AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
            int checked = view.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FILL ? 1
                    : view.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? 2 : 0;
            new AlertDialog.Builder(activity).setTitle("Picture size")
                    .setSingleChoiceItems(labels, checked, (d, which) -> {
                        // The choice is stored under "pictureMode" and applied through
                        // activity.applyPlaybackPreferences instead of on the view directly.
                        // refresh then reads the resulting resize mode for the label.
                        activity.prefs.edit().putInt("pictureMode", modes[which]).apply();
                        activity.applyPlaybackPreferences();
                        refresh();
                        d.dismiss();
                    }).setNegativeButton("Cancel", null).show();
        }

        /**
         * Builds a dialog that shows the current delay, with buttons that step it by 50 ms or
         * reset it to 0. Starting from 0, two presses of "+ 50 ms" give 100 ms.
         */
        void audioDelay() {
            final LinearLayout box = activity.column();
            box.setPadding(activity.dp(22), activity.dp(8), activity.dp(22), activity.dp(8));
            final TextView current = activity.text(activity.getString(R.string.ui_audio_delay,
                    renderers.audioDelayMs), 23, Color.WHITE);
            box.addView(current);
            box.addView(activity.text("Positive values delay sound relative to the picture. "
                    + "Adjust until lips and voices match.", 15, activity.muted));
            // Inside this lambda, refresh() calls the method and not this local variable, because
            // Java keeps method and variable names apart. It updates both the dialog line and the
            // controller labels.
            Runnable refresh = () -> {
                current.setText(activity.getString(R.string.ui_audio_delay, renderers.audioDelayMs));
                refresh();
            };
            box.addView(activity.button("− 50 ms", () -> {
                renderers.setAudioDelayMs(renderers.audioDelayMs - 50);
                refresh.run();
            }));
            box.addView(activity.button("+ 50 ms", () -> {
                renderers.setAudioDelayMs(renderers.audioDelayMs + 50);
                refresh.run();
            }));
            box.addView(activity.button("Reset to 0 ms", () -> {
                renderers.setAudioDelayMs(0);
                refresh.run();
            }));
            new AlertDialog.Builder(activity).setTitle("Audio delay").setView(box)
                    .setPositiveButton("Done", null).show();
        }

        /**
         * labels and choices are parallel: picking "30 minutes" passes 30 to vodSleep.setMinutes,
         * and "Off" passes 0.
         */
        void sleep() {
            final String[] labels = {"Off", "15 minutes", "30 minutes", "60 minutes",
                    "90 minutes", "120 minutes"};
            final int[] choices = {0, 15, 30, 60, 90, 120};
            new AlertDialog.Builder(activity).setTitle("Pause playback after")
                    .setItems(labels, (d, which) -> {
                        activity.vodSleep.setMinutes(choices[which]);
                        refresh();
                    }).setNegativeButton("Cancel", null).show();
        }

        /**
         * The checked row is the listed speed equal to the current one. A speed not in the list,
         * such as 1.1, leaves "Normal" (index 2) checked. Speeds chosen from this list match
         * exactly because the same float values are set.
         */
        void speed() {
            final float[] values = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
            final String[] labels = {"0.5×", "0.75×", "Normal", "1.25×", "1.5×", "2×"};
            int checked = 2;
            for (int index = 0; index < values.length; index++) if (
                    player.getPlaybackParameters().speed == values[index]) checked = index;
            new AlertDialog.Builder(activity).setTitle("Playback speed")
                    .setSingleChoiceItems(labels, checked, (d, which) -> {
                        player.setPlaybackSpeed(values[which]);
                        d.dismiss();
                    }).setNegativeButton("Cancel", null).show();
        }

        /**
         * Rows 0 to 4 are fixed. A sixth trailer row exists only when the playing item's kind is
         * "vod", and movie guards it in the handler.
         */
        void settings() {
            ArrayList<String> labels = new ArrayList<>(Arrays.asList("Playback speed",
                    "Audio tracks", "Subtitles", "Picture size",
                    "Start from beginning"));
            final boolean movie = activity.playingItem != null
                    && activity.kind(activity.playingItem).equals("vod");
            if (movie) labels.add(VodActions.trailerLabel(activity.playingItem, null));
            new AlertDialog.Builder(activity)
                    .setTitle(activity.playingItem != null && activity.playingItem.optBoolean("_recording")
                            ? "Recording player" : activity.playingItem != null
                            && activity.playingItem.optBoolean("_catchup") ? "Catch-up player"
                            : "Movies & Shows player")
                    .setItems(labels.toArray(new String[0]), (d, which) -> {
                        // Audio tracks and subtitles are opened by clicking the media3 controller
                        // buttons, which reuses their own track dialogs and also runs the
                        // idle-timer wrapper.
                        if (which == 0) speed();
                        else if (which == 1) view.findViewById(androidx.media3.ui.R.id
                                .exo_audio_track).performClick();
                        else if (which == 2) view.findViewById(androidx.media3.ui.R.id
                                .exo_subtitle).performClick();
                        else if (which == 3) pictureSize();
                        else if (which == 4) restart();
                        else if (movie) VodActions.trailer(activity,
                                activity.playingItem, null);
                    })
                    .setNegativeButton("Close", null).show();
        }

        /**
         * labels and choices are parallel lists. Index 0 is "Automatic quality" with a null
         * override, and each supported video track adds its label and override. A check mark shows
         * which tracks are currently selected.
         */
        void videoOptions() {
            ArrayList<String> labels = new ArrayList<>();
            final ArrayList<TrackSelectionOverride> choices = new ArrayList<>();
            labels.add("Automatic quality");
            choices.add(null);
            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                for (int index = 0; index < group.length; index++) {
                    // Tracks the device cannot play are left out, so the list never offers an
                    // override that could not render.
                    if (!group.isTrackSupported(index)) continue;
                    Format format = group.getTrackFormat(index);
                    String quality = resolution(format);
                    if (quality.isEmpty()) quality = "Video track " + (index + 1);
                    String speed = fps(format);
                    if (!speed.isEmpty()) quality += " · " + speed;
                    labels.add((group.isTrackSelected(index) ? "✓  " : "") + quality);
                    choices.add(new TrackSelectionOverride(
                            group.getMediaTrackGroup(), index));
                }
            }
            Format current = player.getVideoFormat();
            String summary = current == null ? "Video information will appear when playback starts."
                    : videoLabel(current) + "\n" + fps(current)
                    + (current.codecs == null ? "" : "\n" + current.codecs);
            // Two entries mean a single video track and one entry means none. In both cases only
            // an information message is shown instead of a choice.
            if (choices.size() <= 2) {
                VodActions.message(activity, "Video information", summary + "\n\n"
                        + (choices.size() == 2
                        ? "The provider supplies one video quality for this title."
                        : "No selectable video quality is available yet."));
                return;
            }
            new AlertDialog.Builder(activity).setTitle("Video quality")
                    .setItems(labels.toArray(new String[0]), (d, which) -> {
                        // Existing video overrides are always cleared first. Choosing Automatic
                        // therefore leaves no override and returns video to automatic selection,
                        // while any other choice pins exactly one track.
                        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters()
                                .buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO);
                        if (choices.get(which) != null) builder.addOverride(choices.get(which));
                        player.setTrackSelectionParameters(builder.build());
                    }).setNegativeButton("Cancel", null).show();
        }

        /**
         * Records the card and points Up from every option button at it, so Up from the options
         * row returns to the episode last visited.
         */
        void rememberEpisode(View card) {
            rememberedEpisode = card;
            for (int id : OPTION_IDS) view.findViewById(id).setNextFocusUpId(card.getId());
        }

        /**
         * Focus goes to the remembered card if it is on the built page, otherwise to the card
         * tagged "episode-current", otherwise to the first card. Returns false when there is no
         * card or the card refuses focus.
         */
        boolean focusEpisode() {
            View target = episodeCards.containsValue(rememberedEpisode)
                    ? rememberedEpisode : view.findViewWithTag("episode-current");
            if (target == null && !episodeCards.isEmpty()) target = episodeCards.values().iterator().next();
            return target != null && target.requestFocus();
        }

        /**
         * Finds the flat index of the focused card and steps one in the given direction. It
         * rebuilds only when the target exists and lies on another page: from page 0, Right on
         * index 7 gives 8, which loads page 1 and focuses card 8. Left on index 0 gives -1 and
         * returns false.
         */
        boolean turnEpisodePage(View focused, int direction) {
            if (activity.library == null || episodeCards.isEmpty()) return false;
            int index = -1;
            for (Map.Entry<Integer, View> entry : episodeCards.entrySet())
                if (entry.getValue() == focused) index = entry.getKey();
            if (index < 0) return false;
            int target = index + direction;
            if (target < 0 || target >= activity.library.episodeList.size()
                    || target / EPISODES_PER_PAGE == episodePage) return false;
            episodePage = target / EPISODES_PER_PAGE;
            buildEpisodes();
            View card = episodeCards.get(target);
            if (card != null) card.requestFocus();
            else focusEpisode();
            return true;
        }

        /**
         * Rebuilds the sheet's episode row for episodePage. It first clears every card, the
         * remembered card and the season button, and points the options' Up focus back at
         * play/pause. It stops with an empty row unless the playing item belongs to the library's
         * selected series.
         */
        void buildEpisodes() {
            final LinearLayout box = view.findViewById(R.id.vod_episodes);
            episodeCards.clear();
            rememberedEpisode = null;
            seasonButton = null;
            box.removeAllViews();
            for (int id : OPTION_IDS) view.findViewById(id)
                    .setNextFocusUpId(androidx.media3.ui.R.id.exo_play_pause);
            JSONObject item = activity.playingItem;
            final VodLibrary library = activity.library;
            if (item == null || item.optString("_seriesKey").isEmpty()
                    || library == null || library.selected() == null
                    || !item.optString("_seriesKey").equals(activity.key(library.selected())))
                return;

            LinearLayout heading = new LinearLayout(activity);
            // The heading names the library's current season, or the item's own _season when the
            // library has no season list.
            TextView title = PlayerDesign.label(activity,
                    "SEASON " + (library.seasons.isEmpty() ? item.optString("_season")
                    : library.seasons.get(library.seasonIndex)) + " · EPISODES",
                    12, 0xFFAFBFBD);
            heading.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Picking a season reloads its episodes, returns to page 0 and rebuilds. Focus then
            // goes to an episode, or to the new season button when the season has none.
            Button season = PlayerDesign.action(activity, "Choose season", () ->
                    new AlertDialog.Builder(activity).setTitle("Seasons")
                            .setItems(library.seasons.toArray(new String[0]), (d, which) -> {
                                if (closed) return;
                                library.seasonIndex = which;
                                library.loadEpisodes();
                                episodePage = 0;
                                buildEpisodes();
                                if (!focusEpisode() && seasonButton != null) seasonButton.requestFocus();
                            }).setNegativeButton("Cancel", null).show());
            seasonButton = season;
            season.setTag("episode-season");
            season.setFocusableInTouchMode(true);
            heading.addView(season, new LinearLayout.LayoutParams(
                    activity.dp(132), activity.dp(36)));
            box.addView(heading);

            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout cards = new LinearLayout(activity);
            scroll.addView(cards);
            box.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(111)));

            // Captured so the Play action restores the season this page was built from before it
            // selects the episode index.
            final int shownSeason = library.seasonIndex;
            // Clamps the page to what exists: 20 episodes allow pages 0 to (20 − 1) / 8 = 2, and
            // an empty list allows only page 0.
            episodePage = Math.max(0, Math.min(episodePage,
                    Math.max(0, (library.episodeList.size() - 1) / EPISODES_PER_PAGE)));
            int start = episodePage * EPISODES_PER_PAGE;
            View previousCard = null;
            for (int entry = start; entry < Math.min(start + EPISODES_PER_PAGE,
                    library.episodeList.size()); entry++) {
                final int index = entry;
                JSONObject episode = library.episodeList.get(entry);
                final JSONObject current;
                // Episodes that episodeItem cannot turn into a playable item are skipped. This
                // leaves a gap in the card keys, and the page shows fewer cards.
                try {
                    current = library.episodeItem(episode);
                } catch (Exception skipped) {
                    continue;
                }
                // The playing card is found by comparing stream_id with the current item.
                boolean playing = current.optString("stream_id").equals(item.optString("stream_id"));
                // The badge prefers "NOW PLAYING", then "✓ WATCHED" from the watched preference,
                // then the episode number, which falls back to the list position plus one.
                String state = playing ? "NOW PLAYING"
                        : activity.prefs.getBoolean("watched:" + activity.key(current), false)
                        ? "✓ WATCHED" : "EPISODE " + episode.optInt("episode_num", entry + 1);
                Button card = PlayerDesign.action(activity,
                        state + "\n" + episode.optString("title", "Episode " + (entry + 1)), () -> {
                            if (closed) return;
                            if (playing) {
                                setExpanded(false);
                                return;
                            }
                            // Switching asks first. On confirm it stops current playback, restores
                            // the captured season, reloads its list, sets the index and starts
                            // that episode; each step relies on the one before it.
                            new AlertDialog.Builder(activity)
                                    .setTitle(episode.optString("title", "Play episode"))
                                    .setMessage("Switch to this episode? Your current progress will be saved.")
                                    .setPositiveButton("Play", (d, w) -> {
                                        if (closed) return;
                                        activity.stopPlayback();
                                        library.seasonIndex = shownSeason;
                                        library.loadEpisodes();
                                        library.episodeIndex = index;
                                        library.playEpisode();
                                    }).setNegativeButton("Keep watching", null).show();
                        });
                card.setFocusableInTouchMode(true);
                // The tags let focusEpisode find the playing card by "episode-current" after a
                // rebuild.
                card.setTag(playing ? "episode-current"
                        : entry == start ? "episode-first" : "episode-card");
                card.setMaxLines(2);
                card.setEllipsize(TextUtils.TruncateAt.END);
                FrameLayout tile = new FrameLayout(activity);
                ImageView art = new ImageView(activity);
                art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tile.addView(art, new FrameLayout.LayoutParams(-1, -1));
                String poster = library.episodeArtwork(episode);
                // Cached artwork is shown at once; otherwise it is requested, and the callback
                // sets it only while the card is still attached and the controller is open.
                Bitmap artwork = library.art.get(poster);
                if (artwork != null) art.setImageBitmap(artwork);
                else library.art.request(poster, () -> {
                            if (!closed && art.isAttachedToWindow())
                                art.setImageBitmap(library.art.get(poster));
                        });
                card.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                card.setTextSize(12);
                card.setBackground(PlayerDesign.surface(0xBC0A151B,
                        playing ? activity.accent : Color.TRANSPARENT));
                // Focus records the card for focusEpisode and the options' Up target, and swaps
                // between focused and unfocused surfaces, with the accent border only while
                // focused.
                card.setOnFocusChangeListener((v, focused) -> {
                    if (focused) rememberEpisode(card);
                    card.setTextColor(0xFFF2F6F5);
                    card.setBackground(PlayerDesign.surface(
                            focused ? 0x800A151B : 0xBC0A151B,
                            focused ? activity.accent : Color.TRANSPARENT));
                });
                tile.addView(card, new FrameLayout.LayoutParams(-1, -1));
                LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(
                        activity.dp(186), activity.dp(100));
                cardLayout.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
                cards.addView(tile, cardLayout);
                // Cards are keyed by flat episode index, not by position on the page, which
                // turnEpisodePage relies on.
                episodeCards.put(entry, card);
                // Up from any card goes to the season button and Down to the library button. Left
                // and right link neighbouring cards.
                card.setNextFocusUpId(season.getId());
                card.setNextFocusDownId(R.id.vod_library);
                if (previousCard != null) {
                    previousCard.setNextFocusRightId(card.getId());
                    card.setNextFocusLeftId(previousCard.getId());
                }
                previousCard = card;
            }
            // The row's ends link to the season button, and Down from the season button enters the
            // first card. The playing card, or else the first card, becomes the remembered one.
            if (previousCard != null) {
                View first = episodeCards.values().iterator().next();
                first.setNextFocusLeftId(season.getId());
                previousCard.setNextFocusRightId(season.getId());
                season.setNextFocusLeftId(previousCard.getId());
                season.setNextFocusDownId(first.getId());
                View current = view.findViewWithTag("episode-current");
                rememberEpisode(current == null ? first : current);
            } else season.setNextFocusDownId(R.id.vod_library);
        }

        /**
         * Any batch of player events, such as state, format, speed or track changes, triggers a
         * full label refresh.
         */
        @Override
        public void onEvents(Player eventPlayer, Player.Events events) {
            refresh();
        }

        /**
         * Setting closed first makes any dialog action or artwork callback that runs later a
         * no-op. The rest removes the tick, the idle timer, the fade and all three listeners this
         * class registered.
         */
        void close() {
            closed = true;
            handler.removeCallbacksAndMessages(null);
            options.animate().cancel();
            view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) null);
            view.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocus);
            player.removeListener(this);
        }
    }
