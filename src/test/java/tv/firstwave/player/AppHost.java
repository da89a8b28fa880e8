package tv.firstwave.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import tv.firstwave.stubs.StandIns;

/** Runs the program under Robolectric against the stand-ins: launches, waits, types and presses keys. */
final class AppHost {
    private AppHost() {}

    /** The stand-ins, back at their data file's state. */
    static void standIns() throws Exception {
        StandIns.start();
        StandIns.reset();
    }

    static <T extends MainActivity> ActivityController<T> controller(Class<T> type) {
        return Robolectric.buildActivity(type).setup();
    }

    static <T extends MainActivity> T launch(Class<T> type) { return controller(type).get(); }

    /** Runs the main looper while the app's own threads work, until done or 30 s pass. */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lets the main looper and the app's threads run for a while. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void key(Activity activity, int code) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A remote key as the window delivers it to its activity or dialog; an arrow that nothing
     * handles moves the focus, as the platform does; then a frame is laid out.
     */
    static void press(Window window, int code) {
        long now = SystemClock.uptimeMillis();
        boolean handled = window.getCallback().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        window.getCallback().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        int direction = code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        View focus = window.getDecorView().findFocus();
        View next = handled || direction == 0 || focus == null ? null : focus.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** From the live guide, moves to the sidebar by keys and opens an item (SidebarLayout index, e.g. RECORDINGS). */
    static void sidebar(MainActivity tv, int item) {
        for (int i = 0; i < 8 && tv.guide.zone != 0; i++) key(tv, KeyEvent.KEYCODE_DPAD_LEFT);
        while (tv.guide.navIndex != item) key(tv, tv.guide.navIndex < item ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    static boolean shows(Activity activity, String text) {
        for (String value : texts(activity.getWindow().getDecorView())) if (value.contains(text)) return true;
        return false;
    }

    /** Taps the shown view with exactly this text, else the first whose text contains it. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text, true);
        if (view == null) view = find(activity.getWindow().getDecorView(), text, false);
        if (view == null) fail("Nothing shows " + text + " in " + texts(activity.getWindow().getDecorView()));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) { return find(view, text, false); }

    static View find(View view, String text, boolean exact) {
        String shown = view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, exact);
            if (found != null) return found;
        }
        return null;
    }

    /** Starts the TV or phone activity and signs in with the stand-in's active account, remembered. */
    static <T extends MainActivity> T signedIn(Class<T> type) {
        T activity = launch(type);
        await("the sign-in form", () -> activity.user != null && activity.remoteConfig.started);
        activity.user.setText(StandIns.USER);
        activity.pass.setText(StandIns.PASSWORD);
        activity.remember.setChecked(true);
        activity.signIn();
        await("the signed-in session", () -> !activity.username.isEmpty());
        return activity;
    }

    /** The dialog on top, once one shows. */
    static AlertDialog dialog() {
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the dialog on top with one of its buttons. */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in and declines library preparation, so sections load from the provider itself. */
    static <T extends MainActivity> T browsing(Class<T> type) {
        T activity = signedIn(type);
        answer(AlertDialog.BUTTON_NEGATIVE);
        return activity;
    }

    /** As await, but the looper clock keeps pace with real time, so the players' own timers run. */
    static void awaitPlayback(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Registers a decoder for the AAC audio of the stand-in's streams; it decodes to silence. */
    static void audioDecoder() {
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.aac").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        ShadowMediaCodec.addDecoder("stand-in.aac", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> in.position(in.limit())));
    }

    /** Pauses and destroys the activity, so its players stop before the next test; forgets the decoders they found. */
    static void close(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnDestroy(activity);
        shadowOf(Looper.getMainLooper()).idle();
        MediaCodecUtil.clearDecoderInfoCache();
    }
}
