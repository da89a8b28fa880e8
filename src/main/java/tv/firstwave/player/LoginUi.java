/*
 * Builds the activity's sign-in screens in code: a standalone provider screen and the full
 * username and password form. On a MobileActivity both screens hand off to that class's own
 * builders. Otherwise they rebuild the activity root through base() and lay out a shell with a
 * branding column beside a scrollable body. The widgets created here (user, pass, remember,
 * signInButton, status, loginLogo) are stored on the activity's fields, and field() builds each
 * labelled input for either kind.
 */
package tv.firstwave.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class LoginUi {
/**
 * Returns the column that callers fill with buttons. The shell takes all remaining height using
 * zero height and weight 1. The brand column (weight 1) sits beside the scroll area (weight 1.1),
 * so the body column is slightly wider. Here -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
 */
static LinearLayout accessBody(MainActivity activity, String title, String subtitle) {
if (activity instanceof MobileActivity) {
return ((MobileActivity) activity).accessForm(title, subtitle);
}
activity.base();
activity.root.setPadding(activity.dp(32), activity.dp(22), activity.dp(32), activity.dp(22));
activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFF162E32, 0xFF0C191F, 0xFF080E13}));
LinearLayout shell = new LinearLayout(activity);
shell.setGravity(Gravity.CENTER_VERTICAL);
activity.root.addView(shell, new LinearLayout.LayoutParams(-1, 0, 1));
LinearLayout brand = activity.column();
brand.setPadding(0, 0, activity.dp(24), 0);
shell.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
brand.addView(activity.text("SIDEKICK PLAYER", 13, activity.accent));
brand.addView(activity.text(title, 29, 0xFFFFFFFF));
brand.addView(activity.text(subtitle, 16, activity.muted));
ScrollView scroll = new ScrollView(activity);
shell.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1.1f));
// Fill viewport lets the body's vertical centering apply even when its content is shorter than the
// screen.
scroll.setFillViewport(true);
LinearLayout body = activity.column();
body.setGravity(Gravity.CENTER_VERTICAL);
body.setPadding(activity.dp(4), 0, activity.dp(4), 0);
scroll.addView(body);
return body;
}

static void standalone(MainActivity activity) {
// This screen has no sign-in form, so the credential widget fields are set to null.
activity.user = null; activity.pass = null; activity.remember = null; activity.signInButton = null;
LinearLayout body = accessBody(activity, "Bring your TV together.", "Your Sidekick activation covers the player. Connect your own streaming account or playlist.");
// Opening the playlist editor with null for a new entry is wrapped in appAccess.ensure.
Button access = activity.button("Add your provider", () -> activity.appAccess.ensure(() -> activity.playlistManager.edit(null)));
body.addView(access);
body.addView(activity.button("Saved playlists", () -> activity.playlistManager.chooseSaved()));
// The drawer is stored as the activity's settings dialog and shown before appAccess fills it with
// its settings.
body.addView(activity.button("App access", () -> { SettingsDrawer drawer = new SettingsDrawer(activity); activity.settingsDialog = drawer; drawer.show(); activity.appAccess.settings(drawer); }));
// After a new access choice the login screen is rebuilt, and the saved login is restored only when
// standalone is not selected.
body.addView(activity.button("Change access choice", () -> activity.appAccess.choices(() -> {
activity.login();
if (!activity.appAccess.standaloneSelected()) activity.restoreLogin();
})));
activity.status = activity.text("", 14, activity.muted); body.addView(activity.status);
// Focusable in touch mode, so the focus request also takes effect on touch devices.
access.setFocusableInTouchMode(true); access.requestFocus();
}

static void build(MainActivity activity) {
if (activity instanceof MobileActivity) { ((MobileActivity) activity).buildLogin(); return; }
activity.base();
activity.root.setPadding(activity.dp(46), activity.dp(22), activity.dp(46), activity.dp(16));
activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFF162E32, 0xFF0C191F, 0xFF080E13}));
LinearLayout shell = new LinearLayout(activity);
shell.setGravity(Gravity.CENTER_VERTICAL);
activity.root.addView(shell, new LinearLayout.LayoutParams(-1, 0, 1));

LinearLayout brand = activity.column(); brand.setPadding(0, activity.dp(12), activity.dp(38), activity.dp(16));
shell.addView(brand, new LinearLayout.LayoutParams(0, -2, 1.1f));
// The logo comes from the config's "wideLogo" value and is drawn at the top-left of a fixed 210 ×
// 52dp box.
activity.loginLogo = new ImageView(activity); activity.loginLogo.setScaleType(ImageView.ScaleType.FIT_START); activity.loginLogo.setAdjustViewBounds(true); brand.addView(activity.loginLogo, new LinearLayout.LayoutParams(activity.dp(210), activity.dp(52))); activity.setImage(activity.loginLogo, activity.config.optString("wideLogo"));
TextView productName = PlayerDesign.title(activity, activity.config.optString("name", "Sidekick Player"), 24);
productName.setPadding(0, activity.dp(8), 0, activity.dp(22));
brand.addView(productName);
TextView eyebrow = PlayerDesign.label(activity, "MAKE YOURSELF AT HOME", 11, activity.accent);
eyebrow.setLetterSpacing(0.16f); brand.addView(eyebrow);
TextView title = PlayerDesign.title(activity, "Your next great\nwatch starts here.", 35);
title.setLineSpacing(activity.dp(2), 1f); title.setPadding(0, activity.dp(12), 0, activity.dp(16)); brand.addView(title);
TextView subtitle = PlayerDesign.label(activity, "Live moments. Movie nights.\nOne more episode.", 17, 0xFFAFBFBD);
subtitle.setLineSpacing(activity.dp(6), 1f); brand.addView(subtitle);
TextView highlights = PlayerDesign.label(activity, "LIVE TV     /     MOVIES     /     SERIES", 11, activity.accent);
highlights.setPadding(0, activity.dp(28), 0, 0); brand.addView(highlights);

// The scroll area wraps its content, so the sign-in card keeps its natural height within the
// centred shell.
ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.setClipToPadding(false); scroll.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(6));
shell.addView(scroll, new LinearLayout.LayoutParams(0, -2, 1.0f));
LinearLayout sign = activity.column(); sign.setPadding(activity.dp(24), activity.dp(20), activity.dp(24), activity.dp(18));
sign.setBackground(PlayerDesign.surface(0xF015242B, 0xFF2B4449)); scroll.addView(sign);
sign.addView(PlayerDesign.title(activity, "Welcome to your screen", 23));
TextView signIntro = PlayerDesign.label(activity, "Sign in with your service username and password.", 13, 0xFFAFBFBD);
signIntro.setPadding(0, activity.dp(6), 0, activity.dp(14)); sign.addView(signIntro);
// Disabling state saving keeps the password text out of the view's saved instance state. The
// username field's Next action moves focus straight to the password field.
activity.user = field(activity, sign, "Username", false); activity.pass = field(activity, sign, "Password", true);
activity.pass.setSaveEnabled(false); activity.user.setImeOptions(EditorInfo.IME_ACTION_NEXT); activity.pass.setImeOptions(EditorInfo.IME_ACTION_NEXT);
activity.user.setOnEditorActionListener((view, actionId, event) -> { if (actionId == EditorInfo.IME_ACTION_NEXT) { activity.pass.requestFocus(); return true; } return false; });
LinearLayout options = new LinearLayout(activity); options.setGravity(Gravity.CENTER_VERTICAL); sign.addView(options);
activity.remember = new CheckBox(activity); activity.remember.setId(View.generateViewId()); activity.remember.setText(R.string.ui_remember_me); activity.remember.setTextSize(12); activity.remember.setTextColor(0xFFF2F6F5);
activity.remember.setButtonTintList(ColorStateList.valueOf(activity.accent)); options.addView(activity.remember, new LinearLayout.LayoutParams(0, activity.dp(40), 1f));
CheckBox reveal = new CheckBox(activity); reveal.setId(View.generateViewId()); reveal.setText(R.string.ui_show_password); reveal.setTextSize(12); reveal.setTextColor(0xFFAFBFBD);
reveal.setButtonTintList(ColorStateList.valueOf(activity.accent)); reveal.setContentDescription("Show password on this screen"); options.addView(reveal, new LinearLayout.LayoutParams(-2, activity.dp(40)));
// A null transformation shows the password as plain text. The cursor is moved back to the end
// after each toggle.
reveal.setOnCheckedChangeListener((value, shown) -> { activity.pass.setTransformationMethod(shown ? null : PasswordTransformationMethod.getInstance()); activity.pass.setSelection(activity.pass.length()); });
activity.signInButton = PlayerDesign.action(activity, "Sign in  →", activity::signIn); activity.signInButton.setId(View.generateViewId()); activity.signInButton.setTextColor(0xFF080E11); activity.signInButton.setBackground(PlayerDesign.surface(activity.accent, 0));
activity.signInButton.setOnFocusChangeListener((view, focused) -> activity.signInButton.setBackground(PlayerDesign.surface(focused ? 0xFFF2F6F5 : activity.accent, focused ? 0xFFF2F6F5 : 0)));
sign.addView(activity.signInButton, new LinearLayout.LayoutParams(-1, activity.dp(46)));
// Sets an explicit focus path for remote navigation: password down to Remember me, across to Show
// password, and down from either checkbox to Sign in.
activity.pass.setNextFocusDownId(activity.remember.getId()); activity.remember.setNextFocusRightId(reveal.getId()); reveal.setNextFocusLeftId(activity.remember.getId());
activity.remember.setNextFocusDownId(activity.signInButton.getId()); reveal.setNextFocusDownId(activity.signInButton.getId());

// Next or Done on the password field hides the keyboard and clears focus. The focus move to
// Remember me is posted so it runs after the current event finishes.
activity.pass.setOnEditorActionListener((view, actionId, event) -> {
if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE) return false;
InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(activity.pass.getWindowToken(), 0); activity.pass.clearFocus();
activity.remember.post(() -> { activity.remember.setFocusableInTouchMode(true); activity.remember.requestFocus(); }); return true;
});
// Provider, saved playlist and demo options are left out entirely when the activity is managed
// only.
if (!activity.managedOnly()) {
sign.addView(activity.button("Add your own provider", () -> activity.channelControls.gate(() -> {
// When app access exists but is not yet allowed, adding a playlist waits for ensure to pass.
if (activity.appAccess != null && !activity.appAccess.allowed()) activity.appAccess.ensure(activity.playlistManager::add); else activity.playlistManager.add();
})));
sign.addView(activity.button("Saved playlists", () -> activity.channelControls.gate(activity.playlistManager::chooseSaved)));
// The demo is offered only when app access is absent or not required. It enters with empty
// credentials on the TV section.
if (activity.appAccess == null || !activity.appAccess.required()) sign.addView(activity.button("Explore demo", () -> { activity.demo = true; activity.username = ""; activity.password = ""; activity.section = "TV"; activity.shell(); activity.loadSection(); }));
}
TextView help = PlayerDesign.label(activity, "Need your login details? Contact your service provider.", 11, 0xFFAFBFBD); help.setPadding(0, activity.dp(12), 0, 0); sign.addView(help);
// The status line is added to the root below the shell, outside the card. As a polite live region,
// its updates are announced by screen readers.
activity.status = PlayerDesign.label(activity, "Connecting to your service…", 12, 0xFFAFBFBD); activity.status.setPadding(0, activity.dp(6), 0, 0); activity.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); activity.root.addView(activity.status);
if (!activity.config.optString("loginBackground").isEmpty()) {
// With a login background configured, the root is shown over a centre-cropped image inside a
// FrameLayout, and the root's translucent dark colour dims the image.
FrameLayout frame = new FrameLayout(activity); ImageView background = new ImageView(activity); background.setScaleType(ImageView.ScaleType.CENTER_CROP); frame.addView(background, new FrameLayout.LayoutParams(-1, -1)); activity.setImage(background, activity.config.optString("loginBackground")); activity.root.setBackgroundColor(0xDE080E13); activity.setContentView(frame); frame.addView(activity.root, new FrameLayout.LayoutParams(-1, -1));
}
if (activity.appAccess != null && activity.appAccess.standaloneEnabled()) {
// Choosing this route rebuilds the login screen and then restores saved playlists.
sign.addView(activity.button("Use my own provider", () -> activity.appAccess.chooseRoute(true, () -> { activity.login(); activity.playlistManager.restore(); })));
}
activity.user.requestFocus();
}

/**
 * The label is bound to the input with setLabelFor for accessibility. Password fields use the
 * password input variation, and username fields turn off suggestions. The border switches to the
 * accent colour while focused. Height is 48dp on MobileActivity and 43dp otherwise.
 */
static EditText field(MainActivity activity, LinearLayout parent, String label, boolean password) {
TextView name = PlayerDesign.label(activity, label, 12, 0xFFAFBFBD); name.setPadding(0, activity.dp(4), 0, activity.dp(5)); parent.addView(name);
EditText edit = new EditText(activity); edit.setId(View.generateViewId()); name.setLabelFor(edit.getId()); edit.setSingleLine(); edit.setTextSize(16); edit.setTextColor(0xFFF2F6F5);
edit.setHintTextColor(0xFF7E9697); edit.setHint(password ? "Enter your password" : "Enter your username");
edit.setPadding(activity.dp(13), 0, activity.dp(13), 0);
edit.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
edit.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
edit.setBackground(PlayerDesign.surface(0xFF0C171D, 0xFF31464C)); edit.setOnFocusChangeListener((view, focused) -> edit.setBackground(PlayerDesign.surface(0xFF0C171D, focused ? activity.accent : 0xFF31464C)));
LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, activity.dp(activity instanceof MobileActivity ? 48 : 43)); layout.bottomMargin = activity.dp(5); parent.addView(edit, layout);
return edit;
}
}
