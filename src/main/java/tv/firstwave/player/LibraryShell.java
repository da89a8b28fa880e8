/*
 * Draws a TV-style browse screen on a fixed 1280x720 canvas that is scaled to the view size, with
 * an animated sidebar on the left and a content area on the right. The content area shows either
 * the saved-items list, filtered by a case-insensitive name match, or a notice with a Retry or
 * Settings button. onKeyDown moves focus between the sidebar (zone 0) and the content (zone 1) and
 * changes the selection, then redraws. Each onDraw rebuilds the match list from activity.items,
 * and key handling reads that list, so a key press acts on the list from the last drawn frame.
 */
package tv.firstwave.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class LibraryShell extends View 
{
    final MainActivity activity; boolean saved; int nav = SidebarLayout.TV, row = 0, zone = 0; String notice = "", query = ""; final ArrayList<JSONObject> matches = new ArrayList<>(); final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG), iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final NavigationMotion motion = new NavigationMotion(this, 260f, 90f, 24f); final RectF snapshotBounds = new RectF(0, 0, 1280, 720); final String[] labels = SidebarLayout.LABELS;
    /**
     * Maps the activity's section name to a sidebar index: "Favorites" becomes MY_LIST, and any
     * name other than Home, Movies, Shows or Favorites falls back to TV.
     */
    LibraryShell(MainActivity a) { super(a); activity = a; a.refreshSidebarBranding(); nav = a.section.equals("Home") ? SidebarLayout.HOME : a.section.equals("Movies") ? SidebarLayout.MOVIES : a.section.equals("Shows") ? SidebarLayout.SHOWS : a.section.equals("Favorites") ? SidebarLayout.MY_LIST : SidebarLayout.TV; setFocusable(true); setFocusableInTouchMode(true); }
    /**
     * The key is scoped per account, or to one shared demo slot, so different logins keep separate
     * saved rows.
     */
    String positionKey() { return "browse:" + (activity.demo ? "demo" : activity.host + ":" + activity.username) + ":saved"; }
    boolean sectionDisabled() { return !XtreamOptions.enabled(activity, activity.section); }
    void dispose() { savePosition(); }
    /**
     * Only the saved-list row is stored, because other screens have no list position to keep.
     */
    void savePosition() { if (saved) activity.prefs.edit().putInt(positionKey(), row).apply(); }
    void restorePosition() { row = activity.prefs.getInt(positionKey(), 0); }
    void icon(Canvas c, int i, float x, float y, int color) { SidebarLayout.icon(c, i, x, y, color, iconPaint); }
    void text(Canvas c, String value, float x, float y, int size, int color) { paint.setColor(color); paint.setTextSize(size); c.drawText(value, x, y, paint); }
    void box(Canvas c, float x, float y, float w, float h, int color) { paint.setColor(color); c.drawRoundRect(x, y, x + w, y + h, 7, 7, paint); }
    /**
     * The rail animates toward its content-focused state only in the saved list with zone 1
     * focused. An empty query matches every item. With no matches, min(row, -1) gives -1 and the
     * max brings row back to 0. The section snapshot is dimmed and clipped to x ≥ 220, so it never
     * covers the rail.
     */
    @Override protected void onDraw(Canvas c) { super.onDraw(c); motion.update(saved && zone == 1 ? 1 : 0); matches.clear(); for (int i = 0; i < activity.items.length(); i++) { JSONObject it = activity.items.optJSONObject(i); if (it != null && it.optString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) matches.add(it); } row = Math.max(0, Math.min(row, matches.size() - 1)); c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f); c.drawColor(activity.bg); if (!saved && activity.sectionSnapshot != null) { c.save(); c.clipRect(220, 0, 1280, 720); c.drawBitmap(activity.sectionSnapshot, null, snapshotBounds, paint); box(c, 220, 0, 1060, 720, 0x99000000); c.restore(); }
            // Labels appear only once the rail is wider than 140, so a collapsed rail shows icons
            // alone.
            box(c, 0, 0, motion.rail, 720, activity.surface); activity.sidebarBranding.draw(c, motion.rail); for (int i = 0; i < labels.length; i++) { float y = SidebarLayout.centerY(i) + 7f; if (i == nav) box(c, 9, y - 32, motion.rail - 18, 48, zone == 0 ? 0xffe8eded : activity.theme.row(0xff424c4b)); icon(c, i, 35, y - 7, i == nav && zone == 0 ? 0xff10171b : 0xffa9b3b2); if (motion.rail > 140) text(c, labels[i], 65, y, 21, i == nav && zone == 0 ? 0xff171f1d : 0xffe8eded); }
            text(c, saved ? "My list" : activity.section.equals("TV") ? "Live TV" : activity.section, motion.left + 5, 68, 32, 0xffe8eded);
            // The window starts six rows above the selection and shows up to eight rows. For
            // example, row 10 shows rows 4 to 11, with row 10 in slot 6 at y = 145 + 6 × 65 = 535.
            // The clip keeps long names within x 1210.
            if (saved) { if (matches.size() == 0) { text(c, query.isEmpty() ? "Your list is empty" : "No matching items", motion.left + 5, 170, 27, 0xffe8eded); text(c, "Add channels, movies or shows to find them here.", motion.left + 5, 215, 21, 0xffa9b3b2); } else for (int r = Math.max(0, row - 6); r < Math.min(Math.max(0, row - 6) + 8, matches.size()); r++) { JSONObject it = matches.get(r); int y = 145 + (r - Math.max(0, row - 6)) * 65; box(c, motion.left, y - 30, 1230 - motion.left, 55, r == row && zone == 1 ? 0xffe8eded : activity.theme.row(0xff252d2d)); c.save(); c.clipRect(motion.left + 15, y - 28, 1210, y + 22); text(c, it.optString("name"), motion.left + 20, y + 7, 22, r == row && zone == 1 ? 0xff171f1d : 0xffe8eded); c.restore(); } }
            else { text(c, notice, motion.left + 5, 165, 23, 0xffa9b3b2); if (!activity.loading) { box(c, motion.left + 5, 205, 180, 52, zone == 1 ? 0xffe8eded : activity.theme.row(0xff252d2d)); text(c, sectionDisabled() ? "Settings" : "Retry", motion.left + 25, 240, 22, zone == 1 ? 0xff171f1d : 0xffe8eded); } }
            c.restore(); }
    /**
     * Back in the content zone, like Left, clears the query and returns to the sidebar. Back from
     * the sidebar goes to the default handler. Up and Down clamp to the list ends, so an empty
     * list keeps row at 0. Choosing the current section while in the saved list focuses the list
     * instead of reloading it. Every handled key redraws and returns true.
     */
    @Override public boolean onKeyDown(int key, KeyEvent event) { if (key == KeyEvent.KEYCODE_BACK) { if (zone == 1) { query = ""; row = 0; zone = 0; } else return super.onKeyDown(key, event); } else if (key == KeyEvent.KEYCODE_DPAD_LEFT) { query = ""; row = 0; zone = 0; } else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) zone = 1; else if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) { int d = key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1; if (zone == 0) nav = Math.max(0, Math.min(labels.length - 1, nav + d)); else row = Math.max(0, Math.min(matches.size() - 1, row + d)); } else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { if (zone == 0) { if (nav == SidebarLayout.SEARCH) new GlobalSearch(activity).show(); else if (nav == SidebarLayout.SETTINGS) activity.settings(); else if (nav == SidebarLayout.RECORDINGS) activity.recordings(); else { String next = SidebarLayout.section(nav); if (next.equals(activity.section) && saved) zone = 1; else activity.switchSection(next); } } else if (saved && matches.size() > 0) activity.details(matches.get(row)); else if (!saved && !activity.loading) { if (!sectionDisabled()) activity.loadSection(); else activity.settings(); } } else if (key == KeyEvent.KEYCODE_MENU && saved && matches.size() > 0) activity.options(matches.get(row)); else return super.onKeyDown(key, event); invalidate(); return true; }
}
