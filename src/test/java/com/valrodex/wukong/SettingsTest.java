/*
 * Drives the settings screens through the UI, opened from the main screen's bottom menu, and
 * checks that each choice is stored in preferences and takes effect elsewhere. Static helpers find
 * a bottom-menu item by its string id across the menu's pages, tap a view and follow the screen it
 * starts through AppRun.follow, and fetch the most recent dialog. waitDialog waits for a dialog of
 * a given type that belongs to a given activity. Each test starts from AppRun.fresh and a started
 * MainActivity. The clear-cache test relies on that screen remembering its checkboxes between
 * openings.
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
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valrodex.wukong.components.SwitchView;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.uihelper.DialogEngineSet;
import com.valrodex.wukong.uihelper.DialogUpdateConfirm;
import com.valrodex.wukong.utils.Constant;
import com.valrodex.wukong.utils.ShareReferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Robolectric draw views with real rendering, which AppRun.screenshot
 * uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    /** Opens the bottom menu and taps the item with the given id, as a user does; returns the screen it starts. */
    static Activity menu(MainActivity main, String id) throws Exception {
        // The 100 ms run after opening the menu lets the view pager build its pages before they
        // are searched.
        main.findViewById(R.id.mainpage_bottombar_bt_menu).performClick();
        AppRun.run(100);
        int page = 0;
        while (!java.util.Arrays.asList(Constant.SYSMENU_IDS[page]).contains(id)) page++;
        android.support.v4.view.ViewPager pager = main.findViewById(R.id.bottom_menu_viewpager);
        // The page is switched without animation, then run, so its grid is laid out before find
        // searches it.
        pager.setCurrentItem(page, false);
        AppRun.run(100);
        View item = find(pager, id);
        GridView grid = (GridView) item.getParent();
        // performItemClick with the cell's own position stands in for a user tap on that grid
        // cell.
        grid.performItemClick(item, grid.getPositionForView(item), 0);
        return AppRun.follow(main, 3000);
    }

    private static View find(View v, String id) {
        // The search is depth-first and returns the first icon whose tag equals the id.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        } else if (v.getId() == R.id.bottom_menu_icon && id.equals(v.getTag())) {
            while (!(v.getParent() instanceof GridView)) v = (View) v.getParent();
            return v;
        }
        return null;
    }

    static Activity tap(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // The screen the tap starts is followed for up to 1000 ms.
        return AppRun.follow(a, 1000);
    }

    static <T extends Dialog> T latest(Class<T> type) {
        // The cast throws ClassCastException if the latest dialog has another type, which fails
        // the test.
        return type.cast(ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingRowsAndSwitchesAreStoredAndTakeEffect() throws Exception {
        MainActivity main = AppRun.startMain();
        Activity setting = menu(main, "setting");
        assertEquals(SettingActivity.class, setting.getClass());
        AppRun.screenshot(setting, "setting");

        // search engine: chosen in DialogEngineSet, shown on the row, used by the URL bar's search
        setting.findViewById(R.id.preference_item_bt_engine).performClick();
        DialogEngineSet engines = latest(DialogEngineSet.class);
        engines.findViewById(R.id.searchengine_choice_google).performClick();
        // Picking an engine closes the dialog and updates the row. Reopening shows the choice
        // checked, so it was stored.
        assertFalse(engines.isShowing());
        assertEquals(setting.getString(R.string.preference_searchengine_google),
                ((TextView) setting.findViewById(R.id.preference_engine_des)).getText().toString());
        setting.findViewById(R.id.preference_item_bt_engine).performClick();
        assertTrue(((RadioButton) latest(DialogEngineSet.class).findViewById(R.id.searchengine_choice_google)).isChecked());

        // push: the row and the switch itself both flip it, store it and tell the push service
        SwitchView push = setting.findViewById(R.id.preference_receive_switch);
        // Push starts on. The row and the switch each flip it, and the stored flag follows every
        // flip.
        assertTrue(push.isChecked());
        setting.findViewById(R.id.preference_item_bt_receive).performClick();
        assertFalse(push.isChecked());
        assertFalse(Controller.getInstance().getSystemSPF().getSystemNotification("system_notification"));
        push.performClick();
        assertTrue(push.isChecked());
        assertTrue(Controller.getInstance().getSystemSPF().getSystemNotification("system_notification"));

        // the rows that open other screens; the default-browser switch opens the same screen as its row
        assertEquals(SettingCacheActivity.class, tap(setting, R.id.preference_item_bt_clearcache).getClass());
        assertEquals(SettingDefaultBrowserActivity.class, tap(setting, R.id.preference_item_bt_defaultbrowser).getClass());
        assertEquals(SettingDefaultBrowserActivity.class, tap(setting, R.id.preference_defaultbrowser_switch).getClass());
        assertEquals(AboutUsActivity.class, tap(setting, R.id.preference_item_bt_aboutapp).getClass());

        // check for update: the server has versionCode 32, this is 31
        setting.findViewById(R.id.preference_item_bt_checkupdate).performClick();
        // The toast appears at once. The dialog arrives after the server answers, so waitDialog
        // polls for it.
        assertEquals(setting.getString(R.string.appupdate_checking), ShadowToast.getTextOfLatestToast());
        DialogUpdateConfirm update = waitDialog(DialogUpdateConfirm.class, setting);
        assertTrue(((TextView) update.findViewById(R.id.add_shortcuts_tv_msg)).getText().toString().endsWith("3.2"));

        // back on the main screen a typed phrase is searched with the chosen engine
        setting.finish();
        EditText url = main.findViewById(R.id.maintopbar_edt_url);
        url.setText("two words");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRun.run(200);
        assertEquals("https://www.google.com.hk/search?q=two words",
                shadowOf(Controller.getInstance().getCurrentWebView()).getLastLoadedUrl());

        // full screen from the menu is applied by every screen opened afterwards
        menu(main, "fullscreen");
        Activity again = menu(main, "setting");
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    static <T extends Dialog> T waitDialog(Class<T> type, Activity owner) {
        // The loop polls 100 times at 100 ms, about 10 s in all. It accepts only a showing dialog
        // of the type whose context wraps the owner, so dialogs from other screens are skipped.
        for (int i = 0; i < 100; i++) {
            AppRun.run(100);
            Dialog d = ShadowDialog.getLatestDialog();
            if (type.isInstance(d) && d.isShowing() && d.getContext() != null
                    && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == owner) {
                return type.cast(d);
            }
        }
        // After about 10 s with no match, an AssertionError names the dialog type and the owner.
        throw new AssertionError("no " + type.getSimpleName() + " from " + owner);
    }

    @Test
    public void clearCacheClearsWhatItsBoxesSayAndDefaultBrowserShowsItsState() throws Exception {
        MainActivity main = AppRun.startMain();
        Activity setting = menu(main, "setting");
        BookmarksDao dao = new BookmarksDao(main);
        BookmarkInfo visit = new BookmarkInfo();
        visit.setUrl("http://visited.example/");
        visit.setTitle("visited");
        dao.insertHistory(visit, false);
        CookieManager.getInstance().setCookie("http://visited.example/", "a=1");
        // Type 2 records are history, and the single visit is present before the clear.
        assertEquals(1, dao.selectRecordListByBookmark(2, false).size());

        Activity cache = tap(setting, R.id.preference_item_bt_clearcache);
        // Confirm stays disabled until a box is checked.
        assertFalse(cache.findViewById(R.id.preference_clearcache_confirm).isEnabled());
        cache.findViewById(R.id.preference_clearcache_bt_history).performClick();
        cache.findViewById(R.id.preference_clearcache_bt_cookies).performClick();
        // The checkbox choice is stored in the system preferences as soon as it is tapped, before
        // confirming.
        assertTrue(Controller.getInstance().getSystemSPF().getShareRefBoolean("clear_history"));
        cache.findViewById(R.id.preference_clearcache_confirm).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming the dialog removes the history row and the cookie, then shows the success
        // toast.
        confirm.findViewById(R.id.confirm_dialog_bt_confirm).performClick();
        assertEquals(0, dao.selectRecordListByBookmark(2, false).size());
        assertNull(CookieManager.getInstance().getCookie("http://visited.example/"));
        assertEquals(cache.getString(R.string.preference_clearcache_success), ShadowToast.getTextOfLatestToast());
        // the boxes come back as they were left
        Activity again = tap(setting, R.id.preference_item_bt_clearcache);
        // The reopened screen restores the boxes: history is checked so confirm is enabled, while
        // "often" stays unchecked.
        assertTrue(((CheckBox) again.findViewById(R.id.preference_clearcache_cbx_history)).isChecked());
        assertTrue(again.findViewById(R.id.preference_clearcache_confirm).isEnabled());
        assertFalse(((CheckBox) again.findViewById(R.id.preference_clearcache_cbx_often)).isChecked());

        // this browser is the default: the screen says so, and two taps open the system page to clear it
        Activity def = tap(setting, R.id.preference_item_bt_defaultbrowser);
        AppRun.screenshot(def, "setting_default_browser");
        assertEquals(def.getString(R.string.preference_defaultbrowser_already_self),
                ((TextView) def.findViewById(R.id.preference_defaultbrowser_des1)).getText().toString());
        // The first tap changes the button's label. The second tap starts the system app-details
        // settings page for this package.
        def.findViewById(R.id.preference_defaultbrowser_button).performClick();
        assertEquals(def.getString(R.string.preference_defaultbrowser_cleardefaultsetstart),
                ((TextView) def.findViewById(R.id.preference_defaultbrowser_button)).getText().toString());
        def.findViewById(R.id.preference_defaultbrowser_button).performClick();
        Intent clear = shadowOf(def).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", clear.getAction());
        assertEquals("package:" + def.getPackageName(), clear.getDataString());
    }
}
