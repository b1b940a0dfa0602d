/*
 * Shows a splash screen and, after a two-second delay, routes the user onward. A plain launch goes
 * to the lock screen if a user is stored, or to the welcome screen if not. A launch whose intent
 * carries a "path" extra, as from a notification, shows a dialog that either only informs the user
 * or logs the stored user in again and opens MainActivity. Before routing it saves the Firebase
 * instance-ID token, installs a process-wide java.net cookie manager, clears WebView cookies and
 * resets the launcher badge. The notification extras are copied into fields, and selectedShow
 * records the dialog choice; refreshLoginUser reads both and may leave a PendingAction on
 * UserSingleton for a later screen.
 */
package pelvara.com.adminapp_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.CookieHandler;
import java.net.CookieManager;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SplashActivity extends PelvaRaActivity{

    /**
     * The notification extras start as empty strings so the comparisons below work when an extra
     * is absent; each is overwritten only if the launch intent has that key.
     */
    String path="";
    String title="";
    String message="";
    String domain="";
    /**
     * Only the value "1" (any case) makes the login callback build a URL on the notification's
     * domain; any other value, including empty, passes path through as an external link.
     */
    String isadmin="";
    /**
     * Set by the notification dialog: true only after Show is pressed. The login callback reads it
     * to decide whether to record a PendingAction.
     */
    boolean selectedShow=false;
    private static String TAG="SplashActivity";

    /**
     * This activity itself, used inside the anonymous listeners as UserSingleton's context and as
     * the dialogs' parent.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mContext = this;

        // The token request is asynchronous. A failure only logs and leaves any earlier saved
        // token in place, and an empty token is not saved.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        try {
                            String token = task.getResult().getToken();
                            if (token.length() > 0) {
                                Utils utils= new Utils();
                                utils.saveFCMToken(mContext, token);
                            }
                        }
                        catch(NullPointerException npe) {/* ignore */}
                    }
                });

        // Installs the default cookie store for the whole process; it keeps cookies in memory, so
        // each new process starts with none.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault( cookieManager );

        //Activate singleton
        UserSingleton.Instance(mContext);

        //clear cookies
        android.webkit.CookieManager.getInstance().removeAllCookies(null);

        //Reset badge count.
        ShortcutBadger.removeCount(this);

        // The Handler is bound to the main thread's Looper because it is created in onCreate. All
        // routing happens after the 2000 ms delay, so the splash is shown for at least that long.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back during the delay finished the splash: nothing is routed.
                if (isFinishing() || isDestroyed()) return;
                // Only a "path" extra marks a notification launch; title, domain, message or
                // isadmin on their own do not.
                boolean fromNotification=false;

                // getExtras is null for a plain launcher start, and then every field keeps its
                // empty default.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    Intent intent = getIntent();
                    if (intent.hasExtra("path")) {
                        fromNotification=true;
                        path = intent.getStringExtra("path");
                        Log.d(TAG, "path = " + intent.getStringExtra("path"));
                    }
                    if (intent.hasExtra("title")) {
                        title = intent.getStringExtra("title");
                    }
                    if (intent.hasExtra("domain")) {
                        domain = intent.getStringExtra("domain");
                    }
                    if (intent.hasExtra("message")) {
                        message = intent.getStringExtra("message");
                    }
                    if (intent.hasExtra("isadmin")) {
                        isadmin = intent.getStringExtra("isadmin");
                    }
                }

                if(!fromNotification) {
                    //Check if there is a logged in user.
                    if (UserSingleton.Instance(mContext).isThereALoggedInUser()) {
                        //There is a user. Proceed to Lock screen.
                        Log.d(TAG, "User is logged in");
                        Intent intent = new Intent(SplashActivity.this, LockScreenActivity.class);
                        intent.putExtra("fromSplash",true);
                        startActivity(intent);
                    } else {
                        //There isn't a user currently logged in, proceed to Welcome screen
                        Log.d(TAG, "No logged in user");
                        Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                        startActivity(intent);
                    }
                    // Finishing removes the splash from the back stack, so Back from the next
                    // screen does not return here.
                    finish();
                }
                else{
                    //User has clicked on a notification.
                    boolean branchToSigin=false;

                    // Auto sign-in happens only when a user is stored and that user's domain
                    // matches the notification's, ignoring case. For example, stored a.example and
                    // extra A.Example branch to sign-in; no stored user, or another domain, shows
                    // the information dialog instead.
                    if (UserSingleton.Instance(mContext).isThereALoggedInUser() && UserSingleton.Instance(mContext).getDomain().equalsIgnoreCase(domain)){
                        branchToSigin=true;
                    }

                    if(!branchToSigin) {
                        // Built from the domain and message extras as received; the title extra is
                        // not used in this dialog.
                        String notificationMsg = "A notification was received for domain " + domain + ". " + message + ".";
                        // setCancelable(false) makes Close the only way to dismiss the dialog, so
                        // the routing in its handler always runs.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Notification")
                                .setMessage(notificationMsg)
                                .setCancelable(false)
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        Log.d(TAG, "User is logged in");
                                        selectedShow = false;
                                        // Same routing as a plain launch, with the stored user
                                        // checked again at click time.
                                        if (UserSingleton.Instance(mContext).isThereALoggedInUser()) {
                                            //There is a user. Proceed to Lock screen.
                                            Log.d(TAG, "User is logged in");
                                            Intent intent = new Intent(SplashActivity.this, LockScreenActivity.class);
                                            intent.putExtra("fromSplash",true);
                                            startActivity(intent);
                                        } else {
                                            //There isn't a user currently logged in, proceed to Welcome screen
                                            Log.d(TAG, "No logged in user");
                                            Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                                            startActivity(intent);
                                        }
                                        finish();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else{
                        //Branching to Signin automatically, and prepare to show the notification.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // Both buttons log the stored user in again and open MainActivity. They
                        // differ only in selectedShow, so Close logs in without recording the
                        // notification's target.
                        builder.setTitle(title)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("Show", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Must be set before refreshLoginUser is called, because
                                        // the login callback reads it.
                                        selectedShow=true;
                                        UserCredentials savedUserCredentials= UserSingleton.Instance(mContext).getUserCredentials();
                                        refreshLoginUser(savedUserCredentials);
                                    }
                                })
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.d(TAG, "User is logged in");
                                        selectedShow = false;
                                        UserCredentials savedUserCredentials= UserSingleton.Instance(mContext).getUserCredentials();
                                        refreshLoginUser(savedUserCredentials);
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                }

            }
        }, 2000);

    }

    /**
     * Logs the given credentials in again. With a non-empty JWT it runs LoginSilentTask; otherwise
     * it runs LoginTask with the stored username, domain and password. On success both paths store
     * the returned profile and the login time in UserSingleton and start MainActivity as a fresh
     * task; on failure they open WelcomeActivity. In every case the splash then finishes. cred
     * must be non-null.
     */
    public void refreshLoginUser(UserCredentials cred) {
        if (cred.jwt!=null && cred.jwt.length()>0){
            LoginSilentTask mAuthTask = new LoginSilentTask() {

                @Override
                protected void onPostExecute(LoginResponseResult result) {

                    // Only this silent path stores a returned JWT and user ID, and only when they
                    // are non-null, so a null value keeps the saved one.
                    if (result.succeeded == true) {
                        // The values come from result.cred, not from the cred argument.
                        // setLoginValues keeps the modules in memory only.
                        UserSingleton.Instance(mContext).setLoginValues(result.cred.username, result.cred.domain, result.cred.password, result.firstName, result.lastName, result.modules, result.fullName);
                        UserSingleton.Instance(mContext).setLastLogin();
                        if(result.jwt!=null) UserSingleton.Instance(mContext).setJWT(result.jwt);
                        if(result.userid!=null) UserSingleton.Instance(mContext).setUserID(result.userid);
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        //Set flags to clear activities in cache.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The PendingAction is stored before startActivity, so it already exists
                        // when MainActivity starts.
                        if(selectedShow){
                            boolean isExternalLink=false;
                            String fullUrlStr="";
                            if(!isadmin.equalsIgnoreCase("1")){
                                isExternalLink=true;
                                fullUrlStr=path;
                            }
                            else{
                                fullUrlStr=adminNotificationUrl();
                            }
                            // adminNotificationUrl returns null when the built URL's authority is
                            // not the domain. In that case no PendingAction is set and
                            // MainActivity opens with nothing queued.
                            if(fullUrlStr!=null) {
                                PendingAction pendingAction = new PendingAction();
                                pendingAction.isAnExternalLink = isExternalLink;
                                pendingAction.fullUrlStr = fullUrlStr;
                                UserSingleton.Instance(mContext).setPendingAction(pendingAction);
                            }
                        }
                        startActivity(intent);

                    } else {
                        //Re-logging in user has failed, show Welcome.
                        Log.d(TAG, "No logged in user");
                        Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                        startActivity(intent);
                    }
                    // Runs after either branch, so the splash closes as soon as the login result
                    // arrives.
                    finish();
                }
            };
            mAuthTask.execute(cred);
        }
        else
        {
            //No JWT tied to this user, fall back to regular login method.
            LoginTask mAuthTask = new LoginTask() {

                @Override
                protected void onPostExecute(LoginResponseResult result) {

                    if (result.succeeded == true) {
                        UserSingleton.Instance(mContext).setLoginValues(result.cred.username, result.cred.domain, result.cred.password, result.firstName, result.lastName, result.modules, result.fullName);
                        UserSingleton.Instance(mContext).setLastLogin();
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        //Set flags to clear activities in cache.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        if(selectedShow){
                            boolean isExternalLink=false;
                            String fullUrlStr="";
                            if(!isadmin.equalsIgnoreCase("1")){
                                isExternalLink=true;
                                fullUrlStr=path;
                            }
                            else{
                                fullUrlStr=adminNotificationUrl();
                            }
                            if(fullUrlStr!=null) {
                                PendingAction pendingAction = new PendingAction();
                                pendingAction.isAnExternalLink = isExternalLink;
                                pendingAction.fullUrlStr = fullUrlStr;
                                UserSingleton.Instance(mContext).setPendingAction(pendingAction);
                            }
                        }
                        startActivity(intent);

                    } else {
                        //Re-logging in user has failed, show Welcome.
                        Log.d(TAG, "No logged in user");
                        Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            };
            mAuthTask.execute(cred);
        }
    }

    private String adminNotificationUrl() {
        Uri uri = Uri.parse("https://" + domain + path);
        String authority = uri.getEncodedAuthority();
        if (authority != null && authority.equalsIgnoreCase(domain)) {
            return uri.toString();
        }
        return null;
    }

}
