/*
 * List adapter for the settings screen, with one row per ModuleData. The user's full name,
 * username and domain are read from UserSingleton once, in the constructor. Each row shows the
 * module title. The row whose title is "logout" (any case) also shows those user details and two
 * links that open in a browser. Tapping that row's title logs the user out and restarts at
 * WelcomeActivity in a cleared task.
 */
package pelvara.com.adminapp_android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ModuleData> mDataSource;
    private LayoutInflater mInflater;
    private String name;
    private String username;
    private String domain;

    public SettingsAdapter(Context context, ArrayList<ModuleData> items) {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once here, so later changes in UserSingleton show up only in a newly built adapter.
        name = UserSingleton.Instance(mContext).getFullUsername();
        username = UserSingleton.Instance(mContext).getUsername();
        domain = UserSingleton.Instance(mContext).getDomain();
    }

    @Override
    public int getCount() { return mDataSource.size(); }

    @Override
    public Object getItem(int i) {
        return mDataSource.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as its ID.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {

        // A new row is inflated on every call, so each row starts from the layout's defaults. The
        // branches below set visibility explicitly for both cases.
        View rowView = mInflater.inflate(R.layout.list_item_settings, parent, false);

        TextView titleTextView = rowView.findViewById(R.id.list_item_settings_textview);

        LinearLayout extraLayout = rowView.findViewById(R.id.list_item_settings_extra_layout);
        TextView ciTextView = rowView.findViewById(R.id.list_item_settings_ci_textview);
        TextView ciPrivacyTextView = rowView.findViewById(R.id.list_item_settings_ci_privacy_textview);

        ModuleData moduleData = mDataSource.get(i);

        // Logout is recognised by its title, ignoring case.
        if (moduleData.title.equalsIgnoreCase("logout")){
            extraLayout.setVisibility(View.VISIBLE);
            TextView nameTextView = rowView.findViewById(R.id.list_item_settings_extra_name);
            TextView usernameTextView = rowView.findViewById(R.id.list_item_settings_extra_username);
            TextView domainTextView = rowView.findViewById(R.id.list_item_settings_extra_domain);

            nameTextView.setText(name);
            usernameTextView.setText(username);
            domainTextView.setText(domain);


            ciPrivacyTextView.setVisibility(View.VISIBLE);
            ciPrivacyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("SettingsAdapter", "ci privacy policy textview clicked");

                    String url = "https://vendor.example/privacy_policy";
                    // ACTION_VIEW hands the URL to whichever installed app handles web links.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    mContext.startActivity(i);
                }
            });

            // Shown only on the Logout row, like the privacy link above.
            ciTextView.setVisibility(View.VISIBLE);
            ciTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("SettingsAdapter", "ci textview clicked");

                    String url = "https://studio.example/powered-apps";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    mContext.startActivity(i);
                }
            });

            titleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The user is logged out before navigating. FLAG_ACTIVITY_CLEAR_TASK takes
                    // effect only together with FLAG_ACTIVITY_NEW_TASK, and the pair starts
                    // WelcomeActivity as the root of a fresh task, so back cannot return to
                    // settings.
                    UserSingleton.Instance(mContext).logoutUser();
                    Intent welcomeIntent = new Intent(mContext, WelcomeActivity.class);
                    welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mContext.startActivity(welcomeIntent);
                }
            });
        }else{
            // Non-logout rows hide all the extras, leaving only the title.
            extraLayout.setVisibility(View.GONE);
            ciPrivacyTextView.setVisibility(View.GONE);
            ciTextView.setVisibility(View.GONE);
        }

        // Set title
        titleTextView.setText(moduleData.title);

        return rowView;
    }

}
