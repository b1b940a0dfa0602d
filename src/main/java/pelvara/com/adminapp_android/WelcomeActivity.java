/*
 * Shows a remote welcome page in a WebView with JavaScript enabled, plus a button that leads to
 * settings for a stored user or to login otherwise. MyWebViewClient keeps only the welcome page
 * inside the view: a fixed sign-in URL routes to MainActivity or LoginActivity, tel links open the
 * dialer, and other links open in a browser. While isConnected reports no connection, a tapped
 * link is saved as a PendingAction. onResume later carries it out, in the WebView or in a browser.
 */
package pelvara.com.adminapp_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class WelcomeActivity extends PelvaRaActivity {
    private WebView mWebView;
    private Button mSignInBtn;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mContext = this;

        mWebView = findViewById(R.id.welcome_webview);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        loadWelcomePage();

        //FONTS FOR USE IN BUTTONS
        Typeface font = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");
        mSignInBtn=findViewById(R.id.welcome_signin_button);
        mSignInBtn.setTypeface(font);

        // For a stored user the button shows the settings icon text, drawn with the font loaded
        // above.
        if(UserSingleton.Instance(mContext).isThereALoggedInUser()){
            mSignInBtn.setText(R.string.settings_icon);
        }

        mSignInBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks the user again at click time. The settings route finishes this screen,
                // while the login route keeps it on the back stack.
                if(UserSingleton.Instance(mContext).isThereALoggedInUser()){
                    Intent intent = new Intent(WelcomeActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    finish();
                }
                else{
                    Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    private void loadWelcomePage(){
        // Nothing loads when offline, which leaves the WebView without a URL so that onResume
        // tries again.
        if(isConnected(mContext)) {
            mWebView.loadUrl("https://vendor.example/appwelcome");
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        PendingAction pendingAction = UserSingleton.Instance(mContext).getPendingAction();
        // An empty WebView comes first: the welcome page loads and any PendingAction waits for a
        // later resume.
        String curUrlString= mWebView.getUrl();
        if(curUrlString==null || curUrlString.length()==0){
            loadWelcomePage();
        }
        else if(pendingAction!=null && isConnected(mContext)){
            // External links open in another app through ACTION_VIEW, and other links load in this
            // WebView. In both cases the action is then cleared, so it runs only once.
            if(pendingAction.isAnExternalLink){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingAction.fullUrlStr));
                startActivity(intent);
                UserSingleton.Instance(mContext).setPendingAction(null);
            }
            else {
                mWebView.loadUrl(pendingAction.fullUrlStr);
                UserSingleton.Instance(mContext).setPendingAction(null);
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // contains matches tel: anywhere in the URL, not only as the scheme.
            if (url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }

            Uri uri = Uri.parse(url);
            //Get the base domain (change this when changing domains!)
            String basedomain="vendor.example";
            boolean isSameDomain=false;
            // An exact host match against basedomain, so a subdomain counts as a different domain.
            String mainDomain=uri.getHost();
            if (basedomain.equals(mainDomain)) {
                isSameDomain=true;
            }

            // The fixed sign-in URL is handled before the connectivity check, so it works offline
            // as well.
            if(url.equalsIgnoreCase("https://vendor.example/appsigninGh1ee")){
                if(UserSingleton.Instance(mContext).isThereALoggedInUser()){
                    //Log user in automatically
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    //Bring an existing instance to the front
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    finish();
                }
                else{
                    //Display Login activity
                    Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                return true;
            }


            // While online, only same-domain URLs that contain the welcome URL stay in the
            // WebView; every other URL opens in the browser.
            if(isConnected(mContext)) {
                if(isSameDomain){
                    //check what URL we are loading.
                    if(url.contains("https://vendor.example/appwelcome")){
                        //welcome page, load in this window
                        return false;
                    }
                }
                else{
                    Log.d("WelcomeActivity", "url to load IS NOT SAME DOMAIN");
                }
                //Launch the default browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            // While offline, the WebView does not navigate and the link is saved for onResume. A
            // later tap replaces an earlier saved link.
            PendingAction pendingAction = new PendingAction();
            pendingAction.isAnExternalLink=!isSameDomain;
            pendingAction.fullUrlStr=url;
            UserSingleton.Instance(mContext).setPendingAction(pendingAction);
            return true;
        }
    }
}
