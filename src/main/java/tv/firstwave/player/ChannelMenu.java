package tv.firstwave.player;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live guide's channel menu, opened by Menu, a long OK or "Channel options". It acts on the
 * playing channel in full screen, otherwise on the selected row, and on the programme shown for
 * it. Every close clears guide.channelMenu, which keeps the menu from opening twice.
 */
final class ChannelMenu extends Dialog {
    final LiveGuide guide;
    final MainActivity a;
    final JSONObject channel;
    final GuideProgram program;
    final LinearLayout panel;

    ChannelMenu(LiveGuide guide) {
        super(guide.a);
        this.guide = guide;
        a = guide.a;
        channel = guide.full ? guide.playingChannel() : guide.selected();
        program = guide.full ? guide.currentProgram(channel) : guide.selectedProgram();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        panel = a.column();
        panel.setPadding(a.dp(18), a.dp(18), a.dp(18), a.dp(16));
        panel.addView(PlayerDesign.title(a, channel.optString("name", "Channel"), 24));
        panel.addView(PlayerDesign.label(a, program == null ? "No program information"
                : program.title + " · " + guide.clock(program.start) + " – " + guide.clock(program.end), 14, PlayerDesign.MUTED));
        action("Manage channel", () -> a.channelControls.manage(channel));
        if (CatchupTv.supported(a, channel)) action("Catch-up TV", () -> guide.openCatchup(channel));
        if (RecordingUi.canRecord(a, channel)) {
            action("Record now", () -> RecordingUi.start(guide, channel));
            // Only a program that has not started can be scheduled.
            if (program != null && program.start > System.currentTimeMillis())
                action("Schedule recording", () -> RecordingSchedule.schedule(guide, channel, program));
        }
        // Saving the program and its reminder live in the program's options.
        if (program != null) action("Program options", () -> {
            try {
                SavedPrograms.show(a, SavedPrograms.item(channel, program),
                        () -> guide.openChannel(guide.id(channel), true));
            } catch (JSONException ignored) {}
        });
        if (ExternalPlayback.uri(a, channel, false) != null)
            action("Open in external player", () -> ExternalPlayback.choose(a, channel, false));
        action("Close", this::dismiss);
        setContentView(panel);
    }

    /** Each action closes the menu first. */
    void action(String label, Runnable run) {
        Button button = PlayerDesign.action(a, label, () -> { dismiss(); run.run(); });
        button.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, a.dp(44));
        layout.topMargin = a.dp(panel.getChildCount() == 2 ? 14 : 6);
        panel.addView(button, layout);
    }

    /** Window background and size are set after show(), as for the live settings menu. */
    @Override public void show() {
        super.show();
        getWindow().setBackgroundDrawable(PlayerDesign.surface(a.theme.panel(PlayerDesign.PANEL), 0));
        getWindow().setLayout(Math.min(a.dp(440), a.getResources().getDisplayMetrics().widthPixels - a.dp(40)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        panel.getChildAt(2).requestFocus();
    }

    /** Menu closes the menu it opened; Back cancels, which also ends in dismiss(). */
    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_MENU) { if (event.getRepeatCount() == 0) dismiss(); return true; }
        return super.onKeyDown(code, event);
    }

    /** In full screen, focus goes back to the overlay's Channel options button. */
    @Override public void dismiss() {
        closeImmediately();
        if (guide.full && !guide.disposed && guide.chrome != null) guide.chrome.restoreChannelOptionsFocus();
    }

    void closeImmediately() {
        if (guide.channelMenu == this) guide.channelMenu = null;
        guide.canvas.invalidate();
        super.dismiss();
    }
}
