/*
 * Holds a fixed language menu and applies the saved language preferences to Media3 track
 * selection. The menu pairs display names with parallel tags, and index 0 means no preference.
 * On-demand and live playback use separate preference keys. apply only sets the preferred audio
 * and text languages. applyLive also clears manual overrides, keeps audio enabled and switches
 * text tracks on or off from liveCaptionsEnabled. choose shows a single-choice dialog, saves the
 * picked tag and calls back into the drawer.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;

import java.util.Locale;

final class PlaybackLanguages {
    static final String[] NAMES = {
            "Provider default", "English", "Spanish", "French", "Portuguese", "German",
            "Italian", "Arabic", "Hindi", "Japanese", "Korean", "Chinese"
    };
    /**
     * Indexes line up with NAMES, so TAGS[i] is the tag for NAMES[i]; the empty tag is Provider
     * default.
     */
    static final String[] TAGS = {"", "en", "es", "fr", "pt", "de", "it", "ar", "hi", "ja", "ko", "zh"};

    static String label(SharedPreferences prefs, String key) {
        String current = prefs.getString(key, "");
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i].equals(current)) return NAMES[i];
        }
        // A saved tag not in the menu still gets a name from Locale, for example "nl" shows as
        // Dutch under an English locale.
        return current.isEmpty() ? NAMES[0]
                : Locale.forLanguageTag(current).getDisplayLanguage();
    }

    static TrackSelectionParameters apply(SharedPreferences prefs,
                                          TrackSelectionParameters current) {
        String audio = prefs.getString("preferredAudioLanguage", "");
        String text = prefs.getString("preferredSubtitleLanguage", "");
        return current.buildUpon()
                .setPreferredAudioLanguage(audio.isEmpty() ? null : audio)
                .setPreferredTextLanguage(text.isEmpty() ? null : text)
                .build();
    }

    static boolean validTag(String value) {
        // Accepts empty, or a 2–3 letter language with an optional 2–4 letter subtag such as "en",
        // "pt-BR" or "zh-Hant"; "english" fails.
        return value.isEmpty() || value.matches("[a-zA-Z]{2,3}(-[a-zA-Z]{2,4})?");
    }

    static TrackSelectionParameters applyLive(SharedPreferences prefs,
                                             TrackSelectionParameters current) {
        String audio = prefs.getString("preferredLiveAudioLanguage", "");
        String text = prefs.getString("preferredLiveSubtitleLanguage", "");
        // Clearing overrides first means a track picked by hand earlier no longer beats the saved
        // live preferences. Captions stay off unless liveCaptionsEnabled is true, and text tracks
        // without a language tag may still be chosen.
        return current.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,
                        !prefs.getBoolean("liveCaptionsEnabled", false))
                .setPreferredAudioLanguage(audio.isEmpty() ? null : audio)
                .setPreferredTextLanguage(text.isEmpty() ? null : text)
                .setSelectUndeterminedTextLanguage(true)
                .build();
    }

    static void choose(SettingsDrawer drawer, boolean subtitle) {
        choose(drawer, subtitle, false);
    }

    static void choose(SettingsDrawer drawer, boolean subtitle, boolean live) {
        String key = live
                ? subtitle ? "preferredLiveSubtitleLanguage" : "preferredLiveAudioLanguage"
                : subtitle ? "preferredSubtitleLanguage" : "preferredAudioLanguage";
        int selected = 0;
        String current = drawer.a.prefs.getString(key, "");
        for (int i = 0; i < TAGS.length; i++) {
            // An unknown saved tag leaves index 0, Provider default, selected.
            if (TAGS[i].equals(current)) selected = i;
        }
        new AlertDialog.Builder(drawer.a)
                .setTitle(subtitle ? "Preferred subtitle language" : "Preferred audio language")
                .setSingleChoiceItems(NAMES, selected, (dialog, which) -> {
                    drawer.a.prefs.edit().putString(key, TAGS[which]).apply();
                    dialog.dismiss();
                    // Live choices are applied through the drawer first, and then
                    // playbackLanguages is called with the same live flag.
                    if (live) drawer.applyLiveLanguages();
                    drawer.playbackLanguages(live);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private PlaybackLanguages() {}
}
