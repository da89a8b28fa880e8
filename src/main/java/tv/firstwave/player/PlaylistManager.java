/*
 * Adds, edits, checks, switches, renames and removes saved provider connections, falls back to the
 * managed service and sets which playlist loads at startup. A provider login is checked against
 * its player_api endpoint, while an M3U playlist is downloaded and parsed. Both checks run through
 * a.async and report back through a.ui, and only a successful check leads to store.saveAndActivate
 * and activation. The checking flag allows one check at a time, and the request counter acts as a
 * ticket so cancel, a closed form or a newer check makes older results be dropped.
 */
package tv.firstwave.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saved provider connections and managed-service selection. */
final class PlaylistManager {
    final MainActivity a;
    final PlaylistStore store;
    /**
     * True while a connection check runs; connect and connectM3u will not start another, and edit
     * and editM3u will not open a form.
     */
    boolean checking;
    /**
     * Ticket counter: each check captures ++request and its callbacks act only if request still
     * equals that ticket, so cancel orphans any check in flight.
     */
    int request;

    PlaylistManager(MainActivity a) {
        this(a, new PlaylistStore(a.getSharedPreferences("playlist_accounts", Activity.MODE_PRIVATE),
                new CredentialStore.DeviceCryptography()));
    }

    PlaylistManager(MainActivity a, PlaylistStore store) {
        this.a = a;
        this.store = store;
    }

    /**
     * Returns true once a saved startup account has been handed to connect; managed-only mode or
     * no startup account returns false without a check, and any exception is reported and also
     * returns false.
     */
    boolean restore() {
        if (a.managedOnly()) return false;
        try {
            JSONObject active = store.startup();
            if (active == null) return false;
            connect(active, null);
            return true;
        } catch (Exception ignored) {
            toast("Saved playlists could not be opened. You can still sign in to the managed service.");
            return false;
        }
    }

    void cancel() {
        // Bumping request makes the pending callback fail its ticket test; checking is cleared
        // here because that callback will no longer do it.
        request++;
        checking = false;
    }

    void managed() {
        // With standalone access enabled, the route chooser takes over and login runs from its
        // callback instead of switching here.
        if (a.appAccess != null && a.appAccess.standaloneEnabled()) {
            a.appAccess.chooseRoute(false, () -> {
                a.login();
                a.restoreLogin();
            });
            return;
        }
        // Cancelling first stops a check still in flight from activating its playlist after the
        // switch to the managed service.
        cancel();
        try {
            store.managed();
        } catch (Exception ignored) {
            toast("Could not save playlist selection");
            return;
        }
        // The in-memory credentials are cleared only after the store recorded the managed choice;
        // if saving fails the current account stays as it is.
        a.prepareAccountSwitch();
        a.activePlaylistId = "";
        a.username = "";
        a.password = "";
        a.demo = false;
        a.login();
        a.refreshConfig();
    }

    void chooseSaved() {
        if (blocked()) return;
        // Until access is allowed, ensure gets this method back as its callback, so the chooser
        // can reopen through it.
        if (a.appAccess != null && !a.appAccess.allowed()) {
            a.appAccess.ensure(this::chooseSaved);
            return;
        }
        try {
            JSONArray all = store.accounts();
            // Slot 0 is always the managed service, so account i is at names[i + 1] and a pick of
            // which maps back to all[which - 1].
            String[] names = new String[all.length() + 1];
            names[0] = "Managed service";
            for (int i = 0; i < all.length(); i++) names[i + 1] = all.getJSONObject(i).optString("name");
            new AlertDialog.Builder(a).setTitle("Choose playlist")
                    .setItems(names, (dialog, which) -> {
                        if (which == 0) managed();
                        else {
                            try {
                                // Any pending check is cancelled so the chosen account's check can
                                // start instead of being ignored.
                                cancel();
                                connect(all.getJSONObject(which - 1), null);
                            } catch (Exception ignored) {
                                toast("Playlist could not be opened");
                            }
                        }
                    }).show();
        } catch (Exception ignored) {
            toast("Saved playlists could not be opened");
        }
    }

    void add() {
        if (blocked()) return;
        if (a.appAccess != null && !a.appAccess.allowed()) {
            a.appAccess.ensure(this::add);
            return;
        }
        new AlertDialog.Builder(a).setTitle("Add playlist")
                .setItems(new String[]{"Xtream Codes", "M3U URL"},
                        (dialog, which) -> { if (which == 0) edit(null); else editM3u(null); })
                .show();
    }

    void edit(JSONObject existing) {
        if (blocked()) return;
        // M3U accounts go to their own form before the checking test, which editM3u repeats
        // itself.
        if (existing != null && existing.optString("type").equals("m3u")) {
            editM3u(existing);
            return;
        }
        if (checking) return;
        LinearLayout form = a.column();
        form.setPadding(a.dp(20), 0, a.dp(20), 0);
        EditText name = field(form, "Playlist name", false);
        EditText host = field(form, "Provider DNS (http:// or https://)", false);
        EditText user = field(form, "Username", false);
        EditText password = field(form, "Password", true);
        if (existing != null) {
            name.setText(existing.optString("name"));
            host.setText(existing.optString("host"));
            user.setText(existing.optString("user"));
            // For an existing account the password field starts empty and a blank entry later
            // reuses the saved password.
            password.setHint("Leave blank to keep saved password");
            form.addView(a.text("Changing the server or username opens that account’s separate favorites and viewing history.", 14, a.muted));
        }
        ScrollView scroll = new ScrollView(a);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(existing == null ? "Add your provider" : "Edit provider connection")
                .setView(scroll)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(existing == null ? "Connect" : "Save and switch", null)
                .create();
        JSONObject source = existing;
        // The positive button's listener is set after show, replacing the default that dismisses,
        // so a click failing validation keeps the form open; connect closes it on success.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // Trailing slashes are stripped because the API path is appended with its own
                // slash; a host ending in two slashes loses both.
                String h = host.getText().toString().trim();
                while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
                String n = name.getText().toString().trim();
                String u = user.getText().toString().trim();
                String p = password.getText().toString();
                if (p.isEmpty() && source != null) p = source.optString("password");
                // Limits: name 1 to 80 characters, host at most 2048, username and password 1 to
                // 512; the host must also pass ProviderMigration.validAddress.
                if (!ProviderMigration.validAddress(h) || n.isEmpty() || n.length() > 80 || u.isEmpty() || p.isEmpty()
                        || h.length() > 2048 || u.length() > 512 || p.length() > 512) {
                    toast("Enter a name, valid server address, username and password");
                    return;
                }
                JSONObject account = new JSONObject().put("name", n).put("host", h).put("user", u).put("password", p);
                // The rebuilt account carries only these fields plus the original id; other keys
                // of the saved account are not copied.
                if (source != null) account.put("id", source.getString("id"));
                connect(account, dialog);
            } catch (Exception ignored) { toast("Check the playlist details"); }
        }));
        // Closing the form mid-check cancels it, so a late success cannot activate an account
        // whose form is gone; after success checking is already false, so the dismiss there
        // cancels nothing.
        dialog.setOnDismissListener(dismissed -> { if (checking) cancel(); });
        dialog.show();
    }

    /**
     * Each field is a hint label plus a single-line box; disabling state saving keeps the typed
     * text, passwords included, out of saved instance state.
     */
    EditText field(LinearLayout form, String hint, boolean secret) {
        form.addView(a.text(hint, 14, a.muted));
        EditText edit = new EditText(a);
        edit.setSingleLine();
        edit.setSaveEnabled(false);
        edit.setTextColor(0xffffffff);
        edit.setHint(hint);
        edit.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        form.addView(edit);
        return edit;
    }

    void connect(final JSONObject account, final AlertDialog form) {
        if (blocked()) { if (form != null) form.dismiss(); return; }
        if (a.appAccess != null && !a.appAccess.allowed()) {
            if (form != null) form.dismiss();
            // After access is granted the check reruns without a form, as the original dialog has
            // been dismissed.
            a.appAccess.ensure(() -> connect(account, null));
            return;
        }
        if (account.optString("type").equals("m3u")) {
            connectM3u(account, form);
            return;
        }
        if (checking) return;
        checking = true;
        final int ticket = ++request;
        // The ticket and the activity's generation are captured before going async and both are
        // compared when the answer arrives.
        final int session = a.generation;
        if (form != null) form.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        a.hint("Checking playlist…");
        toast("Connecting to playlist…");
        a.async(() -> {
            try {
                // Username and password pass through a.enc as query values, while the host is used
                // as typed, which is why edit strips trailing slashes.
                String apiUrl = account.getString("host") + "/player_api.php?username=" + a.enc(account.getString("user"))
                        + "&password=" + a.enc(account.getString("password"));
                JSONObject api = new JSONObject(a.get(apiUrl));
                JSONObject user = api.optJSONObject("user_info");
                // Success needs auth equal to 1 and a status of Active in any letter case; a
                // missing status counts as Active, missing user_info as failure.
                final boolean ok = user != null && user.optInt("auth") == 1
                        && "Active".equalsIgnoreCase(user.optString("status", "Active"));
                a.ui(() -> {
                    // A stale ticket means the check was cancelled or replaced, so its result is
                    // dropped.
                    if (ticket != request) return;
                    checking = false;
                    if (a.managedOnly()) {
                        if (form != null) form.dismiss();
                        return;
                    }
                    // If the generation changed during the check nothing is saved, and the form
                    // can be submitted again.
                    if (session != a.generation) {
                        if (form != null) form.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        return;
                    }
                    if (!ok) { failed(form, "Sign-in failed. Check this playlist’s account details."); return; }
                    try {
                        // Saving comes before any activation, so a save failure leaves the current
                        // account unchanged, as the message tells the user.
                        String newId = store.saveAndActivate(account);
                        if (form != null) form.dismiss();
                        if (a.settingsDialog != null) a.settingsDialog.dismiss();
                        a.activatePlaylist(account, newId);
                        a.xtreamAccountInfo = XtreamParameters.sanitizeInfo(user);
                        a.providerConnectionLimit = user.optInt("max_connections", 0);
                        a.archiveTimezone = CatchupTv.timezone(api);
                    } catch (Exception ignored) {
                        failed(form, "The playlist could not be saved securely. Your current account is unchanged.");
                    }
                });
            } catch (Exception ignored) {
                a.ui(() -> {
                    if (ticket != request) return;
                    checking = false;
                    failed(form, "Could not connect. Check the server address and try again.");
                });
            }
        });
    }

    void editM3u(JSONObject existing) {
        if (blocked()) return;
        if (checking) return;
        LinearLayout form = a.column();
        form.setPadding(a.dp(20), 0, a.dp(20), 0);
        EditText name = field(form, "Playlist name", false);
        EditText url = field(form, "M3U address (http:// or https://)", false);
        EditText epg = field(form, "XMLTV guide address (optional)", false);
        if (existing != null) {
            name.setText(existing.optString("name"));
            url.setText(existing.optString("url"));
            // The guide box is prefilled from the source stored under this playlist's id; a
            // missing entry is ignored.
            try { epg.setText(a.guideSources.get("m3u:" + existing.getString("id") + ":playlist")); }
            catch (Exception ignored) {}
        }
        CheckBox autoGuide = new CheckBox(a);
        autoGuide.setText(R.string.ui_use_guide_from_playlist_when_address_is_blank);
        autoGuide.setTextColor(0xffffffff);
        autoGuide.setChecked(existing == null);
        form.addView(autoGuide);
        form.addView(a.text("A guide address you enter takes priority. You can choose another detected guide later under EPG sources.", 14, a.muted));
        ScrollView scroll = new ScrollView(a);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(existing == null ? "Add M3U playlist" : "Edit M3U playlist")
                .setView(scroll).setNegativeButton("Cancel", null).setPositiveButton("Connect", null).create();
        JSONObject source = existing;
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(go -> {
            try {
                String n = name.getText().toString().trim();
                String u = url.getText().toString().trim();
                String guide = epg.getText().toString().trim();
                if (n.isEmpty() || n.length() > 80 || !GuideSourceStore.valid(u) || (!guide.isEmpty() && !GuideSourceStore.valid(guide))) {
                    toast("Enter a playlist name and valid HTTP or HTTPS addresses");
                    return;
                }
                // _guide and _autoGuide ride along on the account so connectM3u can store the
                // guide after saving.
                JSONObject account = new JSONObject().put("name", n).put("type", "m3u").put("url", u)
                        .put("_guide", guide).put("_autoGuide", autoGuide.isChecked());
                if (source != null) account.put("id", source.getString("id"));
                connectM3u(account, dialog);
            } catch (Exception ignored) { toast("Check the playlist details"); }
        }));
        dialog.setOnDismissListener(ignored -> { if (checking) cancel(); });
        dialog.show();
    }

    void connectM3u(final JSONObject account, final AlertDialog form) {
        if (blocked()) { if (form != null) form.dismiss(); return; }
        if (a.appAccess != null && !a.appAccess.allowed()) {
            if (form != null) form.dismiss();
            a.appAccess.ensure(() -> connectM3u(account, null));
            return;
        }
        if (checking) return;
        checking = true;
        final int ticket = ++request;
        final int session = a.generation;
        if (form != null) form.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        toast("Checking playlist…");
        a.async(() -> {
            try {
                // Download and parsing happen in one call; any failure falls to the catch with the
                // M3U message.
                M3uPlaylist parsed = a.downloadM3u(account.getString("url"));
                a.ui(() -> {
                    if (ticket != request) return;
                    checking = false;
                    if (a.managedOnly()) { if (form != null) form.dismiss(); return; }
                    if (session != a.generation) {
                        if (form != null) form.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        return;
                    }
                    try {
                        String newId = store.saveAndActivate(account);
                        // The guide is stored after the playlist so it can use the new id; failing
                        // to store it only warns and does not undo the saved playlist.
                        if (account.has("_guide")) {
                            try { a.guideSources.set("m3u:" + newId + ":playlist", guideForImport(account, parsed)); }
                            catch (Exception ignored) {
                                toast("Playlist saved. Guide address could not be saved; add it under EPG sources.");
                            }
                        }
                        if (form != null) form.dismiss();
                        if (a.settingsDialog != null) a.settingsDialog.dismiss();
                        a.activateM3u(account, newId, parsed);
                    } catch (Exception ignored) {
                        failed(form, "Could not save this playlist securely.");
                    }
                });
            } catch (Exception ignored) {
                a.ui(() -> {
                    if (ticket != request) return;
                    checking = false;
                    failed(form, "Could not load a channel playlist. Check the M3U URL; individual HLS stream links are not playlists.");
                });
            }
        });
    }

    /**
     * A typed guide address always wins; a blank one falls back to the first detected guide only
     * when _autoGuide is set, e.g. blank, true and guides [g1, g2] give g1, while blank and false
     * give a blank result.
     */
    static String guideForImport(JSONObject account, M3uPlaylist playlist) {
        String selected = account.optString("_guide");
        if (selected.isEmpty() && account.optBoolean("_autoGuide") && !playlist.guides.isEmpty()) {
            selected = playlist.guides.get(0);
        }
        return selected;
    }

    void failed(AlertDialog form, String message) {
        // Re-enables submission so the details can be corrected; the message goes to both the hint
        // line and a toast.
        if (form != null) form.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        a.hint(message);
        toast(message);
    }

    void remove(JSONObject account, Runnable refresh) {
        new AlertDialog.Builder(a).setTitle("Remove playlist?")
                .setMessage("Removes its saved login from this device. Your provider subscription is unchanged.")
                .setNegativeButton("Cancel", null).setPositiveButton("Remove", (dialog, which) -> {
            try {
                String id = account.getString("id");
                // Scheduled recordings owned by this playlist are forgotten before the account
                // itself, using the hash of "playlist:" plus its id as owner.
                new RecordingSchedule(a).forgetOwner(M3uPlaylist.hash("playlist:" + id));
                store.remove(id);
                // Removing the active playlist switches to the managed service; otherwise the
                // caller's list is just refreshed.
                if (id.equals(a.activePlaylistId)) {
                    if (a.settingsDialog != null) a.settingsDialog.dismiss();
                    managed();
                } else refresh.run();
            } catch (Exception ignored) { toast("Could not remove playlist"); }
        }).show();
    }

    void rename(JSONObject account, Runnable refresh) {
        EditText input = new EditText(a);
        input.setSingleLine();
        input.setText(account.optString("name"));
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Rename playlist")
                .setView(input).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(save -> {
            try {
                // The store gets the raw text while the local copy gets it trimmed, so the caller
                // sees the new name on refresh; any exception shows the length message.
                store.rename(account.getString("id"), input.getText().toString());
                account.put("name", input.getText().toString().trim());
                dialog.dismiss();
                refresh.run();
            } catch (Exception ignored) { toast("Enter a name from 1 to 80 characters"); }
        }));
        dialog.show();
    }

    /**
     * The stored choice is last, managed or an account id; an id no longer found reads as Last
     * used and a store error as Unavailable.
     */
    String startupLabel() {
        try {
            String choice = store.startupChoice();
            if (choice.equals("last")) return "Last used";
            if (choice.equals("managed")) return "Managed service";
            JSONObject account = store.find(choice);
            return account == null ? "Last used" : account.optString("name");
        } catch (Exception ignored) { return "Unavailable"; }
    }

    void chooseStartup(Runnable refresh) {
        if (blocked()) return;
        try {
            JSONArray all = store.accounts();
            // Two fixed entries lead, so account i is at i + 2 in both names and ids.
            String[] names = new String[all.length() + 2];
            String[] ids = new String[names.length];
            names[0] = "Last used playlist"; ids[0] = "last";
            names[1] = "Managed service"; ids[1] = "managed";
            int selected = 0;
            String current = store.startupChoice();
            for (int i = 0; i < all.length(); i++) {
                names[i + 2] = all.getJSONObject(i).optString("name");
                ids[i + 2] = all.getJSONObject(i).getString("id");
            }
            // With no id matching the saved choice, the first entry, Last used playlist, stays
            // selected.
            for (int i = 0; i < ids.length; i++) if (ids[i].equals(current)) selected = i;
            new AlertDialog.Builder(a).setTitle("Playlist on app start")
                    .setSingleChoiceItems(names, selected, (dialog, which) -> {
                        try {
                            store.startupChoice(ids[which]);
                            dialog.dismiss();
                            refresh.run();
                            toast("Startup playlist saved");
                        } catch (Exception ignored) { toast("Could not save startup playlist"); }
                    }).setNegativeButton("Cancel", null).show();
        } catch (Exception ignored) { toast("Saved playlists could not be opened"); }
    }

    boolean blocked() {
        if (!a.managedOnly()) return false;
        toast("This app uses the DNS supplied by your administrator.");
        return true;
    }

    void toast(String value) { Toast.makeText(a, value, Toast.LENGTH_LONG).show(); }
}
