/*
 * Robolectric tests that drive MainActivity through its views, keys, broadcasts and intents, then
 * check the results on the Controller singleton, the current tab's shadow WebView, the stored
 * records, and the latest popup, dialog or toast. Each test begins with AppRun.fresh() and a newly
 * started main screen. Small helpers wrap the repeated steps: clicking and letting posted work
 * run, typing into the URL bar and pressing go, sending the client callbacks of a page load, and
 * polling background work. Steps within a test build on each other, so later assertions depend on
 * the tab count and current tab that earlier steps leave.
 */
package com.valrodex.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.OftenVisitProvider;
import com.valrodex.wukong.uihelper.DialogExit;
import com.valrodex.wukong.uihelper.DialogFontSize;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Main screen jobs, run from the program's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * Several tests open this page. Assertions compare exact strings, so its trailing slash must
     * match what the history, often-visited list and title show.
     */
    private static final String PAGE = "http://news.example.com/";

    /**
     * Created again in every setUp; view() and the helpers look up views in this activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Called before startMain, so the activity starts only after AppRun's reset.
        AppRun.fresh();
        main = AppRun.startMain();
    }

    /**
     * Whichever tab the Controller marks as current. Opening a tab in front or closing one changes
     * it, so callers fetch it again after such steps instead of keeping an old reference.
     */
    private static CustomWebView web() {
        return Controller.getInstance().getCurrentWebView();
    }

    /**
     * The last URL loaded into the current tab only. A page opened in a background tab does not
     * show up here until that tab becomes current.
     */
    private static String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    /**
     * Counts the WebViews the Controller holds, one per tab. After setUp there is one, so the
     * first added tab brings this to 2, as several tests assert.
     */
    private static int tabs() {
        return Controller.getInstance().getWebViews().size();
    }

    /**
     * Generic so the caller gets the type it assigns to without a cast; a wrong id type fails with
     * ClassCastException at that assignment.
     */
    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Lets work the click handler posted run for 100 ms before the caller asserts anything.
        AppRun.run(100);
    }

    private void typeUrl(String text) {
        // The URL button is clicked first because it brings up the edit field; the back-key test
        // checks that field's visibility after this same click.
        click(R.id.maintopbar_btn_url);
        EditText edt = view(R.id.maintopbar_edt_url);
        edt.setText(text);
        edt.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRun.run(500);
    }

    /** Opens a page and lets the WebView report it as the real one would. */
    private CustomWebView openPage(String url) {
        // Here the WebView only records the load; the three callbacks below are what update
        // progress, title and records.
        typeUrl(url);
        CustomWebView w = web();
        shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
        // Uses the URL as the title, which is why the often-visited cell later shows PAGE as its
        // title text.
        shadowOf(w).getWebChromeClient().onReceivedTitle(w, url);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        AppRun.run(500);
        return w;
    }

    private View cell(GridView grid, int position) {
        // Builds a fresh view from the adapter with no recycled view, so it is not the on-screen
        // child. Clicks on it still run whatever listeners the adapter sets on the view it
        // returns.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static PopupWindow popup() {
        // Only the most recent popup is returned, so tests read it right after the action that
        // shows it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Takes the text of the first item of the primary clip. getPrimaryClip returns null when
        // nothing was copied, so this throws rather than returning an empty string.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private void longPressInPage(int type, String extra) {
        // The hit-test type decides which items the long-press menu offers, for example a link's
        // open and copy items or an image's save and open items.
        shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        shadowOf(web()).getOnLongClickListener().onLongClick(web()); // the WebView stand-in has no touch handling of its own
        AppRun.run(100);
    }

    /** Lets background work run until done, for at most 10 s. */
    private static void waitFor(BooleanSupplier done) {
        // Stops as soon as done is true or after 100 rounds of 100 ms. It never fails by itself,
        // so a timeout shows up in the caller's next assertion.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppRun.run(100);
        }
    }

    private void dialogItem(int id) {
        View item = ShadowDialog.getLatestDialog().findViewById(id);
        // performClick on a hidden view would still run its listener, so asserting isShown first
        // makes an item this hit type does not offer fail the test.
        assertTrue(item.isShown());
        item.performClick();
        AppRun.run(300);
    }

    @Test
    public void typedUrlOpensAndSearchUsesChosenClassAndEngine() throws Exception {
        typeUrl("news.example.com/a");
        assertEquals("http://news.example.com/a", loaded());

        // Switches the top bar to search mode, picks the news class, and opens the engine popup.
        click(R.id.maintopbar_btn_search);
        click(R.id.mainpage_topabove_rbtn_news);
        click(R.id.maintopbar_btn_engine);
        assertTrue(popup().isShowing());
        GridView engines = popup().getContentView().findViewById(R.id.mainpage_engine_gridview);
        // Picks the second engine cell (index 1). The expected URL is item 1 of engine_link_news
        // with "tea" appended as is.
        cell(engines, 1).performClick();
        EditText edt = view(R.id.maintopbar_edt_search);
        edt.setText("tea");
        edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.run(500);
        assertEquals(main.getResources().getStringArray(R.array.engine_link_news)[1] + "tea", loaded());
    }

    @Test
    public void typedTextIsUrlOrGoesToTheStoredDefaultEngine() throws Exception {
        // Text that already has a scheme is loaded unchanged, query included.
        typeUrl("https://shop.example.com/x?y=1");
        assertEquals("https://shop.example.com/x?y=1", loaded());
        // Text with a space is not taken as a URL. It goes to the default engine and is appended
        // unencoded, keeping the space.
        typeUrl("cheap tea");
        assertEquals("http://www.doo.me/?q=cheap tea", loaded());
        // the engine DialogEngineSet stores is the one used
        Controller.getInstance().getBrowerSPF().saveShareRefString("browserEngine", "http://m.sogou.com/web/searchList.jsp?keyword=");
        typeUrl("green tea");
        assertEquals("http://m.sogou.com/web/searchList.jsp?keyword=green tea", loaded());
    }

    @Test
    public void homePageSitesSectionsOftenVisitedNewsAndPopup() throws Exception {
        // Saves a picture of the home page for inspection; it asserts nothing.
        AppRun.screenshot(main, "main-home");
        assertTrue(view(R.id.newsLayout_listView) != null && view(R.id.newsLayout_refresh_btn) != null);
        GridView recommend = view(R.id.homepage_main_recommend_gridview);
        BookmarkInfo site = Controller.getInstance().getHomepageRecommend().get(0);
        // The click goes to the cell's image view, which carries the listener, not to the cell
        // itself.
        cell(recommend, 0).findViewById(R.id.lefttop_img).performClick();
        assertEquals(site.getUrl(), loaded());

        ViewGroup sections = view(R.id.homepage_main_classsite_gridview);
        // Opening the second section's bar closes the first one, so at most one section list shows
        // after these two clicks.
        sections.getChildAt(0).findViewById(R.id.pageleft_bottomitem_classbar).performClick();
        sections.getChildAt(1).findViewById(R.id.pageleft_bottomitem_classbar).performClick();
        assertEquals(View.GONE, sections.getChildAt(0).findViewById(R.id.pageleft_bottomitem_gridview).getVisibility());
        assertEquals(View.VISIBLE, sections.getChildAt(1).findViewById(R.id.pageleft_bottomitem_gridview).getVisibility());

        // a visited page shows under "often visited"; its long-press popup opens it or removes it
        openPage(PAGE);
        // The last section holds the often-visited grid.
        GridView often = sections.getChildAt(sections.getChildCount() - 1).findViewById(R.id.pageleft_bottomitem_gridview);
        View oftenCell = cell(often, 0);
        assertEquals(PAGE, ((TextView) oftenCell.findViewById(R.id.leftbottom_title)).getText().toString());
        oftenCell.performLongClick();
        assertTrue(popup().isShowing());
        // Open-in-background adds a tab without changing the current one, so the count becomes 2.
        popup().getContentView().findViewById(R.id.dialog_longclick_mainpage_openbyback).performClick();
        assertEquals(2, tabs());
        oftenCell.performLongClick();
        // Removing the entry deletes it from the stored often-visited list, which was its only
        // entry.
        popup().getContentView().findViewById(R.id.dialog_longclick_mainpage_remove_often).performClick();
        assertTrue(new OftenVisitProvider(main).selectOftenVisits().isEmpty());
        cell(recommend, 1).findViewById(R.id.lefttop_img).performLongClick();
        // The remove item is hidden for a recommended site, which is not an often-visited entry.
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.dialog_longclick_mainpage_remove_often).getVisibility());
        // Open-as-new adds a third tab and brings it to front, which is why loaded() now shows the
        // second recommended site's URL.
        popup().getContentView().findViewById(R.id.dialog_longclick_mainpage_openbynew).performClick();
        assertEquals(3, tabs());
        assertEquals(Controller.getInstance().getHomepageRecommend().get(1).getUrl(), loaded());
    }

    @Test
    public void homeAppsPageOpensAddsAndEditsItems() throws Exception {
        BookmarkInfo tab = new BookmarkInfo();
        tab.setTitle("Mine");
        tab.setUrl("http://mine.example.com/");
        // Stores a user bookmark; responseByAddHomeTab then rebuilds the apps grid with it.
        new BookmarksDao(main).insertRecord(tab, false, 0);
        main.responseByAddHomeTab();
        GridView apps = view(R.id.mainpage_pageright_gridview);
        int count = apps.getAdapter().getCount();
        int sites = Controller.getInstance().getHomepageAppSite().size();
        // Cells are the built-in sites, then the added bookmark at index sites, then an add cell
        // at the end. With 8 built-in sites the count would be 10, with the bookmark at 8 and the
        // add cell at 9.
        assertEquals(sites + 2, count);

        cell(apps, 0).performClick();
        assertEquals(Controller.getInstance().getHomepageAppSite().get(0).getUrl(), loaded());
        cell(apps, count - 1).performClick();
        // The last cell opens AddAppsActivity instead of loading a page.
        assertEquals(AddAppsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        cell(apps, 0).performLongClick();
        // A long press enters edit mode, and the bottom flipper shows child 1, the edit bar.
        assertEquals(1, ((ViewFlipper) view(R.id.mainpage_bottom_viewflipper)).getDisplayedChild());
        ((ViewPager) view(R.id.mainpage_centercontent_viewpage)).setCurrentItem(2, false);
        AppRun.screenshot(main, "main-apps-edit");
        // Built-in sites get no delete mark; only the user-added cell at index sites has one.
        assertEquals(View.GONE, cell(apps, 0).findViewById(R.id.appgrid_item_delete).getVisibility());
        cell(apps, sites).findViewById(R.id.appgrid_item_delete).performClick();
        assertEquals(count - 1, apps.getAdapter().getCount());
        // Cancel leaves edit mode and returns the bottom flipper to child 0.
        click(R.id.btn_app_editcancel);
        assertFalse(Controller.getInstance().isEditAppSite());
        assertEquals(0, ((ViewFlipper) view(R.id.mainpage_bottom_viewflipper)).getDisplayedChild());
    }

    @Test
    public void browsingShowsProgressTitleRecordsHistoryAndNavigates() throws Exception {
        typeUrl(PAGE);
        CustomWebView w = web();
        // onPageStarted alone makes the tab report loading and puts the loading text on the URL
        // button.
        shadowOf(w).getWebViewClient().onPageStarted(w, PAGE, null);
        assertTrue(w.isLoading());
        Button url = view(R.id.maintopbar_btn_url);
        assertEquals(main.getString(R.string.bttext_topbar_url_loading), url.getText().toString());
        // A progress below 100 shows the bar with that value.
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 40);
        ProgressBar bar = view(R.id.webview_progressbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(w).getWebChromeClient().onReceivedTitle(w, "News");
        shadowOf(w).getWebViewClient().onPageFinished(w, PAGE);
        // Finishing plus progress 100 hides the bar and puts the page title on the URL button.
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
        assertFalse(w.isLoading());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(w.getTitle(), url.getText().toString());
        // The visit is stored both in the record list queried with (2, false) and among the
        // often-visited pages.
        assertEquals(PAGE, new BookmarksDao(main).selectRecordListByBookmark(2, false).get(0).getUrl());
        assertEquals(PAGE, new OftenVisitProvider(main).selectOftenVisits().get(0).getUrl());
        // a tab loading in the background leaves the bar alone and records its own page
        longPressInPage(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://video.example.com/");
        // Item 0 on a link opens it in a background tab at index 1.
        dialogItem(R.id.custom_dialog_item0);
        CustomWebView bg = Controller.getInstance().getWebViews().get(1);
        // Progress from a tab that is not current leaves the shared bar hidden.
        shadowOf(bg).getWebChromeClient().onProgressChanged(bg, 30);
        assertEquals(View.GONE, bar.getVisibility());
        // A title from the background tab records its page too, making two often-visited entries.
        shadowOf(bg).getWebChromeClient().onReceivedTitle(bg, "Video");
        assertEquals(2, new OftenVisitProvider(main).selectOftenVisits().size());

        ViewFlipper flipper = view(R.id.mainpage_centercontent_viewflipper);
        shadowOf(w).setCanGoBack(true);
        // When the page can go back, the back button calls goBack on it.
        click(R.id.mainpage_bottombar_bt_goback);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        shadowOf(w).setCanGoBack(false);
        // With no history left, back switches the centre flipper to child 0, the home page;
        // forward returns to child 1, the page.
        click(R.id.mainpage_bottombar_bt_goback);
        assertEquals(0, flipper.getDisplayedChild());
        click(R.id.mainpage_bottombar_bt_goforward);
        assertEquals(1, flipper.getDisplayedChild());
        click(R.id.mainpage_bottombar_bt_home);
        assertEquals(0, flipper.getDisplayedChild());

        Configuration land = new Configuration(main.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the left side bar with the _h buttons replaces the bottom flipper; those
        // buttons act like the bottom ones.
        main.onConfigurationChanged(land);
        assertEquals(View.VISIBLE, view(R.id.mainpage_bottombar_left_h).getVisibility());
        assertEquals(View.GONE, view(R.id.mainpage_bottom_viewflipper).getVisibility());
        click(R.id.mainpage_bottombar_bt_goforward_h);
        assertEquals(1, flipper.getDisplayedChild());
        click(R.id.mainpage_bottombar_bt_home_h);
        assertEquals(0, flipper.getDisplayedChild());

        // no records while recording is off
        Controller.getInstance().setModeRecord(false);
        // The third page loads fully but adds no often-visited entry, so the count stays at 2.
        openPage("http://music.example.com/");
        assertEquals(2, new OftenVisitProvider(main).selectOftenVisits().size());
    }

    @Test
    public void tabsNewSwitchCloseAndCount() throws Exception {
        CustomWebView first = openPage(PAGE);
        TextView count = view(R.id.mainpage_bottombar_tv_tabsnum);
        // Opens the tab list panel over the page.
        click(R.id.mainpage_bottombar_bt_tabs);
        assertEquals(View.VISIBLE, view(R.id.scantabs_layout_parent).getVisibility());
        AppRun.screenshot(main, "main-tabs");
        // Creates a tab, makes it current, and updates the count label to "2".
        click(R.id.scantabs_bottom_bt_created);
        assertEquals(2, tabs());
        assertEquals("2", count.getText().toString());
        assertNotEquals(first, web());

        click(R.id.mainpage_bottombar_bt_tabs);
        ListView list = Controller.getInstance().getScanListView();
        // Row 0 is the first tab; tapping it makes that tab current again and closes the panel.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppRun.run(300);
        assertSame(first, web());
        assertEquals(View.GONE, view(R.id.scantabs_layout_parent).getVisibility());

        // swipe closes the first row
        click(R.id.mainpage_bottombar_bt_tabs);
        View row = list.getChildAt(0);
        // Touches at the row's vertical middle so every event stays on row 0.
        float y = row.getTop() + row.getHeight() / 2f;
        // Down at x 10, move at x 200, up 5 px from the right edge, at 0, 50 and 100 ms: a
        // rightward swipe across nearly the whole row, which closes that tab.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        AppRun.run(600);
        assertEquals(1, tabs());
        assertFalse(Controller.getInstance().getWebViews().contains(first));
        // The count label shows "1" once the panel is left.
        click(R.id.scantabs_bottom_bt_back);
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void longPressInPageOffersItsItems() throws Exception {
        openPage(PAGE);
        CustomWebView page = web();
        longPressInPage(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://news.example.com/b");
        // On a link, item 2 copies its URL.
        dialogItem(R.id.custom_dialog_item2);
        assertEquals("http://news.example.com/b", clip());
        longPressInPage(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://news.example.com/b");
        // Item 0 opens the link in a background tab and the current tab stays the same.
        dialogItem(R.id.custom_dialog_item0);
        assertEquals(2, tabs());
        assertSame(page, web());
        longPressInPage(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://news.example.com/b");
        // Item 1 opens the link in a new tab in front, so loaded() shows it.
        dialogItem(R.id.custom_dialog_item1);
        assertEquals(3, tabs());
        assertEquals("http://news.example.com/b", loaded());

        // a picture: save it, open it
        String pic = "http://admin.browser.example/icon/rec-news.png";
        // Reloads PAGE into the current tab before the image tests.
        openPage(PAGE);
        longPressInPage(WebView.HitTestResult.IMAGE_TYPE, pic);
        // Remembers the latest toast so the wait below ends once a different one appears.
        String copied = ShadowToast.getTextOfLatestToast();
        dialogItem(R.id.custom_dialog_item2);
        waitFor(() -> !copied.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.customdialog_itemtext_savepic_success)));
        // Exactly one non-empty file is expected in the picture folder under the cache path.
        File[] saved = new File(FileUtils.getCachePath("BrowserWukong/PATH")).listFiles();
        assertTrue(saved.length == 1 && saved[0].length() > 0);
        // where the picture folder cannot be made, the save says it failed
        assertTrue(saved[0].delete() && saved[0].getParentFile().delete() && saved[0].getParentFile().createNewFile());
        longPressInPage(WebView.HitTestResult.IMAGE_TYPE, pic);
        int toasts = ShadowToast.shownToastCount();
        dialogItem(R.id.custom_dialog_item2);
        // Waits on the toast count, which grows even if the new text matched the last one.
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.toast_msg_download_pic_failure), ShadowToast.getTextOfLatestToast());
        // Removes the plain file so later saves can make the folder again.
        assertTrue(saved[0].getParentFile().delete());
        longPressInPage(WebView.HitTestResult.IMAGE_TYPE, pic);
        // Item 3 on an image loads the picture's URL in the current tab.
        dialogItem(R.id.custom_dialog_item3);
        assertEquals(pic, loaded());

        // elsewhere: select and copy the page's text, font size
        longPressInPage(WebView.HitTestResult.SRC_ANCHOR_TYPE, "mailto:a@news.example.com");
        dialogItem(R.id.custom_dialog_item2);
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("getSelection"));
        // The script result comes back as a JSON string; the code strips the outer quotes and
        // unescapes the inner ones before copying, so the clipboard holds Page "text".
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Page \\\"text\\\"\"");
        assertEquals("Page \"text\"", clip());
        longPressInPage(WebView.HitTestResult.SRC_ANCHOR_TYPE, "mailto:a@news.example.com");
        dialogItem(R.id.custom_dialog_item3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogFontSize && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void broadcastsFromOtherScreensAreHandled() throws Exception {
        // The open-as-new extra with a URL under RECEIVER_KEY opens that URL in a new front tab.
        main.sendBroadcast(new Intent(MainActivity.RECEIVER_OTHERACTIVITY)
                .putExtra(MainActivity.RECEIVER_EXTRA, MainActivity.RECEIVER_EXTRA_OPENWEBVIEW_BYNEW)
                .putExtra(MainActivity.RECEIVER_KEY, PAGE));
        AppRun.run(200);
        assertEquals(2, tabs());
        assertEquals(PAGE, loaded());

        Bitmap skin = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Controller.getInstance().setDefaultskin(skin);
        main.sendBroadcast(new Intent(MainActivity.RECEIVER_OTHERACTIVITY)
                .putExtra(MainActivity.RECEIVER_EXTRA, MainActivity.RECEIVER_EXTRA_RESET_THEME_SKIN));
        AppRun.run(200);
        ImageView wall = view(R.id.mainpage_wallpaper_imageview);
        // The wallpaper shows the exact bitmap object set on the Controller.
        assertSame(skin, ((BitmapDrawable) wall.getDrawable()).getBitmap());

        main.sendBroadcast(new Intent(MainActivity.RECEIVER_OTHERACTIVITY)
                .putExtra(MainActivity.RECEIVER_EXTRA, MainActivity.RECEIVER_EXTRA_UPDATE_APP)
                .putExtra(MainActivity.RECEIVER_KEY_DOWNLOADLINK, "http://update.example/files/wukong.apk")
                .putExtra(MainActivity.RECEIVER_KEY_DOWNLOADNAME, "wukong2.apk"));
        AppRun.run(300);
        // The update broadcast queues one download and stores its file name under
        // update_local_downloadpath in the system preferences.
        assertEquals(1, Controller.getInstance().getDownloadList().size());
        assertEquals("wukong2.apk", Controller.getInstance().getSystemSPF().getShareRefString("update_local_downloadpath"));

        // the action without its extra changes nothing; another app's broadcast is not taken
        main.sendBroadcast(new Intent(MainActivity.RECEIVER_OTHERACTIVITY));
        AppRun.otherApp().sendBroadcast(new Intent(MainActivity.RECEIVER_OTHERACTIVITY)
                .putExtra(MainActivity.RECEIVER_EXTRA, MainActivity.RECEIVER_EXTRA_OPENWEBVIEW_BYNEW)
                .putExtra(MainActivity.RECEIVER_KEY, "http://other.example/"));
        AppRun.run(200);
        assertEquals(2, tabs());
    }

    @Test
    public void urlHandedInOpensAndBecomingDefaultBrowserIsNoticed() throws Exception {
        // A second activity started with a "url" extra loads it. loaded() reads the Controller's
        // current tab, which both activities share.
        Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class).putExtra("url", PAGE)).setup();
        AppRun.run(300);
        assertEquals(PAGE, loaded());
        // A VIEW intent's data URI is loaded the same way.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://video.example.com/"))).setup();
        AppRun.run(300);
        assertEquals("http://video.example.com/", loaded());

        // no default browser when the program started; this one is the default on return
        Controller.getInstance().setDefaultbrowser(null);
        // The pause and resume pair sends the screen through a return to the foreground.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(main.getString(R.string.preference_defaultbrowser_set_successs), ShadowToast.getTextOfLatestToast());
        assertEquals(SettingDefaultBrowserActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeDataRefreshShowsNewerData() throws Exception {
        // the start's own download of the data is in and handled first
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(main, "mDoneRecommend"));
        AppRun.run(500);
        // A single-site list whose update_time differs from the data loaded at start.
        String newer = "{\"update_time\": 9999999999999, \"data\": [{\"title\": \"New\", \"icon\": "
                + "\"http://admin.browser.example/icon/rec-news.png\", \"link\": \"http://new.example.com/\"}]}";
        // the data as downloaded, under the names of both hosts the code uses for it
        for (String host : new String[] {"admin.browser.example", "api.portal-host.example"}) {
            // The file is named after the MD5 of the request URL plus ".json" in the app's private
            // files. MODE_PRIVATE overwrites any earlier copy, and the try block closes it before
            // the handler reads it.
            try (FileOutputStream out = main.openFileOutput(
                    CommonUtil.getMD5Str("http://" + host + "/home_cate_header.php") + ".json", Context.MODE_PRIVATE)) {
                out.write(newer.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The handler is private, so reflection makes it accessible.
        Field f = MainActivity.class.getDeclaredField("mHandlerDataRefresh");
        f.setAccessible(true);
        Handler refresh = (Handler) f.get(main);
        refresh.sendEmptyMessage(2); // what refreshLastData sends when its download ends
        GridView recommend = view(R.id.homepage_main_recommend_gridview);
        // The rebuilt grid has exactly the one new site, and clicking it loads its link.
        waitFor(() -> recommend.getAdapter().getCount() == 1);
        assertEquals(1, recommend.getAdapter().getCount());
        cell(recommend, 0).findViewById(R.id.lefttop_img).performClick();
        assertEquals("http://new.example.com/", loaded());
        // the same update_time again: the grid is not rebuilt
        Object shown = recommend.getAdapter();
        refresh.sendEmptyMessage(2);
        AppRun.run(1000);
        // The same adapter object means the grid was not rebuilt for data with an unchanged
        // update_time.
        assertSame(shown, recommend.getAdapter());
    }

    @Test
    public void closingTabsKeepsTheRightCurrentTab() throws Exception {
        main.onCreateWebview(PAGE);
        CustomWebView b = web();
        // Each call adds a tab and makes it current, so there are three tabs (start tab, b, c) and
        // c is at index 2.
        main.onCreateWebview("http://video.example.com/");
        CustomWebView c = web();
        click(R.id.mainpage_bottombar_bt_tabs);
        ListView list = Controller.getInstance().getScanListView();
        // Removing row 0, the start tab, keeps c current but shifts its index from 2 to 1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.scantabs_lv_item_remove).performClick();
        assertSame(c, web());
        assertEquals(1, Controller.getInstance().getCurrentWVIndex());
        // Removing row 1, c itself and the current tab, makes b current at index 0.
        list.getAdapter().getView(1, null, list).findViewById(R.id.scantabs_lv_item_remove).performClick();
        assertSame(b, web());
        assertEquals(0, Controller.getInstance().getCurrentWVIndex());
        // Closing the only tab leaves one new tab in its place, not b, and the panel closes.
        list.getAdapter().getView(0, null, list).findViewById(R.id.scantabs_lv_item_remove).performClick();
        AppRun.run(300);
        assertEquals(1, tabs());
        assertNotEquals(b, web());
        assertEquals(View.GONE, view(R.id.scantabs_layout_parent).getVisibility());
    }

    private void back() {
        // Sends only the key-down event; 600 ms lets any close animation end before the check.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.run(600);
    }

    @Test
    public void backKeyClosesOneThingAtATimeInOrder() throws Exception {
        openPage(PAGE);
        ViewFlipper flipper = view(R.id.mainpage_centercontent_viewflipper);
        click(R.id.mainpage_bottombar_bt_tabs);
        // The menu key opens the bottom menu on top of the open tab list.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AppRun.run(300);
        // Back closes the topmost layer only: first the menu, then the tab list.
        back();
        assertEquals(View.GONE, view(R.id.bottom_menu_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.scantabs_layout_parent).getVisibility());
        back();
        assertEquals(View.GONE, view(R.id.scantabs_layout_parent).getVisibility());
        click(R.id.maintopbar_btn_url);
        GridView apps = view(R.id.mainpage_pageright_gridview);
        // A long press enters app edit mode while the URL field is still open; the next back
        // leaves edit mode and keeps the field.
        cell(apps, 0).performLongClick();
        back();
        assertFalse(Controller.getInstance().isEditAppSite());
        assertEquals(View.VISIBLE, view(R.id.maintopbar_edt_url).getVisibility());
        back();
        assertEquals(View.GONE, view(R.id.maintopbar_edt_url).getVisibility());
        // Closing the URL field leaves the page showing; the next back goes to the home page.
        assertEquals(1, flipper.getDisplayedChild());
        back();
        assertEquals(0, flipper.getDisplayedChild());
        // No exit dialog yet while a page was showing; only a back from the home page opens it.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogExit);
        back();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogExit && ShadowDialog.getLatestDialog().isShowing());
    }
}
