/*
 * Checks that starting the welcome screen with no network leads to the no-connection screen. That
 * screen stays open through retries and back presses, and closes only after the network is back
 * and a retry's background check has answered.
 */
package pelvara.com.adminapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

    @Test
    public void offlinePageLoadBlocksUntilOnline() throws Exception {
        // UserSingleton is shared by every test in the process, so each run starts with no stored
        // user.
        TestHost.forgetUser();
        // The removed network is kept so the same one can be restored later.
        NetworkInfo network = TestHost.offline();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(NoConnectionActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());

        NoConnectionActivity blocked = Robolectric.buildActivity(NoConnectionActivity.class).setup().get();
        blocked.findViewById(R.id.noconnection_try_again_button).performClick();
        blocked.onBackPressed();
        // Queued background work finishes first, so the screen stays open for a real reason and
        // not because a check was still pending.
        TestHost.settle();
        assertFalse(blocked.isFinishing());
        TestHost.online(network);
        blocked.findViewById(R.id.noconnection_try_again_button).performClick();
        // The ping runs off the UI thread: the screen closes when it has answered.
        assertFalse(blocked.isFinishing());
        TestHost.settle();
        assertTrue(blocked.isFinishing());
    }
}
