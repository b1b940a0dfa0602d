/*
 * Resolves a domain code over HTTPS in the background and reports the outcome as a
 * LoginResponseResult. doInBackground fetches the lookup URL for the credential's domain and reads
 * the body only on HTTP 200. It then parses the body as JSON and puts the "domain" value, with any
 * http or https scheme removed, into firstName.
 */
package pelvara.com.adminapp_android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCodeTask extends AsyncTask<UserCredentials, Void, LoginResponseResult> {

    @Override
    protected LoginResponseResult doInBackground(UserCredentials... params) {
        // Only the first credential is used, so at least one must be passed. Defaults are set
        // before any network work, so every early exit returns an unsucceeded result that still
        // carries the credentials.
        LoginResponseResult result = new LoginResponseResult();
        String jsonStr = "";
        UserCredentials user = params[0];
        result.succeeded = false;
        result.firstName = "";
        result.lastName = "";
        result.cred = user;

        try {
            URL url = new URL("https://shortlink.example/d/" + user.domain);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // Any other status leaves jsonStr empty, so the parse below is skipped and succeeded
            // stays false.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    jsonStr += line;
                }
                rd.close();
            }

            Log.d("BusinessCodeTask", "jsonStr = " + jsonStr);
            if (jsonStr.length() > 0) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    result.firstName = jsonObj.has("domain") ? jsonObj.getString("domain").replace("https://", "").replace("http://", "") : "";
                    result.succeeded = true;
                } catch (final JSONException e) {
                    // malformed response: leave the result unsucceeded
                }
            }
            conn.disconnect();
        } catch (IOException e) {
            Log.e("Login Task", "Error ", e);
            result.succeeded = false;
        }

        return result;
    }
}
