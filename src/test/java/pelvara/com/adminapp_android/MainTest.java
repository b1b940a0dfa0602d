/*
 * Robolectric tests of MainActivity, run with camera permission granted and a user signed in with
 * four modules. Each test drives the menu, the buttons, key events or the WebView's clients. It
 * then checks the last loaded URL, the next started intent or the stored pending action. Some
 * tests backdate private time fields by reflection, and SiteStub serves the background sign-in.
 */
package pelvara.com.adminapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Date;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        TestHost.forgetUser();
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
        // Module order sets the menu positions that tapModule uses: 0 is pages, 1 is the barcode
        // marker, 2 is the vendor page and 3 is help. Only help has the last argument true, and
        // tapping it opens an outside app.
        TestHost.signIn(TestHost.module("Pages", "/cicms/admin/pages", false),
                TestHost.module("Scan barcode", "xxbarcodexx", false),
                TestHost.module("News", "https://vendor.example/appwelcome", false),
                TestHost.module("Help", "https://help.example/", true));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        webView = main.findViewById(R.id.main_webview);
    }

    private void tapModule(int position) {
        ListView menu = main.findViewById(R.id.main_menu_listview);
        // Builds the row view for the position and clicks it, reaching the list's item listener as
        // a tap would.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void assertStarted(String action, String data) {
        Intent next = TestHost.nextStarted();
        assertEquals(action, next.getAction());
        assertEquals(data, next.getDataString());
    }

    @Test
    public void adminPageMenuAndModules() {
        // At start the site's admin root is loaded, built from the stored domain.
        assertEquals("https://demo.cms.test/cicms/admin/", lastLoaded());
        Button menuButton = main.findViewById(R.id.main_menu_button);
        View menu = main.findViewById(R.id.main_menu_container);
        menuButton.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // An open menu shows the up icon on its button; a second press hides the menu again.
        assertEquals(main.getString(R.string.up_icon), menuButton.getText().toString());
        menuButton.performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());

        tapModule(0);
        assertEquals("https://demo.cms.test/cicms/admin/pages", lastLoaded());
        // Module 3 opens outside the app through ACTION_VIEW; module 2, the vendor page, opens
        // WelcomeActivity instead of loading in the WebView.
        tapModule(3);
        assertStarted(Intent.ACTION_VIEW, "https://help.example/");
        tapModule(2);
        assertEquals(WelcomeActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        main.findViewById(R.id.main_menu_settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void offlineTapIsKeptAndRunsOnResume() {
        // offline() returns the network info so that online() can restore it later.
        NetworkInfo network = TestHost.offline();
        tapModule(0);
        // While offline, the tap opens NoConnectionActivity and the page stays unchanged.
        assertEquals(NoConnectionActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        assertEquals("https://demo.cms.test/cicms/admin/", lastLoaded());

        TestHost.online(network);
        // Back online, the resume runs the kept tap and then clears the pending action.
        controller.pause().resume();
        assertEquals("https://demo.cms.test/cicms/admin/pages", lastLoaded());
        assertNull(UserSingleton.Instance(main).getPendingAction());
    }

    @Test
    public void backRefreshAndBackKey() {
        tapModule(0);
        main.findViewById(R.id.main_menu_back_button).performClick();
        assertEquals("https://demo.cms.test/cicms/admin/", lastLoaded());
        main.findViewById(R.id.main_menu_refresh_button).performClick();
        // Refresh reloads the current page rather than loading a URL.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        shadowOf(webView).setCanGoBack(true);
        // With history, back steps the WebView back; without history, the activity finishes.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backButtonBeforeAnyPageLoadsTheAdminPage() {
        // Offline, so nothing loads at start; the back button still loads the admin root.
        TestHost.offline();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView empty = offline.findViewById(R.id.main_webview);
        offline.findViewById(R.id.main_menu_back_button).performClick();
        assertEquals("https://demo.cms.test/cicms/admin/", shadowOf(empty).getLastLoadedUrl());
    }

    @Test
    public void linkRules() {
        // The rules the test expects are these. A tel link opens the dialer. Admin pages of the
        // stored site stay in the WebView. Site pages outside the admin path, other hosts and
        // mailto links open outside through ACTION_VIEW.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        assertStarted(Intent.ACTION_DIAL, "tel:+15550100");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://demo.cms.test/cicms/admin/pages/2"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://demo.cms.test/index.php?preview=2"));
        assertStarted(Intent.ACTION_VIEW, "https://demo.cms.test/index.php?preview=2");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        assertStarted(Intent.ACTION_VIEW, "https://elsewhere.example/");
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:anna@demo.cms.test"));
        assertStarted(Intent.ACTION_VIEW, "mailto:anna@demo.cms.test");

        // While offline, an outside link is not opened; it is saved as a pending external action
        // with its full URL.
        TestHost.offline();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/a"));
        PendingAction pending = UserSingleton.Instance(main).getPendingAction();
        assertTrue(pending.isAnExternalLink);
        assertEquals("https://elsewhere.example/a", pending.fullUrlStr);
    }

    @Test
    public void sitesLoginPageSignsInAgainInTheBackground() throws Exception {
        SiteStub.start();
        // Removing the cookies means the later cookie check can only pass if the background
        // sign-in set a new session.
        CookieManager.getInstance().removeAllCookies(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A load of the site's login page is taken over and starts a sign-in in the background.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://demo.cms.test/cicms/admin/login?expired=1"));
        TestHost.settle();
        assertTrue(CookieManager.getInstance().getCookie("https://demo.cms.test").contains("cicms_session="));
        assertEquals(3, UserSingleton.Instance(main).getModuleArray().size());
    }

    @Test
    public void welcomeShowsOnResumeTwoDaysAfterTheLastLogin() throws Exception {
        Field lastLogin = UserSingleton.class.getDeclaredField("mLastLogin");
        lastLogin.setAccessible(true);
        // 49 hours back is past two days, so the resume opens Welcome; the next resume starts
        // nothing.
        lastLogin.set(UserSingleton.Instance(main), new Date(System.currentTimeMillis() - 49 * 3600 * 1000L));
        controller.pause().resume();
        assertEquals(WelcomeActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        controller.pause().resume();
        assertNull(TestHost.nextStarted());
    }

    @Test
    public void fileChooserOpensAndAnswersAnEarlierCallback() {
        // Two slots hold what each callback receives. The first starts non-null, so a null there
        // proves it was answered.
        Uri[][] answers = {{Uri.EMPTY}, null};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(webView, value -> answers[0] = value, params));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_FILE, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // A second chooser, opened while the first is pending, answers the earlier callback with
        // null.
        assertTrue(chrome.onShowFileChooser(webView, value -> answers[1] = value, params));
        assertNull(answers[0]);
    }

    @Test
    public void barcodeGoesIntoTheEditedField() {
        tapModule(1);
        // The barcode module first asks the page whether a field is being edited.
        assertEquals("isEditing()", shadowOf(webView).getLastEvaluatedJavascript());
        // A null answer starts no scan.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        tapModule(1);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // The scan is started with auto focus turned on.
        assertTrue(scan.getBooleanExtra("AutoFocus", false));
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        Barcode barcode = new Barcode();
        // The backslash and the quote in the value exercise the escaping done before the value
        // goes into JavaScript.
        barcode.displayValue = "C:\\a'b";
        SparseArray<Barcode> found = new SparseArray<>();
        found.put(0, barcode);
        scanner.receiveDetections(new Detector.Detections<>(found, new Frame.Metadata(), true));
        assertTrue(scanner.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());

        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Each backslash is doubled and the quote escaped, so the value arrives intact inside a
        // single-quoted JavaScript string.
        assertEquals("updateFieldData('C:\\\\a\\'b')", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
