package pelvara.com.adminapp_android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Blocking screen that closes only once isConnected reports a connection.
 */
public class NoConnectionActivity extends PelvaRaActivity {

    private Context mContext;
    private Button mTryAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noconnection);

        mContext = this;

        mTryAgainButton = (Button) findViewById(R.id.noconnection_try_again_button);

        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnected(mContext)) {
                    finish();
                }
            }
        });
    }

    /**
     * Back is swallowed while offline, so the user cannot leave this screen without a connection.
     */
    @Override
    public void onBackPressed(){
        if (isConnected(mContext)) {
            finish();
        }
    }
}
