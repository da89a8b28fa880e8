/*
 * Draws and drives a TV home screen on a fixed 1280×720 canvas: a sidebar on the left and, to its
 * right, lanes of catalog cards that scroll vertically. load picks a catalog source (demo,
 * playlist, prepared library or per-section network fetches), and each arrival calls refresh,
 * which debounces into rebuild. rebuild builds lanes on a single worker thread and hands them back
 * to the UI thread through apply, which keeps the user's selection. A revision counter and the
 * disposed flag make late worker results drop themselves. Key presses change zone/nav/row/column
 * and then call changed, which scrolls, updates accessibility text and requests artwork.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Home screen: sidebar navigation next to vertically scrolling lanes of catalog cards, including a resume lane. */
final class HomeScreen extends View {
    final MainActivity activity;
    final ArtworkCache art;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    final RectF artworkBounds = new RectF();
    final NavigationMotion motion = new NavigationMotion(this, 252f, 100f, 24f);
    final Handler handler = new Handler(Looper.getMainLooper());
    List<HomeCatalog.Lane> lanes = new ArrayList<>(); final String scope;
    ValueAnimator scrollAnimation;
    final String account, previewKind;
    /**
     * zone 0 is the sidebar and 1 is the lanes. targetRow is the row the scroll is heading to, so
     * changed only starts an animation when row moves. revision tags each background build so only
     * the newest one applies.
     */
    int zone = 0, nav = SidebarLayout.HOME, row = 0, column = 0, targetRow = 0, revision = 0; float rowOffset = 0f; boolean dirty, building;
    final ExecutorService worker = CatalogLoader.pool(1); volatile boolean disposed;
    /**
     * waiting holds sections still being fetched and failed holds those whose last fetch failed;
     * fetching and the notice text are derived from them.
     */
    final Map<String, JSONArray[]> preparedCatalogs = new HashMap<>(); boolean preparedHome; final Set<String> waiting = new HashSet<>(), failed = new HashSet<>(); boolean fetching; String notice = "Loading your Home…";
    /**
     * account keys the provider cache per server and user ("demo" in demo mode). scope also adds
     * the active profile, so a cached preview is never reused across profiles.
     */
    HomeScreen(MainActivity host) { super(host); activity=host; account = activity.demo?"demo":activity.host+":"+activity.username; scope = account+"|"+activity.profiles.active; previewKind = "home-preview:"+activity.profiles.active; art=new ArtworkCache(activity); setFocusable(true); setFocusableInTouchMode(true); activity.refreshSidebarBranding(); }

    void load() {
        if (disposed) return;
        if (!activity.prefs.getBoolean("playlistEnabled", true)) { notice = "Your playlist is disabled. Enable it in Settings → Playlists."; invalidate(); return; }
        // A cached preview fills the screen at once while fresh catalogs load behind it.
        if (lanes.isEmpty()) restorePreview();
        if (activity.demo || activity.isM3u()) {
            // Demo mode seeds each missing section with five placeholder items, ids 1 to 5, with
            // empty first array. A JSONException stops seeding that section early.
            if (activity.demo) for (String section : CatalogLoader.SECTIONS) if (!activity.catalogs.containsKey(section)) {
                JSONArray one = new JSONArray(); for (int k=1;k<=5;k++) try { one.put(new JSONObject().put("name", section+" preview "+k).put("stream_id", k).put("series_id", k).put("category_id", "1")); } catch (JSONException ignored) { break; }
                activity.catalogs.put(section, new JSONArray[]{new JSONArray(), one});
            }
            refresh(); return;
        }
        if (activity.prepared != null && activity.prepared.active()) { loadPrepared(); return; }
        // All enabled sections are added to waiting before any load starts, so a callback that
        // fires synchronously cannot make fetching false while other sections are still pending.
        fetching=true; for (String section : CatalogLoader.SECTIONS) if (XtreamOptions.enabled(activity, section)) waiting.add(section);
        for (String section : CatalogLoader.SECTIONS) if (XtreamOptions.enabled(activity, section))
            activity.catalogLoader.load(section, new CatalogLoader.Callback() { public void ready(JSONArray[] value) { if (disposed) return; waiting.remove(section); failed.remove(section); fetching=!waiting.isEmpty(); refresh(); } public void failed() { if (disposed) return; waiting.remove(section); failed.add(section); fetching=!waiting.isEmpty(); refresh(); } });
        // If no section is enabled, waiting stays empty and fetching ends false right away.
        fetching=!waiting.isEmpty(); refresh();
    }
    void loadPrepared() {
        // session captures the activity generation, so results from an older session are ignored
        // once the generation changes.
        fetching=true; preparedHome=true; notice="Updating your library…"; final int session=activity.generation;
        worker.execute(() -> {
            Map<String, JSONArray[]> next=new HashMap<>();
            try {
                // Each section is read on the worker, and disposal is checked between sections so
                // a shutdown stops work early.
                for (String section : CatalogLoader.SECTIONS) { if (disposed) return; if (XtreamOptions.enabled(activity, section)) next.put(section, activity.prepared.home(section)); }
                activity.ui(() -> { if (disposed || session != activity.generation) return; preparedCatalogs.clear(); preparedCatalogs.putAll(next); fetching=false; refresh(); });
            } catch (Exception ignored) { activity.ui(() -> { if (disposed || session != activity.generation) return; preparedHome=false; activity.prepared.failed(); load(); }); }
        });
    }
    void restorePreview() {
        // The in-memory preview is used only if it was built for this exact account and profile
        // scope. Otherwise the persisted preview is decoded and built on the worker.
        if (scope.equals(activity.homePreviewScope) && !activity.homePreview.isEmpty()) { apply(HomeCatalog.build(account, activity.homePreview, activity.prefs, (kind, item) -> XtreamOptions.includes(activity, kind) && activity.allowed(kind, item))); return; }
        // The result is applied only if no real lanes arrived meanwhile, so a slow cache read
        // never overwrites fresher content.
        SharedPreferences prefs = activity.prefs; worker.execute(() -> { ProviderCache.Entry cached = activity.providerCache.readEntry(account, previewKind, Long.MAX_VALUE); if (disposed || cached == null) return; Map<String, JSONArray[]> catalogs = HomeCatalog.decode(cached.value); List<HomeCatalog.Lane> result = HomeCatalog.build(account, catalogs, prefs, (kind, item) -> XtreamOptions.includes(activity, kind) && activity.allowed(kind, item)); activity.ui(() -> { if (!disposed && lanes.isEmpty()) { activity.homePreviewScope=scope; activity.homePreview=catalogs; apply(result); } }); });
    }
    /**
     * Debounces bursts of section callbacks into one rebuild about a frame (16 ms) after the last
     * request.
     */
    void refresh() { if (disposed) return; dirty=true; handler.removeCallbacks(rebuild); handler.postDelayed(rebuild, 16); }
    final Runnable rebuild = this::rebuild;
    void rebuild() {
        // Only one build runs at a time. A call made while building leaves dirty set, and the
        // finishing build schedules another refresh.
        if (disposed || building) return;
        dirty=false;
        Map<String, JSONArray[]> source = new HashMap<>(preparedHome ? preparedCatalogs : activity.catalogs);
        // Sections not yet loaded are filled from the last preview of the same scope, so lanes
        // don't vanish while fetches are still pending.
        if (scope.equals(activity.homePreviewScope)) for (Map.Entry<String, JSONArray[]> cached : activity.homePreview.entrySet()) source.putIfAbsent(cached.getKey(), cached.getValue());
        source.keySet().removeIf(section -> !XtreamOptions.enabled(activity, section));
        // With nothing to show, the lanes are cleared synchronously and the revision is left
        // unchanged.
        if (source.isEmpty()) { apply(Collections.emptyList()); return; }
        int expected=revision+1; revision=expected;
        SharedPreferences prefs = activity.prefs; building=true;
        worker.execute(() -> {
            List<HomeCatalog.Lane> result = HomeCatalog.build(account, source, prefs, (kind, item) -> XtreamOptions.includes(activity, kind) && activity.allowed(kind, item));
            if (disposed) return;
            Map<String, JSONArray[]> snapshot = HomeCatalog.snapshot(result);
            // A result is applied only if its revision is still current. The snapshot becomes the
            // in-memory preview, and the encoded copy written below persists it for the next
            // launch.
            activity.ui(() -> { if (!disposed && expected == revision) { building=false; activity.homePreviewScope=scope; activity.homePreview=snapshot; apply(result); if (dirty) refresh(); } });
            if (!disposed) activity.providerCache.write(account, previewKind, HomeCatalog.encode(snapshot));
        });
    }
    void apply(List<HomeCatalog.Lane> result) {
        // The current lane title and card key are captured before replacing lanes so the selection
        // can follow the same item into the new lanes.
        String keyTitle = lanes.isEmpty()?"":lanes.get(row).title, keyItem = selected()==null?"":selected().key;
        // The row is first clamped, then moved to the lane with the same title. The column is
        // clamped to that lane, then moved to the card with the same key. Example: if "Movies"
        // moves from row 1 to row 3 and its focused card from column 4 to 2, selection lands on
        // row 3, column 2.
        lanes=result; row=Math.min(row, Math.max(0,lanes.size()-1)); for (int i=0;i<lanes.size();i++) if (lanes.get(i).title.equals(keyTitle)) { row=i; break; } column=lanes.isEmpty()?0:Math.min(column,lanes.get(row).cards.size()-1); if (!lanes.isEmpty()) for (int i=0;i<lanes.get(row).cards.size();i++) if (lanes.get(row).cards.get(i).key.equals(keyItem)) { column=i; break; }
        // Notice priority is: still fetching, otherwise any failed section, otherwise the ready
        // prompt.
        notice = fetching ? "Updating your library…" : failed.isEmpty() ? "Choose something to watch" : "Some sections could not refresh. Press Menu to try again."; changed();
    }
    HomeCatalog.Card selected() { return lanes.isEmpty()?null:lanes.get(row).cards.get(column); }
    void changed() {
        // Each lane is 278 units tall. Moving to row 2 animates rowOffset toward 556 over 180 ms,
        // or jumps straight there if the view is not laid out or animators are disabled.
        if (targetRow != row) {
            targetRow = row;
            if (scrollAnimation != null) scrollAnimation.cancel();
            if (isLaidOut() && ValueAnimator.areAnimatorsEnabled()) {
                scrollAnimation = ValueAnimator.ofFloat(rowOffset, row * 278f); scrollAnimation.setDuration(180); scrollAnimation.setInterpolator(new DecelerateInterpolator());
                scrollAnimation.addUpdateListener(animation -> { rowOffset = (Float) animation.getAnimatedValue(); invalidate(); }); scrollAnimation.start();
            } else rowOffset = row * 278f;
        }
        // The content description reads the sidebar label, the notice when nothing is selected, or
        // the lane and title with key hints.
        HomeCatalog.Card card = selected(); setContentDescription(zone == 0 ? SidebarLayout.LABELS[nav] : card == null ? notice : lanes.get(row).title + ". " + card.item.optString("name") + ". Press OK to open. Press Menu for options."); requestArtwork(); invalidate();
    }
    /**
     * Artwork is requested only for visible cards: five from column−3 in the current row and the
     * first five of the next row. Example: column 6 requests columns 3–7. artworkReady re-runs
     * this after each load.
     */
    void requestArtwork() { for (int r=row; r < Math.min(lanes.size(), row + 2); r++) { List<HomeCatalog.Card> cards = lanes.get(r).cards; int start = r == row ? Math.max(0, column - 3) : 0; for (int col = start; col < Math.min(cards.size(), start + 5); col++) art.request(poster(cards.get(col)), this::artworkReady); } }
    void artworkReady() { if (!disposed) { invalidate(); requestArtwork(); } }
    /**
     * Prefers stream_icon, falls back to cover, otherwise an empty key.
     */
    String poster(HomeCatalog.Card card) { return card.item.optString("stream_icon", card.item.optString("cover", "")); }
    void rectangle(Canvas c, float x, float y, float w, float h, int color) { paint.setColor(color); c.drawRoundRect(x, y, x+w, y+h, 8, 8, paint); }
    /**
     * Clips to the given width so long labels are cut off instead of overlapping neighbouring
     * cards.
     */
    void text(Canvas c, String value, float x, float y, int size, int color, float width) { paint.setColor(color); paint.setTextSize(size); c.save(); c.clipRect(x, y-size-2, x+width, y+7); c.drawText(value,x,y,paint); c.restore(); }
    @Override protected void onDraw(Canvas c) {
        // Everything is drawn in 1280×720 units and scaled to the real view size.
        // motion.update(zone) animates the rail width and content left edge between sidebar and
        // lane focus.
        super.onDraw(c); motion.update(zone); c.save(); c.scale(getWidth()/1280f, getHeight()/720f); c.drawColor(activity.bg); rectangle(c,0,0,motion.rail,720,activity.surface); activity.sidebarBranding.draw(c,motion.rail);
        for (int index=0;index<SidebarLayout.LABELS.length;index++) { float y=SidebarLayout.centerY(index); boolean selected=zone==0&&nav==index; if(selected) rectangle(c,9,y-25,motion.rail-18,48,0xffe8eded); int color=selected?activity.bg:index==SidebarLayout.HOME?activity.accent:activity.muted; SidebarLayout.icon(c,index,35,y,color,paint); if(motion.rail>140) text(c,SidebarLayout.LABELS[index],65,y+7,21,selected?activity.bg:0xffe8eded,146); }
        float x=motion.left; text(c,"Home",x,58,34,0xffe8eded,800); text(c,"Watching as "+activity.profiles.name(),x,90,18,activity.muted,900); c.save(); c.clipRect(x-4,112,1264,704);
        if (lanes.isEmpty()) { text(c, fetching?"Loading your Home…":"Your Home is ready for a first watch",x,176,25,0xffe8eded,960); text(c, fetching?"Your saved library appears as each section is ready.":"Open TV, Movies or Shows. Your favorites and progress will appear here.",x,218,18,activity.muted,1000); text(c,notice,x,267,18,activity.muted,1000); }
        // Only lanes near the scroll offset are drawn: from floor(rowOffset/278) for three lanes.
        // Example: rowOffset 600 draws lanes 2–4.
        for (int lane=Math.max(0,(int)(rowOffset/278f)); lane < Math.min(lanes.size(), (int)(rowOffset/278f)+3); lane++) {
            // The same column−3 window as requestArtwork keeps the focused card in view and
            // matches what was requested.
            HomeCatalog.Lane current=lanes.get(lane); float y=144+lane*278-rowOffset; text(c,current.title,x,y,23,lane==row?0xffe8eded:activity.muted,1050); int start=lane==row?Math.max(0,column-3):0;
            for (int col=start; col < Math.min(current.cards.size(), start+5); col++) {
                // Artwork is scaled to fit a 200×157 box and centred. Without artwork, the name's
                // first letter is drawn (or "?"). A progress bar appears only when both resume and
                // duration are positive, capped at full width.
                HomeCatalog.Card card=current.cards.get(col); float cardX=x+(col-start)*218, cardY=y+18; boolean focused=zone==1&&lane==row&&column==col; rectangle(c,cardX,cardY,204,210,focused?0xffe8eded:activity.surface); Bitmap image=art.get(poster(card)); if(image!=null){float scale=Math.min(200f/image.getWidth(),157f/image.getHeight()), w=image.getWidth()*scale,h=image.getHeight()*scale; artworkBounds.set(cardX+102-w/2f,y+22+(157-h)/2f,cardX+102+w/2f,y+22+(157+h)/2f);c.drawBitmap(image,null,artworkBounds,paint);} else {paint.setTextSize(35);paint.setColor(activity.accent);String name=card.item.optString("name","?");c.drawText(name.isEmpty()?"?":name.substring(0,1).toUpperCase(Locale.ROOT),cardX+85,y+111,paint);} text(c,card.item.optString("name"),cardX+10,y+204,19,focused?activity.bg:0xffe8eded,184); if(card.resume>0&&card.duration>0){rectangle(c,cardX+6,y+174,192,3,0xff59646a);rectangle(c,cardX+6,y+174,192*Math.min(1f,(float)card.resume/card.duration),3,activity.accent);} if(focused){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);paint.setColor(activity.accent);c.drawRoundRect(cardX-2,y+16,cardX+206,y+230,9,9,paint);paint.setStyle(Paint.Style.FILL);}
            }
        }
        // Restores both the lane clip and the global scale saved in onDraw.
        c.restore(); c.restore();
    }
    /**
     * Back first returns focus from the lanes to the sidebar. Only from the sidebar is it passed
     * on to the system.
     */
    boolean back() { if(zone>0){zone=0;changed();return true;} return false; }
    /**
     * Left from the first card, or from anywhere in the sidebar, puts focus on the sidebar. Right
     * from the sidebar enters the lanes. Up/down move through sidebar entries or lanes, clamping
     * the column to the new lane.
     */
    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if(code==KeyEvent.KEYCODE_BACK)return back()||super.onKeyDown(code,event);
        if(code==KeyEvent.KEYCODE_DPAD_LEFT){if(zone==1&&column>0)column--;else zone=0;}else if(code==KeyEvent.KEYCODE_DPAD_RIGHT){if(zone==0)zone=1;else if(!lanes.isEmpty())column=Math.min(column+1,lanes.get(row).cards.size()-1);}
        else if(code==KeyEvent.KEYCODE_DPAD_DOWN||code==KeyEvent.KEYCODE_DPAD_UP){int direction=code==KeyEvent.KEYCODE_DPAD_DOWN?1:-1;if(zone==0)nav=Math.max(0,Math.min(SidebarLayout.LABELS.length-1,nav+direction));else if(!lanes.isEmpty()){row=Math.max(0,Math.min(lanes.size()-1,row+direction));column=Math.min(column,lanes.get(row).cards.size()-1);}}
        else if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER){if(zone==0){if(nav==SidebarLayout.SEARCH)new GlobalSearch(activity).show();else if(nav==SidebarLayout.SETTINGS)activity.settings();else if(nav==SidebarLayout.RECORDINGS)activity.recordings();else if(nav==SidebarLayout.HOME)zone=1;else activity.switchSection(SidebarLayout.section(nav));}else if(selected()!=null)activity.openHomeItem(selected().item,lanes.get(row).title.equals("Continue watching"));else load();}
        else if(code==KeyEvent.KEYCODE_MENU){
            // With nothing selected, Menu retries loading. Otherwise it offers My list toggling
            // and a Home refresh.
            if(selected()==null)load();
            else{
                HomeCatalog.Card card=selected();
                new AlertDialog.Builder(activity).setTitle(card.item.optString("name")).setItems(new String[]{activity.favorites.contains(card.key)?"Remove from My list":"Add to My list","Refresh Home"},(dialog,choice)->{
                    // Removing a favorite persists a copy of the set. Adding goes through
                    // activity.favorite. Either way the lanes are rebuilt.
                    if(choice==0){if(activity.favorites.remove(card.key)) activity.prefs.edit().putStringSet("favorites",new HashSet<>(activity.favorites)).apply();else activity.favorite(card.item);refresh();}
                    else load();
                }).show();
            }
        }
        else return super.onKeyDown(code,event);
        // Each handled key except Back ends here, so focus, scroll and artwork stay in sync with
        // the new state.
        changed(); return true;
    }
    /**
     * Bumping revision and setting disposed makes any in-flight build or callback drop its result.
     * Pending rebuilds are removed and the worker is interrupted.
     */
    void dispose(){if(scrollAnimation!=null)scrollAnimation.cancel();disposed=true;revision++;handler.removeCallbacksAndMessages(null);worker.shutdownNow();art.close();}
}
