/*
 * Handles Firebase Cloud Messaging data messages and token refreshes. For each message with a
 * non-empty data payload, onMessageReceived plays a bundled sound when the notification volume is
 * not zero and sets or clears the launcher badge. It then hands the payload to the activity the
 * application has recorded as current, and always ends by posting a system notification through
 * sendNotification. When the lock screen activity is on top, the payload is parked on that
 * activity's pending fields instead of being shown. sendIntent turns the stored payload into a
 * PendingAction on UserSingleton and brings MainActivity forward.
 */
package pelvara.com.adminapp_android;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "MyFirebaseMessagingS";
    private boolean actionAlert = false;
    /**
     * Kept across messages so that a later message can stop and release the player an earlier one
     * started.
     */
    private MediaPlayer mp;
    /**
     * Data payload of the most recent message. sendIntent reads it, so it must be set by
     * onMessageReceived before sendIntent runs.
     */
    private Map<String, String> pushStringMap;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            pushStringMap = remoteMessage.getData();

            // The previous player is stopped, released and replaced rather than reused, so two
            // quick pushes do not play over each other.
            if (mp != null){
                mp.stop();
                mp.release();
            }
            mp = new MediaPlayer();
            // Points at the sound bundled in the app's raw resources, using the runtime package
            // name.
            Uri uri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + (R.raw.appnotification));
            try {
                mp.setDataSource(this, uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            // A volume of 0 on the notification stream means it is muted, so the sound is skipped
            // entirely. prepare is synchronous, which is why start can follow at once.
            if (volume != 0) {
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                mp.setLooping(false);
                try {
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mp.start();
            }


            // Defaults for when a key is absent: the badge falls back to 1, so a message without a
            // badge key still marks the icon.
            String domainStr = "";
            String badgeStr = "1";
            Integer badgeInt = 1;

            if (remoteMessage.getData().containsKey("domain")) {
                domainStr = remoteMessage.getData().get("domain");
            }
            if (remoteMessage.getData().containsKey("badge")) {
                badgeStr = remoteMessage.getData().get("badge");
            }

            // Any unparsable badge value becomes 0. For example, "5" applies a count of 5, while
            // "0", "-2" or "x" all clear the badge.
            try {
                badgeInt = Integer.valueOf(badgeStr);
            } catch (NumberFormatException e) {
                badgeInt = 0;
            }
            if (badgeInt > 0) {
                ShortcutBadger.applyCount(this, badgeInt);
            } else {
                ShortcutBadger.removeCount(this);
            }


            // This cast assumes the manifest's application class is Application_PelvaRa.
            Application_PelvaRa application = ((Application_PelvaRa) this.getApplication());

            // Routing to the UI happens only while an activity is recorded. With none, the message
            // still reaches the notification below.
            if (application.currentActivity != null){

                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // The first returned task is taken as the foreground one. getShortClassName gives
                // a leading-dot name such as ".LockScreenActivity" for classes in the app's own
                // package, which the comparison below relies on.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
                String topActivity = taskInfo.get(0).topActivity.getShortClassName();
                Log.d("Application", "top app = "+ topActivity);

                // sameDomain is true only when a user is logged in and the payload's domain equals
                // theirs, ignoring case. With no logged-in user it stays false.
                boolean sameDomain = false;
                if (UserSingleton.Instance(application.currentActivity).isThereALoggedInUser()){
                    if (UserSingleton.Instance(application.currentActivity).getDomain().equalsIgnoreCase(domainStr)){
                        sameDomain = true;
                    }
                }

                // On the lock screen the message is deferred: the payload and its kind
                // ("actionable" for the user's own domain, "nonactionable" otherwise) are stored
                // on the activity for it to handle later.
                if (topActivity != null && topActivity.equalsIgnoreCase("." + LockScreenActivity.class.getSimpleName())) {
                    if (UserSingleton.Instance(application.currentActivity).isThereALoggedInUser() && sameDomain) {
                        // These casts assume every recorded activity extends PelvaRaActivity.
                        PelvaRaActivity currentActivity = (PelvaRaActivity) application.currentActivity;
                        currentActivity.pendingPushStringMap = pushStringMap;
                        currentActivity.pendingActionType = "actionable";
                    }
                    // This branch also covers the case with no logged-in user, because sameDomain
                    // is then false.
                    if (!sameDomain) {
                        PelvaRaActivity currentActivity = (PelvaRaActivity) application.currentActivity;
                        currentActivity.pendingPushStringMap = pushStringMap;
                        currentActivity.pendingActionType = "nonactionable";
                    }
                }else{
                    if (UserSingleton.Instance(application.currentActivity).isThereALoggedInUser() && sameDomain) {
                        PelvaRaActivity currentActivity = (PelvaRaActivity) application.currentActivity;
                        currentActivity.showPushMessage(pushStringMap);
                    }
                    if (!sameDomain) {
                        PelvaRaActivity currentActivity = (PelvaRaActivity) application.currentActivity;
                        currentActivity.showPushUnActionableMessage(pushStringMap);
                    }
                }
            }
            // Runs for every data message, whatever the UI branch above did.
            sendNotification(remoteMessage.getData());
        }
    }

    private void sendNotification(Map<String,String>data) {

        final String NOTIFICATION_CHANNEL_ID = getString(R.string.default_priority_notification_channel_id);
        final String NOTIFICATION_CHANNEL_NAME = getString(R.string.default_priority_notification_name);

        // Notification channels exist only from Android O. Creating the channel on every message
        // makes sure it exists before the builder below refers to it by ID.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Missing keys become empty strings, except isadmin, which defaults to "1".
        String messageStr = "";
        String linkStr = "";
        String domainStr = "";
        String titleStr = "";
        String isAdmin = "";
        if (data.containsKey("message")){
            messageStr = data.get("message");
        }
        if (data.containsKey("path")){
            linkStr = data.get("path");
        }
        if (data.containsKey("title")){
            titleStr = data.get("title");
        }
        if (data.containsKey("domain")){
            domainStr = data.get("domain");
        }
        isAdmin = "1";
        if (data.containsKey("isadmin")){
            isAdmin = data.get("isadmin");
        }
        Log.d(TAG, "linkPush = " + linkStr);

        // The tapped notification always opens SplashActivity, carrying the payload fields as
        // string extras.
        Intent intent=new Intent(this,SplashActivity.class);
        intent.putExtra("message",messageStr);
        intent.putExtra("path",linkStr);
        intent.putExtra("domain",domainStr);
        intent.putExtra("title",titleStr);
        intent.putExtra("isadmin",isAdmin);
        // The epoch milliseconds are truncated to an int to make the request code. Notifications
        // created at different moments therefore get distinct PendingIntents instead of one that
        // reuses older extras. FLAG_ONE_SHOT lets each one fire only once.
        Long tsLong = (new Date()).getTime();
        int uniqueInt = tsLong.intValue();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        PendingIntent pendingIntent=PendingIntent.getActivity(this,uniqueInt  ,intent,PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.notification_icon_small)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorCIRed))
                .setContentTitle(titleStr)
                .setContentText(messageStr)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID of 0 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 , notificationBuilder.build());
    }

    private void sendIntent() {
        Application_PelvaRa application = ((Application_PelvaRa) this.getApplication());

        if (application.currentActivity != null){
            Intent mainIntent = new Intent(application.currentActivity, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String path = "";
            String domain = "";
            Boolean isAnExternalLink = false;
            String isAdmin = "1";


            if (pushStringMap.containsKey("path")){
                path = pushStringMap.get("path");
            }
            if (pushStringMap.containsKey("domain")){
                domain = pushStringMap.get("domain");
            }
            if (pushStringMap.containsKey("isadmin")){
                isAdmin = pushStringMap.get("isadmin");
            }
            isAnExternalLink = !isAdmin.equalsIgnoreCase("1");

            String fullUrlStr;
            if (!isAnExternalLink) {
                fullUrlStr = "https://" + domain + path;
            }else{
                fullUrlStr = path;
            }

            PendingAction pendingAction = new PendingAction();
            pendingAction.isAnExternalLink = isAnExternalLink;
            pendingAction.fullUrlStr = fullUrlStr;
            UserSingleton.Instance(application.currentActivity).setPendingAction(pendingAction);
            application.currentActivity.startActivity(mainIntent);
        }

    }

    /**
     * Called when the FCM registration token is created or refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // The new token is handed to Utils to persist.
        Utils utils = new Utils();
        utils.saveFCMToken(this, token);
    }

}
