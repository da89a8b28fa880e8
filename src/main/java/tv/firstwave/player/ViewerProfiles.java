/*
 * Manages local viewer profiles: a built-in "main" row plus stored rows with UUID ids, which
 * profile is active, and per-profile sets of allowed categories keyed by profile id, provider
 * account and content kind. For a child profile, an item passes only if its category is in its
 * allowed set. Leaving a child profile and editing profiles go through the parental PIN gate on
 * channelControls. Switching profiles tears down playback and dialogs, rebuilds the activity's
 * per-profile preferences, controls and favorites, then reloads Home. The settings pages render
 * into a SettingsDrawer and use parentPage for back navigation.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ViewerProfiles {
  /**
   * Id of the built-in profile. Its preferences are the device preferences, and it can be renamed
   * but never deleted.
   */
  static final String DEFAULT = "main";

  final MainActivity activity;
  final SharedPreferences device;
  /**
   * Holds the stored profile list, the active id, the main profile's name and every
   * allowed-category set.
   */
  final SharedPreferences store;
  /**
   * Volatile so a read from any thread sees the latest profile switch.
   */
  volatile String active;
  volatile boolean activeChild;
  String activeName;
  /**
   * Cache of allowed-category sets keyed by rule key. It is cleared whenever the active profile is
   * refreshed or a rule is saved, so stale sets are reloaded.
   */
  final Map<String, Set<String>> allowedCache = new ConcurrentHashMap<>();
  ViewerProfiles(MainActivity activity, SharedPreferences device) {
    this.activity = activity;
    this.device = device;
    this.store = activity.getSharedPreferences("viewer_profiles", MainActivity.MODE_PRIVATE);
    this.active = store.getString("active", DEFAULT);
    // A saved active id whose row no longer exists, or whose row fails validation in rows(), falls
    // back to main.
    if (find(active) == null) active = DEFAULT;
    refreshActive();
  }

  List<JSONObject> rows() {
    List<JSONObject> rows = new ArrayList<>();
    try {
      // The main row is always first and is rebuilt on each call from mainName rather than stored
      // in the list.
      rows.add(new JSONObject().put("id", DEFAULT).put("name", store.getString("mainName", "Everyone")).put("child", false));
      JSONArray array = new JSONArray(store.getString("list", "[]"));
      // Only the first five stored entries are read, and an entry is dropped unless its id is 36
      // lowercase-hex or dash characters. On a parse error the rows collected so far, at least
      // main, are returned.
      for (int i = 0; i < Math.min(array.length(), 5); i++) {
        JSONObject row = array.optJSONObject(i);
        if (row != null && row.optString("id").matches("[a-f0-9-]{36}")) rows.add(row);
      }
    } catch (JSONException ignored) {}
    return rows;
  }

  JSONObject find(String id) {
    for (JSONObject row : rows()) if (row.optString("id").equals(id)) return row;
    return null;
  }
  void refreshActive() {
    JSONObject row = find(active);
    activeChild = row != null && row.optBoolean("child");
    activeName = row == null ? "Everyone" : row.optString("name");
    // The cache keys include the active id, so entries for the previous profile or for edited
    // rules must be dropped.
    allowedCache.clear();
  }
  boolean child() { return activeChild; }
  boolean hasChildren() {
    for (JSONObject row : rows()) if (row.optBoolean("child")) return true;
    return false;
  }
  String name() { return activeName; }

  Set<String> allowedGroups(String kind) {
    String key = ruleKey(active, account(), kind);
    // The stored set is copied once per key and then served from the cache until it is cleared.
    return allowedCache.computeIfAbsent(key, ignored ->
      new HashSet<>(store.getStringSet(key, Collections.emptySet())));
  }

  /**
   * The main profile passes the device preferences as both arguments. Every other profile passes
   * its own "viewer_profile_<id>" file as the second argument.
   */
  SharedPreferences preferences(String id) {
    return new ProfilePreferences(
      device,
      id.equals(DEFAULT)
        ? device
        : activity.getSharedPreferences("viewer_profile_" + id, MainActivity.MODE_PRIVATE)
    );
  }

  String account() {
    // Rules are scoped to the provider login, so the same profile has separate allowed sets per
    // host and username. The demo mode uses the fixed "demo" account.
    return activity.demo ? "demo" : activity.host + ":" + activity.username;
  }

  String ruleKey(String id, String account, String kind) {
    return "allowed:" + id + ":" + account + ":" + kind;
  }

  /**
   * Non-child profiles see everything. A child is denied null items, recordings, and items whose
   * adult flag is true or 1. For live items, when a parent PIN exists, it is also denied locked
   * channels and locked groups. Otherwise the item must have a non-empty category, a kind of live,
   * vod or series, and a category in the allowed set. So a new category stays hidden until it is
   * explicitly allowed.
   */
  boolean allowed(String kind, JSONObject item) {
    if (!child()) return true;
    if (item == null || item.optBoolean("_recording") || item.optBoolean("is_adult") || item.optInt("is_adult", 0) == 1) return false;
    String category = item.optString("category_id");
    if (kind.equals("live") && device.contains("parentPinHash")) {
      if (device.getStringSet("channels:" + account() + ":locked", Collections.emptySet()).contains(item.optString("stream_id")) ||
          device.getStringSet("channels:" + account() + ":lockedGroups", Collections.emptySet()).contains(category)) return false;
    }
    return !category.isEmpty() &&
      Arrays.asList("live", "vod", "series").contains(kind) &&
      allowedGroups(kind).contains(category);
  }

  boolean groupAllowed(String kind, String category) {
    // Unlike allowed, this checks only the category set: no adult, lock or kind filtering.
    return !child() || allowedGroups(kind).contains(category);
  }

  void parent(Runnable action) {
    // A child profile without a PIN cannot reach any parent action, and the action is dropped
    // rather than deferred.
    if (child() && !activity.channelControls.hasPin()) {
      Toast.makeText(activity, "A parent needs to restore the parental PIN", Toast.LENGTH_LONG).show();
      return;
    }
    activity.channelControls.gate(action);
  }

  String create(String name, boolean child) throws JSONException {
    name = name.trim();
    // Names are trimmed to 1–30 characters and there are at most six profiles including main. A
    // child profile requires a PIN to exist. Any violation throws IllegalArgumentException.
    if (name.isEmpty() || name.length() > 30 || rows().size() >= 6 || (child && !activity.channelControls.hasPin()))
      throw new IllegalArgumentException();
    // Appends to the raw stored list, not to rows(). commit() is synchronous, and a failed write
    // throws, so callers never receive an id that was not saved.
    JSONArray array = new JSONArray(store.getString("list", "[]"));
    String id = UUID.randomUUID().toString();
    array.put(new JSONObject().put("id", id).put("name", name).put("child", child));
    if (!store.edit().putString("list", array.toString()).commit()) throw new IllegalStateException();
    return id;
  }

  void rename(String id, String name) throws JSONException {
    name = name.trim();
    if (name.isEmpty() || name.length() > 30) throw new IllegalArgumentException();
    if (id.equals(DEFAULT)) {
      store.edit().putString("mainName", name).apply();
    } else {
      // Rebuilds the list from rows(), so only validated entries are written back. The main row is
      // skipped because its name lives in mainName.
      JSONArray array = new JSONArray();
      for (JSONObject row : rows()) if (!row.optString("id").equals(DEFAULT)) {
        if (row.optString("id").equals(id)) row.put("name", name);
        array.put(row);
      }
      store.edit().putString("list", array.toString()).apply();
    }
    refreshActive();
  }
  void switchTo(String id) {
    JSONObject row = find(id);
    // An unknown id or the already-active profile is a no-op.
    if (row == null || active.equals(id)) return;
    Runnable change = () -> switchAuthorized(id);
    // Leaving a child profile requires passing the parent gate; other profiles switch directly.
    if (child()) parent(change);
    else change.run();
  }

  /**
   * Performs the switch without any gate. It cancels preparation, playback and open dialogs before
   * changing active, so nothing tied to the old profile keeps running. It then loads the new
   * profile's preferences, channel controls and favorites, and clears pending channel, movie and
   * series requests so they do not carry over.
   */
  void switchAuthorized(String id) {
    if (find(id) == null) return;
    if (activity.preparation != null) activity.preparation.cancel();
    if (activity.playing) activity.stopPlayback();
    if (activity.activeSearch != null && activity.activeSearch.dialog != null) activity.activeSearch.dialog.dismiss();
    if (activity.settingsDialog != null) activity.settingsDialog.dismiss();
    activity.shell();
    activity.generation++;
    active = id;
    refreshActive();
    // Saved with commit so the new active id is on disk before the UI reloads.
    store.edit().putString("active", id).commit();
    activity.prefs = preferences(id);
    activity.initializePlayerPreferences();
    activity.channelControls = new ChannelControls(activity);
    activity.favorites = new HashSet<>(activity.prefs.getStringSet("favorites", Collections.emptySet()));
    activity.autoStartPending = false;
    activity.pendingChannelId = "";
    activity.pendingChannelFullscreen = false;
    activity.pendingMovieId = "";
    activity.pendingSeriesId = "";
    activity.lastPlaybackProblem = null;
    activity.vodSleep.cancel();
    activity.sectionSnapshot = null;
    activity.sectionSwitch = false;
    // Every switch lands on Home, with any saved section state discarded.
    activity.section = "Home";
    activity.loadSection();
  }
  /**
   * Copies each profile's account data from the source host to the target host via
   * ProviderMigration and stops at the first failure. It then copies allowed-category rules from
   * source:username to target:username, but only where the target key is not already set, leaving
   * the old keys in place. Reminder migration runs last. Any failing step returns false.
   */
  boolean migrate(String source, String target, String username) {
    for (JSONObject row : rows()) {
      if (!ProviderMigration.copyAccount(preferences(row.optString("id")), source, target, username)) return false;
    }
    String oldAccount = source + ":" + username, newAccount = target + ":" + username;
    SharedPreferences.Editor editor = store.edit();
    for (JSONObject row : rows()) for (String kind : new String[] {"live", "vod", "series"}) {
      String oldKey = ruleKey(row.optString("id"), oldAccount, kind);
      String newKey = ruleKey(row.optString("id"), newAccount, kind);
      if (store.contains(oldKey) && !store.contains(newKey))
        editor.putStringSet(newKey, new HashSet<>(store.getStringSet(oldKey, Collections.emptySet())));
    }
    if (!editor.commit()) return false;
    return new ProgramReminders(activity).migrate(oldAccount, newAccount);
  }

  void screen(SettingsDrawer drawer) {
    drawer.title("Profiles");
    drawer.note("Watching as " + name() +
      ". Favorites, viewing progress and languages stay separate on this device. The provider login is shared.");
    for (JSONObject row : rows()) {
      String id = row.optString("id");
      // The active profile is prefixed with a check mark, and child profiles get a Kids suffix.
      drawer.action((active.equals(id) ? "✓  " : "") + row.optString("name") +
        (row.optBoolean("child") ? " · Kids" : ""), () -> {
          if (active.equals(id)) {
            // Tapping your own row opens its editor only for non-child profiles, behind the PIN
            // gate. For a child it does nothing.
            if (!child()) parent(() -> editScreen(drawer, id));
          } else switchTo(id);
        });
    }
    // A child profile is offered no way to add or manage profiles.
    if (!child()) {
      drawer.action("Add profile", () -> parent(() -> add(drawer)));
      drawer.action("Manage profiles", () -> parent(() -> manage(drawer)));
    }
    drawer.focus();
  }

  void add(SettingsDrawer drawer) {
    // Checked again here so the user learns about the limit before filling in the dialog. create
    // enforces the same limit.
    if (rows().size() >= 6) {
      Toast.makeText(activity, "Up to six profiles can be saved", Toast.LENGTH_LONG).show();
      return;
    }
    EditText name = new EditText(activity);
    name.setSingleLine(true);
    name.setHint("Profile name");
    CheckBox child = new CheckBox(activity);
    child.setText(R.string.ui_child_profile_only_categories_you_allow);
    LinearLayout box = activity.column();
    box.addView(name);
    box.addView(child);
    AlertDialog dialog = new AlertDialog.Builder(activity)
      .setTitle("Add profile")
      .setView(box)
      .setPositiveButton("Create", null)
      .setNegativeButton("Cancel", null)
      .create();
    // The click listener is replaced after show, so invalid input leaves the dialog open with an
    // error instead of dismissing it.
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String value = name.getText().toString().trim();
      if (value.isEmpty() || value.length() > 30) {
        name.setError("Use 1–30 characters");
        return;
      }
      Runnable save = () -> {
        try {
          String id = create(value, child.isChecked());
          dialog.dismiss();
          editScreen(drawer, id);
        } catch (Exception error) {
          Toast.makeText(activity, "Profile could not be saved", Toast.LENGTH_LONG).show();
        }
      };
      // A new child profile needs a PIN, so PIN setup runs first and saving continues once it
      // completes.
      if (child.isChecked() && !activity.channelControls.hasPin()) activity.channelControls.setup(save);
      else save.run();
    }));
    dialog.show();
  }
  void manage(SettingsDrawer drawer) {
    drawer.title("Manage profiles");
    // Back from this page returns to the profile list.
    drawer.parentPage = () -> screen(drawer);
    for (JSONObject row : rows())
      drawer.action(row.optString("name"), () -> editScreen(drawer, row.optString("id")));
    drawer.focus();
  }
  void editScreen(SettingsDrawer drawer, String id) {
    JSONObject row = find(id);
    if (row == null) {
      // A row that has vanished, for example after deletion, falls back to the profile list.
      screen(drawer);
      return;
    }
    drawer.title(row.optString("name"));
    drawer.parentPage = () -> manage(drawer);
    drawer.action("Rename profile", () -> {
      EditText input = new EditText(activity);
      input.setSingleLine(true);
      input.setText(row.optString("name"));
      AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("Profile name")
        .setView(input)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Save", null)
        .create();
      dialog.setOnShowListener(ignored ->
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
          try {
            rename(id, input.getText().toString());
            dialog.dismiss();
            editScreen(drawer, id);
          } catch (Exception error) {
            input.setError("Use 1–30 characters");
          }
        }));
      dialog.show();
    });
    // Only child profiles get per-section category pickers.
    if (row.optBoolean("child")) {
      drawer.note("Only the categories you select are available. New categories stay hidden until you allow them. Choose categories you have checked for this child.");
      for (String section : CatalogLoader.SECTIONS)
        drawer.action("Allowed " + section, () -> chooseCategories(drawer, id, section));
    }
    if (!id.equals(DEFAULT)) {
      drawer.action("Delete profile", () -> new AlertDialog.Builder(activity)
        .setTitle("Delete " + row.optString("name") + "?")
        .setMessage("Delete this profile’s local favorites, progress and preferences. Other profiles and the provider account are kept.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Delete", (ignored, buttonIndex) -> {
          boolean current = active.equals(id);
          // Deleting the active profile first switches to main, which reloads Home, so the manage
          // page is reopened only when another profile was deleted.
          if (current) switchAuthorized(DEFAULT);
          remove(id);
          if (!current) manage(drawer);
        }).show());
    }
    drawer.focus();
  }

  void remove(String id) {
    if (id.equals(DEFAULT)) return;
    // Removes the profile's reminders, list entry, allowed rules for every account, and its own
    // preferences file.
    new ProgramReminders(activity).removeProfile(id);
    JSONArray list = new JSONArray();
    for (JSONObject row : rows())
      if (!row.optString("id").equals(DEFAULT) && !row.optString("id").equals(id)) list.put(row);
    SharedPreferences.Editor editor = store.edit().putString("list", list.toString());
    for (String key : store.getAll().keySet()) if (key.startsWith("allowed:" + id + ":"))
      editor.remove(key);
    editor.commit();
    activity.getSharedPreferences("viewer_profile_" + id, MainActivity.MODE_PRIVATE).edit().clear().commit();
  }
  void chooseCategories(SettingsDrawer drawer, String id, String section) {
    JSONArray[] loaded = activity.catalogs.get(section);
    if (loaded == null) {
      Toast.makeText(activity, "Loading categories…", Toast.LENGTH_SHORT).show();
      // The flag keeps a repeated ready callback from reopening the picker twice. The picker
      // reopens only if the drawer is still showing.
      boolean[] switched = {false};
      activity.catalogLoader.load(section, new CatalogLoader.Callback() {
        @Override public void ready(JSONArray[] catalog) {
          if (!switched[0] && drawer.isShowing()) {
            switched[0] = true;
            chooseCategories(drawer, id, section);
          }
        }
        @Override public void failed() {
          if (!switched[0]) {
            Toast.makeText(activity, "Categories could not be loaded. Try again.", Toast.LENGTH_LONG).show();
          }
        }
      });
      return;
    }
    // TV maps to live, Movies to vod, and any other section to series.
    String kind = section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series";
    String key = ruleKey(id, account(), kind);
    // Captured when the dialog opens so that Save can detect a provider change in the meantime.
    String account = account();
    List<String> names = new ArrayList<>();
    List<String> ids = new ArrayList<>();
    // Category groups are read from loaded[0]. Entries without a category_id are skipped, keeping
    // names and ids aligned by index.
    for (int i = 0; i < loaded[0].length(); i++) {
      JSONObject group = loaded[0].optJSONObject(i);
      if (group == null || group.optString("category_id").isEmpty()) continue;
      ids.add(group.optString("category_id"));
      names.add(group.optString("category_name"));
    }
    if (ids.isEmpty()) {
      Toast.makeText(activity, "The provider has not supplied categories for " + section, Toast.LENGTH_LONG).show();
      return;
    }
    // Starts from the stored selection, and the checkbox callbacks edit this copy in place until
    // Save.
    Set<String> selected = new HashSet<>(store.getStringSet(key, Collections.emptySet()));
    boolean[] checked = new boolean[ids.size()];
    for (int i = 0; i < ids.size(); i++) checked[i] = selected.contains(ids.get(i));
    new AlertDialog.Builder(activity)
      .setTitle("Allowed " + section)
      .setMultiChoiceItems(names.toArray(new String[0]), checked, (ignored, index, value) -> {
        String group = ids.get(index);
        if (value) selected.add(group); else selected.remove(group);
      })
      .setNegativeButton("Cancel", null)
      .setPositiveButton("Save", (ignored, which) -> {
        // Only save when the provider account has not changed while the dialog was open
        if (account.equals(account())) {
          store.edit().putStringSet(key, selected).apply();
          allowedCache.clear();
          // Editing the active profile's rules reloads the current section so newly allowed or
          // hidden categories take effect immediately.
          if (active.equals(id)) { activity.shell(); activity.loadSection(); }
        }
        editScreen(drawer, id);
      }).show();
  }
}
