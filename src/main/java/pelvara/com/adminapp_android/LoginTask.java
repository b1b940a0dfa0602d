/*
 * Sends a username and password as an HTTPS form POST to the domain's login endpoint and maps the
 * JSON reply onto a LoginResponseResult. doInBackground builds and writes the body, reads the
 * reply only on HTTP 200, and on loggedin "1" sets requires2FA, the full name and the module list.
 * Once the JSON parses, it stores any Set-Cookie headers in the WebView CookieManager for the
 * domain. Parse and network errors are logged and caught, so the caller always gets a result and
 * checks succeeded and requires2FA.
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

public class LoginTask extends AsyncTask<UserCredentials, Void, LoginResponseResult> {



    @Override
    protected LoginResponseResult doInBackground(UserCredentials... params) {

        HttpsURLConnection urlConnection = null;
        URL url = null;
        // Only params[0] is used.
        UserCredentials cred = params[0];
        LoginResponseResult myData = new LoginResponseResult();

        // Starts as a failure; requires2FA stays false unless the reply sets it.
        myData.succeeded = false;
        myData.requires2FA = false;

        myData.firstName = "";
        myData.lastName = "";
        myData.fullName  = "";
        myData.cred = cred;
        String jsonStr = "";



        try {

            String endpoint = "https://" + cred.domain + "/cicms/api/app/login";



            String query = "";
            url = new URL(endpoint);
            urlConnection = (HttpsURLConnection)url.openConnection();
            // 10 s read and 15 s connect limits; exceeding either throws an IOException subclass.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);



            // Username and password are percent-encoded, so a username of a@b is sent as
            // cicms_app_login_username=a%40b.
            Uri.Builder b =  new Uri.Builder().appendQueryParameter("cicms_app_login_username", cred.username)
                    .appendQueryParameter("cicms_app_login_password", cred.password);

            // The device token and fixed type value are added only when fcmToken is non-null.
            if (cred.fcmToken != null){
                Log.d("LoginTask", "appending FCM token");
                b = b.appendQueryParameter("cicms_app_device_token", cred.fcmToken)
                        .appendQueryParameter("cicms_app_device_type", "0");
            }


            query = b.build().getEncodedQuery();

            Log.d("LoginTask", "query built");


            // Opening the output stream connects, so the body is sent first and the explicit
            // connect() that follows changes nothing.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();


            urlConnection.connect();


            // Non-200 replies leave jsonStr empty, so the default failure result is returned.
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                // readLine drops line endings, so the reply is joined into one string.
                while ((line = r.readLine()) != null) {
                    jsonStr += line;
                }
                r.close();
            }


            Log.d("Login Task", "jsonStr length = " + jsonStr.length());


            if (jsonStr.length() > 0) {
                // A body of exactly "2" returns the defaults without parsing or storing cookies.
                if (jsonStr.equals("2")){
                    return myData;
                }

                try {
                    JSONObject jsonval = new JSONObject(jsonStr);
                    // An absent "loggedin" throws JSONException, which is logged, and no cookies
                    // are stored.
                    String loggedIn = jsonval.getString("loggedin");
                    if (loggedIn != null && loggedIn.equalsIgnoreCase("1")) {
                        // A missing or null 2fa_enabled gives false; otherwise getBoolean reads
                        // it, and a value it cannot read as a boolean throws JSONException.
                        myData.requires2FA = !jsonval.isNull("2fa_enabled") ? jsonval.getBoolean("2fa_enabled") : false;
                        if (jsonval.has("fullname")) myData.fullName = jsonval.getString("fullname");

                        ArrayList<ModuleData> moduleList = new ArrayList<ModuleData>();

                        if (!jsonval.isNull("modules")) {
                            JSONArray jArray = jsonval.getJSONArray("modules");
                            for (int idx = 0; idx < jArray.length(); idx++) {
                                JSONObject moduleJson = jArray.getJSONObject(idx);
                                ModuleData module = new ModuleData();
                                // A module without title or link throws JSONException, leaving
                                // succeeded false.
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
                        // Success is marked only after all modules are read, and it is independent
                        // of requires2FA.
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
                    // Parse errors are logged and the partly filled result is returned with
                    // succeeded false.
                    Log.e("Login Task", "Error ", jsonException);
                }


            }

        } catch (IOException ex){
            // I/O failures are logged and succeeded forced false.
            Log.e("Login Task", "Error ", ex);
            myData.succeeded  = false;
        }

        return myData;
    }
}
