/*
 * Shows the admin web site of the user's domain in a WebView, with a drop-down menu that holds
 * module links, settings, back and refresh buttons. Each navigation passes through
 * MyWebViewClient: tel links open the dialer, pages on the domain stay in the WebView, and other
 * hosts open in an outside app. When offline, a link is saved in UserSingleton as a pending
 * action, and onResume opens it once a connection is back. File uploads and barcode scans go out
 * through startActivityForResult and come back in onActivityResult, which hands them to the page
 * through a stored callback or a JavaScript call. A Timer runs from onResume to onPause and opens
 * a lock screen once ten minutes pass without user interaction.
 */
package pelvara.com.adminapp_android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends PelvaRaActivity {

    private static String TAG = "MainActivity";
    private Context mContext;
    private ProgressBar mSpinner;
    private WebView mWebView;
    private boolean clearHistory = false;            // clear the WebView history once the next page has finished loading
    private Button mMenuBtn;
    private Button mSettingsButton;
    private Button mWebBackButton;
    private Button mRefreshButton;
    private LinearLayout mMenuContainer;
    private ListView mMenuListView;
    private ModuleAdapter mModuleAdapter;
    /**
     * Replaced on each onResume after the old one is cancelled, and cancelled in onPause, so at
     * most one idle checker runs while the screen is in front.
     */
    private Timer activityTimer;
    /**
     * Request codes for startActivityForResult. onActivityResult matches the two file-chooser
     * codes, but it picks the barcode branch by result code alone.
     */
    private static final int FILECHOOSER_RESULTCODE   = 1;
    private static final int RC_BARCODE_CAPTURE = 9001;
    public static final int REQUEST_SELECT_FILE = 100;

    /**
     * Time of the last user interaction. It is null after the lock screen is launched, which keeps
     * checkIdleTime from firing again until onResume or onUserInteraction sets it.
     */
    private Date lastOnActivityDate;
    /**
     * Single-file upload callback. onActivityResult answers and clears it only under
     * FILECHOOSER_RESULTCODE before Lollipop.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending WebView file-chooser callback. It is answered once, with the chosen files or null,
     * and then cleared, so each chooser request gets exactly one reply.
     */
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * Request code matched in onRequestPermissionsResult; CALL_PHONE is the permission it pairs
     * with.
     */
    private static final int PERMISSIONS_REQUEST_PHONE_CALL = 101;
    private static String[] PERMISSIONS_PHONECALL = {Manifest.permission.CALL_PHONE};

    /**
     * Sets up the screen. It configures the WebView and its two clients, asks for the camera
     * permission, starts loading the admin page, then wires the menu toggle, the three menu
     * buttons and the module list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;

        // set last activity
        if(lastOnActivityDate == null) {
            // Starts the idle count at creation, so the first timer check has a baseline.
            lastOnActivityDate = new Date();
        }
        // The cookies for the user's domain are read here only so they can be logged.
        String domainUrl = "https://" + UserSingleton.Instance(mContext).getDomain();
        String cookies = CookieManager.getInstance().getCookie(domainUrl);
        Log.d(TAG, "onCreate cookies = " + cookies);
        mSpinner = findViewById(R.id.main_progressbar);
        mWebView = findViewById(R.id.main_webview);
        // Every link navigation inside the page is routed by
        // MyWebViewClient.shouldOverrideUrlLoading.
        mWebView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must stay on, because the barcode flow calls isEditing() and
        // updateFieldData() in the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Uri origin = request.getOrigin();
                String domain = UserSingleton.Instance(mContext).getDomain();
                if(origin != null && "https".equalsIgnoreCase(origin.getScheme())
                        && origin.getHost() != null && domain != null
                        && origin.getHost().equalsIgnoreCase(domain)) {
                    request.grant(request.getResources());
                }
                else {
                    request.deny();
                }
            }

            // A request still waiting from an earlier chooser is cancelled with null before the
            // new callback is stored. Returning true tells the WebView that this callback will be
            // answered in onActivityResult.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if(uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try{
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                }
                catch (ActivityNotFoundException error){
                    // Returning false means the WebView will not wait on this callback, so it is
                    // dropped here.
                    uploadMessage = null;
                    Toast.makeText(mContext.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });

        // Asked with request code 0. onRequestPermissionsResult only acts on
        // PERMISSIONS_REQUEST_PHONE_CALL, so this result is not handled there.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }

        // Loads nothing while offline. onResume then finds an empty WebView URL and tries again.
        loadAdminPage();
        mMenuContainer = findViewById(R.id.main_menu_container);
        // The buttons' text comes from string resources that hold glyphs of this icon font, such
        // as down_icon and up_icon.
        final Typeface awesomefont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        mMenuBtn = findViewById(R.id.main_menu_button);
        mMenuBtn.setTypeface(awesomefont);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle icon shows where the menu goes next: down while closed, up while
                // open.
                if(mMenuContainer.getVisibility() == View.VISIBLE) {        // close menu
                    mMenuContainer.setVisibility(View.INVISIBLE);
                    mMenuBtn.setText(R.string.down_icon);
                }
                else {                                                      // open
                    mMenuContainer.setVisibility(View.VISIBLE);
                    mMenuBtn.setText(R.string.up_icon);
                }
            }
        });

        // settings button
        mSettingsButton = findViewById(R.id.main_menu_settings_button);
        mSettingsButton.setTypeface(awesomefont);
        // Label is the user's full name, three spaces, then the settings glyph.
        String displayName = UserSingleton.Instance(mContext).getFullUsername() + "   " + getString(R.string.settings_icon);
        mSettingsButton.setText(displayName);

        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu action first closes the menu and resets the toggle icon, so the button
                // and the menu stay in step.
                mMenuContainer.setVisibility(View.INVISIBLE);
                mMenuBtn.setText(R.string.down_icon);
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        mWebBackButton = findViewById(R.id.main_menu_back_button);
        mWebBackButton.setTypeface(awesomefont);
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMenuContainer.setVisibility(View.INVISIBLE);
                mMenuBtn.setText(R.string.down_icon);
                // Steps back in the WebView history when it has one. Otherwise the admin root
                // becomes the fallback page.
                if(mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                else {
                    // if domain page, then we don't do anything
                    String adminPageStr = "https://" + UserSingleton.Instance(mContext).getDomain() + "/cicms/admin/";
                    // Compared with the admin root including its trailing slash. Any other page,
                    // even one differing only in that slash, or none yet, is replaced by the admin
                    // root.
                    if(!adminPageStr.equalsIgnoreCase(mWebView.getUrl())) {
                        // onPageFinished clears the history once the admin root has loaded. That
                        // makes the root the oldest entry, so later back presses stop there.
                        clearHistory = true;
                        mWebView.loadUrl(adminPageStr);
                    }
                }
            }
        });

        mRefreshButton = findViewById(R.id.main_menu_refresh_button);
        mRefreshButton.setTypeface(awesomefont);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMenuContainer.setVisibility(View.INVISIBLE);
                mMenuBtn.setText(R.string.down_icon);
                mWebView.reload();
            }
        });

        mMenuListView = findViewById(R.id.main_menu_listview);
        // Copies the singleton's module list into a new ArrayList for the adapter, so the menu
        // shows the modules as they were when this screen was created.
        ArrayList<ModuleData> moduleList = new ArrayList<ModuleData>(UserSingleton.Instance(mContext).getModuleArray());
        mModuleAdapter = new ModuleAdapter(mContext, moduleList);
        mMenuListView.setAdapter(mModuleAdapter);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "cliked on item " + position);
                mMenuContainer.setVisibility(View.INVISIBLE);
                mMenuBtn.setText(R.string.down_icon);

                // Positions index the same list the adapter was built from.
                ModuleData moduleData = (ModuleData) mModuleAdapter.getItem(position);
                Log.d(TAG, "link = " + moduleData.link);
                // The link value xxbarcodexx marks the scan entry. The scanner opens only when the
                // page's isEditing() returns the boolean true, which evaluateJavascript delivers
                // as the text true.
                if(moduleData.link.equalsIgnoreCase("xxbarcodexx")) {
                    Log.d(TAG, "Barcode test required !!!!!");
                    mWebView.evaluateJavascript("isEditing()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(TAG, "Barcode test = " + s);
                            if(s.equalsIgnoreCase("true")) {
                                Log.d(TAG, "Open barcode scanner !");
                                Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);
                                intent.putExtra("AutoFocus", true);
                                intent.putExtra("UseFlash", false);

                                // The scan result comes back in onActivityResult.
                                startActivityForResult(intent, RC_BARCODE_CAPTURE);

                            }
                        }
                    });
                }
                else if(isConnected(mContext)) {
                    if(moduleData.isExternalLink) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(moduleData.link));
                        startActivity(intent);
                    }
                    else {
                        // don't allow app to load the welcome page; redirect to welcome activity
                        if(moduleData.link.equalsIgnoreCase("https://vendor.example/appwelcome")) {
                            Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                            startActivity(intent);
                        }
                        else {
                            String url = "https://" + UserSingleton.Instance(mContext).getDomain() + moduleData.link;
                            mWebView.loadUrl(url);
                        }
                    }
                }
                else {
                    // set pending action
                    PendingAction paction = new PendingAction();
                    // The full URL is built the same way as in the online case. onResume opens it
                    // once isConnected reports a connection.
                    paction.isAnExternalLink = moduleData.isExternalLink;
                    if(paction.isAnExternalLink)
                        paction.fullUrlStr = moduleData.link;
                    else paction.fullUrlStr = "https://" + UserSingleton.Instance(mContext).getDomain() + moduleData.link;
                    UserSingleton.Instance(mContext).setPendingAction(paction);
                }
            }
        });

    }

    // handle file chooser and Barcode results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // File-chooser results are matched by request code. The barcode check after this block
        // runs on its own and tests only for the result code CommonStatusCodes.SUCCESS.
        if(requestCode == REQUEST_SELECT_FILE || requestCode == FILECHOOSER_RESULTCODE) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(requestCode == REQUEST_SELECT_FILE) {
                    if (uploadMessage == null) return;
                    // parseResult turns the result code and intent into the chosen Uris, or null
                    // on cancel. The callback is then cleared so the next chooser request starts
                    // fresh.
                    uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    uploadMessage = null;
                }

            } else if(requestCode == FILECHOOSER_RESULTCODE) {
                if (mUploadMessage == null) return;
                // A cancelled result, or one without data, hands null to the page.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else {
                // Reached before Lollipop for REQUEST_SELECT_FILE, whose array callback is left
                // unanswered.
                Toast.makeText(mContext.getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            }

        }

        if (resultCode == CommonStatusCodes.SUCCESS) {
            if (data != null) {
                Barcode barcode = data.getParcelableExtra("Barcode");
                Log.d(TAG, "Barcode read: " + barcode.displayValue);
                String result = "" + barcode.displayValue;
                // escape for use inside a single-quoted JavaScript string
                result = result.replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again. For example, O'B\1 becomes
                // updateFieldData('O\'B\\1').
                mWebView.evaluateJavascript("updateFieldData(\'" + result + "\')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d(TAG, "updateFieldData = " + s);
                    }
                });
            } else {
                Log.d(TAG, "No barcode captured, intent data is null");
            }
        }
    }

    /**
     * Handles one case per resume, in this order: an empty WebView loads the admin page, then a
     * pending action is replayed if online, and otherwise the welcome screen shows when the last
     * login is over 48 hours old. Afterwards the idle timer is restarted.
     */
    @Override
    public void onResume() {
        super.onResume();
        ShortcutBadger.removeCount(this);
        // if there is an action that is pending, we should check to see if we are online now...
        PendingAction paction = UserSingleton.Instance(mContext).getPendingAction();
        // getUrl returns null or empty when no page has been loaded yet, for example after an
        // offline start.
        String url = mWebView.getUrl();
        if(url == null || url.length() == 0) { // if there is not page or still loading,, we go to the admistration page
            loadAdminPage();
        }
        else if(paction != null) {
            if(isConnected(mContext)) {     // we are connected, we should load the link
                if(paction.isAnExternalLink) {
                    // The pending action is cleared only after it has been opened. While still
                    // offline it stays stored for a later resume.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(paction.fullUrlStr)));
                    UserSingleton.Instance(mContext).setPendingAction(null);
                }
                else {
                    mWebView.loadUrl(paction.fullUrlStr);
                    UserSingleton.Instance(mContext).setPendingAction(null);
                }
            }
        }
        else {
            // a long time has passed since the last login..
            // >> (1000 * 60) * 60 * 48 = 172,800,000 = 2 days
            Date lastLoginDate = UserSingleton.Instance(mContext).getLastLogin();
            Date currentDate = new Date();
            // The int product 172,800,000 stays below the int limit. For example, a login 49 hours
            // ago gives 176,400,000 ms, which is over the limit, so the welcome screen opens.
            if(lastLoginDate != null && (currentDate.getTime() - lastLoginDate.getTime() > ((1000 * 60) * 60 * 48))) {         // show after 2 days since last login
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
                // Restarts the 48-hour count, so the welcome screen is not shown again on the next
                // resume.
                UserSingleton.Instance(mContext).setLastLogin();
            }
        }

        //restart timer for the "on idle" detector
        if(lastOnActivityDate == null) lastOnActivityDate = new Date();
        // A cancelled java.util.Timer cannot schedule new tasks, so a fresh Timer is created on
        // every resume.
        if(activityTimer != null) activityTimer.cancel(); // cancel previous one
        activityTimer = new Timer();
        // The first check runs right away, then every 15,000 ms on the Timer's own thread. A lock
        // can therefore come up to 15 seconds after the ten-minute mark.
        activityTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkIdleTime();
            }
        }, 0, 15000);   // fire every 15 secs
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops checks while hidden. The idle baseline is not reset on resume, so coming back more
        // than ten minutes after the last touch locks on the first check.
        if(activityTimer != null) activityTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and closes the screen only when none is left.
        // Returning true consumes the key.
        if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if(mWebView.canGoBack()) mWebView.goBack();
            else finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The admin root sits under the domain at /cicms/admin/. Offline, the WebView is left as it
     * is.
     */
    private void loadAdminPage() {
        if(isConnected(mContext)) {         // this is running online
            String urlString = "https://" + UserSingleton.Instance(mContext).getDomain() + "/cicms/admin/";
            mWebView.loadUrl(urlString);
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    // Subclasses
    //
    //----------------------------------------------------------------------------------------------
    private class MyWebViewClient extends WebViewClient {
        /**
         * Returns true when the app has handled the URL itself, and false to let the WebView load
         * it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "url = " + url);
            // Matches tel: anywhere in the URL, not only at the start. ACTION_DIAL opens the
            // dialer with the number filled in and does not place the call.
            if(url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            String domain = UserSingleton.Instance(mContext).getDomain();
            // Exact, case-sensitive host match. Subdomains count as outside, and a URL with no
            // host parses to null, which also counts as outside.
            boolean isHostDomain = (domain.equals(Uri.parse(url).getHost()));
            if(PelvaRaActivity.isConnected(mContext)) {               // we are online, we can use url right away...
                if(isHostDomain)   {   // if link is on the domain, we open it using the WebView...
                    String loginURL = "https://" + UserSingleton.Instance(mContext).getDomain() + "/cicms/admin/login";
                    // Instead of showing the login page, the app logs in again with the stored
                    // credentials, and the WebView stays on its current page.
                    if(url.contains(loginURL)) {
                        // refresh the login
                        UserCredentials cred = UserSingleton.Instance(mContext).getUserCredentials();
                        refreshLoginUser(cred);
                        return true;
                    }
                    String previewURL = "https://" + domain + "/index.php?preview";
                    // Site previews are sent to an outside app rather than loaded here.
                    if(url.contains(previewURL)) {
                        // open the preview in a browser
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                        return true;
                    }
                    return false;
                }
                else {
                    // we launch it in a browser, either chrome or how the user has set..
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    return true;
                }
            }
            else {                  // we are offline, we need to register this url as a pending action

                // Offline, every non-tel link, including pages on the domain, is stored for
                // onResume and not loaded, so the WebView stays on its current page.
                PendingAction paction = new PendingAction();
                paction.isAnExternalLink = !isHostDomain;
                paction.fullUrlStr = url;
                UserSingleton.Instance(mContext).setPendingAction(paction);
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mSpinner.setVisibility(View.INVISIBLE);
            // Set by the back button before it loads the admin root. The flag is reset first, so
            // only that one load clears the history.
            if(clearHistory) {
                clearHistory = false;
                mWebView.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Android calls this for each key, touch or trackball event sent to the activity. That resets
     * the baseline used by checkIdleTime.
     */
    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        // we are interacting, so lets reset the last activity so far
        lastOnActivityDate = new Date();
    }

    /**
     * Runs on the Timer thread. For example, 601,000 ms since the last interaction is over the
     * 600,000 ms limit, so the lock screen opens and true is returned. Otherwise it returns false.
     */
    private boolean checkIdleTime() {
        if(lastOnActivityDate != null) {
            Date currentDate = new Date();
            double idleTime = currentDate.getTime() - lastOnActivityDate.getTime();
            Log.d(TAG, "idle time is " + idleTime);
            if(idleTime > (10 * 60000)) {      // idle for more than 10 mins -> show user the lockscreen
                // The idle time starts again when this screen resumes after the unlock.
                lastOnActivityDate = null;
                Intent intent = new Intent(mContext, LockScreenActivity.class);
                startActivity(intent);
                return true;
            }
        }
        return false;
    }


    //----------------------------------------------------------------------------------------------
    //
    // Login user
    //
    //----------------------------------------------------------------------------------------------
    public void refreshLoginUser(UserCredentials cred) {
        // With a stored non-empty JWT the login is silent; otherwise the username and password are
        // used. Either way the singleton is updated only on success, so a failed attempt leaves
        // the stored values as they were.
        if(cred.jwt != null && cred.jwt.length() > 0) {
            // a JWT is stored, so log in silently with it
            LoginSilentTask task = new LoginSilentTask() {
                @Override
                protected void onPostExecute(LoginResponseResult result) {
                    if(result.succeeded) {
                        UserSingleton.Instance(mContext).setLoginValues(result.cred.username, result.cred.domain, result.cred.password, result.firstName, result.lastName, result.modules, result.fullName);

                        // The JWT and user id are overwritten only when the response carries them,
                        // so a missing value keeps the old one.
                        if(result.jwt != null) UserSingleton.Instance(mContext).setJWT(result.jwt);
                        if(result.userid != null) UserSingleton.Instance(mContext).setUserID(result.userid);
                    }
                }
            };
            task.execute(cred);
        }
        else {
            LoginTask task = new LoginTask() {
                @Override
                protected void onPostExecute(LoginResponseResult result) {
                    if (result.succeeded) {
                        UserSingleton.Instance(mContext).setLoginValues(result.cred.username, result.cred.domain, result.cred.password, result.firstName, result.lastName, result.modules, result.fullName);
                    }
                }
            };
            task.execute(cred);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the phone-call request is handled here, and only a denial shows a message.
        if(requestCode == PERMISSIONS_REQUEST_PHONE_CALL) {
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, "Sorry!!! Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
