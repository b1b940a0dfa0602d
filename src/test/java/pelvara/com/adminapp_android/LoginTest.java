/*
 * Robolectric tests of LoginActivity, each starting with no stored user and a fresh SiteStub. They
 * fill the fields, press the button and call TestHost.settle so the chained tasks finish. Then
 * they check the stored user, what the site recorded and the next started activity.
 */
package pelvara.com.adminapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private SiteStub site;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestHost.forgetUser();
        site = SiteStub.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills all three first-step fields, then presses the button.
     */
    private void signIn(String site, String username, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_domain_edittext)).setText(site);
        ((EditText) login.findViewById(R.id.login_username_edittext)).setText(username);
        ((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
        pressSignIn();
    }

    private void pressSignIn() throws Exception {
        login.findViewById(R.id.login_signin_button).performClick();
        TestHost.settle();
    }

    private void assertMainOpened() {
        Intent next = TestHost.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void siteCodeAndPasswordSignIn() throws Exception {
        // A saved token must reach the site, which records it under the domain and username.
        new Utils().saveFCMToken(login, "device-1");
        // A site code rather than a domain, so the stored domain must come from BusinessCodeTask's
        // answer.
        signIn("DEMO", "anna", "Anna's pass");

        UserSingleton user = UserSingleton.Instance(login);
        assertEquals("demo.cms.test", user.getDomain());
        assertEquals("Anna Admin", user.getFullUsername());
        assertEquals("Anna's pass", user.getPassword());
        assertEquals(3, user.getModuleArray().size());
        assertTrue(user.getLastLogin() != null);
        assertEquals("device-1", site.deviceTokens.get("demo.cms.test/anna"));
        // The test expects a session cookie for the site once sign-in succeeds.
        assertTrue(CookieManager.getInstance().getCookie("https://demo.cms.test").contains("cicms_session="));
        assertMainOpened();
    }

    @Test
    public void twoFactorSignInAsksForTheCode() throws Exception {
        signIn("demo.cms.test", "ben", "ben-2fa");
        EditText code = login.findViewById(R.id.login_code_edittext);
        assertEquals(View.VISIBLE, code.getVisibility());
        // Nothing is stored until the code step succeeds.
        assertFalse(UserSingleton.Instance(login).isThereALoggedInUser());

        // Appending a digit makes the code wrong. The button now sends the code, since
        // mCredentials is set.
        code.setText(site.codeSentTo("demo.cms.test", "ben") + "9");
        pressSignIn();
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());

        code.setText(site.codeSentTo("demo.cms.test", "ben"));
        pressSignIn();
        UserSingleton user = UserSingleton.Instance(login);
        // userid and the JWT arrive with the code step's reply; the test expects a 32-character
        // JWT.
        assertEquals("8", user.getUserID());
        assertEquals(32, user.getJWT().length());
        assertMainOpened();
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingStored() throws Exception {
        // The password is one character short.
        signIn("DEMO", "anna", "Anna's pas");
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSingleton.Instance(login).isThereALoggedInUser());
        assertNull(TestHost.nextStarted());
        // A failed login keeps the screen open for another try.
        assertFalse(login.isFinishing());
    }
}
