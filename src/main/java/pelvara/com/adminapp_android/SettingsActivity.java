/*
 * Settings screen listing the user's settings modules, followed by a fixed News entry and a Logout
 * entry when none is present. Tapping a module stores a PendingAction on UserSingleton and
 * finishes this screen. The News entry instead opens WelcomeActivity. The Logout row is handled by
 * the click listener that SettingsAdapter puts on its title.
 */
package pelvara.com.adminapp_android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsActivity extends PelvaRaActivity {

    private static String TAG = "SettingsActivity";
    private Context mContext;
    private ListView mListView;
    private SettingsAdapter mSettingsAdapter;
    /**
     * Index of the Logout row. If several entries are titled "Logout", the loop keeps the last
     * one.
     */
    private int logoutPosition;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mContext = this;
        mTextView = findViewById(R.id.settings_user_textview);
        mTextView.setText("Logged in as: " + UserSingleton.Instance(mContext).getUsername());
        mListView = findViewById(R.id.settings_listview);
        // A copy of the singleton's list, so the entries appended below do not change the
        // original.
        ArrayList<ModuleData> combinedModuleArray = new ArrayList<ModuleData>(UserSingleton.Instance(mContext).getModuleArraySettings());
        ModuleData newsModuleData = new ModuleData();
        newsModuleData.isExternalLink = false;
        newsModuleData.title = "News";
        newsModuleData.link = "https://vendor.example/appwelcome";
        // News is appended after the modules, so an added Logout lands after News. For example,
        // with 3 modules and none titled Logout, News is at index 3, Logout at 4, and
        // logoutPosition is 4.
        combinedModuleArray.add(newsModuleData);
        Boolean logoutFound = false;
        for (int i = 0; i < combinedModuleArray.size(); i++){
            // This match is case-sensitive. The adapter uses a case-insensitive match to decide
            // which row gets the logout layout.
            if (combinedModuleArray.get(i).title.equals("Logout")){
                logoutFound = true;
                logoutPosition = i;
            }
        }
        if (!logoutFound){
            logoutPosition = combinedModuleArray.size();

            // The added entry sets only a title. Its link and flag are never read, because taps at
            // logoutPosition skip the module handling.
            ModuleData logoutData = new ModuleData();
            logoutData.title = "Logout";
            combinedModuleArray.add(logoutData);
        }
        mSettingsAdapter = new SettingsAdapter(mContext, combinedModuleArray);

        mListView.setAdapter(mSettingsAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, "cliked on item " + i);
                // Only logs here. The actual logout runs from the listener SettingsAdapter sets on
                // this row's title.
                if (i == logoutPosition){
                    Log.d(TAG, "cliked on logout ");
                }else{
                    ModuleData moduleData = (ModuleData) mSettingsAdapter.getItem(i);
                    PendingAction pendingAction = new PendingAction();
                    pendingAction.isAnExternalLink = moduleData.isExternalLink;
                    // External links are stored exactly as given.
                    if (pendingAction.isAnExternalLink) {
                        pendingAction.fullUrlStr = moduleData.link;
                        UserSingleton.Instance(mContext).setPendingAction(pendingAction);
                        finish();
                    }else{
                        // The News entry is recognised by its URL, not its title, and it opens
                        // WelcomeActivity directly instead of producing a pending action.
                        if (moduleData.link.equalsIgnoreCase("https://vendor.example/appwelcome")){
                            Intent welcomeIntent = new Intent(SettingsActivity.this, WelcomeActivity.class);
                            welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SettingsActivity.this.startActivity(welcomeIntent);
                            SettingsActivity.this.finish();
                        }else {
                            pendingAction.fullUrlStr = "https://" + UserSingleton.Instance(mContext).getDomain() + moduleData.link;
                            UserSingleton.Instance(mContext).setPendingAction(pendingAction);
                            finish();
                        }
                    }
                }
            }
        });
    }
}
