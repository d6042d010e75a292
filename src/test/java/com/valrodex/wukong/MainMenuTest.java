/*
 * Tests the main screen's top bar, QR scan and bottom menu under Robolectric, each starting from a
 * fresh install. setUp fixes the system brightness, starts main and clears away the update offer a
 * first start makes by itself. Tests open a page through the address bar, tap menu items by their
 * id and check what follows. The checks cover started intents, toasts, the latest showing dialog,
 * prefs, Controller state and the bookmarks DAO. Time moves either through AppRun.run or through
 * idle, which only advances the main looper's clock.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ercode.app.ErcodeScanResultActivity;
import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.DownloadActivity;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.uihelper.DialogBrightness;
import com.valrodex.wukong.uihelper.DialogDownloadName;
import com.valrodex.wukong.uihelper.DialogEditBookmark;
import com.valrodex.wukong.uihelper.DialogExit;
import com.valrodex.wukong.uihelper.DialogUpdateConfirm;
import com.valrodex.wukong.utils.Constant;
import com.valrodex.wukong.utils.DialogShare;
import com.valrodex.wukong.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

/** Favourite popup, account button, QR scan and the 22 bottom-menu items, run from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private static final String URL = "http://www.vendor-site.example/page.html";

    /**
     * The main activity started fresh in setUp; each test acts on this one instance.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 128); // the system's brightness, 0..255
        main = AppRun.startMain();
        // a first start checks for an update by itself and offers it: wait for that offer and close it
        for (int i = 0; i < 50 && !(shown() instanceof DialogUpdateConfirm); i++) {
            AppRun.run(200);
        }
        // Whatever dialog is showing is dismissed, even if the update offer never came, so tests
        // start with no dialog up.
        if (shown() != null) {
            shown().dismiss();
        }
    }

    /** Types a URL and opens it as the user does; the page's title arrives as from the engine. */
    private CustomWebView openPage(String url) {
        // The URL button reveals the address editor that the next lines type into.
        main.findViewById(R.id.maintopbar_btn_url).performClick();
        EditText edt = main.findViewById(R.id.maintopbar_edt_url);
        edt.setText(url);
        edt.onEditorAction(EditorInfo.IME_ACTION_GO);
        CustomWebView wv = Controller.getInstance().getCurrentWebView();
        // No real engine runs here, so the title callback is invoked by hand as the page's title
        // arriving.
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "Page");
        idle(100);
        return wv;
    }

    /**
     * Advances the paused main looper's clock by the given time and runs whatever falls due, such
     * as the menu's delayed actions.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the bottom menu, turns to the item's page and taps it; false when the item is disabled. */
    private boolean menu(String id) {
        // The menu is opened only when it is not already shown, so the button is not tapped on an
        // open menu.
        if (!main.findViewById(R.id.bottom_menu_layout).isShown()) {
            main.findViewById(R.id.mainpage_bottombar_bt_menu).performClick();
        }
        // SYSMENU_IDS groups item ids by pager page. The loop stops at the first page holding the
        // id; an id on no page runs past the end and throws ArrayIndexOutOfBoundsException.
        int page = 0;
        while (!Arrays.asList(Constant.SYSMENU_IDS[page]).contains(id)) {
            page++;
        }
        ((ViewPager) main.findViewById(R.id.bottom_menu_viewpager)).setCurrentItem(page, false);
        idle(100);
        View item = item(id);
        GridView gv = (GridView) item.getParent();
        int k = gv.indexOfChild(item);
        // Disabled items are left untapped, and the caller learns of this through false.
        if (!gv.getAdapter().isEnabled(k)) {
            return false;
        }
        // The child index stands for both the position and the id, matching the grid's adapter
        // order.
        gv.performItemClick(item, k, k);
        assertFalse(main.findViewById(R.id.bottom_menu_layout).isShown());
        assertNull(shadowOf(main).peekNextStartedActivity()); // runs 300 ms after the menu closes
        idle(700); // share and screenshot wait 320 ms more for the menu to leave the screen
        return true;
    }

    /** The laid-out bottom-menu item view of an id. */
    private View item(String id) {
        View root = main.getWindow().getDecorView();
        // Measuring and laying out the whole window at 720 by 1280 makes the pager's grids create
        // their item views. Without this the search below may find no children.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        ViewPager vp = main.findViewById(R.id.bottom_menu_viewpager);
        for (int c = 0; c < vp.getChildCount(); c++) {
            GridView gv = (GridView) vp.getChildAt(c);
            for (int k = 0; k < gv.getChildCount(); k++) {
                // Each item's icon carries its menu id as a tag, which is how the id maps to a
                // view.
                if (id.equals(gv.getChildAt(k).findViewById(R.id.bottom_menu_icon).getTag())) {
                    return gv.getChildAt(k);
                }
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    private String menuTitle(String id) {
        return ((TextView) item(id).findViewById(R.id.bottom_menu_title)).getText().toString();
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Looks only at the latest dialog: if that one has been closed, null comes back even when an
     * older dialog is still showing.
     */
    private static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not inherited.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Clicks a view whose job ends in System.exit; the exit is caught, and its status returned. */
    private static String clickToExit(View v) {
        // This security manager allows every permission check except exit, which it turns into an
        // exception carrying the status, so System.exit(0) becomes "exit 0". Without it, the exit
        // would end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            v.performClick();
            return "no exit";
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            // The default is restored even when the click throws, so other tests run without the
            // interception.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void favouritePopupTogglesEditsAddsToHomeAndOpensFromList() throws Exception {
        CustomWebView wv = openPage(URL);
        BookmarksDao dao = new BookmarksDao(main);
        // The probe holds only the URL used by the lookups; isExistByUrl gives -1 when absent and
        // otherwise the record id used further down.
        BookmarkInfo probe = new BookmarkInfo("", URL, 1);
        ImageView star = main.findViewById(R.id.maintopbar_btn_collect);
        star.performClick();
        // The favourite popup is held in a private field, so reflection fetches it to reach its
        // views.
        PopupWindow popup = (PopupWindow) field(main, "dialogFavorite");
        assertTrue(popup.isShowing());
        View v = popup.getContentView();
        v.findViewById(R.id.collect_choice_bookmark).performClick();
        assertTrue(dao.isExistByUrl(probe, true) > -1);
        // The star's drawable switches to the saved look once the page is bookmarked.
        assertEquals(R.drawable.topbar_day_favorite1, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        // With the page already saved, the popup's bookmark label changes, and the same tap now
        // removes the bookmark.
        assertEquals(main.getString(R.string.collect_choice_title0_0),
                ((TextView) v.findViewById(R.id.collect_choice_bookmark_mark)).getText().toString());
        v.findViewById(R.id.collect_choice_bookmark).performClick();
        assertEquals(-1, dao.isExistByUrl(probe, true));
        assertEquals(R.drawable.topbar_day_favorite0, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        v.findViewById(R.id.collect_choice_edit).performClick();
        Dialog edit = shown();
        assertTrue(edit instanceof DialogEditBookmark);
        assertEquals(URL, ((EditText) edit.findViewById(R.id.editbookmark_edt_link)).getText().toString());
        ((EditText) edit.findViewById(R.id.editbookmark_edt_title)).setText("Edited");
        edit.findViewById(R.id.editbookmark_bt_confirm).performClick();
        assertEquals("Edited", dao.selectByRecordId(dao.isExistByUrl(probe, true)).getExtratitle());

        star.performClick();
        v.findViewById(R.id.collect_choice_hometab).performClick();
        assertEquals(main.getString(R.string.add_navtabs_wran_success), ShadowToast.getTextOfLatestToast());
        // Adding to the home tab stores a second kind of record for the same URL; a second add is
        // refused with the fail toast.
        assertTrue(dao.isExistByUrl(new BookmarkInfo("", URL, 0), false) > -1);
        star.performClick();
        v.findViewById(R.id.collect_choice_hometab).performClick();
        assertEquals(main.getString(R.string.add_navtabs_wran_fail), ShadowToast.getTextOfLatestToast());

        star.performClick();
        v.findViewById(R.id.collect_choice_interlist).performClick();
        Intent list = next();
        assertEquals(BookmarkHistoryActivity.class.getName(), list.getComponent().getClassName());
        // The list returns a URL as its result, and main loads it in the current web view.
        shadowOf(main).receiveResult(list, Activity.RESULT_OK,
                new Intent().putExtra("url", "http://www.appvendor.example/"));
        assertEquals("http://www.appvendor.example/", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void accountButtonOpensLoginOrAccountScreen() {
        main.findViewById(R.id.maintopbar_img_login).performClick();
        assertEquals(SyncLoginActivity.class.getName(), next().getComponent().getClassName());
        // Once a uid is stored in the sync prefs, the same button opens the account screen instead
        // of login.
        Controller.getInstance().getSyncSPF().saveShareRefInt("uid", 7);
        main.findViewById(R.id.maintopbar_img_login).performClick();
        assertEquals(SyncControllerActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void qrScanOpensUrlSearchesTextAndToastsOnCancel() throws Exception {
        main.findViewById(R.id.maintopbar_btn_url).performClick();
        main.findViewById(R.id.maintopbar_btn_ercode).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent scan = started.intent;
        assertEquals(ErcodeScanResultActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_ERCODESCANRESULT, started.requestCode);
        Activity scanner = Robolectric.buildActivity(ErcodeScanResultActivity.class, scan).setup().get();
        // The scanner, started with no camera result, finishes without one; passing its result
        // back makes main show the cancel toast.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(main.getString(R.string.ercode_scan_msg_cancel), ShadowToast.getTextOfLatestToast());

        CustomWebView wv = Controller.getInstance().getCurrentWebView();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", URL));
        assertEquals(URL, shadowOf(wv).getLastLoadedUrl());
        // Text that is not a URL is loaded as a search with the text as the query.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "hello"));
        assertEquals("http://www.doo.me/?q=hello", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void menuPageItemsNeedAShownPageAndActOnIt() throws Exception {
        // With no page shown, page-dependent items are disabled, and menu returns false without
        // tapping them.
        assertFalse(menu("addfav"));
        assertFalse(menu("refresh"));
        assertFalse(menu("find"));
        // The disabled attempts leave the menu open, so it is closed before typing a URL.
        main.findViewById(R.id.bottom_menu_bt_close).performClick();
        CustomWebView wv = openPage(URL);

        assertTrue(menu("addfav"));
        Intent add = next();
        assertEquals(AddBookmarkActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(URL, add.getStringExtra("link"));
        menu("refresh");
        // Refresh reloads the current web view exactly once.
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        menu("find");
        assertTrue(main.findViewById(R.id.layout_wordfind).isShown());
        main.findViewById(R.id.wordfind_bt_cancel).performClick();
        assertFalse(main.findViewById(R.id.layout_wordfind).isShown());
        menu("favhis");
        ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BookmarkHistoryActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_BOOKMARKHISTORY, list.requestCode);
    }

    @Test
    public void menuTogglesNightModeNoImageRecordingAndFullScreen() throws Exception {
        menu("night-mode");
        // Night mode is both held by the Controller and saved in the system prefs.
        assertTrue(Controller.getInstance().getModeNight());
        assertTrue(Controller.getInstance().getSystemSPF().getShareRefBoolean("mode_night"));
        ImageView wall = main.findViewById(R.id.mainpage_wallpaper_imageview);
        assertNotNull(Controller.getInstance().getDefaultskin());
        assertEquals(Controller.getInstance().getDefaultskin(), ((BitmapDrawable) wall.getDrawable()).getBitmap());
        // Night mode sets the window's brightness to 0.4.
        assertEquals(0.4f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(main.getString(R.string.toast_msg_mode_night), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof DialogBrightness); // the first switch offers the brightness
        shown().dismiss();
        // The menu is reopened so the item's title is read from a freshly laid-out grid.
        main.findViewById(R.id.mainpage_bottombar_bt_menu).performClick();
        assertEquals(main.getString(R.string.menutitle_nightmode), menuTitle("night-mode"));
        menu("night-mode");
        assertFalse(Controller.getInstance().getModeNight());
        assertEquals(main.getString(R.string.toast_msg_mode_day), ShadowToast.getTextOfLatestToast());
        // Switching back to day shows no brightness dialog.
        assertNull(shown());

        CustomWebView wv = Controller.getInstance().getCurrentWebView();
        menu("nopicture");
        assertFalse(wv.getSettings().getLoadsImagesAutomatically());
        assertEquals(main.getString(R.string.toast_msg_disable_image), ShadowToast.getTextOfLatestToast());

        menu("nomark");
        assertFalse(Controller.getInstance().getBrowerSPF().getShareRefBoolean("mode_record"));
        openPage(URL);
        // With recording off, opening a page adds nothing to the list that the exit test sees gain
        // one record per page.
        assertEquals(0, new BookmarksDao(main).selectRecordListByBookmark(2, false).size());

        menu("fullscreen");
        // Full screen applies after a delay, so the looper is advanced before the window flags are
        // read.
        idle(400);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(main.findViewById(R.id.mainpage_bottom_viewflipper).isShown());
        main.findViewById(R.id.mainpage_bottombar_bt_menu).performClick();
        // While full screen is on, the toggled items show their other titles.
        assertEquals(main.getString(R.string.menutitle_fullscreen_1), menuTitle("fullscreen"));
        assertEquals(main.getString(R.string.menutitle_modepic), menuTitle("nopicture"));
        assertEquals(main.getString(R.string.menutitle_record), menuTitle("nomark"));
        menu("fullscreen");
        idle(400);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(main.findViewById(R.id.mainpage_bottom_viewflipper).isShown());
    }

    @Test
    public void menuFontSizeBrightnessAndRotation() throws Exception {
        menu("fontsize");
        // Picking the largest size closes the dialog, stores size level 3 and sets the text zoom
        // to 200.
        shown().findViewById(R.id.dialog_fontsize_largest).performClick();
        assertNull(shown());
        assertEquals(3, Controller.getInstance().getBrowerSPF().getFontSize("browserFontSize"));
        assertEquals(200, Controller.getInstance().getCurrentWebView().getSettings().getTextZoom());

        menu("brightness");
        DialogBrightness bright = (DialogBrightness) shown();
        SeekBar seek = bright.findViewById(R.id.brightness_seekbar);
        assertEquals(45, seek.getProgress()); // the system's half brightness on the dialog's 0..90 scale
        idle(900);
        // Setting the progress does not fire touch callbacks, so start and stop tracking are
        // called by hand around it.
        bright.onStartTrackingTouch(seek);
        seek.setProgress(50);
        bright.onStopTrackingTouch(seek);
        assertEquals(50, Controller.getInstance().getSystemSPF().getShareRefInt("brightness_day"));
        // A seek value of 50 is saved as the day brightness and gives a window brightness of 0.6.
        assertEquals(0.6f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        bright.dismiss();

        menu("turnscreen");
        shown().findViewById(R.id.turnscreen_rbtn_locklandscape).performClick();
        // The chosen lock is applied at once and also saved in the system prefs under turnscreen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                Controller.getInstance().getSystemSPF().getShareRefInt("turnscreen"));
        // the device turns: the lock button shows, and a tap unlocks rotation
        ((android.view.OrientationEventListener) field(main, "turnScreenDetector")).onOrientationChanged(90);
        idle(100);
        PopupWindow lock = (PopupWindow) field(main, "mPopupScreenLock");
        assertTrue(lock.isShowing());
        lock.getContentView().findViewById(R.id.dialog_screenlock_bt).performClick();
        // A tap on the lock button returns rotation to the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
        // The lock popup hides itself after about three seconds.
        idle(3100);
        assertFalse(lock.isShowing());
    }

    @Test
    public void menuShareScreenshotNewTabAndOtherScreens() {
        openPage(URL);
        menu("share");
        assertTrue(shown() instanceof DialogShare);
        shown().findViewById(R.id.btn_share_0).performClick();
        idle(100);
        // The first share option reports success with a toast.
        assertEquals(main.getString(R.string.share_result_success), ShadowToast.getTextOfLatestToast());
        menu("share");
        // This share option copies the page URL to the clipboard instead of sending it.
        shown().findViewById(R.id.btn_share_7).performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, clip.getPrimaryClip().getItemAt(0).getText().toString());

        menu("screenshot");
        assertEquals(GraffitiActivity.class.getName(), next().getComponent().getClassName());
        // The screenshot item captures a background for the drawing screen before opening it.
        assertNotNull(Controller.getInstance().getGraffitiBg());
        menu("new-tab");
        assertEquals(2, Controller.getInstance().getWebViews().size());
        // A new tab adds a second web view, and the tab counter shows 2.
        assertEquals("2", ((TextView) main.findViewById(R.id.mainpage_bottombar_tv_tabsnum)).getText().toString());

        menu("setting");
        ShadowActivity.IntentForResult setting = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), setting.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_PREFERENCE, setting.requestCode);
        // A start for a result is also queued as a plain started intent, so it is drained here.
        // Otherwise the following next() would return the settings intent again.
        next();
        menu("skin");
        assertEquals(ThemeActivity.class.getName(), next().getComponent().getClassName());
        menu("download");
        assertEquals(DownloadActivity.class.getName(), next().getComponent().getClassName());
        menu("feedback");
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@browser-support.example", mail.getDataString());
        // The feedback mail goes out as SENDTO with the app name at the start of the subject.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.app_name)));
        menu("ercode");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ErcodeScanResultActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_ERCODESCANRESULT, scan.requestCode);
        // Same draining as after settings: the scan intent is removed from the plain queue.
        next();
        menu("aboutus");
        assertEquals(AboutUsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void menuCheckUpdateOffersTheNewVersionForDownload() {
        menu("check-update");
        assertEquals(main.getString(R.string.appupdate_checking), ShadowToast.getTextOfLatestToast());
        // The check runs asynchronously, so this polls for up to about ten seconds of app time
        // until the offer shows.
        for (int i = 0; i < 50 && !(shown() instanceof DialogUpdateConfirm); i++) {
            AppRun.run(200);
        }
        Dialog offer = shown();
        // The offer's message ends with the new version string.
        assertTrue(((TextView) offer.findViewById(R.id.add_shortcuts_tv_msg)).getText().toString().endsWith("3.2"));
        offer.findViewById(R.id.add_shortcuts_bt_confirm).performClick();
        DialogDownloadName name = (DialogDownloadName) shown();
        assertEquals("chinabrowser3.2.apk",
                ((EditText) name.findViewById(R.id.download_custompath_name)).getText().toString());
        name.findViewById(R.id.download_custompath_confirm).performClick();
        File apk = new File(FileUtils.getCachePath("BrowserWukong/DOWNLOAD"), "chinabrowser3.2.apk");
        long size = new File("stubs/server/data/files/browser-3.2.apk").length();
        // Polls until the downloaded file reaches the served apk's size, giving up after about ten
        // seconds so the assertion reports the difference.
        for (int i = 0; i < 50 && apk.length() != size; i++) {
            AppRun.run(200);
        }
        assertEquals(size, apk.length());
    }

    @Test
    public void menuExitClearsTracesOrOnlyExits() {
        openPage(URL);
        BookmarksDao dao = new BookmarksDao(main);
        // Opening one page leaves one record in the list that exit-and-clear empties.
        assertEquals(1, dao.selectRecordListByBookmark(2, false).size());
        menu("exit");
        DialogExit exit = (DialogExit) shown();
        // Exit-and-clear exits with status 0 and has already removed the record by then.
        assertEquals("exit 0", clickToExit(exit.findViewById(R.id.dialog_exit_exitandclear)));
        assertEquals(0, dao.selectRecordListByBookmark(2, false).size());

        exit.dismiss();
        // The later steps keep using the dialog object from the first exit, so they rely on the
        // menu showing that same instance again.
        menu("exit");
        assertEquals("exit 0", clickToExit(exit.findViewById(R.id.dialog_exit_exitandonly)));

        exit.dismiss();
        // With a uid stored, the exit dialog is reopened to check which choices it offers.
        Controller.getInstance().getSyncSPF().saveShareRefInt("uid", 7);
        menu("exit");
        assertFalse(exit.findViewById(R.id.dialog_exit_exitandclear).isShown()); // kept traces of a synced account
    }
}
