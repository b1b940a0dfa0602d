/*
 * Tests the settings screen of a signed-in user with two modules. Its list shows module rows, a
 * News row and a Logout row, and each kind of row reacts differently to a tap. setUp clears the
 * shared user and builds a fresh screen before each test.
 */
package pelvara.com.adminapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity settings;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestHost.forgetUser();
        // Two modules are signed in, yet only Pages, News and Logout are expected as rows, so the
        // barcode module is not listed.
        TestHost.signIn(TestHost.module("Pages", "/cicms/admin/pages", false),
                TestHost.module("Scan barcode", "xxbarcodexx", false));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = settings.findViewById(R.id.settings_listview);
    }

    private View row(int position) {
        // Gets a fresh row view from the adapter, with no recycled view, so the tests can read and
        // click it without laying out the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsModulesNewsAndLogout() {
        assertEquals("Logged in as: anna", text(settings.findViewById(android.R.id.content), R.id.settings_user_textview));
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals("Pages", text(row(0), R.id.list_item_settings_textview));
        // Module rows hide the extra block that the Logout row shows with name, username and
        // domain.
        assertEquals(View.GONE, row(0).findViewById(R.id.list_item_settings_extra_layout).getVisibility());
        assertEquals("News", text(row(1), R.id.list_item_settings_textview));
        View logout = row(2);
        assertEquals("Logout", text(logout, R.id.list_item_settings_textview));
        assertEquals("Anna Admin", text(logout, R.id.list_item_settings_extra_name));
        assertEquals("anna", text(logout, R.id.list_item_settings_extra_username));
        assertEquals("demo.cms.test", text(logout, R.id.list_item_settings_extra_domain));
        logout.findViewById(R.id.list_item_settings_ci_privacy_textview).performClick();
        assertEquals("https://vendor.example/privacy_policy", TestHost.nextStarted().getDataString());
    }

    @Test
    public void moduleTapQueuesItAndNewsOpensWelcome() {
        // A module tap stores its link, joined to the signed-in domain, as the pending action and
        // closes settings.
        list.performItemClick(row(0), 0, 0);
        assertEquals("https://demo.cms.test/cicms/admin/pages", UserSingleton.Instance(settings).getPendingAction().fullUrlStr);
        assertTrue(settings.isFinishing());

        // The first screen is finishing, so a new one is built to tap News.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = settings.findViewById(R.id.settings_listview);
        list.performItemClick(row(1), 1, 1);
        assertEquals(WelcomeActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void logoutSignsOutAndOpensWelcomeInANewTask() {
        // An item click on Logout neither signs out nor closes settings; the click on the row's
        // text view is what signs out.
        list.performItemClick(row(2), 2, 2);
        assertFalse(settings.isFinishing());
        row(2).findViewById(R.id.list_item_settings_textview).performClick();
        assertFalse(UserSingleton.Instance(settings).isThereALoggedInUser());
        Intent next = TestHost.nextStarted();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK is expected, so the new welcome task does not keep the signed-out user's
        // screens behind it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
