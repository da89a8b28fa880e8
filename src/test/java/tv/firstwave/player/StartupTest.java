package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import tv.firstwave.stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartupTest {
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    @Test public void signInReachesLiveTv() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        assertEquals(StandIns.PROVIDER, tv.host);
        AppHost.await("the live guide", () -> tv.guide != null);
        assertTrue(tv.items.length() > 0);
    }
}
