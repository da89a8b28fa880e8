/*
 * Shows a full-screen picker over live playback, with a category list on the left and a searchable
 * channel table on the right. The category list holds "All channels" and "Favorites", then the
 * guide's distinct real category ids, then "Recently watched". Choosing a category sets
 * `selection`, and filter() rebuilds `matches` from `all` and the search text for ChannelAdapter
 * to draw. Choosing a channel closes the picker and tunes through the LiveGuide. Every key, touch,
 * motion or text change counts as activity for a MenuIdleTimeout, which open() starts and close()
 * or detaching stops.
 */
package tv.firstwave.player;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Keyboard-friendly category and channel picker shown over live playback. */
final class LiveChannelGuide extends LinearLayout {
    final MainActivity activity;
    final LiveGuide guide;
    final LivePlayerOverlay owner;
    final TextView heading, empty;
    final EditText search;
    final ListView groups, channels;
    /**
     * `all` is the eligible-channel snapshot taken once in the constructor; `matches` is the
     * subset currently listed, and ChannelAdapter reads it directly, so any change to it needs
     * notifyDataSetChanged.
     */
    final ArrayList<JSONObject> all = new ArrayList<>(), matches = new ArrayList<>();
    final ArrayList<String> ids = new ArrayList<>(), names = new ArrayList<>();
    final ChannelAdapter channelAdapter = new ChannelAdapter();
    final GroupAdapter groupAdapter = new GroupAdapter();
    final MenuIdleTimeout idle;
    /**
     * Kept in step with `selection` (always ids.get(selectedGroup)) by the constructor and
     * selectGroup.
     */
    int selectedGroup;
    String selection = "";

    LiveChannelGuide(LivePlayerOverlay owner) {
        super(owner.activity); this.owner = owner; activity = owner.activity; guide = owner.guide;
        // The timeout gets a guard and an action: it may only close the picker when
        // canCloseForIdle returns true.
        idle = new MenuIdleTimeout(this::canCloseForIdle, this::closeForIdle);
        setOrientation(VERTICAL); setPadding(activity.dp(32), activity.dp(24), activity.dp(32), activity.dp(24));
        setBackgroundColor(activity.theme.background(0xBD081217));

        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        heading = PlayerDesign.title(activity, "TV guide", 26);
        // Width 0 with weight 1 lets the heading take all width the fixed 100dp close button
        // leaves; -2 is WRAP_CONTENT.
        header.addView(heading, new LayoutParams(0, -2, 1));
        Button close = PlayerDesign.iconAction(activity, "Close", R.drawable.player_more, true, owner::closeGuide);
        header.addView(close, new LayoutParams(activity.dp(100), activity.dp(38)));
        addView(header);
        // Computed once here, so this line does not follow channel changes made while the picker
        // stays open.
        TextView subtitle = PlayerDesign.label(activity, "Playing · " +
                (guide.playingChannel() == null ? "Live TV" : guide.playingChannel().optString("name")), 12, activity.accent);
        subtitle.setPadding(0, activity.dp(3), 0, activity.dp(15)); addView(subtitle);

        LinearLayout body = new LinearLayout(activity);
        // Height 0 with weight 1 makes the body fill the space between the header and the help
        // line.
        addView(body, new LayoutParams(-1, 0, 1));
        LinearLayout left = activity.column();
        left.setPadding(0, 0, activity.dp(16), 0);
        body.addView(left, new LayoutParams(0, -1, 1));
        TextView groupTitle = PlayerDesign.label(activity, "CATEGORIES", 11, 0xFFAFBFBD);
        groupTitle.setLetterSpacing(.1f);
        left.addView(groupTitle, new LayoutParams(-1, activity.dp(35)));
        groups = new ListView(activity); styleList(groups);
        left.addView(groups, new LayoutParams(-1, 0, 1));

        LinearLayout right = activity.column();
        // Weight 3 against the left column's 1 gives the channel side three quarters of the body
        // width.
        body.addView(right, new LayoutParams(0, -1, 3));
        // A generated id is needed because the focus links set after the listeners refer to views
        // by id.
        search = new EditText(activity); search.setId(View.generateViewId()); search.setSingleLine(); search.setTextSize(14); search.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        search.setHint("Find a channel in this category"); search.setTextColor(0xFFF2F6F5); search.setHintTextColor(0xFFAFBFBD);
        search.setBackground(PlayerDesign.surface(0x99152127, 0xFF475B62)); right.addView(search, new LayoutParams(-1, activity.dp(36)));
        LinearLayout columns = new LinearLayout(activity);
        columns.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(5));
        for (String column : new String[]{"CHANNEL", "ON NOW", "UP NEXT"})
            columns.addView(PlayerDesign.label(activity, column, 10, 0xFFAFBFBD), new LayoutParams(0, -2, 1));
        right.addView(columns);
        FrameLayout list = new FrameLayout(activity);
        right.addView(list, new LayoutParams(-1, 0, 1));
        channels = new ListView(activity); styleList(channels); list.addView(channels, new FrameLayout.LayoutParams(-1, -1));
        empty = PlayerDesign.label(activity, "No channels in this category", 14, 0xFFAFBFBD);
        // The empty view is shown by the ListView whenever ChannelAdapter reports zero rows.
        empty.setGravity(Gravity.CENTER); list.addView(empty, new FrameLayout.LayoutParams(-1, -1)); channels.setEmptyView(empty);
        TextView help = PlayerDesign.label(activity, "← Categories     OK Watch channel     Back Return     •     Your channel keeps playing",
                11, 0xFFAFBFBD);
        help.setPadding(0, activity.dp(12), 0, 0);
        addView(help);

        all.addAll(owner.eligible());
        ids.add(""); names.add("All channels");
        ids.add("@favorites"); names.add("Favorites");
        // Skips empty ids, "@" ids and duplicates, taking each name from the same index of
        // catNames; catIds ["", "@x", "12", "12", "7"] gives "", "@favorites", "12", "7",
        // "@recent".
        for (int index = 0; index < guide.catIds.size(); index++) {
            String id = guide.catIds.get(index);
            if (!id.isEmpty() && !id.startsWith("@") && !ids.contains(id)) {
                ids.add(id); names.add(guide.catNames.get(index));
            }
        }
        ids.add("@recent"); names.add("Recently watched");
        // A current guide category missing from ids, such as an "@" id, yields -1, clamped to 0
        // (All channels); catIndex must be a valid index into catIds.
        selectedGroup = Math.max(0, ids.indexOf(guide.catIds.get(guide.catIndex)));
        selection = ids.get(selectedGroup);
        groups.setAdapter(groupAdapter); channels.setAdapter(channelAdapter);
        // Selection events fire as the D-pad moves through categories, so the channel table
        // refilters without a click.
        groups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { selectGroup(pos); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        groups.setOnItemClickListener((p, v, pos, id) -> { selectGroup(pos); focusChannels(); });
        channels.setOnItemClickListener((p, v, pos, id) -> {
            // The channel and group are read before closeGuide so the rest of the handler uses the
            // values picked in this view.
            JSONObject selectedChannel = matches.get(pos); String group = selection; owner.closeGuide();
            // If the picked group is also a guide category, the guide switches to it with an empty
            // query and selects the row with the same id, scrolled so it sits up to 8 rows below
            // the top: row 20 gives top 12, row 3 gives top 0.
            int catIndex = guide.catIds.indexOf(group);
            if (catIndex >= 0) { guide.catIndex = catIndex; guide.query = ""; guide.filter();
                for (int ch = 0; ch < guide.channels.size(); ch++) if (guide.id(guide.channels.get(ch)).equals(guide.id(selectedChannel))) {
                    guide.row = ch; guide.top = Math.max(0, ch - 8); guide.zone = 2; guide.refresh(); guide.tune(true); return;
                }
            }
            // Reached for groups the guide does not list, or when the channel is missing after the
            // guide's filter.
            guide.openChannel(guide.id(selectedChannel), true);
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { idle.interacted(); filter(); }
            public void afterTextChanged(Editable s) {}
        });
        // The keyboard's action key hides the keyboard and moves focus to the channel results;
        // returning true consumes the action.
        search.setOnEditorActionListener((v, actionId, event) -> {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
            focusChannels(); return true;
        });
        // Explicit links make D-pad moves between the lists and the search box land on the
        // intended view.
        groups.setNextFocusRightId(channels.getId());
        channels.setNextFocusLeftId(groups.getId());
        channels.setNextFocusUpId(search.getId()); search.setNextFocusDownId(channels.getId());
        filter();
    }

    /**
     * All conditions must hold; the owner.picker check stops a replaced picker from closing
     * whichever view the owner now shows.
     */
    boolean canCloseForIdle() {
        return activity.foreground && !guide.disposed && guide.full && owner.picker == this && isShown();
    }

    /**
     * Unlike the Close button, the idle path also hides the player overlay.
     */
    void closeForIdle() {
        owner.closeGuide();
        guide.hideOverlay();
    }

    /**
     * Stops the timer and hides the keyboard; removing the view is left to the caller.
     */
    void close() {
        idle.stop();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus); idle.windowFocusChanged(hasFocus);
    }

    /**
     * Stopping here keeps timer callbacks from running for a view that is gone.
     */
    @Override protected void onDetachedFromWindow() {
        idle.stop(); super.onDetachedFromWindow();
    }

    /**
     * Activity is recorded before dispatch, so even events no child handles keep the picker open.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        idle.interacted(); return super.dispatchKeyEvent(e);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        idle.interacted(); return super.dispatchTouchEvent(ev);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        idle.interacted(); return super.dispatchGenericMotionEvent(event);
    }

    /**
     * StateListDrawable uses the first matching state, so pressed is added before focused, and the
     * empty state set last acts as the fallback with no fill.
     */
    void styleList(ListView list) {
        list.setId(View.generateViewId()); list.setDivider(new ColorDrawable(0x304F666D)); list.setDividerHeight(activity.dp(3));
        list.setCacheColorHint(0); list.setBackgroundColor(0); list.setDrawSelectorOnTop(true);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed},
                PlayerDesign.surface(Appearance.highlightFill(activity, 0x4465E5C4), activity.accent));
        selector.addState(new int[]{android.R.attr.state_focused},
                PlayerDesign.surface(Appearance.highlightFill(activity, 0x3065E5C4), activity.accent));
        selector.addState(new int[0], PlayerDesign.surface(0, 0)); list.setSelector(selector);
    }

    /**
     * Starts the timer with the current window focus, then focuses the table. The posted retry
     * runs after layout and focuses again only when this is still the owner's picker and nothing
     * inside it holds focus.
     */
    void open() {
        idle.start(hasWindowFocus());
        groups.setSelection(selectedGroup); focusChannels();
        post(() -> { if (owner.picker == this && !hasFocus()) focusChannels(); });
    }

    /**
     * With no matches, focus goes to the category list instead. Otherwise the tuned channel's row
     * is selected: tuned at index 4 selects row 4, and no tuned match selects row 0.
     */
    void focusChannels() {
        if (matches.isEmpty()) { groups.requestFocus(); return; }
        channels.requestFocus();
        int row = 0; for (int i = 0; i < matches.size(); i++)
            if (guide.id(matches.get(i)).equals(guide.tuned)) { row = i; break; }
        channels.setSelection(row);
    }

    /**
     * Picking the already-selected position does nothing, so its search text survives. A new group
     * clears the search, refilters, and redraws the category list to move the highlight.
     */
    void selectGroup(int position) {
        if (position == selectedGroup) return;
        selectedGroup = position; selection = ids.get(position); search.setText(""); filter(); groupAdapter.notifyDataSetChanged();
    }

    /**
     * A channel is kept only if it passes the group check and its lowercased name contains the
     * trimmed, lowercased search text; an empty search matches every name.
     */
    void filter() {
        matches.clear();
        String needle = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (JSONObject channel : all) {
            String id = guide.id(channel);
            if (selection.equals("@favorites") && !activity.favorites.contains(activity.key(channel))) continue;
            if (selection.equals("@recent") && !activity.recentChannels().contains(id)) continue;
            if (!selection.isEmpty() && !selection.startsWith("@") && !selection.equals(channel.optString("category_id"))) continue;
            if (!channel.optString("name").toLowerCase(Locale.ROOT).contains(needle)) continue;
            matches.add(channel);
        }
        // Recent channels follow their position in recentChannels(): with order [b, a], b is
        // listed before a.
        if (selection.equals("@recent")) { List<String> order = activity.recentChannels(); matches.sort(Comparator.comparingInt(c -> order.indexOf(guide.id(c)))); }
        heading.setText(activity.getString(R.string.ui_guide_category, names.get(selectedGroup)));
        // Resets the table to its first row after every refilter.
        channelAdapter.notifyDataSetChanged(); channels.setSelection(0);
    }

    /**
     * Back from the table or search box returns to the categories; only back pressed from the
     * categories closes the picker.
     */
    void back() {
        idle.interacted();
        if (channels.hasFocus() || search.hasFocus()) { groups.requestFocus(); groups.setSelection(selectedGroup); }
        else owner.closeGuide();
    }

    /**
     * Returns true when the key is consumed. Actions run only on key-down, but the matching key-up
     * is still consumed; Menu closes only on a first, non-repeated press.
     */
    boolean dispatch(KeyEvent event) {
        idle.interacted();
        int key = event.getKeyCode(); boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (key == KeyEvent.KEYCODE_MENU) { if (down && event.getRepeatCount() == 0) owner.closeGuide(); return true; }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT && channels.hasFocus()) { if (down) { groups.requestFocus(); groups.setSelection(selectedGroup); } return true; }
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT && groups.hasFocus()) { if (down) focusChannels(); return true; }
        return false;
    }

    /**
     * Rebinds only the rows on screen in place, without notifyDataSetChanged; child i shows
     * position getFirstVisiblePosition() + i, and rows past the end of matches are skipped.
     */
    void refreshVisible() {
        for (int i = 0; i < channels.getChildCount(); i++) {
            int index = channels.getFirstVisiblePosition() + i;
            if (index < matches.size()) channelAdapter.bind(channels.getChildAt(i), matches.get(index));
        }
    }

    /**
     * Item ids are positions, so they change whenever filter() reorders matches.
     */
    final class ChannelAdapter extends BaseAdapter {
        public int getCount() { return matches.size(); }
        public Object getItem(int position) { return matches.get(position); }
        public long getItemId(int position) { return position; }
        public View getView(int position, View reuse, ViewGroup parent) {
            LinearLayout row;
            // Any recycled LinearLayout is reused; bind relies on each row having three cells,
            // each holding a title TextView then a detail TextView.
            if (reuse instanceof LinearLayout) row = (LinearLayout) reuse;
            else {
                row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(activity.dp(12), activity.dp(7), activity.dp(12), activity.dp(7));
                row.setLayoutParams(new AbsListView.LayoutParams(-1, activity.dp(66)));
                for (int i = 0; i < 3; i++) {
                    LinearLayout cell = activity.column();
                    cell.setPadding(0, 0, activity.dp(10), 0);
                    TextView main = PlayerDesign.label(activity, "", 13, 0xFFF2F6F5); main.setMaxLines(2); main.setEllipsize(TextUtils.TruncateAt.END);
                    cell.addView(main);
                    TextView sub = PlayerDesign.label(activity, "", 10, 0xFFAFBFBD); sub.setSingleLine(); sub.setPadding(0, activity.dp(3), 0, 0);
                    cell.addView(sub);
                    row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
                }
            }
            bind(row, matches.get(position)); return row;
        }
        /**
         * The tuned channel gets a stronger fill and accent text in its first cell. Columns are
         * name, current program and next program, with the channel number, the current program's
         * start–end times and the next program's start time beneath them.
         */
        void bind(View view, JSONObject channel) {
            LinearLayout row = (LinearLayout) view;
            boolean tuned = guide.id(channel).equals(guide.tuned);
            row.setBackground(PlayerDesign.surface(tuned ? 0xB0204546 : 0x79152127, 0));
            GuideProgram now = guide.currentProgram(channel), next = guide.nextProgram(channel);
            String[] main = {channel.optString("name"), now == null ? "No program information" : now.title,
                    next == null ? "Not provided" : next.title};
            String[] sub = {tuned ? "● PLAYING" : Integer.toString(owner.number(channel)),
                    now == null ? "" : guide.clock(now.start) + "–" + guide.clock(now.end),
                    next == null ? "" : guide.clock(next.start)};
            for (int i = 0; i < 3; i++) {
                LinearLayout cell = (LinearLayout) row.getChildAt(i);
                TextView primary = (TextView) cell.getChildAt(0), secondary = (TextView) cell.getChildAt(1);
                // Text is set only when it differs, so rebinding unchanged rows does not reset
                // their text.
                if (!main[i].contentEquals(primary.getText())) primary.setText(main[i]);
                if (!sub[i].contentEquals(secondary.getText())) secondary.setText(sub[i]);
                primary.setTextColor(i == 0 && tuned ? activity.accent : 0xFFF2F6F5);
                secondary.setTextColor(i == 0 && tuned ? activity.accent : 0xFFAFBFBD);
            }
            // Each bind asks the guide for EPG data for this channel.
            guide.requestEpg(channel);
        }
    }

    /**
     * Redraws the selected group's row with accent text and a stronger fill.
     */
    final class GroupAdapter extends BaseAdapter {
        public int getCount() { return names.size(); }
        public Object getItem(int position) { return names.get(position); }
        public long getItemId(int position) { return position; }
        public View getView(int position, View reuse, ViewGroup parent) {
            TextView row = reuse instanceof TextView ? (TextView) reuse : PlayerDesign.label(activity, "", 14, 0xFFF2F6F5);
            row.setText(names.get(position)); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(10), 0, activity.dp(8), 0); row.setSingleLine(); row.setEllipsize(TextUtils.TruncateAt.END);
            row.setLayoutParams(new AbsListView.LayoutParams(-1, activity.dp(44)));
            row.setTextColor(position == selectedGroup ? activity.accent : 0xFFF2F6F5);
            row.setBackground(PlayerDesign.surface(position == selectedGroup ? 0xAA20343B : 0x55152127, 0));
            return row;
        }
    }
}
