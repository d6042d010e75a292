/*
 * Robolectric tests of the bookmark and history features: the bookmark/history screen reached from
 * the bottom menu, the add-bookmark and add-to-home-apps screens, and history recording as pages
 * load. They also cover deleting without sync and the BookmarksDao rules, checked directly. A
 * row's bookmark value is 1 for a bookmark, 2 for history and 3 when one row is both; home-tab
 * entries are separate rows with 0. The helper menu opens a screen through its menu tag, row finds
 * a laid-out row by title, popup presses a long-press popup button, and rowOf looks up a row by
 * URL and value. Each test starts from AppRun.fresh and usually from AppRun.startMain.
 */
package com.valrodex.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrodex.wukong.adapter.BHPagerAdapter;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.utils.ShareReferencesUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Bookmark/history screen, add-bookmark and add-apps screens, history recording and the DAO rules. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * Two distinct URLs, so the tests can tell bookmark rows, history rows and merged rows apart.
     */
    private static final String SITE = "http://www.example.com/";
    private static final String NEWS = "http://news.example.com/a#top";

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    /** Taps a bottom-menu item as the user does: menu button, then the cell with that id. */
    private static void menu(MainActivity main, String id) {
        // The menu takes a short run to show its pager pages before the grid cells can be
        // searched.
        main.findViewById(R.id.mainpage_bottombar_bt_menu).performClick();
        AppRun.run(200);
        ViewPager pages = main.findViewById(R.id.bottom_menu_viewpager);
        for (int p = 0; p < pages.getChildCount(); p++) {
            GridView grid = pages.getChildAt(p).findViewById(R.id.bottom_menu_page_gridview);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Builds a fresh cell from the adapter instead of using laid-out children, so the
                // search works whether or not the grid has been drawn. The icon's tag holds ids
                // such as favhis or addfav.
                View cell = grid.getAdapter().getView(i, null, grid);
                if (id.equals(String.valueOf(cell.findViewById(R.id.bottom_menu_icon).getTag()))) {
                    grid.performItemClick(cell, i, i);
                    AppRun.run(500);
                    return;
                }
            }
        }
        // Fails loudly when no page holds the id, rather than letting the follow below time out.
        throw new AssertionError("no menu item " + id);
    }

    /** The shown row of a list whose title reads the given text, or null. */
    private static View row(ViewGroup list, String title) {
        // Forces a 720x1280 layout so the list creates its child rows. Only rows that fit on
        // screen are found, so null also means the row is off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.bookmark_item_title);
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void popup(BookmarkHistoryActivity screen, int button) {
        BHPagerAdapter adapter = (BHPagerAdapter) screen.mViewPager.getAdapter();
        // Checks first that the long press really opened the popup, so a missed long press fails
        // here and not on a null view.
        assertTrue(adapter.longClickPopup.isShowing());
        adapter.longClickPopup.getContentView().findViewById(button).performClick();
        AppRun.run(300);
    }

    private static BookmarkHistoryActivity openBookmarkHistory(MainActivity main) throws Exception {
        menu(main, "favhis");
        return (BookmarkHistoryActivity) AppRun.follow(main, 5000);
    }

    private static boolean hasUrl(List<BookmarkInfo> infos, String url) {
        for (BookmarkInfo i : infos) {
            if (url.equals(i.getUrl())) {
                return true;
            }
        }
        return false;
    }

    private static BookmarkInfo rowOf(BookmarksDao dao, String url, int kind) {
        BookmarkInfo probe = new BookmarkInfo("", url, kind);
        // isExistByUrl returns the record id, or a negative number when no row matches both the
        // URL and the bookmark value.
        long id = dao.isExistByUrl(probe, false);
        return id < 0 ? null : dao.selectByRecordId(id);
    }

    @Test
    public void bookmarkListOpensTheTappedSiteInMain() throws Exception {
        MainActivity main = AppRun.startMain();
        new BookmarksDao(main).insertBookmark(new BookmarkInfo("Example", SITE, 1), false);
        menu(main, "favhis");
        // Peeks without removing, so follow can still take the intent, and the request is kept for
        // delivering the result by hand.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        BookmarkHistoryActivity screen = (BookmarkHistoryActivity) AppRun.follow(main, 5000);

        row(screen.findViewById(R.id.bookhistory_bookmark_listview), "Example").performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not route the result back by itself, so the screen's result intent is
        // handed to main explicitly.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        AppRun.run(200);
        // Main loads the tapped site in the current tab's WebView.
        assertEquals(SITE, shadowOf(Controller.getInstance().getCurrentWebView()).getLastLoadedUrl());
    }

    @Test
    public void longPressEditsAddsToHomeAndDeletesABookmark() throws Exception {
        MainActivity main = AppRun.startMain();
        BookmarksDao dao = new BookmarksDao(main);
        dao.insertBookmark(new BookmarkInfo("Example", SITE, 1), false);
        BookmarkHistoryActivity screen = openBookmarkHistory(main);
        ListView list = screen.findViewById(R.id.bookhistory_bookmark_listview);

        row(list, "Example").performLongClick();
        popup(screen, R.id.bookmark_longclick_edit);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editbookmark_edt_title)).setText("Renamed");
        edit.findViewById(R.id.editbookmark_bt_confirm).performClick();
        AppRun.run(200);
        // The edit dialog writes the new name to extratitle, and the list shows it from then on.
        assertEquals("Renamed", rowOf(dao, SITE, 1).getExtratitle());

        row(list, "Renamed").performLongClick();
        popup(screen, R.id.bookmark_longclick_addtohometab);
        assertEquals(screen.getString(R.string.add_navtabs_wran_success), ShadowToast.getTextOfLatestToast());
        // Adding to home creates a separate row with value 0, leaving the bookmark row as it was.
        assertNotNull(rowOf(dao, SITE, 0));

        // The same row, deleted in the same visit of the screen.
        row(list, "Renamed").performLongClick();
        popup(screen, R.id.bookmark_longclick_delete);
        assertNull(rowOf(dao, SITE, 1));
        assertNull(row(list, "Renamed"));
        // Deleting the bookmark removes only the value-1 row; the home row stays.
        assertNotNull(rowOf(dao, SITE, 0));
    }

    @Test
    public void longPressOpensTheSiteInABackgroundTab() throws Exception {
        MainActivity main = AppRun.startMain();
        new BookmarksDao(main).insertBookmark(new BookmarkInfo("Example", SITE, 1), false);
        // The tab count before the action, so the test can show that exactly one tab is added.
        int tabs = Controller.getInstance().getWebViews().size();
        BookmarkHistoryActivity screen = openBookmarkHistory(main);

        row(screen.findViewById(R.id.bookhistory_bookmark_listview), "Example").performLongClick();
        popup(screen, R.id.bookmark_longclick_openbynew);
        assertTrue(screen.isFinishing());
        assertEquals(tabs + 1, Controller.getInstance().getWebViews().size());
        // The new tab opens in the background, so every WebView is scanned instead of only the
        // current one.
        assertTrue(hasLoaded(SITE));
    }

    /**
     * Uses the shadows' last loaded URL, because Robolectric WebViews record loads without
     * fetching pages.
     */
    private static boolean hasLoaded(String url) {
        for (android.webkit.WebView w : Controller.getInstance().getWebViews()) {
            if (url.equals(shadowOf(w).getLastLoadedUrl())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clearHistoryKeepsBookmarkedPagesAsBookmarks() throws Exception {
        MainActivity main = AppRun.startMain();
        BookmarksDao dao = new BookmarksDao(main);
        dao.insertHistory(new BookmarkInfo("Site", SITE, 2), false);
        dao.insertHistory(new BookmarkInfo("News", NEWS, 2), false);
        // Bookmarking NEWS after its history merges the two into one row with value 3, while SITE
        // stays history only.
        dao.insertBookmark(new BookmarkInfo("News", NEWS, 1), false);
        BookmarkHistoryActivity screen = openBookmarkHistory(main);

        screen.findViewById(R.id.bookmark_rbt_history).performClick();
        AppRun.run(300);
        ExpandableListView history = screen.findViewById(R.id.history_expandablelistview);
        // Group 0 is expanded so its rows are laid out and can be found by title.
        history.expandGroup(0);
        AppRun.run(100);
        assertNotNull(row(history, "Site"));

        screen.findViewById(R.id.bookmark_bt_editbookmark).performClick();
        screen.findViewById(R.id.bookmark_bt_createbookmark).performClick();
        // On the history tab in edit mode, this button clears history once the dialog is
        // confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_bt_confirm).performClick();
        AppRun.run(200);
        assertTrue(dao.selectRecordListByBookmark(2, true).isEmpty());
        // Clearing removes history-only rows but turns the merged NEWS row back into a plain
        // bookmark with value 1.
        assertEquals(1, rowOf(dao, NEWS, 1).getBookmark());
        // The button is disabled once there is nothing left to clear.
        assertFalse(screen.findViewById(R.id.bookmark_bt_createbookmark).isEnabled());
    }

    @Test
    public void addBookmarkScreenRefusesBlanksSavesThePageAndAsksBeforeRenaming() throws Exception {
        MainActivity main = AppRun.startMain();
        // Loads SITE first, so the add-bookmark screen fills its link field from the current page.
        main.onTurnUrl(SITE, false);
        AppRun.run(200);
        menu(main, "addfav");
        Activity screen = AppRun.follow(main, 5000);
        BookmarksDao dao = new BookmarksDao(main);
        EditText title = screen.findViewById(R.id.addbookmark_edt_title);
        EditText link = screen.findViewById(R.id.addbookmark_edt_link);
        assertEquals(SITE, link.getText().toString());

        // A title of only a space counts as blank and is refused with its own toast.
        title.setText(" ");
        screen.findViewById(R.id.addbookmark_bt_confirm).performClick();
        assertEquals(screen.getString(R.string.addbookmark_dialog_none_title), ShadowToast.getTextOfLatestToast());
        title.setText("Example");
        link.setText("");
        screen.findViewById(R.id.addbookmark_bt_confirm).performClick();
        assertEquals(screen.getString(R.string.addbookmark_dialog_none_link), ShadowToast.getTextOfLatestToast());
        // Neither refusal writes a row or closes the screen.
        assertNull(rowOf(dao, SITE, 1));
        assertFalse(screen.isFinishing());

        link.setText(SITE);
        screen.findViewById(R.id.addbookmark_bt_confirm).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Example", rowOf(dao, SITE, 1).getExtratitle());

        // The page is bookmarked now: saving it again asks first, then renames the bookmark.
        menu(main, "addfav");
        screen = AppRun.follow(main, 5000);
        screen.findViewById(R.id.addbookmark_bt_bookmark).performClick();
        ((EditText) screen.findViewById(R.id.addbookmark_edt_title)).setText("Renamed");
        screen.findViewById(R.id.addbookmark_bt_confirm).performClick();
        // Saving an already bookmarked URL does not finish at once; the confirmation dialog has to
        // be accepted first.
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_bt_confirm).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Renamed", rowOf(dao, SITE, 1).getExtratitle());
    }

    @Test
    public void addTileAddsABookmarkToTheHomeApps() throws Exception {
        MainActivity main = AppRun.startMain();
        new BookmarksDao(main).insertBookmark(new BookmarkInfo("Example", SITE, 1), false);
        GridView apps = main.findViewById(R.id.mainpage_pageright_gridview);
        // The last cell of the home apps grid is the add tile.
        int last = apps.getAdapter().getCount() - 1;
        apps.getAdapter().getView(last, null, apps).performClick();
        Activity screen = AppRun.follow(main, 5000);

        ViewPager pages = screen.findViewById(R.id.addtabs_viewpager);
        View example = null;
        // Searches each page of the add-tabs pager until a row titled Example is found.
        for (int i = 0; i < pages.getChildCount() && example == null; i++) {
            example = row((ListView) pages.getChildAt(i), "Example");
        }
        example.performClick();
        assertEquals(SITE, ((EditText) screen.findViewById(R.id.addtabs_edt_link)).getText().toString());
        screen.findViewById(R.id.addtabs_bt_submit).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.add_navtabs_wran_success), ShadowToast.getTextOfLatestToast());

        // Pausing and resuming main makes it reload the home apps, so the grid shows the new
        // entry.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppRun.run(200);
        boolean shown = false;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            shown |= SITE.equals(((BookmarkInfo) apps.getAdapter().getItem(i)).getUrl());
        }
        assertTrue(shown);
    }

    @Test
    public void browsingRecordsHistoryAndOftenVisitedButLeavesHomeApps() throws Exception {
        MainActivity main = AppRun.startMain();
        BookmarksDao dao = new BookmarksDao(main);
        // SITE already exists as a home entry with value 0 and the title Home.
        dao.insertRecord(new BookmarkInfo("Home", SITE, 0), false, 0);
        dao.insertBookmark(new BookmarkInfo("News", NEWS, 1), false);

        visit(main, SITE, "Site");
        visit(main, NEWS, "News page");
        visit(main, SITE, "Site");
        // Visits add a separate history row instead of renaming or changing the home entry.
        assertEquals("Home", rowOf(dao, SITE, 0).getTitle());
        assertNotNull(rowOf(dao, SITE, 2));
        assertEquals(2, dao.selectRecordListByBookmark(2, true).size());
        // Visiting NEWS while it is bookmarked turns its bookmark row into a merged row with value
        // 3.
        assertEquals(3, rowOf(dao, NEWS, 3).getBookmark());
        List<BookmarkInfo> often = new com.valrodex.wukong.provider.OftenVisitProvider(main).selectOftenVisits();
        assertEquals(SITE, often.get(0).getUrl());
        // SITE, visited twice, ranks first among often-visited sites with more visits than NEWS,
        // which was visited once.
        assertTrue(often.get(0).getVisits() > often.get(1).getVisits());
    }

    private static void visit(MainActivity main, String url, String title) {
        main.onTurnUrl(url, false);
        android.webkit.WebView web = Controller.getInstance().getCurrentWebView();
        // Firing onReceivedTitle by hand stands in for the page finishing, which is when the title
        // and visit are recorded.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
        AppRun.run(100);
    }

    @Test
    public void deleteBookmarkWithoutSyncLeavesTheServerCopy() throws Exception {
        MainActivity main = AppRun.startMain();
        NetAccessUtil net = NetAccessUtil.getInstance(main);
        String user = "http://www.sync-service.example/plugin/browser/user.php";
        // The sign sent with the login is the MD5 of the password followed by the username, as the
        // concatenated string shows.
        JSONObject me = new JSONObject(net.doHttpPost(user, "ac=login&username=demo&password=demo123&sign="
                + CommonUtil.getMD5Str("demo123demo"))).getJSONObject("data");
        ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();
        spf.saveShareRefInt("uid", me.getInt("id"));
        spf.saveShareRefString("hash", me.getString("hash"));
        // The uid, hash and auto-sync flag are what the DAO reads when it syncs changes.
        spf.saveShareRefBoolean("auto_bookmark", true);
        BookmarksDao dao = new BookmarksDao(main);
        // true asks for the bookmark to be uploaded; the run gives the background request time to
        // reach the server.
        dao.insertBookmark(new BookmarkInfo("Site", SITE, 1), true);
        AppRun.run(1500);
        dao.insertHistory(new BookmarkInfo("Site", SITE, 2), false);

        // The merged row is deleted with false, so only the local copy goes.
        dao.deleteBookmark(rowOf(dao, SITE, 3), false);
        AppRun.run(1500);
        String list = net.doHttpPost("http://www.sync-server.example/plugin/browser/favorite.php",
                "ac=list&type=favorite&page=0&uid=" + me.getInt("id") + "&hash=" + me.getString("hash"));
        // The server's list is used as the failure message, so a failing run shows what the server
        // holds.
        assertTrue(list, list.contains(SITE));
    }

    @Test
    public void daoKeepsKindsPerUserAndMergesBookmarkWithHistory() throws Exception {
        // No activity has run in this test, so the sync preferences the DAO reads are set up
        // directly.
        Controller.getInstance().setSyncSPF(new ShareReferencesUtil(RuntimeEnvironment.getApplication(), "share_sync"));
        BookmarksDao dao = new BookmarksDao(RuntimeEnvironment.getApplication());
        dao.insertBookmark(new BookmarkInfo("Site", SITE, 1), false);
        dao.insertHistory(new BookmarkInfo("Site", SITE, 2), false);
        BookmarkInfo both = rowOf(dao, SITE, 3);
        assertNotNull(both);
        assertTrue(hasUrl(dao.selectRecordListByBookmark(1, true), SITE));
        assertTrue(hasUrl(dao.selectHistoryByTimeInterval().get(0), SITE));

        dao.deleteBookmark(both, false);
        // Deleting the bookmark from a merged row leaves the same row as history, with value 2.
        assertEquals(2, dao.selectByRecordId(both.getId()).getBookmark());
        dao.insertBookmark(new BookmarkInfo("Site", SITE, 1), false);
        dao.deleteHistory(dao.selectByRecordId(both.getId()), false);
        // Re-bookmarking merges into the same record id again; deleting its history then leaves
        // value 1.
        assertEquals(1, dao.selectByRecordId(both.getId()).getBookmark());
        dao.deleteBookmark(dao.selectByRecordId(both.getId()), false);
        // Removing the last remaining kind deletes the row itself.
        assertNull(dao.selectByRecordId(both.getId()));

        dao.insertHistory(new BookmarkInfo("Site", SITE, 2), false);
        Controller.getInstance().getSyncSPF().saveShareRefInt("uid", 7);
        // Rows are kept per user: under uid 7, the history written under the previous uid is not
        // listed.
        assertTrue(dao.selectRecordListByBookmark(2, true).isEmpty());
        dao.insertRecord(new BookmarkInfo("Home", NEWS, 0), false, 0);
        // The home entry written under uid 7 is the only value-0 row that uid sees.
        assertEquals(1, dao.selectRecordListByBookmark(0, false).size());
        // the provider's item URI reads that one row
        Cursor item = RuntimeEnvironment.getApplication().getContentResolver().query(ContentUris.withAppendedId(
                BookmarksDao.INTERNAL_BOOKMARKS_URI, rowOf(dao, NEWS, 0).getId()), new String[] { "url" }, null, null, null);
        assertTrue(item.getCount() == 1 && item.moveToFirst() && NEWS.equals(item.getString(0)));
        item.close();
        Controller.getInstance().getSyncSPF().saveShareRefInt("uid", -1);
        // Switching back to uid -1 shows that user's history again and hides the home entry of uid
        // 7.
        assertTrue(hasUrl(dao.selectRecordListByBookmark(2, true), SITE));
        assertFalse(hasUrl(dao.selectRecordListByBookmark(0, false), NEWS));
    }
}
