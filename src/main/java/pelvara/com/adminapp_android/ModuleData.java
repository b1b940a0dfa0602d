/*
 * One menu entry: title, link, and whether the link opens outside the app.
 */
package pelvara.com.adminapp_android;

public class ModuleData {
    public String title;
    public String link;
    public Boolean isExternalLink;
}
