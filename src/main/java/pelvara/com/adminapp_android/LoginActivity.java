/*
 * Collects the site entry, username and password, resolves the site entry through
 * BusinessCodeTask, then runs LoginTask. When a successful result asks for a second factor, the
 * returned credentials go into mCredentials and the code field appears. The same button then sends
 * the code through LoginCodeTask. Both paths end in loginFinished, which either stores the user
 * and opens MainActivity through the static openSignedIn or shows a toast and keeps the screen
 * open. LockScreenActivity reuses openSignedIn.
 */
package pelvara.com.adminapp_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Signs a user in with a site code or domain, username and password, then with the code the site
 * sends when it asks for a second step.
 */
public class LoginActivity extends PelvaRaActivity {

    private Context mContext;
    private EditText mDomainEditText;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private EditText mCodeEditText;
    private Button mSignInButton;
    /**
     * Set once the site has asked for a code; the button then sends the code with these.
     */
    private UserCredentials mCredentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;

        mDomainEditText = findViewById(R.id.login_domain_edittext);
        mUsernameEditText = findViewById(R.id.login_username_edittext);
        mPasswordEditText = findViewById(R.id.login_password_edittext);
        mCodeEditText = findViewById(R.id.login_code_edittext);
        mSignInButton = findViewById(R.id.login_signin_button);

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCredentials switches the button from the first step to the code step. It stays
                // set, so every later press sends a code.
                if (mCredentials != null) {
                    sendCode();
                } else {
                    signIn();
                }
            }
        });
    }

    private void signIn() {
        UserCredentials cred = new UserCredentials();
        cred.domain = mDomainEditText.getText().toString().trim();
        cred.username = mUsernameEditText.getText().toString().trim();
        // The password is not trimmed, unlike domain and username, so leading and trailing spaces
        // count.
        cred.password = mPasswordEditText.getText().toString();
        String fcmToken = new Utils().getSavedFCMToken(mContext);
        // An empty saved token leaves cred.fcmToken unset rather than sending an empty string.
        if (fcmToken.length() > 0) cred.fcmToken = fcmToken;

        new BusinessCodeTask() {
            @Override
            protected void onPostExecute(LoginResponseResult codeResult) {
                // A known site code gives the domain; otherwise the entry is the domain itself.
                if (codeResult.succeeded) codeResult.cred.domain = codeResult.firstName;
                // LoginTask runs with codeResult.cred, so the domain sent is the one settled just
                // above.
                new LoginTask() {
                    @Override
                    protected void onPostExecute(LoginResponseResult result) {
                        // requires2FA is only looked at on success; a failed result goes straight
                        // to loginFinished.
                        if (result.succeeded && result.requires2FA) {
                            mCredentials = result.cred;
                            mCodeEditText.setVisibility(View.VISIBLE);
                        } else {
                            loginFinished(result);
                        }
                    }
                }.execute(codeResult.cred);
            }
        }.execute(cred);
    }

    private void sendCode() {
        // Only the code is added; mCredentials otherwise stays as LoginTask returned it.
        mCredentials.code = mCodeEditText.getText().toString().trim();
        new LoginCodeTask() {
            @Override
            protected void onPostExecute(LoginResponseResult result) {
                loginFinished(result);
            }
        }.execute(mCredentials);
    }

    private void loginFinished(LoginResponseResult result) {
        if (result.succeeded) {
            openSignedIn(this, result);
        } else {
            Toast.makeText(mContext, "Login failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores a successful login as SplashActivity.refreshLoginUser does, then opens MainActivity
     * alone in a new task.
     */
    static void openSignedIn(Activity activity, LoginResponseResult result) {
        UserSingleton user = UserSingleton.Instance(activity);
        // Saves the credentials as returned, together with the names and modules from the reply.
        user.setLoginValues(result.cred.username, result.cred.domain, result.cred.password, result.firstName, result.lastName, result.modules, result.fullName);
        user.setLastLogin();
        // jwt and userid are written only when the reply carries them; this method does not touch
        // them otherwise.
        if (result.jwt != null) user.setJWT(result.jwt);
        if (result.userid != null) user.setUserID(result.userid);
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so back from MainActivity
        // cannot return to the login or lock screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
