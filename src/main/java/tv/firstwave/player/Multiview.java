/*
 * Shows up to four live channels at once as a grid of video panes, with a right-side drawer for
 * choosing channels and for per-screen actions. Each Pane owns its own ExoPlayer. screenOrder
 * lists the panes in use in the order they were filled, and it drives layout, screen numbering and
 * arrow-key movement; active, audio, enlarged, fullScreen and drawerTarget hold pane indices, with
 * -1 meaning none. A channel starts through play, which clears the access and lock prompts, then
 * playAllowed builds a player. Player callbacks feed errors into a transport-stream fallback,
 * timed reconnects or a failure message, and a per-pane request counter makes callbacks from a
 * replaced player ignore themselves. close releases every player, removes the view and can reopen
 * one channel in the guide.
 */
package tv.firstwave.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class Multiview extends FrameLayout {
    static final int MAX_SCREENS = 4;

    // Orders video decoders so software-only ones come first.
    static final MediaCodecSelector SOFTWARE_FIRST =
            (mimeType, secure, tunnel) -> {
                // Copies the default list so it can be reordered. List.sort is stable, so decoders
                // inside the software-only group and inside the hardware group keep their default
                // order.
                List<MediaCodecInfo> decoders = new ArrayList<>(
                        MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunnel));
                // Boolean.compare puts false before true, so a software-only decoder, whose
                // negated flag is false, sorts ahead of one with the flag unset. Audio and other
                // non-video types are returned unchanged.
                if (MimeTypes.isVideo(mimeType)) decoders.sort((left, right) ->
                        Boolean.compare(!left.softwareOnly, !right.softwareOnly));
                return decoders;
            };

    enum DrawerPage { CATEGORIES, CHANNELS, OPTIONS }

    final LiveGuide guide;
    final MainActivity activity;
    final JSONObject initial;
    /**
     * Always holds MAX_SCREENS panes, created once in the constructor; a pane's position in this
     * list equals its index.
     */
    final ArrayList<Pane> panes = new ArrayList<>();
    /**
     * Pane indices in the order their screens were filled. A pane's screen number is its position
     * here plus one, so the numbers can differ from the pane indices after a removal.
     */
    final ArrayList<Integer> screenOrder = new ArrayList<>();
    /**
     * Parallel to the category adapter: position 0 is the empty id for all channels, and each
     * later entry is the guide category id shown at the same row.
     */
    final ArrayList<String> drawerCategoryIds = new ArrayList<>();
    /**
     * Parallel to the channel adapter. Row views and click handling read the channel from here,
     * not the adapter's strings.
     */
    final ArrayList<JSONObject> drawerMatches = new ArrayList<>();

    /**
     * Index of the focused pane, which also gets the sound and is the target of the options panel.
     */
    int active;
    /**
     * Pane whose player is unmuted, or -1. Recomputed from active in refreshState.
     */
    int audio = -1;
    int enlarged = -1;
    int fullScreen = -1;
    boolean closed, backHeld, backClosesLayer;
    boolean rightShowing, adding;
    int drawerTarget;
    String drawerCategory = "";
    /**
     * Set while the search box text is changed in code, so the text watcher skips switching to the
     * channel page.
     */
    boolean updatingSearch;
    DrawerPage drawerPage = DrawerPage.OPTIONS;
    /**
     * Closes the drawer after a period without input, but only while canCloseDrawerForIdle still
     * holds.
     */
    final MenuIdleTimeout drawerIdle = new MenuIdleTimeout(this::canCloseDrawerForIdle,
            () -> closeRight(true));

    final LinearLayout body, header;
    final TextView hint, footer;
    final PaneGrid grid;
    final FrameLayout drawerLayer, drawerLists;
    final LinearLayout rightDrawer;
    final TextView drawerTitle, drawerSubtitle, drawerHeading, drawerEmpty, backHint;
    final EditText drawerSearch;
    final Button categoriesAction, doneAction;
    final ListView drawerCategories, drawerChannels;
    final ArrayAdapter<String> categoryAdapter, channelAdapter;
    final ScrollView optionsScroll;
    final LinearLayout drawerOptions;

    Multiview(LiveGuide hostGuide, JSONObject channel) {
        super(hostGuide.a);
        guide = hostGuide;
        activity = hostGuide.a;
        initial = channel;
        // These padding values are reapplied by arrange whenever full screen ends, and cleared to
        // zero while a pane is full screen.
        setBackgroundColor(activity.theme.background(0xff091310));
        setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(10));
        setKeepScreenOn(true);

        body = activity.column();
        addView(body, new LayoutParams(-1, -1));
        header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(activity.dp(6), 0, activity.dp(6), activity.dp(10));
        body.addView(header);
        TextView title = PlayerDesign.title(activity, "Sidekick / Multiview", 18);
        title.setTextColor(activity.accent);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        hint = PlayerDesign.label(activity, "", 12, 0xffafbfbd);
        header.addView(hint);

        grid = new PaneGrid();
        body.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));

        footer = PlayerDesign.label(activity, "", 12, 0xffafbfbd);
        footer.setPadding(activity.dp(6), activity.dp(10), activity.dp(6), 0);
        body.addView(footer);

        // All panes exist from the start and stay in the grid. Unused ones are hidden as GONE in
        // the Pane constructor and only made visible by arrange.
        for (int i = 0; i < MAX_SCREENS; i++) {
            Pane pane = new Pane(i);
            panes.add(pane);
            grid.addView(pane, new PaneGrid.LayoutParams(-1, -1));
        }

        drawerLayer = new FrameLayout(activity);
        drawerLayer.setBackgroundColor(0x44000000);
        // Clickable with no listener, so taps on the dimmed area are consumed instead of reaching
        // the panes beneath.
        drawerLayer.setClickable(true);
        drawerLayer.setVisibility(GONE);
        addView(drawerLayer, new LayoutParams(-1, -1));
        rightDrawer = activity.column();
        rightDrawer.setPadding(activity.dp(16), activity.dp(14),
                activity.dp(16), activity.dp(12));
        rightDrawer.setBackground(PlayerDesign.surface(
                activity.theme.panel(0xf2162820), 0xff365348));
        rightDrawer.setElevation(activity.dp(12));
        rightDrawer.setClickable(true);
        drawerLayer.addView(rightDrawer, new LayoutParams(activity.dp(400), -1, Gravity.RIGHT));

        drawerTitle = PlayerDesign.title(activity, "", 21);
        rightDrawer.addView(drawerTitle);
        drawerSubtitle = PlayerDesign.label(activity, "", 12, 0xffafbfbd);
        drawerSubtitle.setMaxLines(2);
        drawerSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        drawerSubtitle.setPadding(0, activity.dp(4), 0, activity.dp(8));
        rightDrawer.addView(drawerSubtitle);

        drawerSearch = new EditText(activity);
        drawerSearch.setId(View.generateViewId());
        drawerSearch.setSingleLine();
        drawerSearch.setTextSize(16);
        drawerSearch.setTextColor(0xfff2f6f5);
        drawerSearch.setHintTextColor(0xffafbfbd);
        drawerSearch.setHint("Search all channels");
        drawerSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        rightDrawer.addView(drawerSearch, new LinearLayout.LayoutParams(-1, activity.dp(44)));

        categoriesAction = drawerButton("\u2039  All categories", this::showCategories);
        rightDrawer.addView(categoriesAction);
        drawerHeading = PlayerDesign.label(activity, "", 12, activity.accent);
        drawerHeading.setPadding(0, activity.dp(10), 0, activity.dp(6));
        rightDrawer.addView(drawerHeading);

        // Stacks the category list, channel list, empty-state label and options scroll in one
        // frame. renderDrawer shows only those that belong to the current page.
        drawerLists = new FrameLayout(activity);
        rightDrawer.addView(drawerLists, new LinearLayout.LayoutParams(-1, 0, 1));
        drawerCategories = browserList();
        categoryAdapter = browserAdapter(false);
        drawerCategories.setAdapter(categoryAdapter);
        drawerLists.addView(drawerCategories, new FrameLayout.LayoutParams(-1, -1));
        drawerChannels = browserList();
        channelAdapter = browserAdapter(true);
        drawerChannels.setAdapter(channelAdapter);
        drawerLists.addView(drawerChannels, new FrameLayout.LayoutParams(-1, -1));
        drawerEmpty = PlayerDesign.label(activity, "", 15, 0xffafbfbd);
        drawerEmpty.setGravity(Gravity.CENTER);
        drawerLists.addView(drawerEmpty, new FrameLayout.LayoutParams(-1, -1));

        optionsScroll = new ScrollView(activity);
        optionsScroll.setFillViewport(false);
        optionsScroll.setFocusable(false);
        drawerOptions = activity.column();
        optionsScroll.addView(drawerOptions);
        drawerLists.addView(optionsScroll, new FrameLayout.LayoutParams(-1, -2));

        doneAction = drawerButton("Done \u00b7 return to Multiview", () -> closeRight(true));
        rightDrawer.addView(doneAction);
        backHint = PlayerDesign.label(activity, "Back closes this panel", 11,
                0xffafbfbd);
        backHint.setPadding(0, activity.dp(8), 0, 0);
        rightDrawer.addView(backHint);

        // The bounds check keeps a stray click position from indexing past the category ids.
        drawerCategories.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < drawerCategoryIds.size())
                showChannels(drawerCategoryIds.get(position));
        });
        // Rows for channels already on a screen report disabled, so choosing one does nothing.
        // Otherwise the channel goes to the pane chosen when the drawer opened.
        drawerChannels.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < drawerMatches.size()
                    && channelAdapter.isEnabled(position))
                play(drawerTarget, drawerMatches.get(position));
        });
        drawerSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence source, int start,
                    int count, int after) {}
            @Override public void onTextChanged(CharSequence source, int start,
                    int before, int count) {
                // Code-driven changes from setSearch stop here. User typing counts as activity,
                // moves the drawer to the channel page and refilters across all categories.
                if (updatingSearch) return;
                drawerIdle.interacted();
                drawerPage = DrawerPage.CHANNELS;
                refreshDrawerChannels();
                renderDrawer();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Any editor action, not only search, hides the keyboard and moves focus to the first
        // channel that can still be added.
        drawerSearch.setOnEditorActionListener((view, actionCode, event) -> {
            hideKeyboard();
            focusChannels();
            return true;
        });
        // Fills in the pane labels, hint and footer before any channel plays.
        refreshState();
    }

    boolean canCloseDrawerForIdle() {
        // The idle timer may only close the drawer while it is open, this view is live and shown,
        // and the activity is in the foreground.
        return !closed && rightShowing && activity.foreground && isShown();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        drawerIdle.windowFocusChanged(hasWindowFocus);
    }

    @Override protected void onDetachedFromWindow() {
        drawerIdle.stop();
        super.onDetachedFromWindow();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch, generic motion and key event resets the drawer idle timer before normal
        // dispatch.
        drawerIdle.interacted();
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        drawerIdle.interacted();
        return super.dispatchGenericMotionEvent(event);
    }

    Button drawerButton(String label, Runnable action) {
        Button button = PlayerDesign.action(activity, label, action);
        button.setFocusableInTouchMode(true);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setTextSize(14);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackground(PlayerDesign.surface(Appearance.highlightFill(activity,
                0x184ff4bd), 0));
        // Focus swaps the fill to the accent color with dark text, so the focused button stands
        // out on a TV remote.
        button.setOnFocusChangeListener((view, focused) -> {
            button.setBackground(PlayerDesign.surface(focused ? activity.accent
                    : Appearance.highlightFill(activity, 0x184ff4bd), 0));
            button.setTextColor(focused ? 0xff080e11 : 0xfff2f6f5);
        });
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(-1, activity.dp(40));
        layout.topMargin = activity.dp(4);
        button.setLayoutParams(layout);
        return button;
    }

    void option(String label, boolean enabled, Runnable action) {
        Button button = drawerButton(label, action);
        // A disabled option is also made unfocusable and dimmed, so D-pad focus skips it.
        button.setEnabled(enabled);
        button.setFocusable(enabled);
        button.setAlpha(enabled ? 1 : 0.4f);
        drawerOptions.addView(button);
    }

    ListView browserList() {
        ListView list = new ListView(activity);
        list.setId(View.generateViewId());
        list.setFocusableInTouchMode(true);
        list.setDivider(new ColorDrawable(0xff304539));
        list.setDividerHeight(activity.dp(1));
        list.setSelector(PlayerDesign.surface(activity.accent, 0));
        return list;
    }

    ArrayAdapter<String> browserAdapter(boolean channels) {
        return new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override public View getView(int position, View convertView,
                    android.view.ViewGroup parent) {
                // Channel rows are custom views bound from drawerMatches; a recycled view is
                // reused only when it is already a ChannelRow.
                if (channels) {
                    ChannelRow row = convertView instanceof ChannelRow
                            ? (ChannelRow) convertView : new ChannelRow();
                    row.bind(drawerMatches.get(position), isEnabled(position));
                    return row;
                }
                TextView label = (TextView) super.getView(position, convertView, parent);
                label.setTextSize(15);
                // Selected rows get dark text to read against the accent selector drawn by
                // browserList; other rows use light text.
                label.setTextColor(new ColorStateList(
                        new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
                        new int[] { 0xff080e11, 0xfff2f6f5 }));
                label.setMinHeight(activity.dp(48));
                label.setPadding(activity.dp(12), activity.dp(10),
                        activity.dp(12), activity.dp(10));
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                return label;
            }

            // Returning false for channels makes the ListView ask isEnabled per row.
            @Override public boolean areAllItemsEnabled() { return !channels; }
            @Override public boolean isEnabled(int position) {
                // A channel row is enabled only when no pane holds that channel. Category rows are
                // always enabled.
                return !channels || (position >= 0 && position < drawerMatches.size()
                        && assignedPane(drawerMatches.get(position)) < 0);
            }
        };
    }

    /**
     * Rebinds only the rows on screen, mapping each child to its adapter position through the
     * first visible position, so logos, programs and screen tags update without rebuilding the
     * list. Nothing happens unless the channel page is showing.
     */
    void refreshBrowserMetadata() {
        if (closed || !rightShowing || drawerPage != DrawerPage.CHANNELS) return;
        for (int index = 0; index < drawerChannels.getChildCount(); index++) {
            View child = drawerChannels.getChildAt(index);
            int position = drawerChannels.getFirstVisiblePosition() + index;
            if (child instanceof ChannelRow && position < drawerMatches.size())
                ((ChannelRow) child).bind(drawerMatches.get(position),
                        channelAdapter.isEnabled(position));
        }
    }

    final class PaneGrid extends FrameLayout {
        /**
         * One rectangle per pane, indexed by pane index, not by screen order. Panes not placed in
         * a pass keep an empty rectangle.
         */
        final Rect[] bounds = { new Rect(), new Rect(), new Rect(), new Rect() };
        PaneGrid() { super(activity); }

        // Places a 16:9 box centered inside the given cell.
        void fit(int index, int left, int top, int width, int height) {
            // Width is the cell width or the width a 16:9 box of full cell height would need,
            // whichever is smaller. For an 800x600 cell: 600*16/9 is 1066, so the width is 800,
            // the height 450 and the top offset 75. For 960x400: width 711, height 399, left
            // offset 124.
            int videoWidth = Math.max(0, Math.min(width, (int) (height * 16f / 9f)));
            int videoHeight = videoWidth * 9 / 16;
            int videoLeft = left + (width - videoWidth) / 2;
            int videoTop = top + (height - videoHeight) / 2;
            bounds[index].set(videoLeft, videoTop,
                    videoLeft + videoWidth, videoTop + videoHeight);
        }

        /**
         * Recomputes every pane rectangle from screenOrder, fullScreen and enlarged. It runs from
         * measure, layout and neighbor, so it must depend only on this state and the given size.
         */
        void calculate(int width, int height) {
            for (Rect bound : bounds) bound.setEmpty();
            int count = screenOrder.size();
            int gap = activity.dp(8);
            if (count == 0) return;
            // In full screen only that pane gets a rectangle; arrange hides the rest.
            if (fullScreen >= 0) {
                fit(fullScreen, 0, 0, width, height);
            } else if (count == 1) {
                fit(screenOrder.get(0), 0, 0, width, height);
            } else if (enlarged >= 0 && screenOrder.contains(enlarged)) {
                int mainWidth = (width - gap) * 2 / 3;
                int sideWidth = width - mainWidth - gap;
                int sideHeight = (height - gap * (count - 2)) / (count - 1);
                int sideIndex = 0;
                fit(enlarged, 0, 0, mainWidth, height);
                for (int index : screenOrder) {
                    if (index == enlarged) continue;
                    int top = sideIndex * (sideHeight + gap);
                    fit(index, mainWidth + gap, top, sideWidth, sideHeight);
                    sideIndex++;
                }
            } else {
                // Two columns. With three screens the third cell is centered on the second row.
                // For 1000x600 with an 8 px gap: cells are 496x296 and the third starts at left
                // 252, top 304. With two screens each cell uses the full height.
                int cellWidth = (width - gap) / 2;
                int cellHeight = count <= 2 ? height : (height - gap) / 2;
                for (int index = 0; index < count; index++) {
                    int left = count == 3 && index == 2
                            ? (width - cellWidth) / 2 : (index % 2) * (cellWidth + gap);
                    int top = count <= 2 ? 0 : (index / 2) * (cellHeight + gap);
                    fit(screenOrder.get(index), left, top, cellWidth, cellHeight);
                }
            }
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);
            // Rectangles are computed here so each visible pane can be measured to exactly its
            // 16:9 box.
            calculate(width, height);
            for (Pane pane : panes) {
                Rect bound = bounds[pane.index];
                if (pane.getVisibility() != GONE)
                    pane.measure(MeasureSpec.makeMeasureSpec(bound.width(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(bound.height(), MeasureSpec.EXACTLY));
            }
        }

        @Override protected void onLayout(boolean reposition, int left, int top,
                int right, int bottom) {
            // Recalculates from the final size, which can differ from the measured one, before
            // placing the panes.
            calculate(right - left, bottom - top);
            for (Pane pane : panes) {
                if (pane.getVisibility() == GONE) continue;
                Rect bound = bounds[pane.index];
                pane.layout(bound.left, bound.top, bound.right, bound.bottom);
            }
        }
    }

    final class ChannelRow extends LinearLayout {
        final ImageView logo;
        final TextView fallback, name, program, status;

        ChannelRow() {
            super(activity);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(activity.dp(8), activity.dp(7), activity.dp(8), activity.dp(7));
            setMinimumHeight(activity.dp(64));
            FrameLayout mark = new FrameLayout(activity);
            addView(mark, new LayoutParams(activity.dp(48), activity.dp(38)));
            logo = new ImageView(activity);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mark.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            fallback = PlayerDesign.label(activity, "", 13, activity.accent);
            fallback.setGravity(Gravity.CENTER);
            mark.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout copy = activity.column();
            copy.setPadding(activity.dp(10), 0, activity.dp(6), 0);
            addView(copy, new LayoutParams(0, -2, 1));
            name = PlayerDesign.label(activity, "", 14, 0xfff2f6f5);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(name);
            program = PlayerDesign.label(activity, "", 12, 0xffafbfbd);
            program.setSingleLine();
            program.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(program);
            status = PlayerDesign.label(activity, "", 11, 0xffafbfbd);
            addView(status);
            setFocusable(false);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }

        @Override public void setSelected(boolean selected) {
            super.setSelected(selected);
            // Guards against a call made before the constructor has assigned the text views.
            // Otherwise it recolors the texts for the selector behind a selected row.
            if (name == null) return;
            name.setTextColor(selected ? 0xff080e11 : 0xfff2f6f5);
            program.setTextColor(selected ? 0xff173a2c : 0xffafbfbd);
            status.setTextColor(selected ? 0xff080e11 : 0xffafbfbd);
            fallback.setTextColor(selected ? 0xff080e11 : activity.accent);
        }

        void bind(JSONObject channel, boolean enabled) {
            // Uses a cached logo when one exists; otherwise it shows the text fallback in the same
            // space.
            Bitmap image = guide.logos.get(guide.id(channel));
            logo.setImageBitmap(image);
            logo.setVisibility(image == null ? GONE : VISIBLE);
            fallback.setVisibility(image == null ? VISIBLE : GONE);
            fallback.setText(R.string.ui_tv);
            name.setText(channel.optString("name"));
            GuideProgram current = guide.currentProgram(channel);
            program.setText(current == null
                    ? "Program information unavailable" : current.title);
            int screen = assignedPane(channel);
            // Shows a plus sign for a channel that can be added, or the screen already playing it.
            status.setText(screen < 0 ? "\uff0b" : "Screen " + screenNumber(screen));
            setAlpha(enabled ? 1 : 0.48f);
            setContentDescription(channel.optString("name") + ". " + program.getText()
                    + (screen < 0 ? "" : ". Already on screen " + screenNumber(screen)));
            // Asks the guide to load the logo and program data only while the drawer is open, so
            // binding rows in the background starts no loads.
            if (rightShowing) {
                guide.requestLogo(channel);
                guide.requestEpg(channel);
            }
        }
    }

    final class Pane extends FrameLayout {
        /**
         * Fixed pane slot from 0 to MAX_SCREENS - 1. It indexes panes and grid.bounds.
         */
        final int index;
        final PlayerView video;
        final TextView empty;
        final LinearLayout ribbon;
        final TextView label, badge;
        final LivePlaybackRetry recovery = new LivePlaybackRetry(guide.handler);
        JSONObject channel;
        ExoPlayer player;
        /**
         * Generation counter bumped by release. Listeners and retries capture it and ignore events
         * once it changes.
         */
        int request;
        /**
         * When true, open builds a .ts URL instead of .m3u8; playbackError sets it as a fallback.
         */
        boolean transport;
        /**
         * Message of the last failure. It is cleared when a new channel starts or the screen is
         * removed.
         */
        String error = "";

        Pane(int screenIndex) {
            super(activity);
            index = screenIndex;
            setId(View.generateViewId());
            setFocusableInTouchMode(true);
            setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
            video = (PlayerView) activity.getLayoutInflater()
                    .inflate(R.layout.multiview_video, this, false);
            video.setFocusable(false);
            video.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            video.setKeepScreenOn(true);
            addView(video, new LayoutParams(-1, -1));
            empty = PlayerDesign.label(activity, "Connecting\u2026", 17,
                    0xffafbfbd);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(activity.dp(16), activity.dp(10), activity.dp(16),
                    activity.dp(32));
            addView(empty, new LayoutParams(-1, -1));
            ribbon = new LinearLayout(activity);
            ribbon.setGravity(Gravity.CENTER_VERTICAL);
            ribbon.setPadding(activity.dp(10), 0, activity.dp(10), 0);
            ribbon.setBackgroundColor(activity.theme.background(0xc80b1913));
            label = PlayerDesign.label(activity, "", 12, 0xfff2f6f5);
            label.setSingleLine();
            label.setEllipsize(TextUtils.TruncateAt.END);
            ribbon.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            badge = PlayerDesign.label(activity, "", 10, activity.accent);
            badge.setPadding(activity.dp(8), 0, 0, 0);
            ribbon.addView(badge, new LinearLayout.LayoutParams(-2, -2));
            addView(ribbon, new LayoutParams(-1, activity.dp(28), Gravity.BOTTOM));
            // Gaining focus makes this pane active, which also moves the sound to it. Losing focus
            // only restyles the border.
            setOnFocusChangeListener((view, focused) -> {
                if (focused) select(index);
                else style();
            });
            setOnClickListener(view -> {
                // Clicks are ignored while the drawer is open; the background panes are also made
                // non-clickable then.
                if (rightShowing) return;
                select(index);
                openOptions();
            });
            setClipToOutline(true);
            setVisibility(GONE);
            style();
        }

        void style() {
            // The active pane gets the accent border and the others a dark one. Call this after
            // active changes.
            setBackground(PlayerDesign.surface(0xff080e11,
                    index == active ? activity.accent : 0xff243a30));
        }

        void release() {
            // Bumped first, so callbacks still queued for the old player are dropped. The view is
            // detached from the player before it is released.
            request++;
            recovery.reset();
            if (player != null) {
                video.setPlayer(null);
                player.release();
                player = null;
            }
        }
    }

    void start() {
        // Calls playAllowed directly, so the first channel skips the access and lock prompts that
        // play would show.
        playAllowed(0, initial);
        panes.get(0).requestFocus();
    }

    void select(int index) {
        // Ignored for panes that are not on a screen and while the drawer is open, so focus moving
        // inside the drawer cannot change the target.
        if (!closed && screenOrder.contains(index) && !rightShowing) {
            active = index;
            refreshState();
        }
    }

    int screenNumber(int paneIndex) {
        int position = screenOrder.indexOf(paneIndex);
        // A pane not on a screen gets the number it would take if added next. With screenOrder [0,
        // 2], pane 1 is screen 3.
        return position < 0 ? screenOrder.size() + 1 : position + 1;
    }

    void arrange() {
        header.setVisibility(fullScreen < 0 ? VISIBLE : GONE);
        footer.setVisibility(fullScreen < 0 ? VISIBLE : GONE);
        setPadding(fullScreen < 0 ? activity.dp(14) : 0,
                fullScreen < 0 ? activity.dp(12) : 0,
                fullScreen < 0 ? activity.dp(14) : 0,
                fullScreen < 0 ? activity.dp(10) : 0);
        for (Pane pane : panes) {
            // A pane shows only when it is on a screen and, in full screen, is the full-screen
            // one.
            boolean visible = screenOrder.contains(pane.index)
                    && (fullScreen < 0 || fullScreen == pane.index);
            pane.setVisibility(visible ? VISIBLE : GONE);
            pane.ribbon.setVisibility(fullScreen < 0 ? VISIBLE : GONE);
        }
        grid.requestLayout();
    }

    void refreshState() {
        if (closed) return;
        // Only the active pane can have sound, and only if it is on a screen with a live player;
        // every other player is muted.
        audio = screenOrder.contains(active) && panes.get(active).player != null ? active : -1;
        for (Pane pane : panes) if (pane.player != null && pane.index != audio)
            pane.player.setVolume(0f);
        if (audio >= 0) panes.get(audio).player.setVolume(1f);
        for (Pane pane : panes) {
            pane.label.setText(activity.getString(R.string.ui_screen_channel, screenNumber(pane.index),
                    pane.channel == null ? "" : pane.channel.optString("name")));
            pane.badge.setText(pane.index == audio ? "SOUND" : "");
            pane.style();
            pane.setContentDescription("Screen " + screenNumber(pane.index) + ". "
                    + (pane.channel == null ? "" : pane.channel.optString("name"))
                    + (pane.index == audio ? ". Sound on. " : ". ")
                    + "Press OK for options.");
        }
        hint.setText(fullScreen >= 0 ? "Full screen"
                : screenOrder.size() + " / " + MAX_SCREENS + " screens");
        footer.setText(fullScreen >= 0
                ? "OK  Options     \u00b7     Back  Return to Multiview"
                : "\u2191 \u2193 \u2190 \u2192  Choose screen     \u00b7     OK  Options     \u00b7     Back  Watch one channel"
                + (audio >= 0 ? "     \u00b7     Sound: screen " + screenNumber(audio) : ""));
    }

    void backgroundInteractive(boolean interactive) {
        // While the drawer is open, focus and accessibility are kept out of the grid so D-pad and
        // screen readers stay in the drawer.
        body.setDescendantFocusability(interactive
                ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
        body.setImportantForAccessibility(interactive
                ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        for (Pane pane : panes) {
            pane.setEnabled(interactive);
            pane.setClickable(interactive);
            if (interactive) pane.setFocusableInTouchMode(true);
            else pane.setFocusable(false);
        }
        // Ends with refreshState so labels and sound match the new state.
        refreshState();
    }

    void prepareDrawer() {
        // Runs on every open, including when the drawer is already showing, before the early
        // return.
        drawerIdle.start(hasWindowFocus());
        if (rightShowing) return;
        rightShowing = true;
        drawerLayer.setVisibility(VISIBLE);
        backgroundInteractive(false);
        rightDrawer.animate().cancel();
        // The drawer starts 300 dp to the right and slides in over 160 ms.
        rightDrawer.setTranslationX(activity.dp(300));
        rightDrawer.animate().translationX(0f).setDuration(160).start();
    }

    void openAdd(boolean search) {
        if (closed) return;
        // A pane is empty only when its channel is null. A failed pane keeps its channel and still
        // counts as used.
        int empty = firstEmpty();
        if (empty < 0) {
            notice("All four screens are in use. Change or remove a channel first.");
            return;
        }
        adding = true;
        // Remembers the free pane; a later channel pick plays into it.
        drawerTarget = empty;
        openRight(search);
    }

    void openChange() {
        // Nothing to change on a pane that never had a channel.
        if (closed || panes.get(active).channel == null) return;
        adding = false;
        drawerTarget = active;
        openRight(false);
    }

    void openRight(boolean search) {
        if (closed) return;
        prepareDrawer();
        // Each open starts on all channels with an empty search.
        drawerCategory = "";
        setSearch("");
        drawerPage = DrawerPage.CHANNELS;
        refreshDrawerChannels();
        renderDrawer();
        if (search) drawerSearch.requestFocus();
        else focusChannels();
    }

    void openOptions() {
        if (closed) return;
        prepareDrawer();
        drawerTarget = active;
        adding = false;
        drawerPage = DrawerPage.OPTIONS;
        // The options are rebuilt on each open, so their labels and enabled states reflect the
        // current screen.
        drawerOptions.removeAllViews();

        Pane current = panes.get(active);
        option("Add screen", firstEmpty() >= 0, () -> openAdd(false));
        option("Search and add", firstEmpty() >= 0, () -> openAdd(true));
        option("Change channel", current.channel != null, this::openChange);
        option(enlarged == active ? "Equal screen sizes" : "Enlarge screen",
                screenOrder.size() > 1, () -> {
            // Toggles: enlarging the already enlarged pane returns to equal sizes. Full screen is
            // cleared because the two layouts exclude each other.
            enlarged = enlarged == active ? -1 : active;
            fullScreen = -1;
            arrange();
            closeRight(true);
        });
        option(fullScreen >= 0 ? "Return to Multiview" : "Full screen",
                current.channel != null, () -> {
            if (fullScreen >= 0) leaveFullScreen();
            else showFullScreen(active);
            closeRight(true);
        });
        // Offered only after a failure, when the pane keeps its channel but has no player.
        if (current.player == null && current.channel != null)
            option("Retry channel", true, () -> play(active, current.channel));
        option("Remove screen", screenOrder.size() > 1, () -> {
            removeChannel(active);
            closeRight(true);
        });
        renderDrawer();
        // Focuses the first enabled option. If none is enabled, focus stays where it was.
        for (int index = 0; index < drawerOptions.getChildCount(); index++)
            if (drawerOptions.getChildAt(index).isEnabled()) {
                drawerOptions.getChildAt(index).requestFocus();
                break;
            }
    }

    void showFullScreen(int index) {
        if (!screenOrder.contains(index)) return;
        fullScreen = index;
        active = index;
        arrange();
        refreshState();
    }

    void leaveFullScreen() {
        fullScreen = -1;
        arrange();
        refreshState();
        // Focus goes back to the grid only when no drawer holds it.
        if (!rightShowing) panes.get(active).requestFocus();
    }

    void removeChannel(int index) {
        // The last remaining screen cannot be removed.
        if (!screenOrder.contains(index) || screenOrder.size() < 2) return;
        int position = screenOrder.indexOf(index);
        Pane pane = panes.get(index);
        pane.release();
        pane.channel = null;
        pane.error = "";
        screenOrder.remove(Integer.valueOf(index));
        if (enlarged == index) enlarged = -1;
        if (fullScreen == index) fullScreen = -1;
        if (active == index)
            active = screenOrder.get(Math.min(position, screenOrder.size() - 1));
        arrange();
        refreshState();
        if (!rightShowing) panes.get(active).requestFocus();
    }

    int firstEmpty() {
        for (Pane pane : panes) if (pane.channel == null) return pane.index;
        return -1;
    }

    void applyAppearance() {
        setBackgroundColor(activity.theme.background(0xff091310));
        // Repaints the themed surfaces after a theme change; the panes restyle to pick up new
        // border colors.
        if (rightDrawer != null) rightDrawer.setBackground(PlayerDesign.surface(
                activity.theme.panel(0xf2162820), 0xff365348));
        for (Pane pane : panes) {
            pane.ribbon.setBackgroundColor(activity.theme.background(0xc80b1913));
            pane.style();
        }
        Appearance.refreshButtons(rightDrawer);
        invalidate();
    }

    void setSearch(String value) {
        // The flag keeps the text watcher from treating this change as typing.
        updatingSearch = true;
        drawerSearch.setText(value);
        updatingSearch = false;
    }

    void showCategories() {
        hideKeyboard();
        setSearch("");
        drawerPage = DrawerPage.CATEGORIES;
        categoryAdapter.clear();
        drawerCategoryIds.clear();
        // Row 0 is the all-channels entry with the empty id. Ids the guide lists twice are
        // skipped, keeping ids and rows parallel.
        drawerCategoryIds.add("");
        categoryAdapter.add("All channels");
        for (int index = 0; index < guide.catIds.size(); index++) {
            String id = guide.catIds.get(index);
            if (drawerCategoryIds.contains(id)) continue;
            drawerCategoryIds.add(id);
            categoryAdapter.add(guide.catNames.get(index));
        }
        renderDrawer();
        drawerCategories.requestFocusFromTouch();
        // Selects the current category's row, or row 0 when its id is not listed.
        drawerCategories.setSelection(Math.max(0, drawerCategoryIds.indexOf(drawerCategory)));
    }

    void showChannels(String category) {
        drawerCategory = category;
        setSearch("");
        drawerPage = DrawerPage.CHANNELS;
        refreshDrawerChannels();
        renderDrawer();
        focusChannels();
    }

    void focusChannels() {
        for (int index = 0; index < drawerMatches.size(); index++)
            if (channelAdapter.isEnabled(index)) {
                drawerChannels.requestFocusFromTouch();
                drawerChannels.setSelection(index);
                return;
            }
        categoriesAction.requestFocus();
    }

    int assignedPane(JSONObject channel) {
        // Matches channels by guide id, so separate objects for the same channel are treated as
        // one. Returns the first matching pane index, or -1.
        for (Pane pane : panes)
            if (pane.channel != null && guide.id(pane.channel).equals(guide.id(channel)))
                return pane.index;
        return -1;
    }

    void refreshDrawerChannels() {
        // Matching ignores case and surrounding spaces. A non-empty query searches all eligible
        // channels and ignores the chosen category.
        String query = drawerSearch.getText().toString().trim()
                .toLowerCase(java.util.Locale.ROOT);
        drawerMatches.clear();
        // Turns off per-add notification during the rebuild; the single notifyDataSetChanged at
        // the end redraws once and turns it back on.
        channelAdapter.setNotifyOnChange(false);
        channelAdapter.clear();
        for (int index = 0; index < activity.items.length(); index++) {
            JSONObject channel = activity.items.optJSONObject(index);
            if (!eligible(channel)) continue;
            if (query.isEmpty() && !inCategory(channel, drawerCategory)) continue;
            if (!query.isEmpty() && !channel.optString("name")
                    .toLowerCase(java.util.Locale.ROOT).contains(query)) continue;
            drawerMatches.add(channel);
            int assigned = assignedPane(channel);
            // The adapter strings mainly supply the row count, since channel rows are drawn from
            // drawerMatches.
            channelAdapter.add(channel.optString("name")
                    + (assigned < 0 ? "" : " \u00b7 Screen " + screenNumber(assigned)));
        }
        channelAdapter.notifyDataSetChanged();
    }

    void renderDrawer() {
        boolean categories = drawerPage == DrawerPage.CATEGORIES;
        boolean channels = drawerPage == DrawerPage.CHANNELS;
        boolean options = drawerPage == DrawerPage.OPTIONS;
        // Headings describe the target pane, which is the active pane on the options page and the
        // pane being added or changed on the channel pages.
        Pane target = panes.get(drawerTarget);
        GuideProgram current = guide.currentProgram(target.channel);
        drawerTitle.setText(options
                ? "Screen " + screenNumber(active)
                + (target.channel == null ? "" : " \u00b7 " + target.channel.optString("name"))
                : (adding ? "Add screen" : "Change channel"));
        // The ternary binds looser than +, so the screen number is appended only to the two
        // channel-page phrases, not to the options text.
        drawerSubtitle.setText(options
                ? (current == null ? "Choose an action for this screen" : current.title)
                : (adding ? "Choose a channel for screen " : "Replace the channel on screen ")
                + screenNumber(drawerTarget));
        drawerSearch.setVisibility(options ? GONE : VISIBLE);
        categoriesAction.setVisibility(channels ? VISIBLE : GONE);
        drawerHeading.setVisibility(options ? GONE : VISIBLE);
        // Likewise, the count of matches is appended only to the category name or search heading,
        // not to the categories heading.
        drawerHeading.setText(categories ? "LIVE TV CATEGORIES"
                : (drawerSearch.getText().toString().trim().isEmpty()
                        ? categoryName(drawerCategory) : "SEARCH ALL CHANNELS")
                + " \u00b7 " + drawerMatches.size());
        drawerCategories.setVisibility(categories ? VISIBLE : GONE);
        drawerChannels.setVisibility(channels ? VISIBLE : GONE);
        optionsScroll.setVisibility(options ? VISIBLE : GONE);
        doneAction.setVisibility(options ? GONE : VISIBLE);
        backHint.setText(channels ? "Back to categories" : "Back closes this panel");
        drawerEmpty.setVisibility(channels && drawerMatches.isEmpty() ? VISIBLE : GONE);
        drawerEmpty.setText(drawerSearch.length() > 0
                ? "No channels found.\nTry another name or choose All categories."
                : "No channels in this category.\nChoose All categories to keep browsing.");
        // The options page is a narrower, content-high panel centered vertically; the list pages
        // fill the height at 400 dp.
        rightDrawer.setLayoutParams(new LayoutParams(activity.dp(options ? 290 : 400),
                options ? -2 : -1,
                (options ? Gravity.CENTER_VERTICAL : Gravity.TOP) | Gravity.RIGHT));
        drawerLists.setLayoutParams(new LinearLayout.LayoutParams(
                -1, options ? -2 : 0, options ? 0 : 1));
        optionsScroll.setLayoutParams(new FrameLayout.LayoutParams(-1, options ? -2 : -1));
    }

    void hideKeyboard() {
        android.view.inputmethod.InputMethodManager manager =
                (android.view.inputmethod.InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The system service can be null, so the call is guarded.
        if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    void closeRight(boolean restoreFocus) {
        // The idle timer stops even when the drawer is already closed.
        drawerIdle.stop();
        if (!rightShowing) return;
        hideKeyboard();
        rightShowing = false;
        rightDrawer.animate().cancel();
        drawerLayer.setVisibility(GONE);
        rightDrawer.setTranslationX(0f);
        backgroundInteractive(true);
        // Focus is restored only when the active pane is still on a screen.
        if (restoreFocus && screenOrder.contains(active)) panes.get(active).requestFocus();
    }

    boolean inCategory(JSONObject channel, String category) {
        if (category.isEmpty()) return true;
        if (category.equals("@favorites"))
            return activity.favorites.contains(activity.key(channel));
        if (category.equals("@recent"))
            return activity.recentChannels().contains(guide.id(channel));
        return category.equals(channel.optString("category_id"));
    }

    String categoryName(String id) {
        for (int index = 0; index < guide.catIds.size(); index++)
            if (guide.catIds.get(index).equals(id)) return guide.catNames.get(index);
        // Any id not in the guide's list falls back to the all-channels label.
        return "All channels";
    }

    // The last screen prefers software decoders.
    DefaultRenderersFactory renderers(int cell) {
        DefaultRenderersFactory factory = new DefaultRenderersFactory(activity)
                .setEnableDecoderFallback(true);
        // Only the pane at index MAX_SCREENS - 1 tries software decoders first; decoder fallback
        // is on for every pane.
        if (cell == MAX_SCREENS - 1) factory.setMediaCodecSelector(SOFTWARE_FIRST);
        return factory;
    }

    int streamCountExcept(int cell) {
        // A running recording counts as one stream. Panes count only while they hold a player, so
        // failed or empty panes are free. With a limit of 2, a recording plus one other playing
        // pane already blocks a new one.
        int count = RecordingService.running() ? 1 : 0;
        for (Pane pane : panes) if (pane.index != cell && pane.player != null) count++;
        return count;
    }

    boolean eligible(JSONObject channel) {
        return channel != null && XtreamOptions.enabled(activity, "TV")
                && activity.allowed("live", channel)
                && !activity.channelControls.hidden(channel);
    }

    void play(int cell, JSONObject channel) {
        if (closed || cell < 0 || cell >= MAX_SCREENS || !eligible(channel)) return;
        // Both prompts run play again through a callback, and each callback first checks that the
        // view is still open because it may run later.
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            activity.appAccess.ensure(() -> {
                if (!closed) play(cell, channel);
            });
            return;
        }
        if (activity.channelControls.locked(channel)) {
            activity.channelControls.gate(() -> {
                // Eligibility is rechecked after the unlock, since settings may change while the
                // prompt is open.
                if (!closed && eligible(channel)) playAllowed(cell, channel);
            });
            return;
        }
        playAllowed(cell, channel);
    }

    void playAllowed(int cell, JSONObject channel) {
        if (closed || cell < 0 || cell >= MAX_SCREENS || !eligible(channel)) return;
        // Only panes with a live player block a duplicate. A pane that failed on the same channel
        // does not, and the target pane itself is skipped so it can reload.
        for (Pane pane : panes) if (pane.index != cell && pane.player != null
                && pane.channel != null && guide.id(pane.channel).equals(guide.id(channel))) {
            notice("That channel is already on another screen.");
            return;
        }
        if (activity.providerConnectionLimit > 0
                && streamCountExcept(cell) >= activity.providerConnectionLimit) {
            notice("Your provider connection allowance is in use. Remove a screen "
                    + "or stop a recording before adding another channel.");
            return;
        }
        Pane pane = panes.get(cell);
        // Releasing first bumps the request counter, so the value read below belongs to the new
        // player.
        pane.release();
        pane.channel = channel;
        // A failed start still leaves the pane on a screen, showing its error.
        if (!screenOrder.contains(cell)) screenOrder.add(cell);
        pane.transport = XtreamOptions.preferTransportStream(activity);
        pane.error = "";
        pane.empty.setText(R.string.ui_connecting);
        pane.empty.setVisibility(VISIBLE);
        int request = pane.request;
        try {
            pane.player = new ExoPlayer.Builder(activity)
                    .setRenderersFactory(renderers(cell))
                    .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(
                            6_000, 18_000, 1_200, 2_500).build())
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(activity)
                            .setDataSourceFactory(new DefaultHttpDataSource.Factory()
                                    .setAllowCrossProtocolRedirects(true)
                                    .setUserAgent(activity.userAgent())))
                    .build();
            pane.video.setPlayer(pane.player);
            // Starts muted; refreshState unmutes it only if this pane ends up active.
            pane.player.setVolume(0f);
            pane.player.setTrackSelectionParameters(
                    PlaybackLanguages.applyLive(activity.prefs,
                            pane.player.getTrackSelectionParameters()).buildUpon()
                            .setMaxVideoSize(1280, 720)
                            .setMaxVideoBitrate(5_000_000).build());
            listenToPlayback(pane, pane.player, request);
            open(pane);
        } catch (RuntimeException ignored) {
            fail(pane, "This device could not open another video. Remove a "
                    + "screen or choose Full screen.");
        }
        // Only a pane that got a player becomes active and ends full screen. After a failure the
        // old active pane keeps focus and sound.
        if (pane.player != null) {
            active = cell;
            fullScreen = -1;
        }
        arrange();
        refreshState();
        // The drawer closes only when this call filled its target pane; on failure it stays open
        // with the notice or error showing.
        if (rightShowing && drawerTarget == cell && pane.player != null) closeRight(true);
        else if (!rightShowing) panes.get(active).requestFocus();
    }

    void listenToPlayback(Pane pane, ExoPlayer expectedPlayer, int request) {
        expectedPlayer.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Each callback drops events from a replaced or released player by checking both
                // the captured request and the player identity.
                if (closed || request != pane.request || pane.player != expectedPlayer)
                    return;
                if (state == Player.STATE_READY) {
                    pane.empty.setVisibility(GONE);
                    activity.recordChannel(guide.id(pane.channel));
                    refreshState();
                } else if (state == Player.STATE_BUFFERING) {
                    // The text depends on whether the retry helper has already made attempts.
                    pane.empty.setText(pane.recovery.attempts > 0
                            ? R.string.ui_reconnecting : R.string.ui_connecting);
                    pane.empty.setVisibility(VISIBLE);
                } else if (state == Player.STATE_ENDED && activity.demo) {
                    fail(pane, "The channel ended. Press OK to retry or change channel.");
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (closed || request != pane.request || pane.player != expectedPlayer)
                    return;
                playbackError(pane, expectedPlayer, request, error);
            }

            @Override public void onEvents(Player source, Player.Events events) {
                if (closed || request != pane.request || pane.player != expectedPlayer)
                    return;
                // Every batch of player events passes through watchPlayback, which keeps the stall
                // watch in step with the player.
                watchPlayback(pane, expectedPlayer, request);
            }
        });
    }

    boolean recoveryActive(Pane pane, ExoPlayer expectedPlayer, int request) {
        // Recovery continues only while this view is the guide's live multiview in the foreground,
        // access is granted, and the pane still holds the same player and request.
        return !closed && !guide.disposed && activity.foreground
                && (activity.appAccess == null || activity.appAccess.allowed())
                && guide.multiview == this
                && pane.request == request && pane.player == expectedPlayer
                && pane.channel != null;
    }

    void watchPlayback(Pane pane, ExoPlayer expectedPlayer, int request) {
        if (!recoveryActive(pane, expectedPlayer, request)
                || !expectedPlayer.getPlayWhenReady() || activity.demo) {
            // Pending retries are dropped once recovery no longer applies, playback is paused, or
            // in demo mode.
            pane.recovery.cancel();
            return;
        }
        PlaybackException currentError = expectedPlayer.getPlayerError();
        if (currentError != null) {
            // An error already handled by a scheduled retry is not handled twice.
            if (pane.recovery.pending == null)
                playbackError(pane, expectedPlayer, request, currentError);
            return;
        }
        // The helper receives a liveness check and the reconnect action, so any retry it fires is
        // also dropped once the pane moves on.
        pane.recovery.observe(expectedPlayer,
                () -> recoveryActive(pane, expectedPlayer, request),
                () -> reconnectPlayback(pane, expectedPlayer, request));
        if (pane.recovery.pending != null) {
            pane.empty.setText(R.string.ui_connection_interrupted_reconnecting);
            pane.empty.setVisibility(VISIBLE);
        }
    }

    void playbackError(Pane pane, ExoPlayer expectedPlayer, int request,
            PlaybackException error) {
        if (!recoveryActive(pane, expectedPlayer, request)
                || !expectedPlayer.getPlayWhenReady()) {
            pane.recovery.cancel();
            return;
        }
        // The one-time switch to a .ts stream applies only to built URLs, outside demo and M3U
        // modes, for errors the guide accepts. It reuses the same player and does not count as a
        // retry.
        if (!activity.demo && !activity.isM3u()
                && pane.channel.optString("direct_url").isEmpty()
                && !pane.transport && LiveGuide.canTryTransportStream(error)) {
            pane.recovery.cancel();
            pane.transport = true;
            open(pane);
            return;
        }
        // When the helper accepts the error for a timed retry, the pane shows a reconnecting
        // message; otherwise the pane fails with a short description.
        if (!activity.demo && pane.recovery.schedule(error,
                () -> reconnectPlayback(pane, expectedPlayer, request))) {
            pane.empty.setText(R.string.ui_connection_interrupted_reconnecting);
            pane.empty.setVisibility(VISIBLE);
            return;
        }
        fail(pane, PlaybackHelp.describe(error).title + "\nPress OK for options.");
    }

    void reconnectPlayback(Pane pane, ExoPlayer expectedPlayer, int request) {
        // Checked again because this runs later, after a delay.
        if (!recoveryActive(pane, expectedPlayer, request)
                || !expectedPlayer.getPlayWhenReady()) return;
        pane.empty.setText(R.string.ui_reconnecting);
        pane.empty.setVisibility(VISIBLE);
        // Stopping clears the failed or stalled load before open sets the media item again on the
        // same player.
        expectedPlayer.stop();
        open(pane);
    }

    void open(Pane pane) {
        // Does nothing without a player or when TV is disabled in the options.
        if (closed || pane.player == null || !XtreamOptions.enabled(activity, "TV")) return;
        String url = pane.channel.optString("direct_url");
        if (url.isEmpty()) {
            if (activity.demo) {
                url = "https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4";
            } else {
                // Built from the server host, the encoded username and password, and the channel
                // id, ending .ts or .m3u8 depending on the pane's transport flag.
                url = activity.host + "/live/" + activity.enc(activity.username) + "/"
                        + activity.enc(activity.password) + "/"
                        + activity.enc(guide.id(pane.channel)) + (pane.transport ? ".ts" : ".m3u8");
            }
        }
        pane.player.setMediaItem(MediaItem.fromUri(url));
        pane.player.prepare();
        pane.player.play();
    }

    void fail(Pane pane, String message) {
        // The channel is kept, so the pane stays on its screen with the message, and the options
        // panel offers Retry.
        pane.release();
        pane.error = message;
        pane.empty.setText(message);
        pane.empty.setVisibility(VISIBLE);
        refreshState();
    }

    void notice(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        // The message is also written into the open drawer, where the toast might be missed.
        if (rightShowing) drawerSubtitle.setText(message);
    }

    boolean isInDrawer(View view) {
        // Walks up the parent chain until it reaches the drawer or runs out of parents.
        View current = view;
        while (current != null) {
            if (current == rightDrawer) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    View directionalNeighbor(View from, int keyCode) {
        if (from == null) return null;
        // Any key that is not left, right or up maps to down; callers pass only D-pad keys.
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : View.FOCUS_DOWN;
        return from.focusSearch(direction);
    }

    void back() {
        drawerIdle.interacted();
        if (rightShowing) {
            // From the channel list Back goes up to categories; from categories or options it
            // closes the drawer.
            if (drawerPage == DrawerPage.CHANNELS) showCategories();
            else closeRight(true);
        } else if (fullScreen >= 0) {
            leaveFullScreen();
        } else close(true);
    }

    // Picks the closest screen in the pressed direction, favouring ones in line with the current screen.
    int neighbor(int source, int keyCode) {
        // In full screen the arrows stay on the current pane.
        if (fullScreen >= 0) return active;
        // Recomputes bounds from the grid's current size so centers match the live layout.
        grid.calculate(grid.getWidth(), grid.getHeight());
        Rect origin = grid.bounds[source];
        int best = source;
        long score = Long.MAX_VALUE;
        for (int candidate : screenOrder) {
            if (candidate == source) continue;
            Rect bound = grid.bounds[candidate];
            int dx = bound.centerX() - origin.centerX();
            int dy = bound.centerY() - origin.centerY();
            boolean valid = (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && dx < 0)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && dx > 0)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_UP && dy < 0)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && dy > 0);
            if (!valid) continue;
            boolean horizontal = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            // Sideways offset costs four times as much as distance along the key. In a 1000x600
            // two-by-two grid, pressing right from top-left scores 504 for top-right and 304*4+504
            // = 1720 for bottom-right, so top-right wins. With no candidate the source is returned
            // and focus stays.
            long distance = (long) (horizontal ? Math.abs(dy) : Math.abs(dx)) * 4L
                    + (horizontal ? Math.abs(dx) : Math.abs(dy));
            if (distance < score) {
                score = distance;
                best = candidate;
            }
        }
        return best;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        drawerIdle.interacted();
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean directional = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
        if (closed) return true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the first down, a Back that closes the drawer or full screen acts at once and is
            // remembered. The matching up then closes Multiview only when no layer was closed, so
            // one press never does both. backHeld ignores repeated downs while the key is held.
            if (down && !backHeld) {
                backHeld = true;
                backClosesLayer = rightShowing || fullScreen >= 0;
                if (backClosesLayer) back();
            } else if (event.getAction() == KeyEvent.ACTION_UP && backHeld) {
                backHeld = false;
                if (!backClosesLayer) close(true);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu toggles the options panel once per press; repeats are ignored.
            if (down && event.getRepeatCount() == 0) {
                if (rightShowing) closeRight(true);
                else openOptions();
            }
            return true;
        }
        if (rightShowing) {
            if (directional) {
                if (!down) return true;
                // The drawer's own views handle arrows first. If nothing takes the key, the next
                // view is searched for and focused only when it lies inside the drawer, so focus
                // cannot leave it.
                if (super.dispatchKeyEvent(event)) return true;
                View next = directionalNeighbor(findFocus(), keyCode);
                if (next != null && isInDrawer(next)) next.requestFocus();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (directional) {
            // Outside the drawer, arrows move between panes by screen geometry instead of normal
            // focus search.
            if (down) panes.get(neighbor(active, keyCode)).requestFocus();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Options open on key up, after the whole press.
            if (event.getAction() == KeyEvent.ACTION_UP) openOptions();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    void close(boolean restoreGuide) {
        if (closed) return;
        // Resumes the active channel, else the one with sound, else the first screen's, chosen
        // before anything is released.
        JSONObject resume = panes.get(active).channel;
        if (resume == null && audio >= 0) resume = panes.get(audio).channel;
        if (resume == null && !screenOrder.isEmpty())
            resume = panes.get(screenOrder.get(0)).channel;
        drawerIdle.stop();
        // Set before the players are released, so late callbacks and retries see the view as
        // closed.
        closed = true;
        guide.multiview = null;
        rightShowing = false;
        rightDrawer.animate().cancel();
        drawerLayer.setVisibility(GONE);
        for (Pane pane : panes) pane.release();
        if (getParent() instanceof android.view.ViewGroup)
            ((android.view.ViewGroup) getParent()).removeView(this);
        guide.requestFocus();
        // Reopens the chosen channel in the guide only when asked and the guide is still in use.
        if (restoreGuide && resume != null && !guide.disposed)
            guide.openChannel(guide.id(resume), true);
    }
}
