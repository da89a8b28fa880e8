/*
 * Gates app use behind a device activation lease issued by a server, and behind the customer's
 * choice between the service route and a standalone provider route. ensure and verify decide
 * whether to run a continuation, show a choice, connection or activation screen, or contact the
 * portal. accept checks each server lease and saves it through Store, encrypted in
 * SharedPreferences, before updating memory. allowed lets the app keep working offline until the
 * lease's offline window or expiry passes. A main-thread Handler rechecks every 30 seconds in the
 * foreground; network work runs on a.io, and results return through a.ui, filtered by a request
 * ticket.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class AppAccess {
    /**
     * Abstraction over the portal call, so tests can supply responses in place of the static post;
     * token is empty when no Authorization header should be sent.
     */
    interface Transport { JSONObject send(String path, JSONObject body, String token) throws Exception; }
    /**
     * Marks server refusals (HTTP 401, 403 or 409) whose message comes from the server and is
     * shown to the user verbatim, unlike other IO failures.
     */
    static final class Rejected extends IOException { Rejected(String message) { super(message); } }
    /**
     * Persists the device id, the encrypted lease record under "lease", the "denied" flag and the
     * route choice in one SharedPreferences file.
     */
    static final class Store {
        final SharedPreferences prefs; final CredentialStore.Cryptography crypto;
        Store(SharedPreferences prefs, CredentialStore.Cryptography crypto) { this.prefs = prefs; this.crypto = crypto; }
        /**
         * Creates a random UUID on first use and requires the commit to succeed, so the same id is
         * sent on every later activation.
         */
        String deviceId() { String value = prefs.getString("device", ""); if (value.isEmpty()) { value = UUID.randomUUID().toString(); if (!prefs.edit().putString("device", value).commit()) throw new IllegalStateException(); } return value; }
        /**
         * A set denied flag keeps the token but drops the lease and zeroes checkedWall, so
         * validOffline fails and a fresh online check is needed before access is allowed again.
         */
        JSONObject load() throws Exception { String old = prefs.getString("lease", ""); JSONObject value = old.isEmpty() ? new JSONObject() : new JSONObject(new String(crypto.decrypt(Base64.decode(old, Base64.NO_WRAP)), StandardCharsets.UTF_8)); if (value.length() > 0 && prefs.getBoolean("denied", false)) { value.remove("lease"); value.put("checkedWall", 0); } return value; }
        /**
         * Saving a new lease also clears the denied flag in the same commit; a failed commit
         * throws so accept leaves in-memory state untouched.
         */
        void save(JSONObject value) throws Exception { String encoded = Base64.encodeToString(crypto.encrypt(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP); if (!prefs.edit().putString("lease", encoded).remove("denied").commit()) throw new IOException(); }
        /**
         * Only flags the stored lease as denied; the encrypted record stays until save or clear
         * replaces it.
         */
        void deny() { prefs.edit().putBoolean("denied", true).commit(); }
        /**
         * Removes the lease record, token included, and sets denied so any leftover state is
         * treated as refused.
         */
        void clear() { prefs.edit().remove("lease").putBoolean("denied", true).commit(); }
    }
    final MainActivity a; final Store store; final boolean customerBuild; final Transport transport;
    JSONObject lease = new JSONObject(); String token = "";
    /**
     * screen is true while any access screen (choice, activation or connection) is shown and
     * suppresses the periodic check; checking stops overlapping network calls.
     */
    Runnable afterActivation; boolean screen, choiceScreen, checking, policyKnown;
    /**
     * request is the ticket counter that lets stale responses be ignored; checkedWall and
     * checkedElapsed are the wall-clock and elapsedRealtime milliseconds of the last accepted
     * lease.
     */
    int request; long checkedWall, checkedElapsed;
    final Handler monitor = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself only while the activity is alive and in the foreground, so the 30-second
     * loop stops by itself otherwise.
     */
    final Runnable tick = new Runnable() { @Override public void run() { if (a.alive && a.foreground) { checkWhileOpen(); monitor.postDelayed(this, 30_000L); } } };
    AppAccess(MainActivity activity) { this(activity, new Store(activity.getSharedPreferences("app_access", MainActivity.MODE_PRIVATE), new CredentialStore.DeviceCryptography())); }
    /**
     * customerBuild is true whenever the portal base address is non-empty, and the default
     * transport posts to that address.
     */
    AppAccess(MainActivity activity, Store store) { this(activity, store, !"https://portal.example/apps".isEmpty(), AppAccess::post); }
    /**
     * policyKnown is true when no portal is configured or a "config" entry is already cached; any
     * load or decrypt failure leaves an empty token and lease, which later forces activation.
     */
    AppAccess(MainActivity activity, Store store, boolean customerBuild, Transport transport) { a = activity; this.store = store; this.customerBuild = customerBuild; this.transport = transport; policyKnown = "https://portal.example/apps".isEmpty() || activity.prefs.contains("config"); try { JSONObject value = store.load(); token = value.optString("token"); lease = value.optJSONObject("lease"); if (lease == null) lease = new JSONObject(); checkedWall = value.optLong("checkedWall"); checkedElapsed = value.optLong("checkedElapsed"); } catch (Exception ignored) { } }
    /**
     * managedOnly must be a real JSON boolean true (a string "true" does not count) and serverUrl
     * must pass ProviderMigration.validAddress.
     */
    static boolean providerLoginOnly(JSONObject config) { return Boolean.TRUE.equals(config.opt("managedOnly")) && ProviderMigration.validAddress(config.optString("serverUrl")); }
    /**
     * Provider-login-only configs skip activation entirely; otherwise it is needed for customer
     * builds or when accessRequired is set.
     */
    static boolean requiresActivation(JSONObject config, boolean customerBuild) { return !providerLoginOnly(config) && (customerBuild || config.optBoolean("accessRequired", false)); }
    /**
     * cancelCheck bumps the ticket so in-flight replies are dropped. && binds tighter than ||, so
     * a code is valid when it is 20 to 128 characters long, or matches the short form of two
     * groups of four letters or digits with an optional dash or space, such as "abcd-efgh",
     * excluding I, O, 0 and 1.
     */
    void cancelCheck() { request++; checking = false; } static boolean validActivationCode(String value) { return value != null && value.length() >= 20 && value.length() <= 128 || value != null && value.matches("(?i)[A-HJ-NP-Z2-9]{4}[- ]?[A-HJ-NP-Z2-9]{4}"); }
    boolean customerBuild() { return customerBuild; } boolean standaloneEnabled() { return a.config.optBoolean("standaloneEnabled", false); }
    boolean standaloneSelected() { return "standalone".equals(store.prefs.getString("customerRoute", "service")); }
    /**
     * Managed-only applies unless standalone is both enabled and selected by the user.
     */
    static boolean effectiveManagedOnly(JSONObject config, boolean standaloneSelected) { return config.optBoolean("managedOnly", false) && (!config.optBoolean("standaloneEnabled", false) || !standaloneSelected); }
    boolean providerMode() { return !standaloneSelected() && providerLoginOnly(a.config); }
    boolean required() { return standaloneSelected() || requiresActivation(a.config, customerBuild()); }
    /**
     * The choice screen is offered only once: when standalone is enabled, no route has been saved
     * and no credentials are stored.
     */
    boolean offerChoice(Runnable next) { if (standaloneEnabled() && !store.prefs.contains("customerRoute") && !a.credentials.hasSaved()) { choices(next); return true; } return false; }
    /**
     * Choosing a disabled standalone route returns silently without writing; a failed commit shows
     * a toast. On success the current account and any pending check are reset before ensure runs
     * the continuation.
     */
    void chooseRoute(boolean standalone, Runnable next) { if (standalone && !standaloneEnabled() || !store.prefs.edit().putString("customerRoute", standalone ? "standalone" : "service").commit()) { if (standalone && !standaloneEnabled()) return; android.widget.Toast.makeText(a, "Could not save your choice. Please try again.", android.widget.Toast.LENGTH_SHORT).show(); return; } cancelCheck(); a.playlistManager.cancel(); a.prepareAccountSwitch(); a.activePlaylistId = ""; a.username = ""; a.password = ""; a.demo = false; a.migrationHost = ""; if (a.settingsDialog != null) a.settingsDialog.dismiss(); screen = choiceScreen = false; ensure(next); }
    void choices(Runnable next) {
        // Cancels any check and account activity before drawing, so a late reply cannot replace
        // the choice screen.
        cancelCheck(); a.playlistManager.cancel(); a.prepareAccountSwitch(); screen = choiceScreen = true; afterActivation = next;
        android.widget.LinearLayout body = LoginUi.accessBody(a, "How do you watch?", "Choose the access that goes with your account.");
        Button service = a.button("I\u2019m a service customer", () -> chooseRoute(false, next)); body.addView(service);
        body.addView(a.text("Sign in with your service username and password.", 14, a.muted));
        if (standaloneEnabled()) { body.addView(a.button("Use my own provider", () -> chooseRoute(true, next))); body.addView(a.text("Activate Sidekick, then add your own provider or playlist. Channels are supplied separately.", 14, a.muted)); }
        service.setFocusableInTouchMode(true); service.requestFocus();
    }
    /**
     * Returns true when Back is handled by reopening the choice screen from the standalone route;
     * if the user then picks the service route, the saved login is restored.
     */
    boolean back() { if (!choiceScreen && standaloneEnabled() && standaloneSelected()) { choices(() -> { a.login(); if (!standaloneSelected()) a.restoreLogin(); }); return true; } return false; }
    /**
     * Removing before posting keeps only one tick loop running when foreground is called
     * repeatedly.
     */
    void foreground() { monitor.removeCallbacks(tick); monitor.post(tick); }
    void background() { monitor.removeCallbacks(tick); }
    /**
     * The else binds to the inner if: with access lost it runs ensure, otherwise it verifies only
     * when a recheck is due.
     */
    void checkWhileOpen() { if (policyKnown && !screen) if (required() && !allowed()) ensure(() -> {}); else if (due()) verify(() -> {}); }
    JSONObject send(String path, JSONObject body, String token) throws Exception { return transport.send(path, body, token); }
    /**
     * Standalone selected while disabled counts as not allowed. Example for validOffline:
     * serverTime 1000, offlineUntil 87400, one hour elapsed on both clocks gives server time 4600,
     * which is still valid.
     */
    boolean allowed() { return policyKnown && (!standaloneSelected() || standaloneEnabled()) && (!required() || !token.isEmpty() && validOffline(lease, System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime(), checkedWall, checkedElapsed)); }
    // Estimates the current server time from the larger of wall-clock and monotonic time passed since the last check.
    static boolean validOffline(JSONObject lease, long nowWall, long nowElapsed, long checkedWall, long checkedElapsed) { if (!lease.optBoolean("active") || lease.optLong("serverTime") <= 0 || checkedWall <= 0 || nowWall < checkedWall - 300_000L) return false; long elapsed = Math.max(0, nowWall - checkedWall); if (nowElapsed >= checkedElapsed) elapsed = Math.max(elapsed, nowElapsed - checkedElapsed); long server = lease.optLong("serverTime") + elapsed / 1000L; return server < lease.optLong("offlineUntil") && (lease.optLong("expires") == 0 || server < lease.optLong("expires")); }
    /**
     * Due when never checked, when the wall clock is before the last check, or after 15 minutes on
     * either clock; elapsed time counts only if elapsedRealtime has not gone backwards, as happens
     * after a reboot.
     */
    static boolean checkDue(long nowWall, long nowElapsed, long checkedWall, long checkedElapsed) { return checkedWall <= 0 || nowWall < checkedWall || nowWall - checkedWall >= 900_000L || nowElapsed >= checkedElapsed && nowElapsed - checkedElapsed >= 900_000L; }
    boolean due() { return policyKnown && required() && !token.isEmpty() && checkDue(System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime(), checkedWall, checkedElapsed); }

    /**
     * Order matters: an invalid route goes to choices first, a valid lease continues at once, and
     * unknown policy or a missing token shows a screen without any network call.
     */
    void ensure(Runnable next) { if (standaloneSelected() && !standaloneEnabled()) { choices(next); return; } if (allowed()) { next.run(); return; } if (!policyKnown) { showConnection("Connect to Sidekick Player to load your service settings.", next); return; } if (token.isEmpty()) { show(standaloneSelected() ? "Enter your Sidekick activation code. After activation, add your provider\u2019s DNS, username and password." : "Enter the Sidekick Player activation code supplied by your administrator.", next); return; } show("Checking your Sidekick Player access\u2026", next); verify(next); }
    void verify(Runnable next) {
        if (!policyKnown) { showConnection("Connect to Sidekick Player to load your service settings.", next); return; }
        // When activation is not required, pending checks are cancelled and the flow continues; a
        // call while checking is dropped, and its continuation is not run.
        if (!required()) { cancelCheck(); continueWith(next); return; } if (checking) return;
        if (token.isEmpty()) { show("Activate this device to continue.", next); return; }
        // The token is captured now so the reply is stored with the token that was actually sent,
        // even if the field changes meanwhile.
        checking = true; final int ticket = ++request; final String authorized = token;
        // On Rejected the lease is cleared and denied is persisted, so allowed turns false. Other
        // failures still continue if the cached lease remains valid offline.
        a.io.execute(() -> { try { JSONObject result = send("/api/device/check", new JSONObject().put("version", "0.1.0-example-preview"), authorized); a.ui(() -> { if (ticket != request) return; checking = false; try { accept(result, authorized); continueWith(next); } catch (Exception ignored) { show("App access could not be saved securely. Please try again.", next); } }); }
        catch (Exception e) { a.ui(() -> { if (ticket != request) return; checking = false; if (e instanceof Rejected) { lease = new JSONObject(); store.deny(); } if (allowed()) next.run(); else show(e instanceof Rejected ? e.getMessage() : "Unable to check app access. Connect to the internet and try again.", next); }); } });
    }
    /**
     * Re-renders only when an access screen was showing over existing content, so the guide or
     * library replaces it before next runs.
     */
    void continueWith(Runnable next) { boolean changeAccount = screen; screen = false; choiceScreen = false; if (changeAccount && (a.guide != null || a.library != null || a.libraryShell != null)) { a.render(); } next.run(); }
    /**
     * Rejects leases that are inactive, have no server time, an offline window that does not pass
     * serverTime, or an expiry at or before it. Both timestamps are taken once and read back, so
     * memory matches what was saved.
     */
    void accept(JSONObject result, String authorized) throws Exception { if (authorized.isEmpty() || !result.optBoolean("active") || result.optLong("serverTime") <= 0 || result.optLong("offlineUntil") <= result.optLong("serverTime") || result.optLong("expires") > 0 && result.optLong("expires") <= result.optLong("serverTime")) throw new IOException(); JSONObject cached = new JSONObject().put("token", authorized).put("lease", result).put("checkedWall", System.currentTimeMillis()).put("checkedElapsed", android.os.SystemClock.elapsedRealtime()); store.save(cached); token = authorized; lease = result; checkedWall = cached.getLong("checkedWall"); checkedElapsed = cached.getLong("checkedElapsed"); }
    void show(String message, Runnable next) {
        if (!policyKnown) { showConnection(message, next); return; }
        // Provider-login mode never shows the activation form and continues directly.
        if (providerMode()) { cancelCheck(); continueWith(next); return; }
        // Bumping a.generation and stopping loading, playback, the guide and open dialogs keeps
        // background content from drawing over the form.
        if (!a.alive) return; afterActivation = next; screen = true; choiceScreen = false; a.generation++; a.loading = false; if (a.playlistManager != null) a.playlistManager.cancel(); if (a.playing) a.stopPlayback(); if (a.guide != null) a.guide.suspend(); if (a.settingsDialog != null) a.settingsDialog.dismiss(); if (a.activeSearch != null && a.activeSearch.dialog != null) a.activeSearch.dialog.dismiss();
        android.widget.LinearLayout form;
        if (standaloneEnabled()) form = LoginUi.accessBody(a, "Activate Sidekick", message);
        else { a.base(); form = a.column(); form.setPadding(a.dp(32), a.dp(12), a.dp(32), a.dp(16)); a.root.addView(form, new android.widget.LinearLayout.LayoutParams(-1, -1)); form.addView(a.text("SIDEKICK PLAYER  /  APP ACCESS", 13, a.accent)); form.addView(a.text("Your next screen starts here.", 30, Color.WHITE)); form.addView(a.text(message, 16, a.muted)); }
        EditText input = new EditText(a); input.setSaveEnabled(false); input.setSingleLine(); input.setHint("Sidekick Player activation code"); input.setTextColor(Color.WHITE); input.setHintTextColor(a.muted); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); form.addView(input);
        TextView status = a.text(a instanceof MobileActivity ? "Your provider login is stored securely on this device. Content connects directly to your provider." : "Your provider login stays on this device unless you choose to share it with Sidekick\u2019s optional Faster browsing service.", 13, a.muted);
        Button activate = a.button("Activate this device", () -> {
            if (checking) return; String value = input.getText().toString().trim();
            // Invalid input is rejected locally without a network request.
            if (!validActivationCode(value)) { status.setText(R.string.ui_enter_all_8_characters_of_your_short_code_or_your_complete_longer); return; }
            checking = true; final int ticket = ++request; status.setText(R.string.ui_activating);
            // Activation sends an empty token, so no Authorization header is added. A reply
            // without "token" makes getString throw, and that is reported as a storage failure.
            a.io.execute(() -> { try { JSONObject result = send("/api/device/activate", new JSONObject().put("code", value).put("deviceId", store.deviceId()).put("name", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).put("version", "0.1.0-example-preview"), ""); a.ui(() -> { if (ticket != request) return; checking = false; try { accept(result, result.getString("token")); input.setText(""); if (!policyKnown && a.remoteConfig != null) a.remoteConfig.retry(); else continueWith(next); } catch (Exception e) { status.setText(R.string.ui_activation_could_not_be_stored_securely_please_try_again); } }); }
            catch (Exception e) { a.ui(() -> { if (ticket != request) return; checking = false; status.setText(e instanceof Rejected ? e.getMessage() : "Sidekick Player could not be reached. Please try again."); }); } }); });
        // Check again reloads the remote configuration rather than the lease.
        form.addView(activate); if (!standaloneEnabled()) form.addView(a.button("Check again", () -> { if (a.remoteConfig != null) a.remoteConfig.retry(); }));
        // Only https support addresses get a button; if no activity can open it, the address is
        // shown in a dialog.
        String support = a.config.optString("supportUrl"); if (support.startsWith("https://")) form.addView(a.button("Contact support", () -> { try { a.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(support))); } catch (Exception ignored) { new AlertDialog.Builder(a).setTitle("Support").setMessage(support).setPositiveButton("Close", null).show(); } }));
        form.addView(status); if (standaloneEnabled()) form.addView(a.button("Change access choice", () -> choices(next))); input.requestFocus();
    }
    /**
     * Leaves choiceScreen unchanged and offers only a configuration retry.
     */
    void showConnection(String message, Runnable next) { if (!a.alive) return; afterActivation = next; screen = true; a.base(); android.widget.LinearLayout form = a.column(); form.setPadding(a.dp(32), a.dp(24), a.dp(32), a.dp(24)); a.root.addView(form, new android.widget.LinearLayout.LayoutParams(-1, -1)); form.addView(a.text(a.config.optString("name", "Sidekick Player"), 30, Color.WHITE)); form.addView(a.text(message, 16, a.muted)); form.addView(a.button("Check again", () -> { if (a.remoteConfig != null) a.remoteConfig.retry(); })); }
    void settings(SettingsDrawer section) {
        if (providerMode()) { section.connection(); return; }
        // Expiry is stored in seconds and is multiplied by 1000 for Date. The toast appears only
        // when verify runs its continuation.
        section.title("App access"); section.note(required() ? "Activation is required for Sidekick Player on this device." : "Activation requirements are currently off."); section.note(token.isEmpty() ? "This device has no Sidekick Player activation." : lease.optString("label", "Sidekick Player app access") + "\n" + (lease.optLong("expires") > 0 ? "Expires " + new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date(lease.optLong("expires") * 1000)) : "Expiry managed by your administrator")); section.action("Check app access", () -> { section.dismiss(); verify(() -> { if (a.remoteConfig != null && !a.remoteConfig.started) a.remoteConfig.finishStartup(); else a.render(); android.widget.Toast.makeText(a, "App access checked", android.widget.Toast.LENGTH_SHORT).show(); }); });
        boolean unactivated = token.isEmpty();
        // Release asks for confirmation through channelControls.gate, while the unactivated path
        // opens the activation form directly.
        section.action(unactivated ? "Enter activation code" : "Release this device", () -> { if (unactivated) { section.dismiss(); show("Enter your Sidekick Player activation code.", () -> { if (a.remoteConfig != null && !a.remoteConfig.started) a.remoteConfig.finishStartup(); else a.render(); }); return; } a.channelControls.gate(() -> new AlertDialog.Builder(a).setTitle("Release this device?").setMessage("Frees this Sidekick Player device space. Your saved provider accounts remain on this device. An activation code is needed to use Sidekick Player again if activation is required.").setNegativeButton("Cancel", null).setPositiveButton("Release", (dialog, which) -> { section.dismiss(); release(); }).show()); }); section.focus();
    }
    /**
     * Uses the checking flag but no ticket, so a later cancelCheck does not suppress this reply.
     * Local state is cleared only after the server accepts the release.
     */
    void release() { if (checking) return; checking = true; String authorized = token; a.io.execute(() -> { try { send("/api/device/release", new JSONObject(), authorized); a.ui(() -> { checking = false; store.clear(); token = ""; lease = new JSONObject(); if (required()) show("This device has been released.", () -> a.render()); else android.widget.Toast.makeText(a, "Device released", android.widget.Toast.LENGTH_LONG).show(); }); } catch (Exception e) { a.ui(() -> { checking = false; android.widget.Toast.makeText(a, "Could not release the device. Please try again.", android.widget.Toast.LENGTH_LONG).show(); }); } }); }
    static JSONObject post(String path, JSONObject body, String token) throws Exception { return request("https://portal.example/apps" + path, body, token); }
    /**
     * Only https is allowed and redirects are not followed. Error bodies are read for status 400
     * and above and capped at 131072 bytes. A body that is not JSON throws before the status is
     * examined, so even a 401 then surfaces as a plain failure rather than Rejected.
     */
    static JSONObject request(String url, JSONObject body, String token) throws Exception { if (!url.startsWith("https://")) throw new IOException(); HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); try { connection.setConnectTimeout(12_000); connection.setReadTimeout(15_000); connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token); byte[] data = body.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(data.length); try (OutputStream output = connection.getOutputStream()) { output.write(data); } int status = connection.getResponseCode(); try (java.io.InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) { if (input == null) throw new IOException(); try (java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) { byte[] chunk = new byte[4096]; int read; while ((read = input.read(chunk)) != -1) { output.write(chunk, 0, read); if (output.size() > 131_072) throw new IOException(); } JSONObject result = new JSONObject(output.toString("UTF-8")); if (status == 401 || status == 403 || status == 409) throw new Rejected(result.optString("error", "App access could not be verified")); if (status != 200) throw new IOException(); return result; } } } finally { connection.disconnect(); } }
}
