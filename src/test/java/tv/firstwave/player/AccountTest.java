/*
 * Drives MainActivity and MobileActivity under Robolectric through start-up, sign-in and account
 * changes. AppHost launches the activities, runs the main looper until a condition holds, and
 * reads or taps the text on screen. Each test begins from AppHost.standIns, which starts StandIns
 * and resets it. Results are checked in the activity's fields and in the "viewer" shared
 * preferences, where the config and its cached body persist between launches within one test.
 * Several tests edit those preferences between two launches, so the second launch shows how the
 * app reads state left by an earlier run.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import tv.firstwave.stubs.StandIns;

/** Start-up with the service config, sign-in, the saved login, access and the provider account. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {
    /**
     * Runs before every test, so the requests that StandIns records start from its reset state;
     * assertions on request lists rely on this.
     */
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    /**
     * The same "viewer" store the app keeps its config in; edits committed here are seen by
     * activities launched later in the same test.
     */
    static SharedPreferences device() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("viewer", Context.MODE_PRIVATE);
    }

    /**
     * The earliest point at which tests can type into the form or assert on it is when the remote
     * config has started and the user field exists; await fails after 30 seconds.
     */
    static MainActivity loginScreen() {
        MainActivity tv = AppHost.launch(MainActivity.class);
        AppHost.await("the sign-in form", () -> tv.remoteConfig.started && tv.user != null);
        return tv;
    }

    @Test public void startUpStoresTheConfigAndLaterAnswersFromItsTag() throws Exception {
        MainActivity first = loginScreen();
        assertTrue(AppHost.shows(first, "Welcome to your screen"));
        assertEquals(StandIns.PROVIDER, first.host);
        // The served serverUrl must also be saved under "config", the copy that a later start with
        // the service down falls back on.
        assertEquals(StandIns.PROVIDER, new JSONObject(device().getString("config", "{}")).optString("serverUrl"));
        // A 304 is answered from the cached body, so a changed cached body shows that the tag was used.
        String cached = device().getString("remoteConfigBody", "");
        device().edit().putString("remoteConfigBody", new JSONObject(cached).put("revision", 77).toString()).commit();
        MainActivity second = loginScreen();
        assertEquals(77, second.config.optInt("revision"));
    }

    /**
     * Nothing was saved earlier in this test, so turning the service off before the first launch
     * leaves the app with no config at all.
     */
    @Test public void withoutAnyConfigTheConnectionScreenWaitsForCheckAgain() {
        StandIns.configDown(true);
        MainActivity tv = AppHost.launch(MainActivity.class);
        AppHost.await("the connection screen", () -> AppHost.shows(tv, "could not be reached"));
        assertFalse(AppHost.shows(tv, "Welcome to your screen"));
        // The service comes back only after the connection screen has been checked, so a sign-in
        // form that appears afterwards must come from Check again retrying.
        StandIns.configDown(false);
        AppHost.click(tv, "Check again");
        AppHost.await("the sign-in form", () -> tv.user != null && tv.remoteConfig.started);
        assertEquals(StandIns.PROVIDER, tv.host);
    }

    @Test public void aSavedConfigCarriesTheStartWhenTheServiceIsDown() {
        loginScreen();
        // The first launch saved the config; with the service now off, the second launch can take
        // its host only from that saved copy.
        StandIns.configDown(true);
        MainActivity offline = loginScreen();
        assertEquals(StandIns.PROVIDER, offline.host);
        assertFalse(AppHost.shows(offline, "could not be reached"));
    }

    @Test public void aRememberedLoginIsRestoredUntilSignOut() throws Exception {
        // browsing signs in with remember checked, so a login is saved before the relaunch below
        // has to restore it unaided.
        MainActivity tv = AppHost.browsing(MainActivity.class);
        assertTrue(tv.credentials.hasSaved());
        assertEquals(StandIns.USER, tv.credentials.load(StandIns.PROVIDER).optString("user"));
        tv.finish();
        MainActivity again = AppHost.launch(MainActivity.class);
        AppHost.await("the restored session", () -> again.guide != null);
        assertEquals(StandIns.USER, again.username);
        // signOut must clear the saved login and the username and return to the sign-in form.
        again.signOut();
        assertFalse(again.credentials.hasSaved());
        assertEquals("", again.username);
        assertTrue(AppHost.shows(again, "Welcome to your screen"));
        assertTrue(AppHost.shows(again, "Ready to sign in."));
    }

    /** When the served config names a new server, the login saved for the old one moves there, favourites with it. */
    @Test public void aNewServerAtStartTakesTheSavedLoginAndFavourites() throws Exception {
        // A server other than StandIns.PROVIDER, so the login and the favourite start bound to a
        // host that the served config no longer names.
        String old = "http://old.example:8080";
        MainActivity tv = loginScreen();
        tv.credentials.save(old, StandIns.USER, StandIns.PASSWORD);
        // The favourite key starts with the server, so moving it means rewriting that prefix from
        // old to StandIns.PROVIDER, as the last assertion checks.
        tv.prefs.edit().putStringSet("favorites", Collections.singleton(old + ":" + StandIns.USER + ":live:101")).commit();
        // The saved config now names the old server while the service still serves
        // StandIns.PROVIDER; the test exercises exactly that difference.
        device().edit().putString("config", tv.config.put("serverUrl", old).toString()).commit();
        tv.finish();
        MainActivity moved = AppHost.launch(MainActivity.class);
        AppHost.await("the moved session", () -> moved.username.equals(StandIns.USER));
        assertEquals(StandIns.USER, moved.credentials.load(StandIns.PROVIDER).optString("user"));
        assertTrue(moved.favorites.contains(StandIns.PROVIDER + ":" + StandIns.USER + ":live:101"));
    }

    @Test public void aWrongPasswordAndAnEmptyFieldAreReported() {
        MainActivity tv = loginScreen();
        tv.user.setText(StandIns.USER);
        // Only the username is filled, so the empty-field message must appear without waiting for
        // any network answer.
        tv.signIn();
        assertTrue(AppHost.shows(tv, "Enter your username and password."));
        tv.pass.setText("not-the-password");
        // The arrow is part of the button's text; click tries an exact match first and then a
        // substring match.
        AppHost.click(tv, "Sign in  →");
        AppHost.await("the refusal", () -> AppHost.shows(tv, "Sign-in failed"));
        // A refused sign-in must leave neither a username nor a saved login behind.
        assertEquals("", tv.username);
        assertFalse(tv.credentials.hasSaved());
    }

    @Test public void anExpiredAccountIsRefused() {
        MainActivity tv = loginScreen();
        // An account other than StandIns.USER; the refusal message is the same one a wrong
        // password gets.
        tv.user.setText("expired4");
        tv.pass.setText("secret4");
        tv.signIn();
        AppHost.await("the refusal", () -> AppHost.shows(tv, "Sign-in failed"));
        assertEquals("", tv.username);
    }

    @Test public void thePhoneSignsInAndExploresThePreviewLibrary() {
        MobileActivity phone = AppHost.launch(MobileActivity.class);
        AppHost.await("the phone sign-in form", () -> phone.remoteConfig.started && phone.user != null);
        AppHost.click(phone, "Explore preview library");
        AppHost.await("the preview rows", () -> phone.visible.size() > 0);
        assertTrue(phone.demo);
        assertEquals("World window", phone.visible.get(0).optString("name"));
        // The preview rows must load without any request whose line contains player_api.php.
        assertTrue(StandIns.requests().stream().noneMatch(r -> r.contains("player_api.php")));
        phone.finish();
        // A normal sign-in on the phone must still work after the preview session is finished.
        MobileActivity signed = AppHost.signedIn(MobileActivity.class);
        assertEquals(StandIns.USER, signed.username);
    }

    /** In managed-only mode no own provider is offered; otherwise access is needed, and the licence stand-in refuses it. */
    @Test public void ownProvidersStayBehindAppAccess() throws Exception {
        MainActivity managed = loginScreen();
        // The config served at start has managedOnly on, so the own-provider option must be
        // hidden.
        assertTrue(managed.managedOnly());
        assertFalse(AppHost.shows(managed, "Add your own provider"));
        managed.finish();
        // A saved config with managedOnly false; the service goes down next, so this saved copy is
        // what the following launch uses.
        device().edit().putString("config", new JSONObject().put("schemaVersion", 1).put("revision", 1)
                .put("serverUrl", StandIns.PROVIDER).put("managedOnly", false).toString()).commit();
        StandIns.configDown(true);
        MainActivity open = AppHost.launch(MainActivity.class);
        AppHost.await("the activation screen", () -> AppHost.shows(open, "Activate this device"));
        // The activation screen is expected to focus its code field; the cast fails if the focused
        // view is anything else.
        EditText code = (EditText) open.root.findFocus();
        code.setText("ABCD-EFGH-JKLM-NPQR-STUV");
        AppHost.click(open, "Activate this device");
        AppHost.await("the licence refusal", () -> AppHost.shows(open, "Activation is not available for this device"));
        assertFalse(open.appAccess.allowed());
        // The refusal follows a real request to the activation endpoint, which StandIns records.
        assertTrue(StandIns.requests().contains("portal.example /apps/api/device/activate"));
    }

    @Test public void xtreamParametersApplyAChangedAccount() throws Exception {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        tv.settings();
        XtreamParameters page = new XtreamParameters(tv.settingsDialog);
        // The drafts are set on the page's fields directly rather than typed, and apply then
        // commits them.
        page.show();
        page.draftUser = "family2";
        page.draftPassword = "garden 22+";
        page.apply();
        AppHost.await("the changed account", () -> tv.username.equals("family2"));
        assertEquals("garden 22+", tv.password);
        // The connection limit must follow the new account; 4 is the value expected for family2.
        assertEquals(4, tv.providerConnectionLimit);
        // The saved login is replaced as well, so a later restart would restore family2.
        assertEquals("family2", tv.credentials.load(StandIns.PROVIDER).optString("user"));
    }
}
