/*
 * Builds the Home rows for one account from a catalog snapshot and the stored favorites, recents,
 * resume points and channel restrictions. build wraps each eligible item in a Candidate and offers
 * it to bounded Top rankers. Each ranker then becomes a Lane of Cards, with one Card shared per
 * item key. snapshot, encode and decode convert built rows back into a section map and to and from
 * JSON.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Builds the account Home rows from the cached catalog snapshot and local user signals.
final class HomeCatalog {
    static final int LIMIT = 20;
    static final class Card { final JSONObject item; final String key; final long recent, added, resume, duration;
        /**
         * Copies the source through its JSON text and adds _kind, which snapshot later reads to
         * put the card back in its section.
         */
        Card(Candidate c) throws JSONException { item = new JSONObject(c.source.toString()).put("_kind", c.kind); key = c.key; recent = c.recent; added = c.added; resume = c.resume; duration = c.duration; } }
    /**
     * Keeps at most the first LIMIT cards, in the order given.
     */
    static final class Lane { final String title; final List<Card> cards; Lane(String title, List<Card> cards) { this.title = title; this.cards = new ArrayList<>(cards.subList(0, Math.min(LIMIT, cards.size()))); } }

    static long number(java.util.Map<String, ?> values, String key) { Object value = values.get(key); return value instanceof Number number ? number.longValue() : 0; }
    /**
     * Returns an empty set when the key is absent or holds something other than a set.
     */
    static java.util.Set<String> values(java.util.Map<String, ?> values, String key) { Object value = values.get(key); return value instanceof java.util.Set<?> set ? (java.util.Set<String>) set : java.util.Collections.emptySet(); }
    /**
     * Maps each id in a stored JSON array string to its first index, so duplicates keep their
     * earliest rank; a missing or malformed value yields an empty map.
     */
    static Map<String, Integer> ranks(java.util.Map<String, ?> values, String key) { Map<String, Integer> result = new HashMap<>(); try { JSONArray array = new JSONArray(String.valueOf(values.get(key))); for (int i = 0; i < array.length(); i++) result.putIfAbsent(array.getString(i), i); } catch (Exception ignored) {} return result; }
    // One catalog item together with the stored user signals used to rank it.
    static final class Candidate { final JSONObject source; final String id, key, kind; final long recent, added, resume, duration; final int sequence; Candidate(JSONObject source, String kind, String account, java.util.Map<String, ?> values, int sequence) { this.source = source; this.kind = kind; this.sequence = sequence; id = source.optString(kind.equals("series") ? "series_id" : "stream_id"); key = account + ":" + kind + ":" + id; recent = number(values, "lastPlayed:" + key); added = Math.max(source.optLong("added"), source.optLong("last_modified")); resume = kind.equals("series") ? (Boolean.TRUE.equals(values.get("seriesActive:" + key)) ? 1 : 0) : number(values, "resume:" + key); duration = number(values, "duration:" + key); } }
    // Keeps the best LIMIT candidates; the sequence breaks ties in catalog order.
    static final class Top { final PriorityQueue<Candidate> queue; final Comparator<Candidate> order; Top(Comparator<Candidate> sort) { order = sort.thenComparingInt(item -> item.sequence); queue = new PriorityQueue<>(LIMIT, order.reversed()); } void offer(Candidate candidate) { if (queue.size() >= LIMIT) { if (order.compare(candidate, queue.peek()) >= 0) return; queue.poll(); } queue.add(candidate); } void addTo(List<Lane> lanes, String title, Map<String, Card> cards) { List<Candidate> values = new ArrayList<>(queue); values.sort(order); List<Card> out = new ArrayList<>(); for (Candidate candidate : values) try { Card card = cards.get(candidate.key); if (card == null) { card = new Card(candidate); cards.put(candidate.key, card); } out.add(card); } catch (JSONException ignored) {} if (!out.isEmpty()) lanes.add(new Lane(title, out)); } }

    private HomeCatalog() {}

    /**
     * Lets the caller filter items by kind before they are ranked.
     */
    interface Visibility { boolean allowed(String kind, JSONObject item); }
    static List<Lane> build(String account, Map<String, JSONArray[]> snapshot, SharedPreferences preferences) {
        return build(account, snapshot, preferences, (kind, item) -> true);
    }
    static List<Lane> build(String account, Map<String, JSONArray[]> snapshot, SharedPreferences preferences, Visibility visibility) {
        Map<String, ?> values = preferences.getAll();
        // Stored sets hold favorite keys and, per account, hidden and locked channel ids and
        // category ids.
        Set<String> favorites = values(values, "favorites"), hidden = values(values, "channels:" + account + ":hidden"), hiddenGroups = values(values, "channels:" + account + ":hiddenGroups"), locked = values(values, "channels:" + account + ":locked"), lockedGroups = values(values, "channels:" + account + ":lockedGroups");
        // Locked channels and groups are excluded only while a parent PIN hash is stored.
        boolean enforceLocks = values.containsKey("parentPinHash");
        // Recent and custom channel orders become rank maps, with 0 first.
        Map<String, Integer> recents = ranks(values, "recent:" + account), customOrder = ranks(values, "channels:" + account + ":order");
        Top continueWatching = new Top((a, b) -> Long.compare(b.recent, a.recent));
        // Channels absent from the custom order get Integer.MAX_VALUE and fall after ordered ones,
        // in catalog sequence.
        Top favoriteChannels = new Top(Comparator.comparingInt(c -> customOrder.getOrDefault(c.id, Integer.MAX_VALUE)));
        Top recentChannels = new Top(Comparator.comparingInt(c -> recents.getOrDefault(c.id, Integer.MAX_VALUE)));
        Top favoriteVod = new Top(Comparator.comparingInt(c -> c.sequence));
        // Sorts by newest added or modified first; the Shows ranker uses the same rule.
        Top movies = new Top((a, b) -> Long.compare(b.added, a.added));
        Top shows = new Top((a, b) -> Long.compare(b.added, a.added));
        int sequence = 0;
        // Reads the item list at index 1 of each section, and an interruption aborts with no rows.
        // Ids are de-duplicated per section, and hidden or restricted channels are skipped. Live
        // channels become candidates only when favorited or recently watched. sequence rises only
        // for created candidates, giving one catalog order across sections. Movies and series
        // always reach their newest-first lane, and they also reach Continue watching when resume
        // is above 0.
        for (String section : CatalogLoader.SECTIONS) { JSONArray[] sourceLists = snapshot.get(section); if (sourceLists == null || sourceLists.length < 2) continue; String kind = section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series"; Set<String> used = new HashSet<>(); for (int i = 0; i < sourceLists[1].length(); i++) { if (Thread.currentThread().isInterrupted()) return java.util.Collections.emptyList(); JSONObject item = sourceLists[1].optJSONObject(i); if (item == null || !visibility.allowed(kind, item)) continue; String id = item.optString(kind.equals("series") ? "series_id" : "stream_id"), group = item.optString("category_id"); if (id.isEmpty() || !used.add(id) || (kind.equals("live") && (hidden.contains(id) || hiddenGroups.contains(group) || (enforceLocks && (locked.contains(id) || lockedGroups.contains(group)))))) continue; String key = account + ":" + kind + ":" + id; if (kind.equals("live") && !(favorites.contains(key) || recents.containsKey(id))) continue; Candidate candidate = new Candidate(item, kind, account, values, sequence++); if (kind.equals("live")) { if (favorites.contains(key)) favoriteChannels.offer(candidate); if (recents.containsKey(id)) recentChannels.offer(candidate); } else { if (candidate.resume > 0) continueWatching.offer(candidate); if (favorites.contains(key)) favoriteVod.offer(candidate); (kind.equals("vod") ? movies : shows).offer(candidate); } } }
        // Lane order on Home is fixed here; the shared map makes an item shown in several lanes
        // use one Card.
        List<Lane> lanes = new ArrayList<>(); Map<String, Card> shared = new HashMap<>(); continueWatching.addTo(lanes, "Continue watching", shared); favoriteChannels.addTo(lanes, "Favorite channels", shared); recentChannels.addTo(lanes, "Recently watched channels", shared); favoriteVod.addTo(lanes, "My movies and shows", shared); movies.addTo(lanes, "Movies", shared); shows.addTo(lanes, "Shows", shared);
        // Lanes are never empty, so card 0 exists and is the newest; when it has an added time,
        // Movies becomes Recently added movies.
        for (int i = 0; i < lanes.size(); i++) if ((lanes.get(i).title.equals("Movies") || lanes.get(i).title.equals("Shows")) && lanes.get(i).cards.get(0).added > 0) lanes.set(i, new Lane("Recently added " + lanes.get(i).title.toLowerCase(Locale.ROOT), lanes.get(i).cards));
        return lanes;
    }
    /**
     * Regroups each distinct card item by _kind into TV, Movies or Shows (any other kind), leaving
     * index 0 of each pair empty.
     */
    static Map<String, JSONArray[]> snapshot(List<Lane> lanes) { Map<String, JSONArray[]> result = new HashMap<>(); Set<String> seen = new HashSet<>(); for (Lane lane : lanes) for (Card card : lane.cards) if (seen.add(card.key)) result.computeIfAbsent(card.item.optString("_kind").equals("live") ? "TV" : card.item.optString("_kind").equals("vod") ? "Movies" : "Shows", ignored -> new JSONArray[]{new JSONArray(), new JSONArray()})[1].put(card.item); return result; }
    /**
     * Writes only the item list at index 1 of each section present.
     */
    static org.json.JSONObject encode(Map<String, JSONArray[]> snapshot) { org.json.JSONObject value = new org.json.JSONObject(); try { for (String section : CatalogLoader.SECTIONS) if (snapshot.containsKey(section)) value.put(section, snapshot.get(section)[1]); } catch (JSONException ignored) {} return value; }
    /**
     * Keeps at most 120 object items across all sections in SECTIONS order, so a first section of
     * 100 leaves 20 for the rest; later sections that are present still appear, possibly empty.
     */
    static Map<String, JSONArray[]> decode(org.json.JSONObject value) { Map<String, JSONArray[]> result = new HashMap<>(); if (value == null) return result; final int maxItems = 120; int remaining = maxItems; for (String section : CatalogLoader.SECTIONS) { JSONArray source = value.optJSONArray(section); if (source == null) continue; JSONArray list = new JSONArray(); for (int i = 0; i < source.length() && remaining > 0; i++) if (source.optJSONObject(i) != null) { list.put(source.optJSONObject(i)); remaining--; } result.put(section, new JSONArray[]{new JSONArray(), list}); } return result; }
}
