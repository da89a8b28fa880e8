/*
 * Sorts a list of show JSON objects in place by a chosen mode. modified() parses last_modified
 * into milliseconds: 5000 becomes 5,000,000, while blank, unparseable or non-positive values give
 * 0, which sorts last under newest-first. Mode 0 sorts by that time, 1 by name ignoring case, 3 by
 * rating and 4 by added, all with missing values counting as 0.
 */
package tv.firstwave.player;

import java.util.List;

import org.json.JSONObject;

final class ShowOrder {
    /**
     * Each label's index is the mode number passed to apply; modes that apply does not handle
     * leave the list unchanged.
     */
    static final String[]LABELS={"Last modified · newest first","Name · A to Z","Playlist order","Rating · highest first","Date added · newest first"};
    // Values below 1e11 are taken as seconds and converted to milliseconds
    static long modified(JSONObject item){String value=item.optString("last_modified","").trim();try{long seconds=Long.parseLong(value);if(seconds<=0)return 0;return seconds<100000000000L?Math.multiplyExact(seconds,1000L):seconds;}catch(Exception error){return 0;}}
    // Mode 2 keeps the playlist order
    static void apply(List<JSONObject>items,int mode){if(mode==0)items.sort((left,right)->Long.compare(modified(right),modified(left)));else if(mode==1)items.sort((left,right)->left.optString("name").compareToIgnoreCase(right.optString("name")));else if(mode==3)items.sort((left,right)->Double.compare(right.optDouble("rating",0),left.optDouble("rating",0)));else if(mode==4)items.sort((left,right)->Long.compare(right.optLong("added",0),left.optLong("added",0)));}
}
