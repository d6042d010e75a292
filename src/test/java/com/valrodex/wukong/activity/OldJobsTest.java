/*
 * Runs the app's older screens under Robolectric, building each from an explicit intent through
 * open, driving it by typing into fields, clicking views or handing it menu items, then checking
 * what it left behind: the account keys in spf, bookmark rows read back through
 * BookmarksProviderWrapper, shown dialogs and toasts, and the activities and broadcasts it
 * started. After each step that starts background or network work, AppRun.run is given a
 * millisecond budget, and AppRun.follow returns the screen a click opened. The cloud-sync tests
 * need a reachable server holding the seeded account, and later checks read the uid and hash that
 * login stored. Tests touching web views start MainActivity first so the static Controller holds a
 * current WebView.
 */
package com.valrodex.wukong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.valrodex.model.item.BookmarkItem;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.AppRun;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.StartPage;
import com.valrodex.wukong.activity.preferences.AdvancedPreference;
import com.valrodex.wukong.activity.preferences.AssistPreference;
import com.valrodex.wukong.activity.preferences.CommonPreference;
import com.valrodex.wukong.activity.preferences.PreferencesActivity;
import com.valrodex.wukong.activity.preferences.SecurityPreference;
import com.valrodex.wukong.activity.preferences.CloudSyncInfoActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncLoginActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncModifyActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncRegisterActivity;
import com.valrodex.wukong.controllers.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The older-version screens doing their jobs, each started by an explicit intent, on data made here. */
@RunWith(OldJobsTest.Runner.class)
public class OldJobsTest {
    /**
     * Loads httpclient 4.5 outside the sandbox: android-all's old org.apache.http.conn.ssl/scheme
     * classes would otherwise take the place of httpclient's, and https requests fail
     * (IncompatibleClassChangeError on SSLSocketFactory). The class entry also keeps this sandbox apart
     * from the default one: Robolectric's sandbox cache does not compare package entries.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> c) throws InitializationError {
            super(c);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
            // Starts from the default configuration for method m, so only these two exclusions are
            // added to it. The trailing dot limits the package exclusion to names under
            // org.apache.http.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                    .doNotAcquirePackage("org.apache.http.")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    /**
     * Application context taken in setUp for each test; every provider query, prefs file and
     * started intent here uses it.
     */
    private Context ctx;
    /**
     * The app's common prefs file, opened in private mode (0). The tests read the account from it:
     * uid (-1 after logout and absent before login), hash, username and nickname, plus the
     * auto_bookmark switch and the synctime stamp.
     */
    private SharedPreferences spf;

    @Before
    public void setUp() throws Exception {
        // The context comes from OldScreensTest.launched, so spf below is opened on that same
        // context.
        ctx = OldScreensTest.launched();
        spf = ctx.getSharedPreferences("wukong_common_spf", 0);
    }

    private <T extends Activity> T open(Class<T> cls) {
        // setup takes the activity through create, start and resume, so its views exist and its
        // listeners are attached before the test clicks anything.
        T a = Robolectric.buildActivity(cls, new Intent(ctx, cls)).setup().get();
        // Gives work posted during start-up 300 ms to finish, so lists and prefs are filled before
        // the first assertion.
        AppRun.run(300);
        return a;
    }

    /**
     * setText fires the field's text watchers, which is how the share screen's character counter
     * updates in shareTextLongerThanTheLimitDisablesWeiboAndQq.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Same as open(Class) but with the caller's intent, for screens that need extras such as
     * ShareActivity's title and url.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        AppRun.run(300);
        return a;
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if the
        // screen lacks it, so a missing view fails the test at once.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String next(Activity a) {
        // Takes the next started intent off the shadow's queue, so each call consumes one. Two
        // clicks in a row need two calls, and a click that started nothing ends in
        // NullPointerException.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** A context-menu item of the list row with the given id, as the list hands it to the screen. */
    private static RoboMenuItem rowItem(int itemId, long rowId) {
        // RoboMenuItem carries only the item id, so the override attaches an
        // AdapterContextMenuInfo whose id field is rowId; the view is null and the position 0,
        // leaving the id as the only row information.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    private static void click(Dialog d, int id) {
        // Performs the click on a view inside the dialog; it throws NullPointerException if the
        // dialog has no view with that id.
        d.findViewById(id).performClick();
    }

    /** Confirms the latest yes/no dialog still showing (MainActivity's own update dialog may come later). */
    private static void yes() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from the newest back, skipping dismissed ones and ones without
        // the yes button, so an earlier yes/no dialog is never confirmed twice.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View yes = shown.get(i).findViewById(R.id.common_yesnodialog_yes);
            if (shown.get(i).isShowing() && yes != null) {
                yes.performClick();
                return;
            }
        }
        // Reached only when no showing dialog carries the yes button, so a confirmation that never
        // appeared fails here rather than at a later assertion.
        throw new AssertionError("no yes/no dialog");
    }

    private List<BookmarkItem> old(int kind) {
        // Reads one kind of row from the provider: the tests add history with 0, bookmarks with 1
        // and start-page tabs with -1, and read them back the same way.
        return BookmarksProviderWrapper.selectRecord(ctx.getContentResolver(), kind, 0);
    }

    /** Logs in as the server's seeded account; returns the account screen the login opens. */
    private Activity login() throws Exception {
        Activity a = open(CloudSyncLoginActivity.class);
        type(a, R.id.cloudsync_login_account_edt, "demo");
        type(a, R.id.cloudsync_login_password_edt, "demo123");
        a.findViewById(R.id.cloudsync_login_btn).performClick();
        // Returns the activity that the login click started, allowing up to 5000 ms for the
        // network round trip.
        return AppRun.follow(a, 5000);
    }

    @Test
    public void cloudSyncLoginStoresTheAccountAndShowsIt() throws Exception {
        Activity info = login();
        assertEquals(CloudSyncInfoActivity.class, info.getClass());
        // A positive uid shows the login reply's account id was stored; -1 is what logout and a
        // failed login leave.
        assertTrue(spf.getInt("uid", -1) > 0);
        assertEquals("demo", ((android.widget.TextView) info.findViewById(R.id.cloudsync_info_account)).getText().toString());
    }

    @Test
    public void cloudSyncRegisterCreatesAnAccount() throws Exception {
        Activity a = open(CloudSyncRegisterActivity.class);
        type(a, R.id.cloudsync_register_account_edt, "wu");
        type(a, R.id.cloudsync_register_nickname_edt, "Wu");
        type(a, R.id.cloudsync_register_email_edt, "wu@example.com");
        type(a, R.id.cloudsync_register_password_edt, "secret1");
        type(a, R.id.cloudsync_register_password1_edt, "secret1");
        a.findViewById(R.id.cloudsync_register_btn).performClick();
        // Registration stays on its own screen, so the test waits 2000 ms and checks the result
        // code set before it finishes.
        AppRun.run(2000);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("wu", spf.getString("username", ""));
        // The uid must be above 1, not just positive, before the stored username and uid count as
        // a new account.
        assertTrue(spf.getInt("uid", -1) > 1);
    }

    /** Values holding the form's own characters (& = + %, a trailing =) reach the server as typed. */
    @Test
    public void cloudSyncRegisterLoginAndModifyWithFormCharacters() throws Exception {
        // System.nanoTime makes the account name differ on every run against the same server. The
        // password packs the form's separators and a trailing '==' to check that they are not read
        // as field breaks.
        String name = "w&" + System.nanoTime() + "=1", password = "p+w&d=%1==";
        Activity a = open(CloudSyncRegisterActivity.class);
        type(a, R.id.cloudsync_register_account_edt, name);
        type(a, R.id.cloudsync_register_nickname_edt, "A&B=C");
        type(a, R.id.cloudsync_register_email_edt, "x+y@example.com");
        type(a, R.id.cloudsync_register_password_edt, password);
        type(a, R.id.cloudsync_register_password1_edt, password);
        a.findViewById(R.id.cloudsync_register_btn).performClick();
        AppRun.run(2000);
        // The stored username equals the name as typed, ampersand and equals signs included.
        assertEquals(name, spf.getString("username", ""));

        a = open(CloudSyncLoginActivity.class);
        type(a, R.id.cloudsync_login_account_edt, name);
        type(a, R.id.cloudsync_login_password_edt, password);
        a.findViewById(R.id.cloudsync_login_btn).performClick();
        Activity info = AppRun.follow(a, 5000);
        assertEquals(CloudSyncInfoActivity.class, info.getClass());
        // The info screen's top-bar right button opens the modify screen, which AppRun.follow
        // returns.
        info.findViewById(R.id.cloudsync_topbar_rightbtn).performClick();
        Activity m = AppRun.follow(info, 2000);
        type(m, R.id.cloudsync_modify_nickname, "1+1=2 & 100%");
        m.findViewById(R.id.cloudsync_modify_submit_btn).performClick();
        AppRun.run(2000);
        // The nickname is stored exactly as typed, so '+' did not turn into a space and '%' was
        // not decoded.
        assertEquals("1+1=2 & 100%", spf.getString("nickname", ""));
    }

    @Test
    public void cloudSyncModifyChangesTheNickname() throws Exception {
        Activity info = login();
        info.findViewById(R.id.cloudsync_topbar_rightbtn).performClick();
        Activity m = AppRun.follow(info, 2000);
        assertEquals(CloudSyncModifyActivity.class, m.getClass());
        // A cropped photo that can't be stored (the file's place taken) is left out, and the screen stays up.
        new File(Environment.getExternalStorageDirectory(), "wukong_avatar1.jpg").mkdirs();
        // The avatar area opens a picture-source dialog; its album entry starts the picker intent
        // read back on the next line.
        m.findViewById(R.id.cloudsync_modify_avatar_click).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cloudsync_modify_selectpic_album).performClick();
        Intent pick = shadowOf(m).getNextStartedActivity();
        // Answers the picker with a content URI, after which the screen starts a second activity,
        // answered below with a bitmap under the "data" extra.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
        type(m, R.id.cloudsync_modify_nickname, "Demo2");
        m.findViewById(R.id.cloudsync_modify_submit_btn).performClick();
        AppRun.run(2000);
        // RESULT_OK even though the avatar could not be written: the failed save does not stop the
        // nickname update.
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        assertEquals("Demo2", spf.getString("nickname", ""));
    }

    @Test
    public void cloudSyncLogoutForgetsTheAccount() throws Exception {
        Activity info = login();
        info.findViewById(R.id.cloudsync_logout_btn).performClick();
        // Read with no AppRun.run, so the logout writes uid -1 on the click itself before it opens
        // the login screen.
        assertEquals(-1, spf.getInt("uid", 0));
        assertEquals(CloudSyncLoginActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cloudSyncLoginRejectsAWrongPassword() throws Exception {
        Activity a = open(CloudSyncLoginActivity.class);
        type(a, R.id.cloudsync_login_account_edt, "demo");
        type(a, R.id.cloudsync_login_password_edt, "wrong1");
        a.findViewById(R.id.cloudsync_login_btn).performClick();
        // No follow here: a rejected login starts nothing, so the test waits 1500 ms and reads the
        // toast.
        AppRun.run(1500);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        // The uid default is -1, so this passes both when the key is absent and when it holds -1;
        // the point is that no positive id was stored.
        assertEquals(-1, spf.getInt("uid", -1));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    /** The server's favorite links of the logged-in account. */
    private String serverFavorites() throws Exception {
        // Posts the list request signed with the uid and hash that login stored, so it only works
        // after login.
        String reply = com.valrodex.wukong.utils.NetAccessUtil.getInstance(ctx).doHttpPost(
                "http://api.cloudsync.example/plugin/browser/favorite.php", "app=wukong&uid=" + spf.getInt("uid", -1)
                        + "&hash=" + spf.getString("hash", "") + "&ac=list&type=favorite&page=0");
        // The "data" array is returned as JSON text, so callers test for a URL with contains
        // whether or not the server added a scheme.
        return new org.json.JSONObject(reply).getJSONArray("data").toString();
    }

    /** With bookmark sync on, a bookmark added and then deleted on the list is added and deleted on the server. */
    @Test
    public void autoSyncedBookmarkChangesReachTheServer() throws Exception {
        login();
        // Committed before the bookmarks screen opens, so the screen sees sync as on when it adds
        // and deletes.
        spf.edit().putBoolean("auto_bookmark", true).commit();
        BookmarksActivity a = open(BookmarksActivity.class);
        // Menu item 1 opens the add-bookmark dialog with the title and url fields filled in below.
        a.onMenuItemSelected(0, new RoboMenuItem(1));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.common_dialog_edit_title)).setText("Mine");
        ((EditText) d.findViewById(R.id.common_dialog_edit_url)).setText("mine.example");
        click(d, R.id.common_dialog_edit_yes);
        AppRun.run(1500);
        assertTrue(serverFavorites().contains("mine.example"));
        BookmarkItem mine = old(1).get(0);
        // A net sync id other than -1 shows the server's id was written back to the local row; -1
        // marks a row that was never synced.
        assertNotEquals(-1, mine.getNetSyncId());
        // The row id is found from the url as stored, which may differ from the typed
        // "mine.example"; item 14 is the delete entry.
        a.onContextItemSelected(rowItem(14, BookmarksProviderWrapper.isRecordExist(ctx.getContentResolver(), 1, null, mine.getUrl())));
        AppRun.run(1500);
        assertFalse(serverFavorites().contains("mine.example"));
    }

    /** Switching on bookmark sync fetches the server's bookmarks over https and sends the local one up. */
    @Test
    public void cloudSyncSwitchSyncsBookmarks() throws Exception {
        // A local bookmark with net sync id -1, so the switch has something to send up.
        BookmarksProviderWrapper.addRecord(ctx, 1, "Mine", "http://mine.example/", 0, -1, null);
        Activity info = login();
        info.findViewById(R.id.cloudsync_info_auto_bookmark).performClick();
        yes();
        AppRun.run(4000);
        List<BookmarkItem> marks = old(1);
        // Three rows after the merge of the local bookmark with those the seeded account holds;
        // each must then carry a server id.
        assertEquals(3, marks.size());
        for (BookmarkItem b : marks) {
            // The bookmark's url is the failure message, so a failing run names the row left
            // unsynced.
            assertNotEquals(b.getUrl(), -1, b.getNetSyncId());
        }
        assertTrue(spf.getBoolean("auto_bookmark", false));
        assertFalse(spf.getString("synctime", "").isEmpty());
        info.findViewById(R.id.cloudsync_info_auto_bookmark).performClick();
        yes();
        // Read with no wait: switching off clears the flag and resets every row's sync id to -1 on
        // the confirmation itself.
        assertFalse(spf.getBoolean("auto_bookmark", true));
        assertTrue(old(1).stream().allMatch(b -> b.getNetSyncId() == -1));
        // Switched on again: the progress stays up until this second sync is done.
        info.findViewById(R.id.cloudsync_info_auto_bookmark).performClick();
        yes();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls in 50 ms steps until the progress dialog closes or 8000 ms pass; a timeout is
        // caught by the assertion after the loop, not by the loop.
        for (long end = System.currentTimeMillis() + 8000; progress.isShowing() && System.currentTimeMillis() < end; ) {
            AppRun.run(50);
        }
        assertTrue(old(1).stream().noneMatch(b -> b.getNetSyncId() == -1));
    }

    // ---- StartPage

    /** Stored codes 15-18 sign out and reseed the tabs; 13 numbers the tabs' icons; none stored reseeds too. */
    @Test
    public void startPageHandlesTheStoredVersion() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // FIRST_LAUNCHER false keeps StartPage off its first-run path, and uid 5 with hash "h"
        // marks a signed-in account so the sign-out is visible.
        spf.edit().putBoolean(StartPage.FIRST_LAUNCHER, false).putInt("uid", 5).putString("hash", "h").commit();
        // The version code lives in the default prefs file, not in spf.
        prefs.edit().putInt("LastVersionCode", 16).commit();
        BookmarksProviderWrapper.addRecord(ctx, -1, "Mine", "http://mine.example/", 0, -1, null);
        open(StartPage.class);
        assertEquals(-1, spf.getInt("uid", 0));
        // Eight tabs after reseeding, with the user's own tab gone, which shows the table was
        // replaced rather than added to.
        assertEquals(8, old(-1).size());
        assertFalse(old(-1).stream().anyMatch(b -> b.getUrl().equals("http://mine.example/")));

        // Clears the start-page tabs so the next check sees only the two rows added below.
        BookmarksProviderWrapper.deleteRecord(ctx, -1, -1L);
        BookmarksProviderWrapper.addRecord(ctx, -1, "A", "http://a.example/", 0, -1, null);
        BookmarksProviderWrapper.addRecord(ctx, -1, "B", "http://b.example/", 0, -1, null);
        prefs.edit().putInt("LastVersionCode", 13).commit();
        open(StartPage.class);
        // Reads each tab's localfavicon ordered by _id, so the joined digits follow insertion
        // order: "12" means A got 1 and B got 2.
        Cursor c = ctx.getContentResolver().query(BookmarksProviderWrapper.INTERNAL_BOOKMARKS_URI,
                new String[] { "localfavicon" }, "bookmark = -1", null, "_id");
        StringBuilder icons = new StringBuilder();
        while (c.moveToNext()) {
            icons.append(c.getInt(0));
        }
        c.close();
        assertEquals("12", icons.toString());

        // Removing the key counts as no version stored, which reseeds the tabs to eight again.
        prefs.edit().remove("LastVersionCode").commit();
        open(StartPage.class);
        assertEquals(8, old(-1).size());
    }

    // ---- History and bookmarks

    @Test
    public void bookmarksEditAndDeleteThroughTheOldProvider() throws Exception {
        BookmarksProviderWrapper.addRecord(ctx, 1, "Mark", "http://mark.example/", 0, -1, null);
        // isRecordExist returns the row's id, which rowItem hands to the screen as the selected
        // row.
        long id = BookmarksProviderWrapper.isRecordExist(ctx.getContentResolver(), 1, null, "http://mark.example/");
        BookmarksActivity a = open(BookmarksActivity.class);
        ListView list = a.findViewById(R.id.Bookmarks_ListView);
        // Item 13 opens the edit dialog for the row; confirming writes the provider on the click
        // itself.
        a.onContextItemSelected(rowItem(13, id));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.common_dialog_edit_title)).setText("Marked");
        click(d, R.id.common_dialog_edit_yes);
        assertEquals("Marked", old(1).get(0).getTitle());
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        // The list's cursor shows the new title too, so the adapter re-queried after the edit.
        assertEquals("Marked", row.getString(row.getColumnIndexOrThrow("title")));
        // Item 14 deletes the row, after which both the provider and the list are empty.
        a.onContextItemSelected(rowItem(14, id));
        assertEquals(0, old(1).size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void historyClearsAllFromTheTopButton() throws Exception {
        BookmarksProviderWrapper.addRecord(ctx, 0, "Seen", "http://seen.example/", 0, -1, null);
        BookmarksProviderWrapper.addRecord(ctx, 0, "Also", "http://also.example/", 0, -1, null);
        BookmarksProviderWrapper.addRecord(ctx, 1, "Mark", "http://mark.example/", 0, -1, null);
        // The history screen opens on its own so its list can be checked after the host clears
        // history.
        Activity history = open(HistoryActivity.class);
        Activity host = open(HistoryBookmarksActivity.class);
        // The host's top-right option shows the delete dialog, confirmed with its yes button after
        // 200 ms.
        host.findViewById(R.id.scanview_righttop_option).performClick();
        AppRun.run(200);
        click(ShadowDialog.getLatestDialog(), R.id.dialog_delete_yes);
        AppRun.run(1000);
        assertEquals(0, old(0).size());
        // Bookmarks (kind 1) stay: the clear removes history rows only.
        assertEquals(1, old(1).size());
        assertEquals(0, ((ListView) history.findViewById(R.id.History_ListView)).getAdapter().getCount());
    }

    @Test
    public void historyDeletesOneAndOpensOneInANewTab() throws Exception {
        BookmarksProviderWrapper.addRecord(ctx, 0, "Seen", "http://seen.example/", 0, -1, null);
        BookmarksProviderWrapper.addRecord(ctx, 0, "Also", "http://also.example/", 0, -1, null);
        ContentResolverIds ids = new ContentResolverIds();
        HistoryActivity a = open(HistoryActivity.class);
        // Item 13 deletes a history row, leaving one of the two.
        a.onContextItemSelected(rowItem(13, ids.of(0, "http://seen.example/")));
        assertEquals(1, old(0).size());
        // Item 11 returns the row's url with the new-tab flag set, through the activity's result
        // intent.
        a.onContextItemSelected(rowItem(11, ids.of(0, "http://also.example/")));
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("http://also.example/", result.getStringExtra("EXTRA_ID_URL"));
        assertTrue(result.getBooleanExtra("EXTRA_ID_NEW_TAB", false));
    }

    /**
     * An inner class so it can reach ctx for the lookup of a row id by kind and url.
     */
    private class ContentResolverIds {
        long of(int kind, String url) {
            return BookmarksProviderWrapper.isRecordExist(ctx.getContentResolver(), kind, null, url);
        }
    }

    // ---- Common tabs

    @Test
    public void addCommonTabRenamesATabWithTheSameUrl() throws Exception {
        // The stored tab's url has a scheme; the one typed below does not.
        BookmarksProviderWrapper.addRecord(ctx, -1, "Old", "http://maps.example.com", 0, -1, null);
        Activity a = open(AddCommonTabActivity.class);
        type(a, R.id.quick_add_title, "Maps");
        type(a, R.id.quick_add_href, "maps.example.com");
        a.findViewById(R.id.quick_add_submit).performClick();
        // Still one tab, now titled "Maps": the scheme-less address counted as the same url, so
        // the screen renamed the tab instead of adding one.
        assertEquals(1, old(-1).size());
        assertEquals("Maps", old(-1).get(0).getTitle());
        assertEquals(ctx.getString(R.string.toast_addtab_modify), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addCommonTabSyncButtonFollowsTheAccountState() throws Exception {
        Activity a = open(AddCommonTabActivity.class);
        // With no uid stored the sync button opens the login screen.
        a.findViewById(R.id.cloudsync_topbar_rightbtn).performClick();
        assertEquals(CloudSyncLoginActivity.class.getName(), next(a));
        // The screen reads uid at click time, so the next click opens the info screen without
        // reopening it.
        spf.edit().putInt("uid", 5).commit();
        a.findViewById(R.id.cloudsync_topbar_rightbtn).performClick();
        assertEquals(CloudSyncInfoActivity.class.getName(), next(a));
    }

    // ---- Tabs manager

    @Test
    public void tabsManagerSwitchesAndClosesTheControllersTabs() throws Exception {
        MainActivity main = AppRun.startMain();
        // Adds a second tab, so the Controller holds two web views before the manager opens.
        main.resMenuNewTab();
        AppRun.run(300);
        assertEquals(2, Controller.getInstance().getWebViews().size());
        Object first = Controller.getInstance().getWebViews().get(0);
        Activity a = open(TabsManagerActivity.class);
        Gallery g = a.findViewById(R.id.tabs_scan_gallery);
        assertEquals(2, g.getAdapter().getCount());
        // the selected tab is the first; the close mark of the second one closes the second
        assertEquals(0, g.getSelectedItemPosition());
        // getChildAt counts visible children only, so the adapter position 1 is shifted by the
        // first visible position.
        View close = g.getChildAt(1 - g.getFirstVisiblePosition()).findViewById(R.id.tab_scan_close_iv);
        assertTrue(close.isShown());
        close.performClick();
        assertEquals(1, g.getAdapter().getCount());
        // The first broadcast recorded in this test carries the close request, under the "mothed"
        // key as the app spells it.
        Intent closed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("removetab", closed.getStringExtra("mothed"));
        AppRun.run(200);
        // Only the first web view remains, so the closed tab was the second.
        assertEquals(java.util.Arrays.asList(first), Controller.getInstance().getWebViews());
        // Clicking position 0 returns "open" with that position and finishes the manager.
        g.performItemClick(null, 0, 0);
        AppRun.run(500);
        assertEquals("open", shadowOf(a).getResultIntent().getStringExtra("mothed"));
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("position", -1));
        assertTrue(a.isFinishing());
    }

    // ---- Share

    private Activity share() throws Exception {
        MainActivity m = AppRun.startMain();
        String url = "http://www.vendor-site.example/";
        m.onTurnUrl(url, false);
        android.webkit.WebView w = Controller.getInstance().getCurrentWebView();
        // The WebView shadow loads nothing, so the page start and finish callbacks are called by
        // hand to let the main screen record the page.
        shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        AppRun.run(500);
        // The WebView shadow keeps itself 0x0 through layout; a device gives the page its size.
        org.robolectric.util.ReflectionHelpers.setField(w, "mRight", 480);
        org.robolectric.util.ReflectionHelpers.setField(w, "mBottom", 800);
        return open(ShareActivity.class, new Intent(ctx, ShareActivity.class).putExtra("title", "Vendor")
                .putExtra("url", url));
    }

    @Test
    public void shareByEmailSendsTheTextAndTheLink() throws Exception {
        Activity a = share();
        a.findViewById(R.id.share_email).performClick();
        // The screen starts a chooser, so the send intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The sent text is the share field's content followed by " -link: " and the page url.
        assertEquals(text(a, R.id.share_content) + " -link: http://www.vendor-site.example/",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The Weibo stand-ins refuse sign-in and upload: each path ends in its own message. */
    @Test
    public void shareToWeiboSignsInOrUsesTheKeptAccount() throws Exception {
        Activity a = share();
        a.findViewById(R.id.share_sina).performClick();
        // With no token kept the share_sina button shows the sign-in error toast.
        assertEquals(ctx.getString(R.string.Oauth_Auto_Error), ShadowToast.getTextOfLatestToast());
        // Keeps a token whose account name is "Wu", which the account dialog then lists.
        com.valrodex.utils.AccessTokenKeeper.keepAccessToken(ctx, new String[] { "tok", "3600", null, "", "Wu" });
        a.findViewById(R.id.share_sina).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Wu", ((TextView) d.findViewById(R.id.select_share_oauth_account)).getText().toString());
        // Choosing the kept account tries the upload; its failure shows Share_Failed and finishes
        // the screen.
        click(d, R.id.select_share_oauth_account);
        AppRun.run(300);
        assertEquals(ctx.getString(R.string.Share_Failed), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareTextLongerThanTheLimitDisablesWeiboAndQq() throws Exception {
        Activity a = share();
        // 121 copies of one character against a limit of 120 give 120 - 121 = -1 in the counter,
        // and both share buttons switch off.
        type(a, R.id.share_content, new String(new char[121]).replace('\0', '字'));
        assertEquals("-1", text(a, R.id.share_num));
        assertFalse(a.findViewById(R.id.share_sina).isEnabled());
        assertFalse(a.findViewById(R.id.share_qq).isEnabled());
    }

    /** The app's QQ sign-in page reports back by broadcast; one from another app, or without extras, is not taken. */
    @Test
    public void qqSignInResultIsTakenFromThisAppOnly() throws Exception {
        share();
        open(CloudSyncLoginActivity.class);
        // A sign-in result carrying both a token and an expiry, sent three ways below.
        Intent result = new Intent("com.tencent.auth.BROWSER").putExtra("access_token", "tok").putExtra("expires_in", "3600");
        int toasts = ShadowToast.shownToastCount();
        // Sent from another app it is ignored, and so is the same action without extras sent from
        // this app; the toast count does not change.
        AppRun.otherApp().sendBroadcast(result);
        ctx.sendBroadcast(new Intent("com.tencent.auth.BROWSER"));
        AppRun.run(200);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // both screens hand the token on to QQ, whose stand-in refuses it
        ctx.sendBroadcast(result);
        AppRun.run(200);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("QQ not available", ShadowToast.getTextOfLatestToast());
    }

    // ---- Preferences

    @Test
    public void preferencesOpenEachScreen() throws Exception {
        Activity a = open(PreferencesActivity.class);
        a.findViewById(R.id.Setting_Class_Security).performClick();
        assertEquals(SecurityPreference.class.getName(), next(a));
        a.findViewById(R.id.Setting_Class_Advanced).performClick();
        assertEquals(AdvancedPreference.class.getName(), next(a));
        a.findViewById(R.id.Setting_Class_Assist).performClick();
        assertEquals(AssistPreference.class.getName(), next(a));
        // The sub-screens open on their own to check their links without going back through the
        // preferences screen.
        Activity assist = open(AssistPreference.class);
        assist.findViewById(R.id.setting_assist_adwhitelist).performClick();
        assertEquals(com.valrodex.wukong.activity.preferences.AdBlockerWhiteListPreference.class.getName(), next(assist));
        Activity advanced = open(AdvancedPreference.class);
        advanced.findViewById(R.id.setting_advanced_searchEngine).performClick();
        assertEquals(com.valrodex.wukong.SettingActivity.class.getName(), next(advanced));
        // The cloud-sync entry follows uid like the tab screen's button: login with none stored,
        // info after uid 5.
        a.findViewById(R.id.setting_assist_cloudsync).performClick();
        assertEquals(CloudSyncLoginActivity.class.getName(), next(a));
        spf.edit().putInt("uid", 5).commit();
        a.findViewById(R.id.setting_assist_cloudsync).performClick();
        assertEquals(CloudSyncInfoActivity.class.getName(), next(a));
    }

    /** With the main screen running, the browser settings changed here are what its web views use at once. */
    @Test
    public void commonPreferenceStoresAndShowsItsSettings() throws Exception {
        // Started first so the Controller has a current web view for the settings to reach at
        // once.
        AppRun.startMain();
        Activity a = open(CommonPreference.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        ((CompoundButton) a.findViewById(R.id.setting_common_loadpic)).setChecked(false);
        ((CompoundButton) a.findViewById(R.id.setting_common_exitwarn)).setChecked(true);
        ((CompoundButton) a.findViewById(R.id.setting_common_exitandclearhistory)).setChecked(true);
        a.findViewById(R.id.setting_common_zoom).performClick();
        // The big zoom choice becomes WebSettings.ZoomDensity.FAR on the current web view.
        click(ShadowDialog.getLatestDialog(), R.id.setting_common_zoom_big);
        WebSettings web = Controller.getInstance().getCurrentWebView().getSettings();
        assertFalse(web.getLoadsImagesAutomatically());
        assertEquals(WebSettings.ZoomDensity.FAR, web.getDefaultZoom());
        assertFalse(prefs.getBoolean("PrivacyWarnOnExit", true));
        assertTrue(prefs.getBoolean("PrivacyClearHistoryOnExit", false));
        // A fresh copy of the screen shows the stored values, so they were written to prefs and
        // not only kept in the view.
        Activity again = open(CommonPreference.class);
        assertFalse(((CompoundButton) again.findViewById(R.id.setting_common_loadpic)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.setting_common_exitwarn)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.setting_common_exitandclearhistory)).isChecked());
        a.findViewById(R.id.setting_common_searchurl).performClick();
        assertEquals(com.valrodex.wukong.SettingActivity.class.getName(), next(a));
    }

    /** Changed while the main screen does not run, the browser settings are what its web views use on the next start. */
    @Test
    public void advancedPreferenceStoresAndShowsItsSettings() throws Exception {
        Activity a = open(AdvancedPreference.class);
        ((CompoundButton) a.findViewById(R.id.setting_advanced_javaScript)).setChecked(false);
        a.findViewById(R.id.setting_advanced_setUA).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.setting_advanced_ua_pc);
        a.findViewById(R.id.setting_advanced_adt).performClick();
        // The adt close option turns plugins off, seen as PluginState.OFF once the main screen
        // starts.
        click(ShadowDialog.getLatestDialog(), R.id.setting_advanced_adt_close);
        // The main screen starts only after the changes, so its web views read them from storage
        // at start-up.
        AppRun.startMain();
        WebSettings web = Controller.getInstance().getCurrentWebView().getSettings();
        assertFalse(web.getJavaScriptEnabled());
        assertEquals(com.valrodex.utils.Constant.USER_AGENT_DESKTOP, web.getUserAgentString());
        assertEquals(WebSettings.PluginState.OFF, web.getPluginState());
        Activity again = open(AdvancedPreference.class);
        assertFalse(((CompoundButton) again.findViewById(R.id.setting_advanced_javaScript)).isChecked());
        again.findViewById(R.id.setting_advanced_setUA).performClick();
        // Reopening the user-agent dialog shows the desktop choice still selected.
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.setting_advanced_ua_pc)).isChecked());
    }

    @Test
    public void securityPreferenceClearsCacheCookiesAndHistory() throws Exception {
        SecurityPreference a = open(SecurityPreference.class);
        File cached = new File(ctx.getCacheDir(), "page.bin");
        // A file made in the cache directory, which the clear-cache confirmation must remove.
        assertTrue(cached.createNewFile());
        a.findViewById(R.id.setting_security_clearCache).performClick();
        yes();
        AppRun.run(500);
        assertFalse(cached.exists());
        CookieManager.getInstance().setCookie("http://www.vendor-site.example/", "k=v");
        a.findViewById(R.id.setting_security_clearCookie).performClick();
        yes();
        AppRun.run(500);
        assertEquals(null, CookieManager.getInstance().getCookie("http://www.vendor-site.example/"));
        BookmarksProviderWrapper.addRecord(ctx, 0, "Seen", "http://seen.example/", 0, -1, null);
        BookmarksProviderWrapper.addRecord(ctx, 1, "Mark", "http://mark.example/", 0, -1, null);
        a.findViewById(R.id.setting_security_clearbookmark).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The both option, then the do button, clears history (0) and bookmarks (1) together.
        click(menu, R.id.setting_security_clear_both);
        click(menu, R.id.setting_security_clear_do);
        AppRun.run(500);
        assertEquals(0, old(0).size());
        assertEquals(0, old(1).size());
        ((CompoundButton) a.findViewById(R.id.setting_security_acceptCookie)).setChecked(false);
        // Unchecking accept-cookies updates the Controller's browser preference at once, with no
        // confirmation.
        assertFalse(Controller.getInstance().getBrowerSPF().getBrowserPreference("browserEnableCookies"));
    }

    @Test
    public void assistPreferenceChecksForUpdateAndResetsTabs() throws Exception {
        Activity a = open(AssistPreference.class);
        a.findViewById(R.id.setting_assist_checkupdate).performClick();
        AppRun.run(1500);
        // Confirms the update dialog that appears after the 1500 ms update check.
        yes();
        Intent update = null;
        // Keeps the last RECEIVER_OTHERACTIVITY broadcast, so an earlier one does not hide the
        // download request.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MainActivity.RECEIVER_OTHERACTIVITY.equals(i.getAction())) {
                update = i;
            }
        }
        assertEquals("http://www.appvendor.example/files/browser-3.2.apk",
                update.getStringExtra(MainActivity.RECEIVER_KEY_DOWNLOADLINK));
        BookmarksProviderWrapper.addRecord(ctx, -1, "Mine", "http://mine.example/", 0, -1, null);
        a.findViewById(R.id.setting_assist_reset_commontabs).performClick();
        yes();
        AppRun.run(500);
        // Resetting the tabs drops the added one and reseeds the eight defaults.
        assertEquals(8, old(-1).size());
        ((CompoundButton) a.findViewById(R.id.setting_assist_adblock)).setChecked(false);
        // The ad-block switch writes AdBlockerEnable to the default prefs as soon as it changes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("AdBlockerEnable", true));
    }
}
