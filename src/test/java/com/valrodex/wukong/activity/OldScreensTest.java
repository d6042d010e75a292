/*
 * Drives the browser's older screens under Robolectric, building each one straight from an
 * explicit intent and checking what it shows or does against the preference stores, the old
 * bookmarks provider and BookmarksDao. Every test starts from launched(), which resets the app
 * through AppRun and puts three preference stores on the Controller singleton. Each test then
 * builds its screen through open(), which sets the activity up and calls AppRun.run(300) before
 * handing it back. Rows written through BookmarksProviderWrapper carry a kind number: -1 for tabs,
 * 0 for history and 1 for bookmarks. The last test starts the app and reads the copied rows back
 * from BookmarksDao.
 */
package com.valrodex.wukong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.AppRun;
import com.valrodex.wukong.GuideActivity;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.StartPage;
import com.valrodex.wukong.activity.preferences.AdBlockerWhiteListPreference;
import com.valrodex.wukong.activity.preferences.AdvancedPreference;
import com.valrodex.wukong.activity.preferences.AssistPreference;
import com.valrodex.wukong.activity.preferences.CloudSyncInfoActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncLoginActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncModifyActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncRegisterActivity;
import com.valrodex.wukong.activity.preferences.CommonPreference;
import com.valrodex.wukong.activity.preferences.PreferencesActivity;
import com.valrodex.wukong.activity.preferences.SecurityPreference;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.utils.ShareReferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older-version screens, each started by an explicit intent, and the old data's migration. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
    /**
     * Application context from launched(), set again before each test and used for intents,
     * resources, preferences and the content resolver.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each screen opens on the state launched() sets up.
        ctx = launched();
    }

    /** A fresh start with the stores set as after the launcher ran in this process (a MainActivity
     * refresh timer of an earlier test may still fire). */
    static Context launched() throws Exception {
        AppRun.fresh();
        Context ctx = RuntimeEnvironment.getApplication();
        // Screens opened straight from an intent skip the launcher, so the browser, system and
        // sync stores are put on the Controller here, one ShareReferencesUtil per preference file
        // name.
        Controller.getInstance().setBrowerSPF(new ShareReferencesUtil(ctx, "share_browser_setting"));
        Controller.getInstance().setSystemSPF(new ShareReferencesUtil(ctx, "share_system_setting"));
        Controller.getInstance().setSyncSPF(new ShareReferencesUtil(ctx, "share_sync"));
        return ctx;
    }

    /**
     * Opens cls with a bare explicit intent that carries no extras.
     */
    private <T extends Activity> T open(Class<T> cls) throws Exception {
        return open(cls, new Intent(ctx, cls));
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible, so findViewById
        // and isShown work on the returned screen; AppRun.run(300) follows before any assertion.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        AppRun.run(300);
        return a;
    }

    /**
     * Throws ClassCastException if id is not a TextView, and NullPointerException if the screen
     * has no view with that id.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Counts the adapter rows of a ListView, which is the number of entries the screen lists.
     */
    private static int rows(Activity a, int listId) {
        return ((ListView) a.findViewById(listId)).getAdapter().getCount();
    }

    /**
     * Counts the old provider's records of one kind, as selectRecord returns them with 0 for its
     * last argument.
     */
    private int oldRows(int kind) {
        return BookmarksProviderWrapper.selectRecord(ctx.getContentResolver(), kind, 0).size();
    }

    /** A later start of the same version keeps the user's tabs and, once the guide was entered, opens the main screen. */
    @Test
    public void startPageSeedsCommonTabsAndOpensGuideThenMain() throws Exception {
        Activity start = open(StartPage.class);
        // The first start seeds 8 tab rows of kind -1.
        assertEquals(8, oldRows(-1));
        // AppRun.follow returns the screen the launcher goes on to, which on this first start must
        // be the guide.
        Activity guide = AppRun.follow(start, 5000);
        assertEquals(GuideActivity.class, guide.getClass());
        // Entering the main screen from the guide is what lets the later start skip the guide.
        AppRun.startMainFrom(guide);
        // A tab the user added: 8 seeded + 1 added = 9 below, so the second start neither seeds
        // the tabs again nor drops any.
        BookmarksProviderWrapper.addRecord(ctx, -1, "Mine", "http://mine.example/", 0, -1, null);
        Activity again = open(StartPage.class);
        assertEquals(MainActivity.class, AppRun.follow(again, 5000).getClass());
        assertEquals(9, oldRows(-1));
    }

    /** Robolectric starts no embedded tab activities: the two lists are tested as their own screens below. */
    @Test
    public void historyBookmarksSwitchesToBookmarks() throws Exception {
        TabActivity a = open(HistoryBookmarksActivity.class);
        // The screen opens on its "history" tab; clicking the favorite view switches it to
        // "bookmarks" and relabels the top-right option with the edit string.
        assertEquals("history", a.getTabHost().getCurrentTabTag());
        a.findViewById(R.id.scanview_favorite).performClick();
        assertEquals("bookmarks", a.getTabHost().getCurrentTabTag());
        assertEquals(ctx.getString(R.string.textview_edit), text(a, R.id.scanview_righttop_option));
    }

    @Test
    public void bookmarksListOpensTheChosenBookmark() throws Exception {
        // One record of kind 1 gives a list with one row.
        BookmarksProviderWrapper.addRecord(ctx, 1, "Mark", "http://mark.example/", 0, -1, null);
        Activity a = open(BookmarksActivity.class);
        ListView list = a.findViewById(R.id.Bookmarks_ListView);
        assertEquals(1, list.getAdapter().getCount());
        // The click passes position 0 and its adapter id, and the screen answers with a result
        // intent that holds the URL under EXTRA_ID_URL.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertEquals("http://mark.example/", shadowOf(a).getResultIntent().getStringExtra("EXTRA_ID_URL"));
    }

    @Test
    public void historyListShowsVisitedPages() throws Exception {
        // Kind 0 is a history entry, so the history list shows exactly this one row.
        BookmarksProviderWrapper.addRecord(ctx, 0, "Seen", "http://seen.example/", 0, -1, null);
        Activity a = open(HistoryActivity.class);
        assertEquals(1, rows(a, R.id.History_ListView));
    }

    @Test
    public void addCommonTabAddsATypedTab() throws Exception {
        Activity a = open(AddCommonTabActivity.class);
        // The quick-add pager has 2 pages.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.quick_add_viewpager)).getAdapter().getCount());
        ((EditText) a.findViewById(R.id.quick_add_title)).setText("Maps");
        ((EditText) a.findViewById(R.id.quick_add_href)).setText("maps.example.com");
        // The href is typed with no scheme; submit writes one kind -1 row and finishes the screen.
        a.findViewById(R.id.quick_add_submit).performClick();
        assertEquals(1, oldRows(-1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void tabsManagerShowsTheOpenTabs() throws Exception {
        // The main screen has to be running so that a tab is open; the gallery then holds exactly
        // that 1 tab.
        AppRun.startMain();
        Activity a = open(TabsManagerActivity.class);
        assertEquals(1, ((Gallery) a.findViewById(R.id.tabs_scan_gallery)).getAdapter().getCount());
    }

    @Test
    public void shareShowsTheCurrentPage() throws Exception {
        AppRun.startMain();
        // Title and url arrive as extras: the screen shows the url as given and begins its content
        // text with the title.
        Activity a = open(ShareActivity.class, new Intent(ctx, ShareActivity.class).putExtra("title", "Vendor")
                .putExtra("url", "http://www.vendor-site.example/"));
        assertEquals("http://www.vendor-site.example/", text(a, R.id.share_url));
        assertTrue(text(a, R.id.share_content).startsWith("Vendor"));
        assertTrue(a.findViewById(R.id.share_sina).isShown());
    }

    @Test
    public void preferencesOpenTheCommonSettings() throws Exception {
        Activity a = open(PreferencesActivity.class);
        a.findViewById(R.id.Setting_Class_Common).performClick();
        // The started intent is read from the shadow's queue, so CommonPreference is checked by
        // name without being run.
        assertEquals(CommonPreference.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commonPreferenceShowsItsSwitches() throws Exception {
        // Each settings screen puts its own string into the shared setting_title view and shows
        // its first switch.
        Activity a = open(CommonPreference.class);
        assertEquals(ctx.getString(R.string.Setting_Item_Common), text(a, R.id.setting_title));
        assertTrue(a.findViewById(R.id.setting_common_loadpic).isShown());
    }

    @Test
    public void securityPreferenceShowsItsSwitches() throws Exception {
        Activity a = open(SecurityPreference.class);
        assertEquals(ctx.getString(R.string.Setting_Item_Security), text(a, R.id.setting_title));
        assertTrue(a.findViewById(R.id.setting_security_acceptCookie).isShown());
    }

    @Test
    public void advancedPreferenceShowsItsSwitch() throws Exception {
        Activity a = open(AdvancedPreference.class);
        assertEquals(ctx.getString(R.string.Setting_Item_Advanced), text(a, R.id.setting_title));
        assertTrue(a.findViewById(R.id.setting_advanced_javaScript).isShown());
    }

    @Test
    public void assistPreferenceShowsTheVersion() throws Exception {
        // AssistPreference reads its version from the default preferences under LastVersionName,
        // so writing "2.4" first makes it the text shown.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("LastVersionName", "2.4").commit();
        Activity a = open(AssistPreference.class);
        assertEquals("2.4", text(a, R.id.setting_assist_versionname));
    }

    @Test
    public void adBlockerWhiteListAddsASite() throws Exception {
        Activity a = open(AdBlockerWhiteListPreference.class);
        ((EditText) a.findViewById(R.id.adwhitelist_input)).setText("ads.example.com");
        // Adding one site lists one row and stores the whitelist under AdBlockerWhiteList; with a
        // single site the stored string is that site alone.
        a.findViewById(R.id.adwhitelist_add).performClick();
        assertEquals(1, rows(a, R.id.adwhitelist_list));
        assertEquals("ads.example.com", PreferenceManager.getDefaultSharedPreferences(ctx).getString("AdBlockerWhiteList", ""));
    }

    @Test
    public void cloudSyncInfoShowsTheAccount() throws Exception {
        // The account is kept in the wukong_common_spf preferences (mode 0, private), and the info
        // screen shows its nickname.
        ctx.getSharedPreferences("wukong_common_spf", 0).edit().putInt("uid", 5).putString("nickname", "Wu")
                .putString("username", "wu@example.com").commit();
        Activity a = open(CloudSyncInfoActivity.class);
        assertEquals("Wu", text(a, R.id.cloudsync_info_nickname));
    }

    @Test
    public void cloudSyncLoginShowsItsFields() throws Exception {
        Activity a = open(CloudSyncLoginActivity.class);
        assertTrue(a.findViewById(R.id.cloudsync_login_account_edt).isShown());
        assertTrue(a.findViewById(R.id.cloudsync_login_btn).isShown());
    }

    @Test
    public void cloudSyncModifyShowsTheAccount() throws Exception {
        // Here no uid is written, only the nickname and username the modify screen shows.
        ctx.getSharedPreferences("wukong_common_spf", 0).edit().putString("nickname", "Wu")
                .putString("username", "wu@example.com").commit();
        Activity a = open(CloudSyncModifyActivity.class);
        assertEquals("Wu", text(a, R.id.cloudsync_modify_nickname));
    }

    @Test
    public void cloudSyncRegisterShowsItsFields() throws Exception {
        Activity a = open(CloudSyncRegisterActivity.class);
        assertTrue(a.findViewById(R.id.cloudsync_register_email_edt).isShown());
        assertTrue(a.findViewById(R.id.cloudsync_register_btn).isShown());
    }

    /** An old install's tabs, history and bookmarks, written by the old provider, reach the current one at start. */
    @Test
    public void launcherCopiesTheOldDatabase() throws Exception {
        // One record of each kind is written through the old provider before the start that copies
        // them.
        BookmarksProviderWrapper.addRecord(ctx, -1, "Tab", "http://tab.example/", 1, -1, null);
        BookmarksProviderWrapper.addRecord(ctx, 0, "Seen", "http://seen.example/", 0, -1, null);
        BookmarksProviderWrapper.addRecord(ctx, 1, "Mark", "http://mark.example/", 0, -1, null);
        AppRun.start();
        // The LIKE pattern keeps only the three test URLs and leaves out rows the start seeds on
        // its own; sorting by url fixes the order.
        Cursor c = ctx.getContentResolver().query(BookmarksDao.INTERNAL_BOOKMARKS_URI,
                new String[] { "url", "bookmark" }, "url LIKE ?", new String[] { "http://%.example/" }, "url");
        assertNotNull(c);
        StringBuilder got = new StringBuilder();
        while (c.moveToNext()) {
            got.append(c.getString(0)).append('=').append(c.getInt(1)).append(' ');
        }
        c.close();
        // The bookmark column maps old kinds: kind 1 (Mark) became 1, kind 0 (Seen) became 2 and
        // kind -1 (Tab) became 0.
        assertEquals("http://mark.example/=1 http://seen.example/=2 http://tab.example/=0 ", got.toString());
    }
}
