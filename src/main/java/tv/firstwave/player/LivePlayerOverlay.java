/*
 * Builds and drives the on-screen controls for full-screen live playback in three states: a
 * compact panel with channel, current program, up-next card, progress bar and action buttons; an
 * expanded deck of recent channel cards and tool buttons; and a full-screen LiveChannelGuide added
 * as a child. update() re-reads the playing channel and its programs from the LiveGuide and
 * repaints. expand(), channelPicker(), closeGuide() and reset() move between the states through
 * the expanded flag and the picker field, and several of them set the guide's shared overlay flag.
 * dispatch() routes remote keys by that state, and a MenuIdleTimeout closes the controls after 15
 * seconds without input when canCloseControlsForIdle allows it.
 */
package tv.firstwave.player;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Format;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** On-screen controls for the live channel player. */
final class LivePlayerOverlay extends FrameLayout {
    /**
     * Supplies playback state, program lookups, the clock and the full, overlay and disposed flags
     * that nearly every method checks.
     */
    final LiveGuide guide;
    final MainActivity activity;
    /**
     * The background of mode is the GradientDrawable set in the constructor, which applyAppearance
     * casts and recolours. Its parent row is the one that channelPicker hides and closeGuide and
     * reset show again.
     */
    final TextView mode, category, clock;
    /**
     * metadata keeps meta as child 0; the quality and sound badges that update adds sit after it.
     * deck is empty until buildDeck fills it on expand.
     */
    final LinearLayout bottom, metadata, nextCard, status, actions, deck;
    final View nextRule;
    final TextView nextHeading, next, remaining, title, meta, channel;
    final ProgressBar progress;
    /**
     * Mirrors the ChannelCard views now in the deck, in row order. It is cleared whenever the deck
     * is emptied so that recentFocusIndex and refreshLogos only refer to attached cards.
     */
    final List<ChannelCard> recentCards = new ArrayList<>();
    /**
     * Non-null exactly while the full channel guide is open. show, hide, update, closeControls and
     * dispatch all defer to it or stop early while it is set.
     */
    LiveChannelGuide picker;
    Button favorite, guideButton, channelOptionsButton;
    LinearLayout deckTools;
    /**
     * The compact action that held focus just before expanding. Collapsing focuses it again if it
     * is still attached.
     */
    View compactFocus;
    /**
     * revealSelectHeld is set by the select press that revealed the overlay, so the rest of that
     * press is consumed. guideBackHeld keeps consuming a Back press that went to the guide, even
     * after the guide has closed during it.
     */
    boolean expanded, revealSelectHeld;
    boolean guideBackHeld;
    /**
     * panelNavigationHeld holds the key code of a D-pad press that already moved the panel, and 0
     * means none. recentFocusIndex is the index of the card focused last; it is also used as the
     * column when moving down into the tool row.
     */
    int panelNavigationHeld, recentFocusIndex;
    /**
     * Counts 15000 ms from the last input and calls closeControls only when
     * canCloseControlsForIdle returns true.
     */
    final MenuIdleTimeout controlsIdle = new MenuIdleTimeout(
            15000L,
            this::canCloseControlsForIdle,
            this::closeControls);
    /**
     * Set when focus must return to the Channel options button but the window has no focus yet. It
     * is consumed once, in completeChannelOptionsFocusRestore.
     */
    boolean restoreChannelOptionsWhenWindowReturns;

    /**
     * Builds the whole view tree once. The overlay starts hidden and is not focusable itself, so
     * D-pad focus lands on its child controls. In the layout params, -1 is MATCH_PARENT and -2 is
     * WRAP_CONTENT.
     */
    LivePlayerOverlay(LiveGuide guide) {
        super(guide.a);
        this.guide = guide;
        activity = guide.a;
        setVisibility(GONE);
        setFocusable(false);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The top-left row holds the LIVE badge followed by the category name, inset 32dp from the
        // left and 26dp from the top.
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(-2, -2,
                Gravity.TOP | Gravity.LEFT);
        topParams.setMargins(activity.dp(32), activity.dp(26), 0, 0);
        addView(top, topParams);
        mode = PlayerDesign.label(activity, "LIVE", 10, 0xFF080E11);
        mode.setLetterSpacing(0.09f);
        mode.setGravity(Gravity.CENTER);
        GradientDrawable liveBadge = PlayerDesign.surface(activity.accent, 0);
        liveBadge.setCornerRadius(activity.dp(4));
        mode.setBackground(liveBadge);
        top.addView(mode, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(30)));
        category = PlayerDesign.label(activity, "Live TV", 13, 0xFFF2F6F5);
        category.setPadding(activity.dp(11), 0, 0, 0);
        top.addView(category);
        clock = PlayerDesign.label(activity, "", 13, 0xFFF2F6F5);
        FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(-2, -2,
                Gravity.TOP | Gravity.RIGHT);
        clockParams.setMargins(0, activity.dp(32), activity.dp(32), 0);
        addView(clock, clockParams);

        // The lower panel is full width and as tall as its content, pinned to the bottom edge over
        // a scrim.
        bottom = activity.column();
        bottom.setPadding(activity.dp(32), activity.dp(55), activity.dp(32), activity.dp(27));
        bottom.setBackground(PlayerDesign.scrim());
        addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        channel = PlayerDesign.label(activity, "", 12, activity.accent);
        channel.setLetterSpacing(0.14f);
        bottom.addView(channel);

        LinearLayout info = new LinearLayout(activity);
        info.setGravity(Gravity.BOTTOM);
        bottom.addView(info);
        LinearLayout current = activity.column();
        // With width 0 and weight 1, the current-program column takes all the width left beside
        // the fixed 205 by 86dp up-next frame.
        info.addView(current, new LinearLayout.LayoutParams(0, -2, 1));
        title = PlayerDesign.title(activity, "", 38);
        title.setPadding(0, activity.dp(8), 0, activity.dp(10));
        current.addView(title);
        metadata = new LinearLayout(activity);
        metadata.setGravity(Gravity.CENTER_VERTICAL);
        current.addView(metadata);
        meta = PlayerDesign.label(activity, "", 13, 0xFFAFBFBD);
        metadata.addView(meta);

        nextCard = activity.column();
        nextCard.setBackground(PlayerDesign.surface(0xED152127, 0));
        nextCard.setPadding(activity.dp(15), activity.dp(12), activity.dp(12), activity.dp(12));
        // The frame stacks the up-next card under a 2dp accent rule along its left edge. update
        // shows or hides this frame through nextCard.getParent().
        FrameLayout nextFrame = new FrameLayout(activity);
        LinearLayout.LayoutParams nextFrameParams = new LinearLayout.LayoutParams(
                activity.dp(205), activity.dp(86));
        nextFrameParams.leftMargin = activity.dp(26);
        info.addView(nextFrame, nextFrameParams);
        nextFrame.addView(nextCard, new FrameLayout.LayoutParams(-1, -1));
        nextRule = new View(activity);
        nextRule.setBackgroundColor(activity.accent);
        nextFrame.addView(nextRule, new FrameLayout.LayoutParams(activity.dp(2), -1));
        nextHeading = PlayerDesign.label(activity, "", 10, 0xFFAFBFBD);
        nextHeading.setLetterSpacing(0.08f);
        nextCard.addView(nextHeading);
        next = PlayerDesign.label(activity, "", 16, 0xFFF2F6F5);
        next.setMaxLines(2);
        next.setEllipsize(TextUtils.TruncateAt.END);
        next.setPadding(0, activity.dp(7), 0, 0);
        nextCard.addView(next);

        status = new LinearLayout(activity);
        status.setPadding(0, activity.dp(22), 0, 0);
        bottom.addView(status);
        // The ON AIR label must stay child 0 of status, because applyAppearance finds it by that
        // position to recolour it.
        TextView onAir = PlayerDesign.label(activity, "●  ON AIR", 11, activity.accent);
        onAir.setLetterSpacing(0.08f);
        status.addView(onAir, new LinearLayout.LayoutParams(0, -2, 1));
        remaining = PlayerDesign.label(activity, "", 11, 0xFFAFBFBD);
        status.addView(remaining);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 lets update report elapsed program time in tenths of a percent.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(activity.accent));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF394B52));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, activity.dp(3));
        progressParams.setMargins(0, activity.dp(10), 0, activity.dp(19));
        bottom.addView(progress, progressParams);

        actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        bottom.addView(actions);
        // guideButton is the default focus target in show(). Both Recent and More call
        // expand(true).
        guideButton = icon(actions, "TV guide", R.drawable.player_guide, false, this::channelPicker);
        icon(actions, "Recent", R.drawable.player_recent, false, () -> expand(true));
        favorite = icon(actions, "Favorite", R.drawable.player_favorite, false, this::favorite);
        icon(actions, "Audio & captions", R.drawable.player_captions, false, guide.liveUi::settings);
        // This zero-width spacer with weight 1 pushes the More button to the right end of the row.
        actions.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        icon(actions, "More", R.drawable.player_more, true, () -> expand(true));

        deck = activity.column();
        bottom.addView(deck);
        deck.setVisibility(GONE);
    }

    /**
     * Idle closing is allowed only if the activity is in the foreground, the guide is not disposed
     * and is full screen, the overlay flag is on, no guide or channel menu is open, and this view
     * is actually shown.
     */
    boolean canCloseControlsForIdle() {
        return activity.foreground && !guide.disposed && guide.full && guide.overlay
                && picker == null && guide.channelMenu == null && isShown();
    }

    /**
     * Does nothing while the guide is open. Otherwise it returns to the compact, hidden state and
     * then lets the LiveGuide hide its overlay.
     */
    void closeControls() {
        if (picker != null)
            return;
        reset();
        guide.hideOverlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so that it cannot call closeControls after the view has left the window.
        controlsIdle.stop();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch and generic motion input restart the idle countdown here. Key input does the same
        // in dispatch.
        controlsIdle.interacted();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        controlsIdle.interacted();
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Creates a compact icon button in the live style, adds it to parent and returns it, so
     * callers can keep references such as guideButton.
     */
    Button icon(LinearLayout parent, String label, int icon, boolean accent,
            Runnable action) {
        Button button = PlayerDesign.iconAction(activity, label, icon, accent, action);
        PlayerDesign.liveStyle(activity, button);
        PlayerDesign.compactAction(parent, button, activity);
        return button;
    }

    /**
     * Creates a text action button in the live style and adds it to parent.
     */
    Button button(LinearLayout parent, String label, Runnable action) {
        Button button = PlayerDesign.action(activity, label, action);
        PlayerDesign.liveStyle(activity, button);
        PlayerDesign.addAction(parent, button, activity);
        return button;
    }

    /**
     * Scans activity.categories for an entry whose category_id matches the item's. Because
     * optString returns "" for a missing key, an item without an id matches the first category
     * that also lacks one. A null item, no match, or a match without a name gives "Live TV".
     */
    String categoryName(JSONObject item) {
        if (item != null)
            for (int index = 0; index < activity.categories.length(); ++index) {
                JSONObject category = activity.categories.optJSONObject(index);
                if (category != null && category.optString("category_id").equals(item.optString("category_id")))
                    return category.optString("category_name", "Live TV");
            }
        return "Live TV";
    }

    /**
     * Prefers a positive "num" field. Otherwise it returns the 1-based position of the channel in
     * activity.items, matched by guide.id; for example, an item without num at index 4 gives 5. It
     * returns 0 for a null item or when nothing matches.
     */
    int number(JSONObject item) {
        if (item == null)
            return 0;
        if (item.optInt("num") > 0)
            return item.optInt("num");
        for (int index = 0; index < activity.items.length(); ++index)
            if (guide.id(item).equals(guide.id(activity.items.optJSONObject(index))))
                return index + 1;
        return 0;
    }

    /**
     * An empty value adds no chip, so unknown quality or sound leaves no blank badge. Text is
     * upper-cased with Locale.ROOT so the result does not depend on the device language.
     */
    void badge(String value) {
        if (value.isEmpty())
            return;
        TextView badge = PlayerDesign.label(activity, value.toUpperCase(Locale.ROOT), 10,
                0xFFAFBFBD);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6));
        badge.setBackground(PlayerDesign.surface(0, 0xFF64767D));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = activity.dp(9);
        metadata.addView(badge, params);
    }

    /**
     * Re-applies the current accent and theme panel colour to views whose colours were fixed when
     * they were built. Call it after the appearance changes.
     */
    void applyAppearance() {
        channel.setTextColor(activity.accent);
        ((GradientDrawable) mode.getBackground()).setColor(activity.accent);
        nextRule.setBackgroundColor(activity.accent);
        nextCard.setBackground(PlayerDesign.surface(activity.theme.panel(0xED152127), 0));
        if (status.getChildCount() > 0)
            ((TextView) status.getChildAt(0)).setTextColor(activity.accent);
        progress.setProgressTintList(ColorStateList.valueOf(activity.accent));
        Appearance.refreshButtons(this);
    }

    /**
     * Hides the overlay when playback is not full screen or the guide is disposed, and shows it
     * only while the overlay flag is on. While the channel guide is open, only the guide is
     * refreshed. Otherwise every label, badge and the progress bar are recomputed from the playing
     * channel and the clock.
     */
    void update() {
        if (!guide.full || guide.disposed) {
            setVisibility(GONE);
            return;
        }
        setVisibility(guide.overlay ? VISIBLE : GONE);
        if (!guide.overlay)
            return;
        if (expanded)
            refreshLogos();
        if (picker != null) {
            picker.refreshVisible();
            return;
        }
        JSONObject selected = guide.playingChannel();
        GuideProgram program = guide.currentProgram(selected);
        GuideProgram upcoming = guide.nextProgram(selected);
        category.setText(categoryName(selected));
        // The channel line pairs the number from number() with the upper-cased name; for example,
        // channel 7 named Sports reads "7 / SPORTS". It is blank when nothing is playing.
        channel.setText(selected == null ? "" : number(selected) + " / "
                + selected.optString("name").toUpperCase(Locale.getDefault()));
        title.setText(program == null ? "Live TV" : program.title);
        meta.setText(program == null ? "Program information unavailable"
                : guide.clock(program.start) + "–" + guide.clock(program.end));
        Format video = guide.preview == null ? null : guide.preview.getVideoFormat();
        Format audio = guide.preview == null ? null : guide.preview.getAudioFormat();
        // Quality comes from video height: above 1080 is UHD, 721 to 1080 is FHD, exactly 720 is
        // HD and anything lower is SD. For example, 1080 gives FHD and 576 gives SD. No video
        // format, or a height of 0 or less, gives "".
        String quality = video != null && video.height > 0
                ? video.height > 1080 ? "UHD" : video.height > 720 ? "FHD"
                : video.height >= 720 ? "HD" : "SD" : "";
        String sound = audio == null ? "" : VodPlaybackUi.channels(audio.channelCount);
        // The quality/sound signature is cached in the tag of metadata, so badges are rebuilt only
        // when it changes. The rebuild removes everything after child 0 so that meta stays.
        String signature = quality + "/" + sound;
        if (!signature.equals(metadata.getTag())) {
            while (metadata.getChildCount() > 1)
                metadata.removeViewAt(1);
            badge(quality);
            badge(sound);
            metadata.setTag(signature);
        }
        long now = guide.now();
        clock.setText(guide.clock(now));
        ((View) nextCard.getParent()).setVisibility(upcoming != null && !expanded ? VISIBLE : GONE);
        if (upcoming != null) {
            nextHeading.setText(activity.getString(R.string.ui_up_next,
                    guide.clock(upcoming.start)));
            next.setText(activity.getString(R.string.ui_next_title, upcoming.title));
        }
        status.setVisibility(expanded ? GONE : VISIBLE);
        // Adding 59999 ms before the integer division rounds the remaining time up to whole
        // minutes, and Math.max keeps finished programs at 0. For example, 61 s left gives 120999
        // / 60000 = 2, and 0 ms left gives 0.
        long remainingMinutes = program == null ? 0
                : Math.max(0, program.end - now + 59999) / 60000;
        remaining.setText(program == null ? "" : activity.getResources().getQuantityString(
                R.plurals.ui_minutes_remaining, (int) remainingMinutes, remainingMinutes));
        progress.setVisibility(expanded ? GONE : VISIBLE);
        if (program == null)
            progress.setProgress(0);
        else
            progress.setProgress((int) Math.max(0, Math.min(1000, (now - program.start) * 1000
                    / Math.max(1, program.end - program.start))));
        // The favourite button's label and description reflect whether the channel's key is in
        // activity.favorites, so they flip after favorite() toggles it.
        boolean saved = selected != null && activity.favorites.contains(activity.key(selected));
        favorite.setText(saved ? "Saved" : "Favorite");
        favorite.setContentDescription(saved ? "Remove from Favorites" : "Add to Favorites");
    }

    /**
     * Runs update first so that visibility follows the overlay flag. While the guide is open, the
     * idle timer and focus are left alone. The posted retry focuses the TV guide button again on a
     * later pass if the overlay still holds no focus and is still compact.
     */
    void show() {
        update();
        if (picker != null)
            return;
        controlsIdle.start(hasWindowFocus());
        if (getVisibility() == VISIBLE && !expanded) {
            PlayerDesign.appear(this);
            guideButton.requestFocus();
            post(() -> {
                if (!guide.disposed && guide.full && guide.overlay && !expanded
                        && picker == null && !hasFocus())
                    guideButton.requestFocus();
            });
        }
    }

    /**
     * Ignored while expanded or while the guide is open, so only the compact panel can be hidden
     * this way. Focus goes back to the LiveGuide, and the overlay flag is not changed.
     */
    void hide() {
        if (expanded || picker != null)
            return;
        controlsIdle.stop();
        setVisibility(GONE);
        guide.requestFocus();
    }

    /**
     * The open guide handles Back first; otherwise visible controls are closed. Returning false
     * leaves the key to the caller.
     */
    boolean back() {
        if (picker != null) {
            picker.back();
            return true;
        }
        if (guide.overlay) {
            closeControls();
            return true;
        }
        return false;
    }

    /**
     * Switches between the compact panel and the expanded deck, and is a no-op if already in the
     * requested state. It sets the overlay flag in both directions. The compact focus is saved
     * before the actions row is hidden, because hiding it drops its focus.
     */
    void expand(boolean value) {
        if (value == expanded)
            return;
        if (value)
            compactFocus = actions.findFocus();
        expanded = value;
        guide.overlay = true;
        actions.setVisibility(value ? GONE : VISIBLE);
        deck.setVisibility(value ? VISIBLE : GONE);
        metadata.setVisibility(value ? GONE : VISIBLE);
        title.setTextSize(value ? 22 : 38);
        if (value) {
            buildDeck();
            // Cancels any running deck animation and sets full opacity, so the rebuilt deck is
            // fully visible.
            deck.animate().cancel();
            deck.setAlpha(1);
            View focus = deck.findViewWithTag("first");
            if (focus != null) {
                focus.requestFocus();
                // Repeats the focus request on a later pass if the deck still has no focus and the
                // deck state still holds.
                post(() -> {
                    if (!guide.disposed && guide.full && expanded && picker == null
                            && !deck.hasFocus())
                        focus.requestFocus();
                });
            }
        } else {
            // Clearing the list together with the views keeps refreshLogos and key navigation off
            // detached cards.
            recentCards.clear();
            deck.removeAllViews();
            guide.showOverlay();
            if (compactFocus != null && compactFocus.getParent() != null)
                compactFocus.requestFocus();
        }
        // Repaints with the new state, which hides or shows the up-next card, status row and
        // progress bar, and restarts the idle countdown.
        update();
        controlsIdle.start(hasWindowFocus());
    }

    /**
     * Rebuilds the deck from scratch. When there is a recent list, only eligible channels on it
     * are kept, in recent order; for example, recent [b, a] with eligible a, b, c gives cards b
     * then a. With no recent list, the first eight eligible channels are shown in list order. The
     * "first" tag marks the first card, or the first tool when there are no cards.
     */
    void buildDeck() {
        recentCards.clear();
        deck.removeAllViews();
        TextView heading = PlayerDesign.label(activity,
                activity.recentChannels().isEmpty() ? "CHANNELS" : "YOUR RECENT CHANNELS",
                11, 0xFFAFBFBD);
        heading.setPadding(activity.dp(4), activity.dp(10), 0, activity.dp(6));
        deck.addView(heading);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        scroll.addView(row);
        deck.addView(scroll, new LinearLayout.LayoutParams(-1, activity.dp(93)));
        List<JSONObject> channels = eligible();
        List<String> recent = activity.recentChannels();
        if (!recent.isEmpty())
            channels.removeIf(item -> !recent.contains(guide.id(item)));
        // The sort is stable, so channels missing from the recent list all rank Integer.MAX_VALUE
        // and keep their eligible order.
        channels.sort(Comparator.comparingInt(item -> {
            int index = recent.indexOf(guide.id(item));
            return index < 0 ? Integer.MAX_VALUE : index;
        }));
        for (int index = 0; index < Math.min(8, channels.size()); ++index) {
            JSONObject item = channels.get(index);
            ChannelCard card = new ChannelCard(item);
            recentCards.add(card);
            if (index == 0)
                card.setTag("first");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    activity.dp(168), activity.dp(82));
            params.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
            row.addView(card, params);
            // Asks the LiveGuide for each card's logo and programme data. Cards pick the results
            // up in refresh(), which update reaches through refreshLogos while expanded.
            guide.requestLogo(item);
            guide.requestEpg(item);
        }
        deckTools = new LinearLayout(activity);
        deck.addView(deckTools);
        icon(deckTools, "TV guide", R.drawable.player_guide, false, this::channelPicker);
        icon(deckTools, "Multiview", R.drawable.player_multiview, false, guide::openMultiview);
        icon(deckTools, "Audio", R.drawable.vod_audio, false, () -> guide.liveUi.tracks(false));
        icon(deckTools, "Captions", R.drawable.player_captions, false, () -> guide.liveUi.tracks(true));
        icon(deckTools, "Picture", R.drawable.vod_size, false, guide.liveUi::pictureSize);
        // Kept so that restoreChannelOptionsFocus can bring focus back to this button.
        channelOptionsButton = icon(deckTools, "Channel options", R.drawable.vod_settings,
                false, guide::menu);
        if (recentCards.isEmpty())
            deckTools.getChildAt(0).setTag("first");
        TextView guideHint = PlayerDesign.label(activity,
                "↑  Program information     •     Back  Close options", 11, 0xFFAFBFBD);
        guideHint.setPadding(activity.dp(4), activity.dp(8), 0, 0);
        deck.addView(guideHint);
    }

    /**
     * Re-reads the logo and current program for each card now in the deck.
     */
    void refreshLogos() {
        for (ChannelCard card : recentCards)
            card.refresh();
    }

    /**
     * Acts only while expanded with the Channel options button still attached. It makes the
     * overlay visible, then restores focus at once if the window has focus, or waits for
     * onWindowFocusChanged(true).
     */
    void restoreChannelOptionsFocus() {
        if (!expanded || channelOptionsButton == null
                || channelOptionsButton.getParent() == null)
            return;
        guide.overlay = true;
        setVisibility(VISIBLE);
        restoreChannelOptionsWhenWindowReturns = true;
        if (hasWindowFocus())
            completeChannelOptionsFocusRestore();
    }

    /**
     * Clears the pending flag first, so each request restores focus at most once. The posted
     * request checks again that the deck is still open and the guide closed.
     */
    void completeChannelOptionsFocusRestore() {
        if (!restoreChannelOptionsWhenWindowReturns)
            return;
        restoreChannelOptionsWhenWindowReturns = false;
        post(() -> {
            if (!guide.disposed && guide.full && expanded && picker == null
                    && channelOptionsButton != null)
                channelOptionsButton.requestFocus();
        });
    }

    /**
     * Forwards window focus to the idle timer and completes any pending focus restore once focus
     * returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        controlsIdle.windowFocusChanged(hasFocus);
        if (hasFocus)
            completeChannelOptionsFocusRestore();
    }

    /**
     * Returns a new list of non-null channels from activity.items that are allowed for "live" and
     * not hidden by channel controls. buildDeck filters and sorts this list in place.
     */
    List<JSONObject> eligible() {
        ArrayList<JSONObject> allowed = new ArrayList<>();
        for (int index = 0; index < activity.items.length(); ++index) {
            JSONObject item = activity.items.optJSONObject(index);
            if (item != null && activity.allowed("live", item)
                    && !activity.channelControls.hidden(item))
                allowed.add(item);
        }
        return allowed;
    }

    /**
     * Toggles the playing channel. A successful removal saves a copy of the set under "favorites",
     * and an addition goes through activity.favorite. update then relabels the button. It does
     * nothing when no channel is playing.
     */
    void favorite() {
        JSONObject item = guide.playingChannel();
        if (item == null)
            return;
        if (activity.favorites.remove(activity.key(item)))
            activity.prefs.edit().putStringSet("favorites", new HashSet<>(activity.favorites))
                    .apply();
        else
            activity.favorite(item);
        update();
    }

    void guide() {
        channelPicker();
    }

    /**
     * Returns to the compact, hidden state. It stops the timer, clears the held-key flags and
     * compact focus, closes and removes the guide, empties the deck and restores every section and
     * the 38sp title. The overlay flag is left for the caller.
     */
    void reset() {
        controlsIdle.stop();
        revealSelectHeld = false;
        panelNavigationHeld = 0;
        compactFocus = null;
        if (picker != null) {
            picker.close();
            removeView(picker);
            picker = null;
        }
        expanded = false;
        restoreChannelOptionsWhenWindowReturns = false;
        channelOptionsButton = null;
        recentCards.clear();
        deck.removeAllViews();
        deck.setVisibility(GONE);
        actions.setVisibility(VISIBLE);
        metadata.setVisibility(VISIBLE);
        bottom.setVisibility(VISIBLE);
        ((View) mode.getParent()).setVisibility(VISIBLE);
        clock.setVisibility(VISIBLE);
        title.setTextSize(38);
        setVisibility(GONE);
    }

    /**
     * Does nothing if the guide is already open. It stops the idle timer, because
     * canCloseControlsForIdle rejects closing while the guide is open. It makes the overlay
     * visible and opaque and hides the bottom panel, top row and clock so the guide fills the
     * overlay.
     */
    void channelPicker() {
        if (picker != null)
            return;
        controlsIdle.stop();
        guide.overlay = true;
        setVisibility(VISIBLE);
        animate().cancel();
        setAlpha(1);
        bottom.setVisibility(GONE);
        ((View) mode.getParent()).setVisibility(GONE);
        clock.setVisibility(GONE);
        picker = new LiveChannelGuide(this);
        addView(picker, new FrameLayout.LayoutParams(-1, -1));
        picker.open();
    }

    /**
     * Closes and removes the guide, shows the hidden sections again, then collapses the deck. If
     * the panel was already compact, expand(false) returns at once, so nothing is repainted and
     * the idle timer is not restarted.
     */
    void closeGuide() {
        if (picker == null)
            return;
        picker.close();
        removeView(picker);
        picker = null;
        bottom.setVisibility(VISIBLE);
        ((View) mode.getParent()).setVisibility(VISIBLE);
        clock.setVisibility(VISIBLE);
        expand(false);
    }

    /**
     * Returns true when the key is consumed. The checks run in order: held presses, the guide's
     * Back, the open guide, Menu, channel keys, then hidden-overlay and panel keys. Keys are
     * ignored unless playback is full screen, and each key that reaches this point restarts the
     * idle countdown.
     */
    boolean dispatch(KeyEvent event) {
        int code = event.getKeyCode();
        if (!guide.full)
            return false;
        controlsIdle.interacted();
        /* Swallow the rest of a key press that has already moved the panel. */
        if (code == panelNavigationHeld) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                panelNavigationHeld = 0;
            return true;
        }
        // The remaining presses of the select that revealed the overlay are swallowed until its
        // ACTION_UP, so they do not click the newly focused button.
        boolean selectKey = code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER;
        if (selectKey && revealSelectHeld) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                revealSelectHeld = false;
            return true;
        }
        // The first Back down while the guide is open calls picker.back(). Repeats and the release
        // are consumed, even if that call closed the guide.
        if (code == KeyEvent.KEYCODE_BACK && (picker != null || guideBackHeld)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !guideBackHeld) {
                guideBackHeld = true;
                if (picker != null)
                    picker.back();
            } else if (event.getAction() == KeyEvent.ACTION_UP)
                guideBackHeld = false;
            return true;
        }
        // While the guide is open, every other key belongs to it.
        if (picker != null)
            return picker.dispatch(event);
        // Menu toggles the deck on the first down event only, so holding the key does not flicker
        // the deck.
        if (code == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                expand(!expanded);
            return true;
        }
        // Channel keys close the controls before zapping. CHANNEL_DOWN moves +1 and CHANNEL_UP
        // moves -1, on the first down event only.
        if (code == KeyEvent.KEYCODE_CHANNEL_UP
                || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                closeControls();
                guide.changeChannel(code == KeyEvent.KEYCODE_CHANNEL_DOWN ? 1 : -1);
            }
            return true;
        }
        // With the controls hidden, D-pad up and down zap channels, select reveals the overlay,
        // and any other key is returned unhandled.
        if (!guide.overlay) {
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    guide.changeChannel(code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                return true;
            }
            if (selectKey) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    revealSelectHeld = true;
                    guide.showOverlay();
                }
                return true;
            }
            return false;
        }
        // In compact mode, D-pad down opens the deck. The press is then held so that its repeats
        // and release do not also move focus inside the new deck.
        if (code == KeyEvent.KEYCODE_DPAD_DOWN && !expanded) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                panelNavigationHeld = code;
                expand(true);
            }
            return true;
        }
        // In the deck, up from a card, with no cards, or with focus outside the deck collapses it.
        // Up from the tool row goes to the card at recentFocusIndex, and down from a card goes to
        // the tool in the same column, both clamped; for example, index 7 with 6 tools focuses
        // tool 5.
        if (guide.overlay && expanded && (code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_UP)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                panelNavigationHeld = code;
                View focus = findFocus();
                if (code == KeyEvent.KEYCODE_DPAD_UP) {
                    if (focus instanceof ChannelCard || recentCards.isEmpty()
                            || !deck.hasFocus())
                        expand(false);
                    else
                        recentCards.get(Math.max(0, Math.min(recentCards.size() - 1,
                                recentFocusIndex))).requestFocus();
                } else if (focus instanceof ChannelCard && deckTools != null)
                    deckTools.getChildAt(Math.max(0, Math.min(
                            deckTools.getChildCount() - 1, recentFocusIndex)))
                            .requestFocus();
            }
            return true;
        }
        return false;
    }

    /**
     * Shows one channel as a single D-pad stop, since its descendants are blocked from focus.
     * Clicking it collapses the deck and opens the channel. Gaining focus records its index in
     * recentFocusIndex for the up and down moves in dispatch.
     */
    final class ChannelCard extends LinearLayout {
        final JSONObject item;
        final ImageView logo;
        final TextView name, program;
        Bitmap shown;

        ChannelCard(JSONObject item) {
            super(activity);
            this.item = item;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setPadding(activity.dp(7), activity.dp(5), activity.dp(7), activity.dp(5));
            setFocusable(true);
            setFocusableInTouchMode(true);
            setClickable(true);
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            logo = new ImageView(activity);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(logo, new LinearLayout.LayoutParams(activity.dp(100), activity.dp(28)));
            name = PlayerDesign.label(activity, item.optString("name"), 12, 0xFFF2F6F5);
            name.setGravity(Gravity.CENTER);
            name.setEllipsize(TextUtils.TruncateAt.END);
            addView(name, new LinearLayout.LayoutParams(-1, -2));
            program = PlayerDesign.label(activity, "", 11, 0xFFAFBFBD);
            program.setGravity(Gravity.CENTER);
            program.setEllipsize(TextUtils.TruncateAt.END);
            addView(program, new LinearLayout.LayoutParams(-1, -2));
            setOnClickListener(view -> {
                expand(false);
                guide.openChannel(guide.id(item), true);
            });
            setOnFocusChangeListener((view, focused) -> {
                paintFocus(focused);
                if (focused)
                    recentFocusIndex = recentCards.indexOf(this);
            });
            paintFocus(false);
            refresh();
        }

        /**
         * Focused cards use dark text on the focused background, and unfocused cards use light
         * text.
         */
        void paintFocus(boolean focused) {
            setBackground(PlayerDesign.liveControl(activity, focused));
            name.setTextColor(focused ? 0xFF080E11 : 0xFFF2F6F5);
            program.setTextColor(focused ? 0xFF080E11 : 0xFFF2F6F5);
        }

        /**
         * Resets the image only when the cached bitmap object changes. Without a logo, the name
         * and program each get two lines. Program text is set only when it differs, falling back
         * to "Watch live", and the content description joins the name and program for
         * accessibility.
         */
        void refresh() {
            Bitmap current = guide.logos.get(guide.id(item));
            if (current != shown) {
                shown = current;
                logo.setImageBitmap(current);
            }
            logo.setVisibility(current == null ? GONE : VISIBLE);
            name.setMaxLines(current == null ? 2 : 1);
            program.setMaxLines(current == null ? 2 : 1);
            GuideProgram currentProgram = guide.currentProgram(item);
            String text = currentProgram == null ? "Watch live" : currentProgram.title;
            if (!text.contentEquals(program.getText()))
                program.setText(text);
            setContentDescription(item.optString("name") + ". " + text);
        }
    }
}
