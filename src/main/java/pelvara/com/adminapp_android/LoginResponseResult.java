/*
 * Plain holder for one login attempt's outcome: status flags, names, token, user id, credentials
 * used and module list.
 */
package pelvara.com.adminapp_android;

import java.util.ArrayList;

public class LoginResponseResult {
    public Boolean succeeded;
    public Boolean requires2FA;
    public String firstName;
    public String lastName;
    public String fullName;
    public UserCredentials cred;
    public String cookieHeader;
    public String jwt;
    public String userid;
    public ArrayList<ModuleData> modules;
}
