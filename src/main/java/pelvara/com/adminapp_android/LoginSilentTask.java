/*
 * Logs in again over HTTPS by posting a stored jwt and user id to the domain's silent-login
 * endpoint, then builds a LoginResponseResult from the JSON reply. doInBackground sends the form
 * body and reads the reply only on HTTP 200. When loggedin is "1", it copies the full name, a
 * fresh jwt, the user id and the module list. Once the JSON parses, it puts any Set-Cookie headers
 * into the WebView CookieManager for the domain. Errors are caught, so a result object is always
 * returned and its succeeded flag shows the outcome.
 */
package pelvara.com.adminapp_android;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Log in task to get session cookie using saved jwt & userid
 */
public class LoginSilentTask extends AsyncTask<UserCredentials, Void, LoginResponseResult> {



    @Override
    protected LoginResponseResult doInBackground(UserCredentials... params) {

        HttpsURLConnection urlConnection = null;
        URL url = null;
        // Only the first credentials object is used.
        UserCredentials cred = params[0];
        LoginResponseResult myData = new LoginResponseResult();

        // Failure defaults, so a non-200 reply, a "2" body or any caught error gives succeeded
        // false with empty names.
        myData.succeeded = false;
        myData.requires2FA = false;

        myData.firstName = "";
        myData.lastName = "";
        myData.fullName  = "";
        myData.cred = cred;
        String jsonStr = "";



        try {

            String endpoint = "https://" + cred.domain + "/cicms/api/app/2fa/silent-login";



            String query = "";
            url = new URL(endpoint);
            urlConnection = (HttpsURLConnection)url.openConnection();
            // Timeouts are 10 s to read and 15 s to connect; either one throws an IOException
            // subclass.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);



            // The saved jwt and userID are percent-encoded into a body such as jwt=...&user_id=42;
            // no password or code is sent here.
            Uri.Builder b =  new Uri.Builder().appendQueryParameter("jwt", cred.jwt)
                    .appendQueryParameter("user_id", cred.userID);

            // The device token and fixed type pair are added only when the token is non-null.
            if (cred.fcmToken != null){
                Log.d("LoginSilentTask", "appending FCM token");
                b = b.appendQueryParameter("cicms_app_device_token", cred.fcmToken)
                        .appendQueryParameter("cicms_app_device_type", "0");
            }


            query = b.build().getEncodedQuery();

            Log.d("LoginSilentTask", "query built");


            // Asking for the output stream opens the connection, so the body is on its way before
            // the status is read; the connect() call after it does nothing more.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();


            urlConnection.connect();


            // Only a 200 reply is read; otherwise jsonStr stays empty and the method returns the
            // defaults.
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                // Lines are joined without separators because readLine removes line terminators.
                while ((line = r.readLine()) != null) {
                    jsonStr += line;
                }
                r.close();
            }


            Log.d("Login Silent Task", "jsonStr length = " + jsonStr.length());


            if (jsonStr.length() > 0) {
                // An exact "2" body returns right away, before any parsing or cookie handling.
                if (jsonStr.equals("2")){
                    return myData;
                }

                try {
                    JSONObject jsonval = new JSONObject(jsonStr);
                    // If "loggedin" is absent, getString throws JSONException, skipping both the
                    // fields and the cookies.
                    String loggedIn = jsonval.getString("loggedin");
                    if (loggedIn != null && loggedIn.equalsIgnoreCase("1")) {
                        if (jsonval.has("fullname")) myData.fullName = jsonval.getString("fullname");

                        // A jwt in the reply is passed back in myData.jwt; if it is absent or
                        // null, myData.jwt stays null.
                        if (!jsonval.isNull("jwt")) {
                            myData.jwt = jsonval.getString("jwt");
                        }

                        if (!jsonval.isNull("user_id")) {
                            myData.userid = jsonval.getString("user_id");
                        }



                        ArrayList<ModuleData> moduleList = new ArrayList<ModuleData>();

                        if (!jsonval.isNull("modules")) {
                            JSONArray jArray = jsonval.getJSONArray("modules");
                            for (int idx = 0; idx < jArray.length(); idx++) {
                                JSONObject moduleJson = jArray.getJSONObject(idx);
                                ModuleData module = new ModuleData();
                                // A module without title or link throws JSONException; the loop
                                // stops and succeeded stays false.
                                String title = moduleJson.getString("title");
                                String link = moduleJson.getString("link");

                                if (title != null && link != null) {

                                    module.isExternalLink = false;
                                    module.link = link;
                                    module.title = title;
                                    moduleList.add(module);
                                }
                            }
                        }
                        myData.modules = moduleList;
                        // Success is marked only after the module list has been built in full.
                        myData.succeeded = true;

                    }

                    /****************************************   Cookie Manager Code ***************************************************/
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    final String urlString = "https://" + myData.cred.domain;

                    Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                    List<String> cookiesHeader = headerFields.get("Set-Cookie");
                    if (cookiesHeader != null) {
                        for (int i = 0; i < cookiesHeader.size(); i++) {
                            cookieManager.setCookie(urlString, cookiesHeader.get(i));
                        }
                    }

                } catch (JSONException jsonException) {

                }

            }

        } catch (IOException ex){
            // The error is logged and succeeded forced false; anything filled in earlier is left
            // in place.
            Log.e("Login Silent Task", "Error ", ex);
            myData.succeeded  = false;
        }

        return myData;
    }
}
