/*
 * Tracks which activity is on screen so that code needing a live screen, such as the push handler
 * named in the class comment, can reach it. Firebase starts first. Then lifecycle callbacks set
 * currentActivity at each resume and clear it at the matching pause.
 */
package pelvara.com.adminapp_android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

/**
 * Keeps the activity on screen in currentActivity, where MyFirebaseMessagingService hands pushes.
 */
public class Application_PelvaRa extends Application {

    /**
     * Null when no activity sits between resume and pause, so readers must check for null before
     * showing anything on it.
     */
    public Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // The manifest's FirebaseInitProvider does this too; a second call changes nothing.
        FirebaseApp.initializeApp(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only clears when the paused activity is still the current one, so a late pause
                // from another activity cannot erase a newer resume.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
