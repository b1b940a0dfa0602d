package pelvara.com.adminapp_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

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

    static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
