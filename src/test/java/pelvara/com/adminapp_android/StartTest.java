/*
 * Tests where the splash screen leads once its two-second delay passes. With nobody signed in it
 * clears cookies and opens the welcome page; with a stored user it opens the lock screen, marked
 * as coming from the splash. Also checks that a new messaging token is saved in the user's
 * credentials.
 */
package pelvara.com.adminapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestHost.forgetUser();
    }

    private Intent afterSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advancing the main looper two seconds lets the splash delay expire, so the next started
        // screen can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return TestHost.nextStarted();
    }

    @Test
    public void nobodySignedInClearsCookiesAndOpensWelcomeWithItsPage() {
        // A cookie set beforehand must be gone after the splash when no user is stored.
        CookieManager.getInstance().setCookie("https://demo.cms.test", "cicms_session=old");
        Intent next = afterSplash();
        assertNull(CookieManager.getInstance().getCookie("https://demo.cms.test"));
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        WebView page = welcome.findViewById(R.id.welcome_webview);
        assertEquals("https://vendor.example/appwelcome", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void someoneSignedInOpensTheLockScreen() {
        TestHost.signIn();
        Intent next = afterSplash();
        assertEquals(LockScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromSplash", false));
    }

    @Test
    public void newTokenIsSavedForTheCredentials() {
        // onNewToken is called directly, as the messaging library would call it, and no user needs
        // to be signed in.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("device-2");
        assertEquals("device-2", UserSingleton.Instance(TestHost.app()).getUserCredentials().fcmToken);
    }
}
