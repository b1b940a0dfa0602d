/*
 * Tests the welcome screen. Its button and the page's links lead to sign-in, settings, the main
 * screen, the dialer or an outside browser, depending on the link and on whether a user is stored.
 * A link followed offline opens the no-connection screen and is loaded on a later resume once
 * online.
 */
package pelvara.com.adminapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Before
    public void setUp() throws Exception {
        TestHost.forgetUser();
    }

    private static String nextScreen() {
        return TestHost.nextStarted().getComponent().getClassName();
    }

    @Test
    public void buttonOpensSignInOrSettings() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_signin_button).performClick();
        // Signed out, the button opens sign-in and leaves the welcome screen open.
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertFalse(welcome.isFinishing());

        TestHost.signIn();
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button button = welcome.findViewById(R.id.welcome_signin_button);
        // Signed in, the button shows the settings icon, and welcome closes as settings opens.
        assertEquals(welcome.getString(R.string.settings_icon), button.getText().toString());
        button.performClick();
        assertEquals(SettingsActivity.class.getName(), nextScreen());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void pageLinks() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        WebView page = welcome.findViewById(R.id.welcome_webview);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // True means the screen handled the link itself, here by starting a dial intent, instead
        // of letting the page load it.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:+15550100"));
        assertEquals(Intent.ACTION_DIAL, TestHost.nextStarted().getAction());
        assertTrue(client.shouldOverrideUrlLoading(page, "https://vendor.example/appsigninGh1ee"));
        assertEquals(LoginActivity.class.getName(), nextScreen());
        // A welcome-page URL with a query stays inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://vendor.example/appwelcome?page=2"));
        // Any other page is handed to an outside intent carrying the URL.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://vendor.example/pricing"));
        assertEquals("https://vendor.example/pricing", TestHost.nextStarted().getDataString());

        TestHost.signIn();
        // The client decides at each call, so the same sign-in link now opens the main screen and
        // closes welcome.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://vendor.example/appsigninGh1ee"));
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void offlineLinkRunsOnResumeOnline() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WebView page = controller.get().findViewById(R.id.welcome_webview);
        NetworkInfo network = TestHost.offline();
        // Offline, the link is taken over and the no-connection screen opens instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://vendor.example/appwelcome/news"));
        assertEquals(NoConnectionActivity.class.getName(), nextScreen());
        // While still offline, resuming loads only the base welcome page.
        controller.pause().resume();
        assertEquals("https://vendor.example/appwelcome", shadowOf(page).getLastLoadedUrl());

        TestHost.online(network);
        // Back online, resuming loads the link kept from before, and that link is not left as a
        // pending action.
        controller.pause().resume();
        assertEquals("https://vendor.example/appwelcome/news", shadowOf(page).getLastLoadedUrl());
        assertNull(UserSingleton.Instance(page.getContext()).getPendingAction());
    }
}
