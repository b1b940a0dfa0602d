/*
 * Screen shown when there is no network connection. Both the Try Again button and the back key run
 * the same background connectivity check, and the screen closes only once that check reports a
 * connection.
 */
package pelvara.com.adminapp_android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NoConnectionActivity extends PelvaRaActivity {

    private Context mContext;
    private Button mTryAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noconnection);

        mContext = this;

        mTryAgainButton = findViewById(R.id.noconnection_try_again_button);

        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishOnceConnected();
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Back does not leave this screen unless the connectivity check succeeds.
        finishOnceConnected();
    }

    /**
     * The check runs off the UI thread, since the ping blocks until it answers or gives up.
     */
    private void finishOnceConnected() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return isConnected(mContext);
            }

            @Override
            protected void onPostExecute(Boolean connected) {
                // On failure nothing happens, so the user stays here and must try again.
                if (connected) {
                    finish();
                }
            }
        }.execute();
    }
}
