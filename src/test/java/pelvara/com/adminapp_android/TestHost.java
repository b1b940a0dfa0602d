package pelvara.com.adminapp_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The device's part in the tests: network state, finished background work, started screens, and
 * a user already signed in.
 */
final class TestHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the user that an earlier test left in the process-wide UserSingleton. */
    static void forgetUser() throws Exception {
        Field instance = UserSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets queued AsyncTasks finish and runs their onPostExecute, a chain of tasks included. */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> done = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            done.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Presses a button of the dialog on screen. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ModuleData module(String title, String link, boolean external) {
        ModuleData module = new ModuleData();
        module.title = title;
        module.link = link;
        module.isExternalLink = external;
        return module;
    }

    /** Anna of the stand-in site, signed in with these modules. */
    static UserSingleton signIn(ModuleData... modules) {
        UserSingleton user = UserSingleton.Instance(app());
        user.setLoginValues("anna", "demo.cms.test", "Anna's pass", "", "", new ArrayList<>(Arrays.asList(modules)), "Anna Admin");
        user.setLastLogin();
        return user;
    }

    /** Takes the network away and returns it, for online. */
    static NetworkInfo offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return network;
    }

    static void online(NetworkInfo network) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
