/*
 * Keeps the sidebar branding, a square logo, a wide logo and a display name, taken from a JSON
 * payload, and paints it at the top of a rail whose width changes. update() decodes a logo only
 * when its source string changes, and reports whether anything visible changed so the caller knows
 * to redraw. draw() blends between the square and the wide marks according to the current width.
 * It draws text instead when a logo is missing or was rejected.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

final class SidebarBranding {
    /**
     * square and wide stay null when their source is empty or was rejected by decode. The source
     * strings record the last input, so an identical payload causes no new decoding.
     */
    final Paint image=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final TextPaint text=new TextPaint(Paint.ANTI_ALIAS_FLAG); Bitmap square,wide; String squareSource="",wideSource=""; String name="Sidekick Player";
    /**
     * A missing or blank name falls back to the default. A new source is recorded even when it
     * fails to decode, so it is not tried again until it changes. Square logos are bounded to
     * 176x176 and wide ones to 736x256; decode doubles the sample size until the image fits. For
     * example, a 1000x400 wide logo decodes at half size, as 500x200.
     */
    boolean update(JSONObject payload){String nextSquare=payload.optString("squareLogo"),nextWide=payload.optString("wideLogo"),nextName=payload.optString("name","Sidekick Player").trim();if(nextName.isEmpty())nextName="Sidekick Player";boolean changed=!name.equals(nextName);name=nextName;if(!squareSource.equals(nextSquare)){squareSource=nextSquare;square=decode(nextSquare,176,176);changed=true;}if(!wideSource.equals(nextWide)){wideSource=nextWide;wide=decode(nextWide,736,256);changed=true;}return changed;}
    // Accepts only bounded PNG/JPEG data URIs and downsamples them to the target size
    static Bitmap decode(String source,int maxWidth,int maxHeight){if(source.isEmpty()||source.length()>1_500_000||(!source.startsWith("data:image/png;base64,")&&!source.startsWith("data:image/jpeg;base64,")))return null;try{byte[] data=Base64.decode(source.substring(source.indexOf(',')+1),Base64.DEFAULT);BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,options);if(options.outWidth<=0||options.outHeight<=0||options.outWidth>8192||options.outHeight>8192||(long)options.outWidth*options.outHeight>20_000_000L)return null;options.inSampleSize=1;while(options.outWidth/options.inSampleSize>maxWidth||options.outHeight/options.inSampleSize>maxHeight)options.inSampleSize*=2;options.inJustDecodeBounds=false;return BitmapFactory.decodeByteArray(data,0,data.length,options);}catch(IllegalArgumentException error){return null;}}
    /**
     * Scales uniformly to fit inside the box and centers the result. For example, a 200x100 bitmap
     * in a 44x44 box scales by 0.22 to 44x22, drawn 11 units below the box's top.
     */
    void fitted(Canvas canvas,Bitmap bitmap,float x,float y,float width,float height,int alpha){float scale=Math.min(width/bitmap.getWidth(),height/bitmap.getHeight());float drawWidth=bitmap.getWidth()*scale,drawHeight=bitmap.getHeight()*scale;image.setAlpha(alpha);canvas.drawBitmap(bitmap,null,new RectF(x+(width-drawWidth)/2,y+(height-drawHeight)/2,x+(width+drawWidth)/2,y+(height+drawHeight)/2),image);}
    /**
     * The ellipsis width is kept at least 1, so a very narrow rail still gives ellipsize a
     * positive width.
     */
    void label(Canvas canvas,String value,float x,float y,float size,float width,int alpha){text.setColor(0xffe8eded);text.setAlpha(alpha);text.setTextSize(size);text.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));canvas.drawText(TextUtils.ellipsize(value,text,Math.max(1,width),TextUtils.TruncateAt.END).toString(),x,y,text);}
    // Cross-fades from the square logo to the wide logo as the rail expands from 72 to 220
    void draw(Canvas canvas,float width){if(width<=1)return;float expanded=Math.max(0,Math.min(1,(width-72)/148));int wideAlpha=Math.round(255*expanded),squareAlpha=255-wideAlpha;canvas.save();canvas.clipRect(0,0,width,104);if(squareAlpha>0){if(square!=null)fitted(canvas,square,14,24,44,44,squareAlpha);else label(canvas,"SP",19,53,22,44,squareAlpha);}if(wideAlpha>0){float availableWidth=Math.max(44,width-36);if(wide!=null)fitted(canvas,wide,18,14,availableWidth,64,wideAlpha);else label(canvas,name,18,55,25,availableWidth,wideAlpha);}canvas.restore();}
}
