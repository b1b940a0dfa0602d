/*
 * Holds a navigation request: the target URL and whether it is external.
 */
package pelvara.com.adminapp_android;

public class PendingAction {
    Boolean isAnExternalLink;
    String fullUrlStr;
}
