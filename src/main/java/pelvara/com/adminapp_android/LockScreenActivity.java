package pelvara.com.adminapp_android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for the signed-in user's password after the idle time or at start (extra fromSplash). A push
 * that came while locked waits in pendingPushStringMap and is shown after the unlock.
 */
public class LockScreenActivity extends PelvaRaActivity {

    private Context mContext;
    private EditText mPasswordEditText;
    private Button mUnlockButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockscreen);
        mContext = this;

        mPasswordEditText = findViewById(R.id.lockscreen_password_edittext);
        mUnlockButton = findViewById(R.id.lockscreen_unlock_button);
        mUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
    }

    private void unlock() {
        String password = mPasswordEditText.getText().toString();
        if (password.length() == 0 || !password.equals(UserSingleton.Instance(mContext).getPassword())) {
            Toast.makeText(mContext, "Wrong password", Toast.LENGTH_SHORT).show();
            return;
        }
        // The push dialogs' buttons finish this screen, since pendingPushStringMap is set.
        if (pendingPushStringMap != null) {
            if ("actionable".equals(pendingActionType)) {
                showPushMessage(pendingPushStringMap);
            } else {
                showPushUnActionableMessage(pendingPushStringMap);
            }
        } else if (getIntent().getBooleanExtra("fromSplash", false)) {
            refreshLoginUser(UserSingleton.Instance(mContext).getUserCredentials());
        } else {
            finish();
        }
    }

    /**
     * Back does not leave the lock.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Signs in again as SplashActivity.refreshLoginUser does: silently with a stored JWT, else with
     * the password. Failure opens Welcome.
     */
    private void refreshLoginUser(UserCredentials cred) {
        if (cred.jwt != null && cred.jwt.length() > 0) {
            new LoginSilentTask() {
                @Override
                protected void onPostExecute(LoginResponseResult result) {
                    loginFinished(result);
                }
            }.execute(cred);
        } else {
            new LoginTask() {
                @Override
                protected void onPostExecute(LoginResponseResult result) {
                    loginFinished(result);
                }
            }.execute(cred);
        }
    }

    private void loginFinished(LoginResponseResult result) {
        if (result.succeeded) {
            LoginActivity.openSignedIn(this, result);
        } else {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }
}
