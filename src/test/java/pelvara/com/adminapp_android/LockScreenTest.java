/*
 * Robolectric tests of the lock screen, each run against a user that TestHost signs in beforehand.
 * They cover the idle lock opened from MainActivity, the password check and the back key, and
 * re-sign-in from the splash against SiteStub for an accepted and a refused password. They also
 * cover a push that arrives while locked and is shown after unlock. TestHost.nextStarted gives the
 * next started activity intent, and settle is called after each networked unlock before its result
 * is checked.
 */
package pelvara.com.adminapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Before
    public void setUp() throws Exception {
        // Forgetting and then signing in gives every test the same stored user, whose stored
        // password is the one that unlocks.
        TestHost.forgetUser();
        TestHost.signIn();
    }

    /**
     * setup() runs create, start and resume, so the views are ready for input.
     */
    private static LockScreenActivity lock(boolean fromSplash) {
        Intent intent = new Intent(TestHost.app(), LockScreenActivity.class).putExtra("fromSplash", fromSplash);
        return Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
    }

    private static void unlock(LockScreenActivity lock, String password) {
        ((EditText) lock.findViewById(R.id.lockscreen_password_edittext)).setText(password);
        lock.findViewById(R.id.lockscreen_unlock_button).performClick();
    }

    @Test
    public void tenIdleMinutesOnMainOpenTheLock() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Field lastActivity = MainActivity.class.getDeclaredField("lastOnActivityDate");
        lastActivity.setAccessible(true);
        // Backdating the last activity by 11 minutes passes the ten-minute idle limit, so the next
        // resume should open the lock.
        lastActivity.set(main.get(), new Date(System.currentTimeMillis() - 11 * 60000));
        main.pause().resume();
        Intent next = null;
        // Polls up to 100 times at 50 ms, about 5 seconds, since the lock is not started directly
        // within the resume call.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            next = TestHost.nextStarted();
        }
        assertEquals(LockScreenActivity.class.getName(), next.getComponent().getClassName());
        // Back from the unlocked lock screen: the idle time starts again.
        main.pause().resume();
        // Waits half a second so that any delayed start would have happened before asserting that
        // none did.
        Thread.sleep(500);
        assertNull(TestHost.nextStarted());
    }

    @Test
    public void onlyTheStoredPasswordUnlocks() {
        LockScreenActivity lock = lock(false);
        // This try differs from the stored password only in the case of its first letter, so it
        // shows the comparison is exact and case-sensitive.
        unlock(lock, "anna's pass");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // Back is ignored, so the lock stays up after a wrong try.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        unlock(lock, "Anna's pass");
        assertTrue(lock.isFinishing());
        // A plain unlock, with no push and not from the splash, only finishes and starts nothing.
        assertNull(TestHost.nextStarted());
    }

    @Test
    public void unlockFromSplashSignsInAgain() throws Exception {
        SiteStub.start();
        LockScreenActivity lock = lock(true);
        unlock(lock, "Anna's pass");
        TestHost.settle();
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        // Three modules is what the site stub returns for this user, showing the sign-in stored a
        // fresh reply.
        assertEquals(3, UserSingleton.Instance(lock).getModuleArray().size());
    }

    @Test
    public void refusedSignInFromSplashOpensWelcome() throws Exception {
        SiteStub.start();
        // Overwrites the stored login with a password the stub refuses, which is also the one that
        // now unlocks the screen.
        UserSingleton.Instance(TestHost.app()).setLoginValues("anna", "demo.cms.test", "old pass", "", "", null, "");
        LockScreenActivity lock = lock(true);
        unlock(lock, "old pass");
        TestHost.settle();
        assertEquals(WelcomeActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void pushReceivedWhileLockedShowsAfterUnlock() {
        LockScreenActivity lock = lock(false);
        Bundle data = new Bundle();
        data.putString("domain", "demo.cms.test");
        data.putString("path", "/cicms/admin/orders");
        data.putString("title", "New order");
        PushTest.receive(lock, data);
        // Receiving while locked only queues the push: pendingActionType is set, and no dialog
        // shows yet.
        assertEquals("actionable", lock.pendingActionType);
        assertNull(ShadowDialog.getLatestDialog());

        unlock(lock, "Anna's pass");
        // The positive button stores the push's domain and path as the pending action and opens
        // MainActivity, which finishes the lock.
        TestHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://demo.cms.test/cicms/admin/orders", UserSingleton.Instance(lock).getPendingAction().fullUrlStr);
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }
}
