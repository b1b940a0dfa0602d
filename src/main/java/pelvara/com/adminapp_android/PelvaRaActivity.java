/*
 * Base activity that adds a connectivity check and dialogs for incoming push payloads. Each show
 * method may be called from any thread because it posts its dialog work with runOnUiThread.
 * Choosing Show on an actionable message builds a PendingAction from the payload, stores it in
 * UserSingleton and opens MainActivity. pendingPushStringMap is only tested for null: when it is
 * set, the activity finishes after handing off, or after the unactionable dialog is closed.
 * isConnected is static and needs only a Context.
 */
package pelvara.com.adminapp_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Map;

public class PelvaRaActivity extends AppCompatActivity {
    String pendingActionType;
    /**
     * Only checked for null in this class; when set, the activity finishes after sendPushIntent or
     * after the unactionable dialog is closed.
     */
    Map<String, String> pendingPushStringMap;

    /**
     * Needs both an active network and a ping reply to count as connected. waitFor blocks the
     * calling thread until ping exits. When the check fails, it shows a toast (posted to the main
     * thread, so the check may run on any thread) and opens NoConnectionActivity before returning
     * false.
     */
    public static boolean isConnected(final Context context) {
        // Starts as true, but every branch below overwrites it.
        boolean isConnected = true;
        ConnectivityManager connec = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connec.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            Process process;
            try {
                // Exit code 0 means a reply came back. Any other code, an I/O failure starting the
                // process, or an interrupt counts as no connection.
                process = Runtime.getRuntime().exec("ping -c 1 google.com");
                int returnVal = process.waitFor();
                process.destroy();
                isConnected = (returnVal==0);
            } catch (IOException e) {
                Log.i("warning", "Error checking internet connection", e);
                isConnected = false;
            } catch (InterruptedException e) {
                Log.i("warning", "Error checking internet connection", e);
                isConnected = false;
            }
        } else {
            isConnected = false;
        }
        if(!isConnected) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, "NO CONNECTION", Toast.LENGTH_SHORT).show();
                }
            });
            // The toast is posted to the main thread, but the activity is started directly from
            // the calling thread. FLAG_ACTIVITY_SINGLE_TOP reuses NoConnectionActivity if it is
            // already on top, so repeated failed checks do not stack copies.
            Intent intent = new Intent (context, NoConnectionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
        return isConnected;
    }

    public void showPushMessage(final Map<String, String> pushStringMap) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Missing keys become empty strings, so the dialog is still shown for an empty
                // payload.
                String message = pushStringMap.containsKey("message") ? pushStringMap.get("message") : "";
                String title = pushStringMap.containsKey("title") ? pushStringMap.get("title") : "";

                AlertDialog.Builder dialog = new AlertDialog.Builder(PelvaRaActivity.this);
                dialog.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Show", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // sendPushIntent runs on the UI thread here, inside the button
                                // click.
                                sendPushIntent(pushStringMap);
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            // Close adds nothing beyond the dialog's default dismissal.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                dialog.create().show();
            }
        });
    }

    private void sendPushIntent(Map<String, String> pushStringMap) {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and closes the
        // activities above it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String path = pushStringMap.containsKey("path") ? pushStringMap.get("path") : "";
        String domain = pushStringMap.containsKey("domain") ? pushStringMap.get("domain") : "";
        // A missing "isadmin" defaults to "1", which marks an admin page. Any other value,
        // compared case-insensitively, marks an external link.
        String isAdmin = pushStringMap.containsKey("isadmin") ? pushStringMap.get("isadmin") : "1";
        boolean isExternalLink = !isAdmin.equalsIgnoreCase("1");
        String fullUrlStr = isExternalLink ? path : "https://" + domain + path;

        PendingAction pendingAction = new PendingAction();
        pendingAction.isAnExternalLink = isExternalLink;
        pendingAction.fullUrlStr = fullUrlStr;
        // The URL travels through UserSingleton, not as an intent extra.
        UserSingleton.Instance(this).setPendingAction(pendingAction);
        startActivity(intent);
        if(pendingPushStringMap != null) {
            finish();
        }
    }

    public void showPushUnActionableMessage(final Map<String, String> pushStringMap) {
        runOnUiThread(new Runnable() {
            public void run() {
                String message = pushStringMap.containsKey("message") ? pushStringMap.get("message") : "";
                String domain = pushStringMap.containsKey("domain") ? pushStringMap.get("domain") : "";

                // Missing keys are blank. For example, domain "host" and message "Order paid" give
                // "A notification was received for domain host. Order paid.".
                String fullMessage = "A notification was received for domain " + domain  + ". " + message + ".";

                AlertDialog.Builder dialog = new AlertDialog.Builder(PelvaRaActivity.this);
                dialog.setTitle("Notification")
                        .setMessage(fullMessage)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if( pendingPushStringMap != null) {
                                    finish();
                                }
                            }
                        });
                dialog.create().show();
            }
        });
    }
}
