/*
 * Tests push handling in two cases: a push that arrives while a screen is open, and a tapped
 * notification that restarts the app through the splash screen. Helpers play the device's part:
 * the top task, the notification sound, the volume and the splash delay. The tests then check the
 * sound, the posted notification's intent, the dialog, and the screen or pending URL that follows.
 * A push for the signed-in domain offers to open its path, while one for another domain only
 * informs. Tests that sign in over the network start SiteStub, which runs once per JVM.
 */
package pelvara.com.adminapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        TestHost.forgetUser();
    }

    /**
     * The same keys serve as a push's data here and as the tapped notification's intent extras in
     * tap. The message text reappears in the dialog, as assertInforms expects.
     */
    private static Bundle push(String domain, String path) {
        Bundle data = new Bundle();
        data.putString("title", "New order");
        data.putString("message", "Order 5 came in");
        data.putString("domain", domain);
        data.putString("path", path);
        data.putString("badge", "3");
        return data;
    }

    /** The device's part: the activity on top of the task, then the push arriving. */
    static MyFirebaseMessagingService receive(Activity top, Bundle data) {
        // Registers media info for the app's notification sound URI. Robolectric's MediaPlayer
        // shadow needs this before that source can be played.
        Uri sound = Uri.parse("android.resource://" + top.getPackageName() + "/" + R.raw.appnotification);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(top, sound), new ShadowMediaPlayer.MediaInfo());
        // Makes the task list report this activity as the one in front when the service looks at
        // running tasks.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(top, top.getClass());
        ActivityManager am = (ActivityManager) TestHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        // create() runs the service's onCreate, then the message is delivered directly, as the
        // messaging library would deliver it.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        return service;
    }

    /** The main screen of a signed-in user, with the notification volume set. */
    private static MainActivity mainWithVolume(int volume) {
        TestHost.signIn();
        // Volume 0 on the notification stream is the muted case, where no sound is expected.
        AudioManager audio = (AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the service's private player by reflection, so renaming that field or changing its
     * type breaks this helper.
     */
    private static boolean playing(MyFirebaseMessagingService service) throws Exception {
        Field player = MyFirebaseMessagingService.class.getDeclaredField("mp");
        player.setAccessible(true);
        return ((MediaPlayer) player.get(service)).isPlaying();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pushForTheSignedInSiteShowsDialogAndNotification() throws Exception {
        MainActivity main = mainWithVolume(5);
        MyFirebaseMessagingService service = receive(main, push("demo.cms.test", "/cicms/admin/orders?id=5"));
        assertTrue(playing(service));

        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is expected to post its notification with id 0.
        Notification notification = shadowOf(nm).getNotification(0);
        // The PendingIntent's saved intent shows what a tap would start: the splash screen,
        // carrying the push's path and domain.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/cicms/admin/orders?id=5", tap.getStringExtra("path"));
        assertEquals("demo.cms.test", tap.getStringExtra("domain"));

        // Accepting is expected to store https plus domain plus path as the pending action and
        // then start the main screen.
        TestHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://demo.cms.test/cicms/admin/orders?id=5", UserSingleton.Instance(main).getPendingAction().fullUrlStr);
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void pushWhileMutedOrForAnotherSiteOnlyInforms() throws Exception {
        // Muted volume and a foreign domain together: no sound, an informing message, and the
        // positive button hidden.
        MyFirebaseMessagingService service = receive(mainWithVolume(0), push("other.test", "/x"));
        assertFalse(playing(service));
        assertInforms("other.test");
        assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    /**
     * The expected text joins the push's domain and its message, adding a period after the
     * message.
     */
    private static void assertInforms(String domain) {
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals("A notification was received for domain " + domain + ". Order 5 came in.", message.getText().toString());
    }

    /** The device's part: the notification tapped, Splash started with its extras, 2 s passing. */
    private static void tap(String domain, String path) {
        Intent intent = new Intent(TestHost.app(), SplashActivity.class).putExtras(push(domain, path));
        Robolectric.buildActivity(SplashActivity.class, intent.putExtra("isadmin", "1")).setup();
        // Two seconds of main-looper time let the splash delay run out so its routing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void tapForTheSignedInSiteSignsInAgainAndOpensTheTarget() throws Exception {
        // Signing in again after the tap goes over HTTPS to SiteStub.
        SiteStub.start();
        TestHost.signIn();
        tap("demo.cms.test", "/cicms/admin/orders?id=5");
        TestHost.press(DialogInterface.BUTTON_POSITIVE);
        // settle waits for the sign-in tasks and their onPostExecute callbacks.
        TestHost.settle();
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        UserSingleton user = UserSingleton.Instance(TestHost.app());
        assertEquals("https://demo.cms.test/cicms/admin/orders?id=5", user.getPendingAction().fullUrlStr);
        // signIn stored no modules, so three here shows the list came from the site's sign-in
        // reply.
        assertEquals(3, user.getModuleArray().size());
    }

    @Test
    public void tapSignsInSilentlyWithTheStoredTokenAndDropsAPathToAnotherHost() throws Exception {
        SiteStub site = SiteStub.start();
        UserCredentials cred = new UserCredentials();
        cred.domain = "demo.cms.test";
        cred.username = "ben";
        cred.password = "ben-2fa";
        // A real 2FA login against SiteStub: the password step makes a code, and the verify step
        // turns that code into a token and user id.
        new LoginTask().execute(cred).get(30, TimeUnit.SECONDS);
        cred.code = site.codeSentTo("demo.cms.test", "ben");
        LoginResponseResult verified = new LoginCodeTask().execute(cred).get(30, TimeUnit.SECONDS);
        UserSingleton user = UserSingleton.Instance(TestHost.app());
        // The stored password is not the user's, so signing in again can succeed only through the
        // silent token login.
        user.setLoginValues("ben", "demo.cms.test", "not ben's password", "", "", null, "");
        user.setJWT(verified.jwt);
        user.setUserID(verified.userid);

        // Joined after the domain, this path turns the domain into user info and points the URL at
        // another host. So no pending action is expected.
        tap("demo.cms.test", "@evil.example/steal");
        TestHost.press(DialogInterface.BUTTON_POSITIVE);
        TestHost.settle();
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        // The full name can only have come from the silent-login reply.
        assertEquals("Ben Second", user.getFullUsername());
        assertNull(user.getPendingAction());
    }

    @Test
    public void backDuringTheSplashCancelsItsRouting() {
        TestHost.signIn();
        Intent intent = new Intent(TestHost.app(), SplashActivity.class).putExtras(push("demo.cms.test", "/x"));
        // Back on the splash before its delay ends must cancel the queued routing. After two
        // seconds there is neither a dialog nor a started screen.
        Robolectric.buildActivity(SplashActivity.class, intent).setup().get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(TestHost.nextStarted());
    }

    @Test
    public void tapForAnotherSiteInformsThenRoutesAsUsual() {
        TestHost.signIn();
        tap("other.test", "/x");
        assertInforms("other.test");
        // Back does not dismiss this dialog; only a button does.
        latestDialog().onBackPressed();
        assertTrue(latestDialog().isShowing());
        // Declining goes on with the usual start for a signed-in user: the lock screen, marked as
        // coming from the splash.
        TestHost.press(DialogInterface.BUTTON_NEGATIVE);
        Intent next = TestHost.nextStarted();
        assertEquals(LockScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromSplash", false));
    }
}
