/*
 * Plain holder of login and push fields handed to the login tasks; every field is public and
 * starts null.
 */
package pelvara.com.adminapp_android;

public class UserCredentials {
    public String username;
    public String domain;
    public String password;
    public String code;
    public String fcmToken;
    public String pushDomain;
    public String pushIsAdmin;
    public String pushPath;
    public String userID;
    public String jwt;
}
