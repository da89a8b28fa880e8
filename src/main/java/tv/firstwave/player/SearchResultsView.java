/*
 * Draws a D-pad driven search results screen from the results held by a GlobalSearch, and moves a
 * focus through it. changed() rebuilds one row per non-empty section, in the fixed order Movies,
 * Shows, Programs, TV, and also splits Programs by channel. onKeyDown updates the focus fields,
 * and onDraw reads them to paint the rows, which scroll vertically by an animated offset. When
 * there are no results and the query is blank, the same key and draw paths instead list recent
 * searches and pick from them. selected() turns the shared focus state into an index that open(),
 * search.results and search.programs all take.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class SearchResultsView extends View {
    /**
     * groups and rows are parallel lists: rows.get(i) holds the result indices of section
     * groups.get(i). positions stores the selected tile per section name, so returning to a row
     * restores its place. channels holds the Programs indices split by stream_id. offset is the
     * vertical scroll in virtual units, 375 per group.
     */
    final GlobalSearch search; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final TextPaint text=new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final List<String> groups=new ArrayList<>(); final List<List<Integer>> rows=new ArrayList<>(); final Map<String,Integer> positions=new HashMap<>(); int group=0,channel=0,airing=0,historyIndex; boolean channelFocus=false; float offset=0; ValueAnimator animation; final List<List<Integer>> channels=new ArrayList<>();
    /**
     * BG and PANEL start with built-in colors, but applyAppearance in the constructor replaces
     * them at once. The view is made focusable so that it receives D-pad key events.
     */
    int BG=0xff10171b,PANEL=0xff263139; static final int WHITE=0xffe8eded,MUTED=0xff99a6a3; SearchResultsView(GlobalSearch search){super(search.activity);this.search=search;setFocusable(true);setFocusableInTouchMode(true);applyAppearance();}
    /**
     * Cancelling the scroll animation stops its update listener from invalidating a view that is
     * no longer attached.
     */
    @Override protected void onDetachedFromWindow(){ if(animation!=null)animation.cancel(); super.onDetachedFromWindow();}
    /**
     * Resets all focus and scroll state, then collects the result indices of each section in their
     * order in search.results. Sections with no matches get no row, so a group index names a
     * different section depending on the data.
     */
    void changed(){if(animation!=null)animation.cancel();groups.clear();rows.clear();positions.clear();channels.clear();group=0;channel=0;airing=0;offset=0;channelFocus=false;for(String section:new String[]{"Movies","Shows","Programs","TV"}){List<Integer>ids=new ArrayList<>();for(int index=0;index<search.results.size();index++)if(search.resultSections.get(index).equals(section))ids.add(index);if(!ids.isEmpty()){groups.add(section);rows.add(ids);}}
        // Programs are also grouped per channel, keeping the order in which channels first appear
        LinkedHashMap<String,List<Integer>>channelRows=new LinkedHashMap<>();for(int index=0;index<search.results.size();index++)if(search.resultSections.get(index).equals("Programs"))channelRows.computeIfAbsent(search.results.get(index).optString("stream_id"),ignored->new ArrayList<>()).add(index);channels.addAll(channelRows.values());invalidate();
    }
    /**
     * The channel is clamped to the last one, so a stale channel value still yields a schedule;
     * with no programs this returns an empty list.
     */
    List<Integer>schedule(){return channels.isEmpty()?Collections.emptyList():channels.get(Math.min(channel,channels.size()-1));}
    /**
     * Returns -1 when there are no rows. Otherwise the remembered position is clamped to the row
     * length; for example, a stored position 9 in a four-tile row resolves to the fourth tile.
     */
    int selected(){if(groups.isEmpty())return -1;if(groups.get(group).equals("Programs"))return schedule().get(Math.min(airing,schedule().size()-1));List<Integer>row=rows.get(group);return row.get(Math.min(row.size()-1,positions.getOrDefault(groups.get(group),0)));
    }
    /**
     * Moving up from the first row hands focus back to the search field; moving down from the last
     * row does nothing. Otherwise the scroll animates for 180 ms from the current offset, not from
     * the old row's resting place, so an interrupted scroll continues smoothly. For example,
     * reaching group 2 scrolls to 750. Entering a row always starts on the airings list, not the
     * channel column.
     */
    void moveGroup(int direction){int target=Math.max(0,Math.min(groups.size()-1,group+direction));if(target==group){if(direction<0)search.input.requestFocus();return;}group=target;channelFocus=false;if(animation!=null)animation.cancel();animation=ValueAnimator.ofFloat(offset,group*375f);animation.setDuration(180);animation.addUpdateListener(value->{offset=(float)value.getAnimatedValue();invalidate();});animation.start();
    }
    // Without results and with an empty query, the keys browse the recent searches
    @Override public boolean onKeyDown(int keyCode,KeyEvent event){if(groups.isEmpty()){List<String>history=search.history();if(!search.input.getText().toString().trim().isEmpty()||history.isEmpty())return super.onKeyDown(keyCode,event);if(keyCode==KeyEvent.KEYCODE_DPAD_UP){if(historyIndex==0)search.input.requestFocus();else historyIndex--;invalidate();return true;}if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){historyIndex=Math.min(history.size()-1,historyIndex+1);invalidate();return true;}if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER){search.input.setText(history.get(Math.min(historyIndex,history.size()-1)));search.search();invalidate();return true;}return super.onKeyDown(keyCode,event);}
        // OK with the channel column focused only moves focus to the airings; in every other case
        // it opens selected(). In Programs, left focuses the channel column and right focuses the
        // airings. Up and down on channels change channel, reset the airing to 0 and leave the row
        // past either end. On airings they flow across channels: Up at airing 0 of channel 2 lands
        // on channel 1's last airing, and Down past the last channel's last airing moves to the
        // next row. In other rows, left and right step within the row, clamped and stored per
        // section.
        int right=keyCode==KeyEvent.KEYCODE_DPAD_RIGHT?1:keyCode==KeyEvent.KEYCODE_DPAD_LEFT?-1:0;int down=keyCode==KeyEvent.KEYCODE_DPAD_DOWN?1:keyCode==KeyEvent.KEYCODE_DPAD_UP?-1:0;if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER){if(groups.get(group).equals("Programs")&&channelFocus)channelFocus=false;else search.open(selected());invalidate();return true;}if(groups.get(group).equals("Programs")){if(right!=0)channelFocus=right<0;if(down!=0){if(channelFocus){int next=channel+down;if(next<0||next>=channels.size())moveGroup(down);else{channel=next;airing=0;}}else{int next=airing+down;if(next<0){if(channel>0){channel--;airing=schedule().size()-1;}else moveGroup(-1);}else if(next<schedule().size())airing=next;else if(channel+1<channels.size()){channel++;airing=0;}else moveGroup(1);}}}else{if(right!=0){String name=groups.get(group);positions.put(name,Math.max(0,Math.min(rows.get(group).size()-1,positions.getOrDefault(name,0)+right)));}if(down!=0)moveGroup(down);}
        // Only arrow keys are consumed here; any other key falls through to the default handling.
        if(right!=0||down!=0){invalidate();return true;}return super.onKeyDown(keyCode,event);
    }
    /**
     * Colors are read from the activity on every call, so calling this again repaints with the
     * activity's current theme.
     */
    void applyAppearance(){BG=search.activity.bg;PANEL=search.activity.theme.row;setBackgroundColor(BG);invalidate();}
    void box(Canvas canvas,float x,float y,float width,float height,int color,float radius){paint.setColor(color);paint.setStyle(Paint.Style.FILL);canvas.drawRoundRect(x,y,x+width,y+height,radius,radius,paint);}
    /**
     * Text is ellipsized to the width and also clipped to a band from size+4 above the baseline to
     * 5 below it, so glyphs never spill outside the given box.
     */
    void label(Canvas canvas,String value,float x,float y,float size,int color,float width,boolean bold){text.setColor(color);text.setTextSize(size);text.setTypeface(Typeface.create(bold?"sans-serif-medium":"sans-serif",Typeface.NORMAL));canvas.save();canvas.clipRect(x,y-size-4,x+width,y+5);canvas.drawText(TextUtils.ellipsize(value,text,width,TextUtils.TruncateAt.END).toString(),x,y,text);canvas.restore();}
    /**
     * Wraps the text at the given width and caps it at the given number of lines, ending with an
     * ellipsis. It always uses 20-unit muted text, and the top-left corner of the block sits at
     * (x, y).
     */
    void paragraph(Canvas canvas,String value,float x,float y,float width,int lines){text.setTextSize(20);text.setColor(MUTED);text.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));StaticLayout layout=StaticLayout.Builder.obtain(value,0,value.length(),text,(int)width).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build();canvas.save();canvas.translate(x,y);layout.draw(canvas);canvas.restore();}
    // Posters fill their tile (cropped), channel logos fit inside it
    void artwork(Canvas canvas,JSONObject item,float x,float y,float width,float height,boolean poster){String url=item.optString("stream_icon",item.optString("cover",""));Bitmap bitmap=search.art.get(url);if(bitmap==null){search.art.request(url,()->invalidate());box(canvas,x,y,width,height,PANEL,6);label(canvas,poster?"SP":"TV",x+15,y+height/2,32,MUTED,width-30,true);return;}canvas.save();Path clip=new Path();clip.addRoundRect(new RectF(x,y,x+width,y+height),7,7,Path.Direction.CW);canvas.clipPath(clip);float scale=poster?Math.max(width/bitmap.getWidth(),height/bitmap.getHeight()):Math.min(width/bitmap.getWidth(),height/bitmap.getHeight());float drawnWidth=bitmap.getWidth()*scale,drawnHeight=bitmap.getHeight()*scale;canvas.drawBitmap(bitmap,null,new RectF(x+(width-drawnWidth)/2,y+(height-drawnHeight)/2,x+(width+drawnWidth)/2,y+(height+drawnHeight)/2),paint);canvas.restore();}
    // Everything is laid out on a 1280x580 virtual canvas
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.scale(getWidth()/1280f,getHeight()/580f);canvas.drawColor(BG);
        // The prompt appears only when the query is blank; a typed query with no results leaves
        // just the background. The history shows up to six entries, starting four before
        // historyIndex. For example, historyIndex 7 shows entries 3 to 8 with the focused one in
        // fifth place. The highlight appears only while this view has focus.
        if(groups.isEmpty()){if(search.input.getText().toString().trim().isEmpty()){label(canvas,"Find something to watch",32,63,30,WHITE,1200,true);label(canvas,"Search your provider’s movies, shows, live channels and TV guide.",32,104,21,MUTED,1200,false);List<String>history=search.history();if(!history.isEmpty()){label(canvas,"RECENT SEARCHES",32,161,17,search.activity.accent,1100,true);int start=Math.max(0,historyIndex-4);for(int index=start;index<Math.min(history.size(),start+6);index++){float y=185+(index-start)*55;boolean focused=hasFocus()&&index==historyIndex;box(canvas,32,y,850,47,focused?search.activity.accent:PANEL,7);label(canvas,history.get(index),50,y+31,22,focused?BG:WHITE,815,false);}}}
        // This restore balances the save and scale at the top of onDraw before the early return.
        canvas.restore();return;}
        // The previous row's section name is shown at the top as a hint of what lies above.
        if(group>0)label(canvas,groups.get(group-1),32,20,18,MUTED,1200,false);
        // Rows sit 375 units apart, shifted by offset, and any row lying wholly outside the
        // 580-unit height is skipped. Each row shows a window of up to seven tiles, 181 units
        // apart, starting five before its selected tile; for example, selection 8 shows tiles 3 to
        // 9. TV tiles fit their logos, while other sections crop posters. Rows that are not
        // selected get a translucent dark overlay, and the rating badge is drawn only when a
        // rating is present.
        for(int rowIndex=0;rowIndex<groups.size();rowIndex++){float top=55+rowIndex*375-offset;if(top>580||top+340<0)continue;boolean selectedGroup=rowIndex==group;String name=groups.get(rowIndex);label(canvas,(name.equals("TV")?"Live TV channels":name.equals("Programs")?"TV programs":name)+" · "+rows.get(rowIndex).size(),32,top,22,selectedGroup?search.activity.accent:MUTED,1200,true);float rowTop=top+30;if(name.equals("Programs")){drawPrograms(canvas,top+28,selectedGroup);continue;}List<Integer>row=rows.get(rowIndex);int selectedInRow=positions.getOrDefault(name,0);int first=Math.max(0,selectedInRow-5);for(int index=first;index<Math.min(first+7,row.size());index++){JSONObject result=search.results.get(row.get(index));float x=32+(index-first)*181,y=rowTop,tileWidth=166,posterHeight=250,width=tileWidth,height=288;boolean selected=selectedGroup&&index==selectedInRow;box(canvas,x-2,y-2,tileWidth+4,height+4,selected&&hasFocus()?search.activity.accent:PANEL,12);artwork(canvas,result,x,y,tileWidth,posterHeight,!name.equals("TV"));String rating=result.optString("rating");if(!rating.isEmpty()){box(canvas,x+8,y+posterHeight-30,46,25,0xff009ed6,4);label(canvas,rating,x+12,y+posterHeight-10,19,WHITE,38,false);}box(canvas,x,y+posterHeight,tileWidth,38,selected&&hasFocus()?search.activity.accent:PANEL,0);label(canvas,result.optString("name"),x+8,y+posterHeight+26,18,selected&&hasFocus()?BG:WHITE,width-16,false);if(!selectedGroup)box(canvas,x,y,width,height,0x65000000,8);}}
        canvas.restore();}
    // Channel column, the selected channel's airings, and a detail panel for the selected airing
    void drawPrograms(Canvas canvas,float y,boolean selectedGroup){if(channels.isEmpty())return;int firstChannel=Math.max(0,channel-2);for(int index=firstChannel;index<Math.min(firstChannel+3,channels.size());index++){JSONObject item=search.results.get(channels.get(index).get(0));float top=y+(index-firstChannel)*112;box(canvas,32,top,160,105,selectedGroup&&channelFocus&&index==channel?0xff526966:PANEL,8);if(index==channel){paint.setColor(WHITE);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);canvas.drawRoundRect(32,top,192,top+105,8,8,paint);paint.setStyle(Paint.Style.FILL);}artwork(canvas,item,42,top+5,140,60,false);label(canvas,item.optString("name"),42,top+91,16,WHITE,140,false);}
        // Up to four airings are listed, 78 units apart, starting two before the selected one. The
        // highlight requires the Programs row to be selected, the airings (not the channel column)
        // to be focused, and the view to have focus.
        List<Integer>programs=schedule();int firstProgram=Math.max(0,airing-2);for(int index=firstProgram;index<Math.min(firstProgram+4,programs.size());index++){JSONObject program=search.programs.get(programs.get(index));float top=y+(index-firstProgram)*78,width=550;boolean selected=selectedGroup&&!channelFocus&&index==airing;box(canvas,220,top,width,72,selected&&hasFocus()?search.activity.accent:BG,7);label(canvas,program.optString("title"),236,top+28,21,selected&&hasFocus()?BG:WHITE,width-32,false);label(canvas,search.time(program),236,top+55,17,selected&&hasFocus()?BG:MUTED,width-32,false);}
        // The detail panel always describes the airing at the airing index of the current
        // schedule, whatever part of the row is focused. It falls back to placeholder text when
        // there is no description.
        JSONObject selected=search.programs.get(programs.get(airing));float x=800;box(canvas,x,y,445,326,PANEL,10);label(canvas,selected.optString("title"),x+20,y+36,24,WHITE,400,true);label(canvas,search.time(selected),x+20,y+70,17,MUTED,400,false);paragraph(canvas,selected.optString("description","No description available"),x+20,y+90,400,7);label(canvas,"OK  Watch, save or set a reminder",x+20,y+308,17,search.activity.accent,400,false);}
}
