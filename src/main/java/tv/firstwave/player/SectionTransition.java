/*
 * Wraps a newly shown view and paints a snapshot of the previous screen over it, then fades the
 * snapshot out while sliding it left. The caller takes the snapshot with capture() before swapping
 * views, passes it to the constructor, then calls start(). The snapshot is dropped when the
 * animation finishes, when system animations are off, or when the view detaches.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

final class SectionTransition extends FrameLayout {
    final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    Bitmap previous; ValueAnimator animator; float fraction;
    SectionTransition(MainActivity activity,View current,Bitmap snapshot){super(activity);setBackgroundColor(0xff10171b);previous=snapshot;addView(current,new LayoutParams(-1,-1));setWillNotDraw(false);}
    /**
     * Over 200 ms the fraction goes from 0 to 1, and the snapshot is released once it reaches 1,
     * so the last frame shows only the new content.
     */
    void start(){ if(previous==null)return; if(!ValueAnimator.areAnimatorsEnabled()){previous=null;return;} animator=ValueAnimator.ofFloat(0,1);animator.setDuration(200);animator.addUpdateListener(value->{fraction=(float)value.getAnimatedValue();if(fraction>=1)previous=null;invalidate();});animator.start();}
    // The old snapshot fades and slides left over the content area, leaving the sidebar untouched
    @Override protected void dispatchDraw(Canvas canvas){super.dispatchDraw(canvas);if(previous==null)return;canvas.save();canvas.clipRect(getWidth()*220f/1280f,0,getWidth(),getHeight());paint.setAlpha(Math.round(255*(1-fraction)));float shift=-12*fraction;canvas.drawBitmap(previous,null,new RectF(shift,0,getWidth()+shift,getHeight()),paint);canvas.restore();}
    /**
     * Cancelling the animation and dropping the snapshot keeps a detached wrapper from holding the
     * bitmap or redrawing.
     */
    @Override protected void onDetachedFromWindow(){if(animator!=null)animator.cancel();previous=null;super.onDetachedFromWindow();}
    /**
     * Renders the view into a fixed 1280x720 bitmap, stretched to that size whatever the view's
     * aspect ratio; dispatchDraw later stretches it back to the wrapper's size. It returns null
     * for an unmeasured view or when memory runs out, so the transition is simply skipped.
     */
    static Bitmap capture(View view){if(view==null||view.getWidth()==0||view.getHeight()==0)return null;try{Bitmap bitmap=Bitmap.createBitmap(1280,720,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(bitmap);canvas.scale(1280f/view.getWidth(),720f/view.getHeight());view.draw(canvas);return bitmap;}catch(OutOfMemoryError error){return null;}}
}
