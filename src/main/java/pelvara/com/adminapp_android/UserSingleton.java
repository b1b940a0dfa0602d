/*
 * Keeps the signed-in user's profile in memory for the life of the process and mirrors most of it
 * to preferences, so a stored user survives restarts. The first Instance call reads every saved
 * field into the members. setLoginValues, setLastLogin, setUserID and setJWT update both memory
 * and storage with synchronous commits, and logoutUser clears both. Modules and the PendingAction
 * live only in memory, so after a restart they are empty or null. getEncryptedSharedPreferences
 * chooses the store, and getUserCredentials combines the stored fields with the token saved by
 * Utils.
 */
package pelvara.com.adminapp_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;

public class UserSingleton {

    /**
     * Created lazily on the first Instance call. The application context of the context passed
     * then is the one kept, and later arguments are ignored.
     */
    private static UserSingleton instance = null;

    //Data members
    private String mUserName;
    private String mDomain;
    private String mPassword;
    private String mFirstName;
    private String mLastName;
    private String mFullName;
    /**
     * null means no recorded login; it is restored only from a saved value above zero.
     */
    private Date mLastLogin;
    /**
     * Never persisted: it starts empty and setLoginValues replaces it by reference, so the caller
     * and the singleton share the same list.
     */
    private ArrayList<ModuleData> mModules;
    private String mUserID;
    private String mJWT;

    //Shared Prefs
    private SharedPreferences sharedpreferences;
    /**
     * Name of the plain file, used only when encrypted preferences can't be created; the encrypted
     * file has its own fixed name.
     */
    private static String SHAREDPREFERENCES_NAME = "com.pelvara.apppoweredby.SharedPrefs";
    /**
     * The same keys are used in either store. The password is stored Base64-encoded and the last
     * login as epoch milliseconds.
     */
    private static String JWT_KEY = "jwt_save_key";
    private static String PASSWORD_KEY = "password_save_key";
    private static String FULLNAME_KEY = "fullname_save_key";
    private static String LASTNAME_KEY = "lastname_save_key";
    private static String FIRSTNAME_KEY = "firstname_save_key";
    private static String DOMAIN_KEY = "domain_save_key";
    private static String USERNAME_KEY = "username_save_key";
    private static String LAST_LOGIN_KEY = "last_login_save_key";
    private static String USERID_KEY = "userid_save_key";

    //Pending action after login
    private PendingAction mPendingAction;

    /**
     * The application context, so a static instance does not hold on to an activity; it is used to
     * read the FCM token.
     */
    private Context mContext;

    /**
     * Missing keys load as "" (or 0 for the time), so on first run the getters return empty
     * strings rather than null.
     */
    private UserSingleton(Context context) {
        mContext=context.getApplicationContext();
        sharedpreferences = getEncryptedSharedPreferences(context);
        mUserName = sharedpreferences.getString(USERNAME_KEY, "");
        mDomain = sharedpreferences.getString(DOMAIN_KEY, "");
        mPassword = "";
        String saved_pwd=sharedpreferences.getString(PASSWORD_KEY, "");
        if(saved_pwd.length()>0) {
            // Reverses the encoding applied in setLoginValues: the UTF-8 bytes of the password
            // were Base64-encoded, and decoding gives back the same text.
            byte[] data = Base64.decode(saved_pwd, Base64.DEFAULT);
            mPassword = new String(data, StandardCharsets.UTF_8);
        }
        // 0 is also the default for a missing key, so a stored 0 reads as no login too.
        long last_millis=sharedpreferences.getLong(LAST_LOGIN_KEY, 0);
        if(last_millis>0) {
            mLastLogin = new Date(last_millis);
        }
        else mLastLogin = null;
        mFirstName = sharedpreferences.getString(FIRSTNAME_KEY, "");
        mLastName = sharedpreferences.getString(LASTNAME_KEY, "");
        mFullName = sharedpreferences.getString(FULLNAME_KEY, "");
        //Modules are not persisted; start with an empty list.
        mModules = new ArrayList<ModuleData>();
        mUserID = sharedpreferences.getString(USERID_KEY, "");
        mJWT = sharedpreferences.getString(JWT_KEY, "");

        mPendingAction = null;
    }

    public static UserSingleton Instance(Context context){
        if(instance == null){
            instance = new UserSingleton(context);
        }
        return instance;
    }

    //Getters
    public String getUsername(){return mUserName;}
    public String getDomain(){return mDomain;}
    public String getPassword(){return mPassword;}
    public Date getLastLogin(){return mLastLogin;}
    public String getFirstName(){
        return mFirstName;
    }
    public String getLastName(){return mLastName;}
    public String getFullUsername(){
        return mFullName;
    }
    public ArrayList<ModuleData> getModuleArray(){return mModules;}
    /**
     * Returns a new list, in the original order, of every module whose link is not the fixed
     * marker string (ignoring case). The singleton's own list is not changed.
     */
    public ArrayList<ModuleData> getModuleArraySettings(){
        //Return only modules that must show up on Settings > Modules
        ArrayList<ModuleData> mModulesSettings=new ArrayList<>();
        for(int b=0;b<mModules.size();b++) {
            ModuleData moduleData = mModules.get(b);
            if(!moduleData.link.equalsIgnoreCase("xxbarcodexx")) {
                mModulesSettings.add(moduleData);
            }

        }

        return mModulesSettings;
    }

    public String getUserID(){
        return mUserID;
    }

    public String getJWT(){
        return mJWT;
    }

    /**
     * A non-empty username alone counts as a logged-in user; password, domain and JWT are not
     * checked.
     */
    public boolean isThereALoggedInUser(){
        return (mUserName!=null  && mUserName.length()>0);
    }

    /**
     * Clears every persisted field, in memory and in storage, with a single commit. The modules
     * list and any PendingAction are not touched.
     */
    public void logoutUser(){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        mUserName = "";
        editor.remove(USERNAME_KEY);
        mFirstName = "";
        editor.remove(FIRSTNAME_KEY);
        mPassword = "";
        editor.remove(PASSWORD_KEY);
        mDomain = "";
        editor.remove(DOMAIN_KEY);
        mLastName = "";
        editor.remove(LASTNAME_KEY);
        mFullName = "";
        editor.remove(FULLNAME_KEY);
        mLastLogin = null;
        editor.remove(LAST_LOGIN_KEY);
        mUserID="";
        editor.remove(USERID_KEY);
        mJWT="";
        editor.remove(JWT_KEY);
        editor.commit();
    }

    //Setters
    public void setLoginValues(String userName, String domain, String password, String firstName, String lastName, ArrayList<ModuleData> modules, String fullUserName){
        setUsername(userName);
        setDomain(domain);
        setPassword(password);
        setFirstName(firstName);
        setLastName(lastName);
        setFullName(fullUserName);
        setModuleArray(modules);
        // Persists everything except the modules. The JWT and user ID are left to setJWT and
        // setUserID, so a login that doesn't supply them keeps the earlier saved values.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(USERNAME_KEY, userName);
        editor.putString(DOMAIN_KEY, domain);
        editor.putString(FIRSTNAME_KEY, firstName);
        editor.putString(LASTNAME_KEY, lastName);
        editor.putString(FULLNAME_KEY, fullUserName);
        // password must be non-null here. Its UTF-8 bytes are Base64-encoded, and the constructor
        // reverses this.
        String encodedPwd = Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        editor.putString(PASSWORD_KEY, encodedPwd);
        // commit writes synchronously, so the caller waits until the values are on disk.
        editor.commit();
    }

    /**
     * Records the current time, saved as epoch milliseconds.
     */
    public void setLastLogin(){
        mLastLogin=new Date();
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(LAST_LOGIN_KEY, mLastLogin.getTime());
        editor.commit();
    }

    public void setUserID(String userid){
        mUserID=userid;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(USERID_KEY, userid);
        editor.commit();
    }

    public void setJWT(String jwt){
        mJWT=jwt;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(JWT_KEY, jwt);
        editor.commit();
    }

    private void setUsername(String userName){
        mUserName=userName;
    }
    private void setDomain(String domain){
        mDomain=domain;
    }
    private void setPassword(String password){mPassword=password;}
    private void setFirstName(String firstName){mFirstName=firstName;}
    private void setLastName(String lastName){mLastName=lastName;}
    private void setFullName(String fullUserName){
        mFullName=fullUserName;
    }
    private void setModuleArray(ArrayList<ModuleData> modules){
        mModules=modules;
    }

    /**
     * Builds a fresh object on each call. jwt, userID and fcmToken stay null unless their stored
     * value is non-empty, which is what makes refreshLoginUser choose the plain login when no JWT
     * is saved.
     */
    public UserCredentials getUserCredentials(){
        UserCredentials output = new UserCredentials();
        output.domain=mDomain;
        output.password=mPassword;
        output.username=mUserName;
        if(mJWT!=null && mJWT.length()>0) output.jwt=mJWT;
        if(mUserID!=null && mUserID.length()>0) output.userID=mUserID;
        Utils myUtils= new Utils();
        String fcmToken=myUtils.getSavedFCMToken(mContext);
        if(fcmToken!=null && fcmToken.length()>0){
            output.fcmToken=fcmToken;
        }
        return output;
    }

    public PendingAction getPendingAction(){
        return mPendingAction;
    }

    /**
     * Kept in memory only. The splash login callback and WelcomeActivity set it, and
     * WelcomeActivity clears it once it has acted on it.
     */
    public void setPendingAction(PendingAction pendingAction){
        mPendingAction=pendingAction;
    }

    /**
     * Tries to open encrypted preferences under a master key held in the Android Keystore,
     * creating the key on first use. On a security or I/O failure it returns the plain file
     * instead. The two files are separate, so values saved in one are not visible when the other
     * is returned.
     */
    protected static SharedPreferences getEncryptedSharedPreferences(Context context) {
        SharedPreferences returnPrefs = context.getApplicationContext().getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);

        boolean encryption_succeeded=true;
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            returnPrefs = EncryptedSharedPreferences.create("adminapp_secret_shared_prefs", masterKeyAlias, context.getApplicationContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            encryption_succeeded=false;
        } catch (IOException e) {
            e.printStackTrace();
            encryption_succeeded=false;
        }

        //Fall back to plain preferences if encryption is unavailable
        if(!encryption_succeeded){
            returnPrefs = context.getApplicationContext().getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        else {
            Log.d("UserSingleton", "Using encrypted prefs");
        }

        return returnPrefs;
    }
}
