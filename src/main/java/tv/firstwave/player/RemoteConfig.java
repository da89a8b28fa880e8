/*
 * Fetches a remote JSON service configuration on the background executor, validates and normalizes
 * it, then applies it on the UI thread to the activity's host, stored config and access policy. At
 * startup the fetched config is adopted at once and startup completes through the access checks.
 * After startup, a 60-second foreground tick calls refresh, but the network is hit at most once
 * per five minutes, and a changed config waits in pending until it can be applied. When the server
 * URL changes for a signed-in account, the credentials are checked against the new host before
 * settings, profiles and recordings are copied over. The busy, started and migrating flags stop
 * these asynchronous steps from overlapping.
 */
package tv.firstwave.player;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

final class RemoteConfig {
	final MainActivity activity;
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by finishStartup on its first run; it selects between adopting a fetched config directly
	 * and deferring it as pending.
	 */
	boolean started;
	/**
	 * True while a fetch is in flight so overlapping refresh calls return early; it is cleared on
	 * the UI thread on both success and failure.
	 */
	boolean busy;
	/**
	 * True while the new host's credential check runs; applyPendingConfig returns early until it
	 * clears.
	 */
	boolean migrating;
	JSONObject pending;
	/**
	 * Wall-clock millis of the last fetch start; zero lets the next refresh fetch regardless of
	 * the throttle.
	 */
	long lastCheck;
	RemoteConfig(MainActivity activity) { this.activity = activity; }

	void start() { refresh(true); }

	/**
	 * Removing callbacks first keeps repeated foreground calls from stacking two tick loops;
	 * before startup finishes no tick is posted.
	 */
	void foreground() { handler.removeCallbacks(tick); if (started) handler.post(tick); }
	void background() { handler.removeCallbacks(tick); }

	/**
	 * Each run refreshes and reposts itself 60 s later; if the activity is dead or in the
	 * background it returns without reposting, which ends the loop until foreground posts it
	 * again.
	 */
	final Runnable tick = new Runnable() {
		@Override public void run() {
			if (!activity.alive || !activity.foreground) return;
			refresh(false);
			handler.postDelayed(this, 60_000);
		}
	};

	void retry() { lastCheck = 0; refresh(!started); }

	void refresh(boolean startup) {
		if (busy || "https://support.streamhaven.example/apps".isEmpty()) return;
		// Throttle: a tick 120 000 ms after the last fetch skips the network, re-verifies access
		// only if due, and applies any pending config.
		if (!startup && System.currentTimeMillis() - lastCheck < 300_000) {
			if (activity.appAccess.due()) activity.appAccess.verify(() -> {});
			applyPending();
			return;
		}
		busy = true;
		// The time is stamped before the fetch, so a failed fetch also counts toward the
		// five-minute throttle.
		lastCheck = System.currentTimeMillis();
		activity.io.execute(() -> {
			try {
				JSONObject fresh = fetchConfig();
				validate(fresh);
				activity.ui(() -> {
					busy = false;
					activity.appAccess.policyKnown = true;
					if (!started) {
						String oldHost = activity.config.optString("serverUrl");
						// migrationHost keeps the previous server URL only when it differs: a
						// stored "a" and a fetched "b" give "a", while equal values give "".
						activity.migrationHost = oldHost.equals(fresh.optString("serverUrl")) ? "" : oldHost;
						activity.config = fresh;
						activity.host = fresh.optString("serverUrl");
						// When the host changed and credentials are saved, the fresh config stays
						// in memory only and is not written to prefs here.
						if (activity.migrationHost.isEmpty() || !activity.credentials.hasSaved()) save(fresh);
						activity.appAccess.verify(this::finishStartup);
					} else {
						// Only browsingAvailable, revision and release feed the stamp, so other
						// field changes never set pending.
						boolean changed = !stamp(activity.config).equals(stamp(fresh));
						if (changed) pending = fresh;
						applyPending();
						// Policy fields are merged into the current config right away instead of
						// waiting for pending, and are saved only when accessRequired or
						// offlineHours (default 48) differs.
						if (activity.appAccess.required() || fresh.optBoolean("accessRequired")) {
							boolean policyChanged = activity.config.optBoolean("accessRequired") != fresh.optBoolean("accessRequired")
									|| activity.config.optInt("offlineHours", 48) != fresh.optInt("offlineHours", 48);
							try {
								activity.config.put("accessRequired", fresh.optBoolean("accessRequired"))
										.put("offlineHours", fresh.optInt("offlineHours", 48));
								if (policyChanged) save(activity.config);
							} catch (Exception ignored) {}
							if (activity.appAccess.due() || !activity.appAccess.allowed()) activity.appAccess.verify(() -> {});
						}
					}
				});
			} catch (Exception e) {
				activity.ui(() -> {
					busy = false;
					// With no stored config, startup shows a connection screen whose action
					// re-enters finishStartup; with a stored config, startup proceeds on the
					// cached policy.
					if (!started) {
						if (!activity.prefs.contains("config")) {
							activity.appAccess.showConnection(
									"Streamhaven could not be reached. Check your connection, then choose Check again.",
									this::finishStartup);
							return;
						}
						activity.appAccess.policyKnown = true;
						activity.appAccess.ensure(this::finishStartup);
					} else if (activity.appAccess.allowed()) {
						if (activity.appAccess.due()) activity.appAccess.verify(() -> {});
					} else {
						activity.appAccess.ensure(() -> {});
					}
				});
			}
		});
	}

	static String configUrl() {
		return "https://support.streamhaven.example/streamhaven-config.json";
	}

	/**
	 * Uses a conditional GET: the cached ETag is sent only when both a body and a tag are stored.
	 * Redirects are not followed, so any 3xx fails the non-200 check below. A fresh 200 body is
	 * validated and then cached along with its tag; an absent tag is stored as "", which disables
	 * If-None-Match next time.
	 */
	JSONObject fetchConfig() throws Exception {
		HttpURLConnection connection =
				(HttpURLConnection) new URL(configUrl()).openConnection();
		connection.setConnectTimeout(12_000);
		connection.setReadTimeout(20_000);
		connection.setInstanceFollowRedirects(false);
		String cached = activity.prefs.getString("remoteConfigBody", "");
		String cachedTag = activity.prefs.getString("remoteConfigEtag", "");
		if (!cached.isEmpty() && !cachedTag.isEmpty())
			connection.setRequestProperty("If-None-Match", cachedTag);
		try {
			int status = connection.getResponseCode();
			// A 304 with no cached body falls through to the non-200 throw.
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED && !cached.isEmpty()) {
				JSONObject cachedConfig = new JSONObject(cached);
				validate(cachedConfig);
				return cachedConfig;
			}
			if (status != HttpURLConnection.HTTP_OK) throw new IOException();
			try (InputStream stream = connection.getInputStream();
			     ByteArrayOutputStream body = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = stream.read(buffer)) != -1) {
					body.write(buffer, 0, read);
					// Reject oversized config bodies
					if (body.size() > 16384) throw new IOException();
				}
				String raw = body.toString("UTF-8");
				JSONObject config = new JSONObject(raw);
				validate(config);
				String tag = connection.getHeaderField("ETag");
				activity.prefs.edit()
						.putString("remoteConfigBody", raw)
						.putString("remoteConfigEtag", tag == null ? "" : tag)
						.apply();
				return config;
			}
		}
		finally { connection.disconnect(); }
	}

	/**
	 * For example, browsingAvailable true, revision 7 and no release give "true:7:null".
	 */
	static String stamp(JSONObject value) {
		JSONObject release = value.optJSONObject("release");
		return value.optBoolean("browsingAvailable", false)
				+ ":" + value.optLong("revision") + ":" + release;
	}

	/**
	 * Rejects a config unless schemaVersion is 1, serverUrl is a valid address and revision is
	 * present. It then overwrites managedOnly, accessRequired, standaloneEnabled and name and
	 * removes release, mutating the caller's object.
	 */
	static void validate(JSONObject value) throws Exception {
		if (value.optInt("schemaVersion") != 1
				|| !ProviderMigration.validAddress(value.optString("serverUrl"))
				|| !value.has("revision")) throw new IOException();
		value.put("managedOnly", true).put("accessRequired", false)
				.put("standaloneEnabled", false).put("name", "Streamhaven")
				.remove("release");
	}

	void save(JSONObject remote) {
		// An accent failure is swallowed so the config is still persisted and the branding
		// refreshed.
		try { activity.accent = Appearance.accent(activity.prefs, remote); } catch (Exception ignored) {}
		activity.prefs.edit().putString("config", remote.toString()).apply();
		activity.refreshSidebarBranding();
	}

	/**
	 * Also passed as a callback to the access screens, so it can be re-entered. After startup it
	 * only closes the access screen and then either shows login or re-renders.
	 */
	void finishStartup() {
		if (activity.appAccess.offerChoice(this::finishStartup)) return;
		if (!activity.appAccess.allowed()) { activity.appAccess.ensure(this::finishStartup); return; }
		if (started) {
			activity.appAccess.screen = false;
			if (activity.library == null && activity.guide == null
					&& !(activity instanceof MobileActivity
							&& ((MobileActivity) activity).browsing)) {
				activity.login();
				activity.restoreLogin();
			} else activity.render();
			return;
		}
		// started is set before foreground() at the end, which posts the tick only once started is
		// true.
		started = true; activity.appAccess.screen = false;
		if (!activity.playlistManager.restore()) {
			activity.login();
			activity.restoreLogin();
			if (activity.username.isEmpty() && !activity.appAccess.standaloneSelected())
				activity.hint(activity.host.isEmpty() ? "Choose Add your own provider to get started." : "Ready to sign in.");
		}
		foreground();
	}

	boolean watching() {
		// True during multiview, playback, an active recording or a playing guide preview; host
		// migration is postponed while any of these holds.
		return (activity.guide != null && activity.guide.multiview != null) || activity.playing || RecordingService.running()
				|| (activity.guide != null && activity.guide.preview != null && activity.guide.preview.isPlaying());
	}

	void applyPending() {
		applyPendingConfig();
		// Also resumes a blocked access screen once access is allowed, unless the choice screen is
		// showing.
		if (activity.appAccess.screen && !activity.appAccess.choiceScreen && activity.appAccess.allowed())
			activity.appAccess.continueWith(this::finishStartup);
	}

	void applyPendingConfig() {
		if (pending == null || migrating || !started) return;
		JSONObject next = pending;
		String newHost = next.optString("serverUrl");
		String oldHost = activity.host;
		// When the managed-only mode flips, pending checks and playlist loads are cancelled,
		// settings are closed and both flags are persisted.
		boolean managedOnly = AppAccess.effectiveManagedOnly(next, activity.appAccess.standaloneSelected());
		if (activity.managedOnly() != managedOnly) {
			activity.appAccess.cancelCheck();
			activity.playlistManager.cancel();
			if (activity.settingsDialog != null) activity.settingsDialog.dismiss();
			try { activity.config.put("managedOnly", next.optBoolean("managedOnly"))
					.put("standaloneEnabled", next.optBoolean("standaloneEnabled")); save(activity.config); }
			catch (Exception ignored) {}
		}
		// In managed-only mode an active playlist or demo is dropped and the user is sent to sign
		// in on the new host.
		if (managedOnly && (!activity.activePlaylistId.isEmpty() || activity.demo)) {
			activity.playlistManager.cancel();
			activity.prepareAccountSwitch();
			activity.activePlaylistId = ""; activity.username = ""; activity.password = ""; activity.demo = false;
			activity.migrationHost = ""; activity.config = next; save(next); pending = null; activity.host = newHost;
			activity.login(); activity.restoreLogin();
			if (activity.username.isEmpty()) activity.hint("Use your managed service username and password to sign in.");
			return;
		}
		// A signed-in account with no playlist whose host changed is verified on the new host
		// before anything is switched.
		if (activity.activePlaylistId.isEmpty() && !activity.demo && !activity.username.isEmpty()
				&& !oldHost.equals(newHost) && !newHost.isEmpty()) {
			if (watching()) return;
			migrating = true;
			// The ticket makes the UI callback drop the result if the generation, host, watching
			// state or pending object changed meanwhile.
			int ticket = activity.generation;
			String user = activity.username, password = activity.password; boolean remember = activity.credentials.hasSaved();
			activity.io.execute(() -> {
				try {
					JSONObject response = new JSONObject(activity.get(newHost + "/player_api.php?username="
							+ activity.enc(user) + "&password=" + activity.enc(password)));
					JSONObject account = response.optJSONObject("user_info");
					// status defaults to "Active" when absent, so auth 1 alone passes.
					boolean ok = account != null && account.optInt("auth") == 1
							&& "Active".equalsIgnoreCase(account.optString("status", "Active"));
					if (!ok) throw new IOException();
					activity.ui(() -> {
						migrating = false;
						if (ticket != activity.generation || !activity.host.equals(oldHost) || watching() || pending != next) return;
						// A failure while copying options, profiles, guide sources or credentials
						// aborts before any state switch, leaving pending set for a later attempt.
						try {
							XtreamOptions.copy(activity, oldHost, newHost, user);
							if (!activity.profiles.migrate(oldHost, newHost, user)) throw new IOException();
							activity.guideSources.copy(oldHost + ":" + user, newHost + ":" + user);
							if (remember) activity.credentials.save(newHost, user, password);
						} catch (Exception abort) { return; }
						new RecordingSchedule(activity).migrate(oldHost, newHost, RecordingStore.owner(activity));
						String section = activity.section; activity.prepareAccountSwitch(); activity.activePlaylistId = ""; activity.host = newHost;
						activity.username = user; activity.password = password; activity.config = next; activity.migrationHost = "";
						activity.xtreamAccountInfo = XtreamParameters.sanitizeInfo(account);
						activity.providerConnectionLimit = activity.xtreamAccountInfo.optInt("max_connections", 0);
						activity.archiveTimezone = CatchupTv.timezone(response); save(next); pending = null;
						activity.favorites = new HashSet<>(activity.prefs.getStringSet("favorites", Collections.emptySet()));
						activity.section = section; activity.shell(); activity.loadSection();
						Toast.makeText(activity, "Service connection updated. Your saved settings are ready.", Toast.LENGTH_LONG).show();
					});
				} catch (Exception e) {
					// On failure only migrating is cleared, so pending remains and is retried on
					// the next apply.
					activity.ui(() -> migrating = false);
				}
			});
		}
		else {
			// Otherwise the config is adopted directly. When nobody is signed in, the login form
			// is rebuilt for the new host with the typed username, password and remember state
			// restored.
			activity.config = next; save(next); pending = null;
			if (activity.activePlaylistId.isEmpty() && activity.username.isEmpty() && !activity.demo) {
				String u = activity.user == null ? "" : activity.user.getText().toString();
				String p = activity.pass == null ? "" : activity.pass.getText().toString();
				boolean r = activity.remember != null && activity.remember.isChecked();
				activity.host = newHost; activity.login();
				if (activity.user != null) { activity.user.setText(u); activity.pass.setText(p); activity.remember.setChecked(r); }
			}
		}
	}
}
