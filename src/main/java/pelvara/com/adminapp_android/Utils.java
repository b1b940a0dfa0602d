/*
 * Stores and reads the Firebase messaging token in its own plain preferences file, separate from
 * UserSingleton's stores. SplashActivity saves each non-empty token it receives, overwriting the
 * previous one, and UserSingleton reads it into credentials; a missing token reads as an empty
 * string.
 */
package pelvara.com.adminapp_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Utils {

    private static String SHAREDPREFERENCES_NAME = "pelvara.com.adminapp_android.SharedPrefs";
    private static String FIREBASE_TOKEN_KEY = "firebase_token_save_key";

    public void saveFCMToken(Context context, String token){
        Log.d("UTILS", "saving fcm token");

        SharedPreferences sharedpreferences = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(FIREBASE_TOKEN_KEY, token);
        editor.commit();
    }

    public String getSavedFCMToken(Context context){

        SharedPreferences sharedpreferences = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getString(FIREBASE_TOKEN_KEY, "");
    }

}
