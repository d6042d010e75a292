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
import android.widget.EditText;

import com.valrodex.model.item.BookmarkItem;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.AppRun;
import com.valrodex.wukong.R;
import com.valrodex.wukong.activity.preferences.CloudSyncInfoActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncLoginActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncModifyActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncRegisterActivity;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.ShareReferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The older-version screens doing their jobs, each started by an explicit intent, on data made here. */
@RunWith(OldJobsTest.Runner.class)
public class OldJobsTest {
    /**
     * Loads httpclient 4.5 outside the sandbox: android-all's old org.apache.http.conn.ssl/scheme
     * classes would otherwise take the place of httpclient's, and https requests fail
     * (IncompatibleClassChangeError on SSLSocketFactory).
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> c) throws InitializationError {
            super(c);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    private Context ctx;
    private SharedPreferences spf;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        ctx = RuntimeEnvironment.getApplication();
        Controller.getInstance().setBrowerSPF(new ShareReferencesUtil(ctx, "share_browser_setting"));
        Controller.getInstance().setSystemSPF(new ShareReferencesUtil(ctx, "share_system_setting"));
        Controller.getInstance().setSyncSPF(new ShareReferencesUtil(ctx, "share_sync"));
        spf = ctx.getSharedPreferences("wukong_common_spf", 0);
    }

    private <T extends Activity> T open(Class<T> cls) {
        T a = Robolectric.buildActivity(cls, new Intent(ctx, cls)).setup().get();
        AppRun.run(300);
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void yes() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.common_yesnodialog_yes).performClick();
    }

    private List<BookmarkItem> old(int kind) {
        return BookmarksProviderWrapper.selectRecord(ctx.getContentResolver(), kind, 0);
    }

    /** Logs in as the server's seeded account; returns the account screen the login opens. */
    private Activity login() throws Exception {
        Activity a = open(CloudSyncLoginActivity.class);
        type(a, R.id.cloudsync_login_account_edt, "demo");
        type(a, R.id.cloudsync_login_password_edt, "demo123");
        a.findViewById(R.id.cloudsync_login_btn).performClick();
        return AppRun.follow(a, 5000);
    }

    @Test
    public void cloudSyncLoginStoresTheAccountAndShowsIt() throws Exception {
        Activity info = login();
        assertEquals(CloudSyncInfoActivity.class, info.getClass());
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
        AppRun.run(2000);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("wu", spf.getString("username", ""));
        assertTrue(spf.getInt("uid", -1) > 1);
    }

    @Test
    public void cloudSyncModifyChangesTheNickname() throws Exception {
        Activity info = login();
        info.findViewById(R.id.cloudsync_topbar_rightbtn).performClick();
        Activity m = AppRun.follow(info, 2000);
        assertEquals(CloudSyncModifyActivity.class, m.getClass());
        type(m, R.id.cloudsync_modify_nickname, "Demo2");
        m.findViewById(R.id.cloudsync_modify_submit_btn).performClick();
        AppRun.run(2000);
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        assertEquals("Demo2", spf.getString("nickname", ""));
    }

    @Test
    public void cloudSyncLogoutForgetsTheAccount() throws Exception {
        Activity info = login();
        info.findViewById(R.id.cloudsync_logout_btn).performClick();
        assertEquals(-1, spf.getInt("uid", 0));
        assertEquals(CloudSyncLoginActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    /** Switching on bookmark sync fetches the server's bookmarks over https and sends the local one up. */
    @Test
    public void cloudSyncSwitchSyncsBookmarks() throws Exception {
        BookmarksProviderWrapper.addRecord(ctx, 1, "Mine", "http://mine.example/", 0, -1, null);
        Activity info = login();
        info.findViewById(R.id.cloudsync_info_auto_bookmark).performClick();
        yes();
        AppRun.run(4000);
        List<BookmarkItem> marks = old(1);
        assertEquals(3, marks.size());
        for (BookmarkItem b : marks) {
            assertNotEquals(b.getUrl(), -1, b.getNetSyncId());
        }
        assertTrue(spf.getBoolean("auto_bookmark", false));
        assertFalse(spf.getString("synctime", "").isEmpty());
    }
}
