/*
 * Turns a provider JSON guide into a start-sorted list of programs with epoch-millisecond times
 * and readable text. parse walks the epg_listings array and asks time for each start and end,
 * trying a numeric timestamp field first and then a formatted date field. It drops entries that
 * lack a positive, forward span. Title and description pass through decode, which keeps the raw
 * text unless it is valid base64 that yields printable UTF-8.
 */
package tv.firstwave.player;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

// Parses provider guide listings, their times, and their optionally base64-encoded text.
final class GuideProgram {
    /**
     * start and end are epoch milliseconds; parse only builds programs whose end is after a
     * positive start.
     */
    final long start; final long end; final String title; final String description;
    GuideProgram(long start,long end,String title,String description){this.start=start;this.end=end;this.title=title;this.description=description;}
    static long time(org.json.JSONObject item,String timestamp,String fallback){return time(item,timestamp,fallback,TimeZone.getDefault());}
    static long time(org.json.JSONObject item,String timestamp,String fallback,TimeZone zone){
        // Numbers below 100,000,000,000 are read as seconds, so 1700000000 becomes 1700000000000
        // ms; an empty or non-numeric field throws and falls through to the strict date parse, and
        // 0 means neither worked.
        try{long value=Long.parseLong(item.optString(timestamp));return value<100000000000L?value*1000:value;}
        catch(Exception ignored){}
        try{SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);format.setLenient(false);format.setTimeZone(zone);return format.parse(item.optString(fallback)).getTime();}
        catch(Exception ex){return 0;}
    }
    static String decode(String value){if(value.isEmpty())return value;try{String decoded=new String(Base64.getDecoder().decode(value),StandardCharsets.UTF_8);if(decoded.indexOf('\uFFFD')>=0)return value;for(char ch:decoded.toCharArray())if(Character.isISOControl(ch)&&ch!='\n'&&ch!='\t'&&ch!='\r')return value;return decoded;}catch(Exception ignored){return value;}}
    static List<GuideProgram> parse(org.json.JSONObject json){return parse(json,TimeZone.getDefault());}
    /**
     * The end comes from stop_timestamp, or from end_timestamp when that gives 0, and both fall
     * back to the end date field.
     */
    static List<GuideProgram> parse(org.json.JSONObject json,TimeZone zone){List<GuideProgram> programs=new ArrayList<>();org.json.JSONArray array=json.optJSONArray("epg_listings");if(array!=null)for(int i=0;i<array.length();i++){org.json.JSONObject item=array.optJSONObject(i);if(item==null)continue;long utcStart=time(item,"start_timestamp","start",zone);long utcEnd=time(item,"stop_timestamp","end",zone);if(utcEnd==0)utcEnd=time(item,"end_timestamp","end",zone);if(utcStart>0&&utcEnd>utcStart)programs.add(new GuideProgram(utcStart,utcEnd,decode(item.optString("title","Untitled program")),decode(item.optString("description"))));}programs.sort(Comparator.comparingLong(program->program.start));return programs;}
}
