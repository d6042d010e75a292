/*
 * Drives the account screens and cloud sync through the app's UI under Robolectric, and checks
 * each result both on screen and directly on the local server. The UI helpers tap and type on the
 * current activity and move to the next one with AppRun.follow. The HTTP helpers (signed, fav,
 * post, serverList) act as another device would, posting forms to the user and favorite endpoints.
 * Each test calls AppRun.fresh first and creates its own account under a nanoTime name, so server
 * records left by earlier tests do not collide. waitFor polls a condition and calls AppRun.run
 * between checks until a deadline.
 */
package com.valrodex.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.utils.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Account screens and cloud sync, from the main screen's account button, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Account endpoint. Every request to it carries the sign that signed computes.
     */
    private static final String USER_PHP = "http://www.sync-service.example/plugin/browser/user.php";
    /**
     * Record endpoint for the favorite, history and home types. Requests to it carry uid and hash
     * instead of a sign.
     */
    private static final String FAV_PHP = "http://www.sync-server.example/plugin/browser/favorite.php";

    @Before
    public void setUp() throws Exception {
        // Every test starts from this reset.
        AppRun.fresh();
    }

    @After
    public void tearDown() {
        // These properties are set by the third-party login loop. Clearing them keeps one test's
        // identity from reaching the next test.
        System.clearProperty("sharesdk.user.id");
        System.clearProperty("sharesdk.user.name");
    }

    @Test
    public void registerChecksFieldsThenOpensTheAccount() throws Exception {
        // The account is created first so that registering under the same name later gets the
        // server's "already registered" reply.
        String taken = newAccount();
        Activity login = openAccount();
        assertEquals(SyncLoginActivity.class, login.getClass());
        click(login, R.id.sync_login_btn_register);
        Activity reg = AppRun.follow(login, 5000);
        type(reg, R.id.sync_register_edt_account, taken);
        type(reg, R.id.sync_register_edt_email, "x@example.com");
        type(reg, R.id.sync_register_edt_password, "secret1");
        type(reg, R.id.sync_register_edt_passwordagain, "secret2");
        click(reg, R.id.sync_register_btn_register);
        // Both the nickname and the password pair are wrong at this point, and the nickname check
        // answers first. The password mismatch is only reported once a nickname is given.
        assertEquals(reg.getString(R.string.sync_login_hint_nickname), ShadowToast.getTextOfLatestToast());
        type(reg, R.id.sync_register_edt_nickname, "小明");
        click(reg, R.id.sync_register_btn_register);
        assertEquals(reg.getString(R.string.sync_toast_not_same_password), ShadowToast.getTextOfLatestToast());
        type(reg, R.id.sync_register_edt_passwordagain, "secret1");
        click(reg, R.id.sync_register_btn_register);
        // This message comes from the server reply, which arrives asynchronously, so the test
        // polls for it instead of reading the latest toast at once.
        waitToast("该用户名已被注册");

        // Only the account name changes. The other fields are now valid, so registration succeeds
        // and opens the controller.
        type(reg, R.id.sync_register_edt_account, "reg" + System.nanoTime());
        click(reg, R.id.sync_register_btn_register);
        Activity ctl = AppRun.follow(reg, 5000);
        assertEquals(SyncControllerActivity.class, ctl.getClass());
        assertEquals("小明", text(ctl, R.id.sync_controller_username));
        // A positive uid means a user is logged in. Logout sets it to -1, as the sync-switch test
        // checks.
        assertTrue(Controller.getInstance().getSyncUid() > 0);
    }

    /** Values holding the form's own characters (& = + %, a trailing =) reach the server as typed. */
    @Test
    public void registerAndLoginWithFormCharactersInTheValues() throws Exception {
        // If a value reached the server without form encoding, & and = would split it into other
        // fields and + would arrive as a space. Logging back in with the same raw strings shows
        // they were stored exactly as typed.
        String name = "r&" + System.nanoTime() + "=1", password = "p+w&d=%1==";
        Activity login = openAccount();
        click(login, R.id.sync_login_btn_register);
        Activity reg = AppRun.follow(login, 5000);
        type(reg, R.id.sync_register_edt_account, name);
        type(reg, R.id.sync_register_edt_nickname, "A&B=C 100%");
        type(reg, R.id.sync_register_edt_email, "x+y@example.com");
        type(reg, R.id.sync_register_edt_password, password);
        type(reg, R.id.sync_register_edt_passwordagain, password);
        click(reg, R.id.sync_register_btn_register);
        Activity ctl = AppRun.follow(reg, 5000);
        assertEquals("A&B=C 100%", text(ctl, R.id.sync_controller_username));

        login = logout(ctl);
        type(login, R.id.sync_login_edt_account, name);
        type(login, R.id.sync_login_edt_password, password);
        click(login, R.id.sync_login_btn_login);
        assertEquals(SyncControllerActivity.class, AppRun.follow(login, 5000).getClass());
        assertTrue(Controller.getInstance().getSyncUid() > 0);
    }

    @Test
    public void loginWithOwnAccountAndThroughQqSinaAndTencentWeibo() throws Exception {
        String name = newAccount();
        Activity login = openAccount();
        type(login, R.id.sync_login_edt_account, name);
        type(login, R.id.sync_login_edt_password, "wrong12");
        click(login, R.id.sync_login_btn_login);
        waitToast("用户名或密码错误");
        // A failed login starts no activity, so the login screen stays.
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.sync_login_edt_password, "secret1");
        click(login, R.id.sync_login_btn_login);
        Activity ctl = AppRun.follow(login, 5000);
        assertEquals(SyncControllerActivity.class, ctl.getClass());
        assertEquals(name, Controller.getInstance().getSyncSPF().getShareRefString("username"));

        login = logout(ctl);
        // No sharesdk.user properties are set yet, so tapping QQ starts nothing.
        click(login, R.id.sync_login_btn_qq);
        AppRun.run(500);
        assertNull(shadowOf(login).getNextStartedActivity());

        List<Integer> uids = new ArrayList<>();
        int[] buttons = { R.id.sync_login_btn_qq, R.id.sync_login_btn_sina, R.id.sync_login_btn_tqq };
        for (int button : buttons) {
            // Each provider gets a new id, and a name that includes the button's resource id, so
            // the account opened can be matched to the button that was tapped.
            System.setProperty("sharesdk.user.id", "id" + System.nanoTime());
            System.setProperty("sharesdk.user.name", "网友" + button);
            click(login, button);
            ctl = AppRun.follow(login, 5000);
            assertEquals(SyncControllerActivity.class, ctl.getClass());
            assertEquals("网友" + button, text(ctl, R.id.sync_controller_username));
            // Each third-party login stores auto_create as 1.
            assertEquals(1, Controller.getInstance().getSyncSPF().getShareRefInt("auto_create"));
            uids.add(Controller.getInstance().getSyncUid());
            login = logout(ctl);
        }
        // Three distinct uids show that each provider login created its own account.
        assertEquals(3, uids.stream().distinct().count());
    }

    @Test
    public void controllerSwitchesSyncNowAndLogout() throws Exception {
        String name = newAccount();
        Activity ctl = login(name, "secret1");
        int uid = Controller.getInstance().getSyncUid();
        String hash = Controller.getInstance().getSyncHash();
        // Seeds one server record for each of the three types, so each sync switch has something
        // to pull down.
        fav(uid, hash, "add", "favorite", "title", "远端书签", "link", "http://far.example/b", "fav_id", "-1");
        fav(uid, hash, "add", "history", "title", "远端历史", "link", "http://far.example/h", "fav_id", "-1");
        fav(uid, hash, "add", "home", "title", "远端主页", "link", "http://far.example/t", "fav_id", "-1");
        BookmarksDao dao = new BookmarksDao(ctl);
        // Sync now starts out disabled.
        assertTrue(!ctl.findViewById(R.id.sync_controller_btn_onekeysync).isEnabled());

        click(ctl, R.id.sync_controller_onwifi);
        click(ctl, R.id.sync_controller_bookmark);
        AppRun.run(1500);
        assertTrue(Controller.getInstance().getSyncSPF().getShareRefBoolean("auto_on_wifi"));
        assertTrue(Controller.getInstance().getSyncSPF().getShareRefBoolean("auto_bookmark"));
        // While wifi-only is on, and before the network shadow below reports wifi, turning on
        // bookmark sync pulls nothing down.
        assertEquals(0, dao.selectRecordListByBookmark(1, true).size());

        click(ctl, R.id.sync_controller_onwifi);
        // Turning wifi-only off enables sync now.
        assertTrue(ctl.findViewById(R.id.sync_controller_btn_onekeysync).isEnabled());
        click(ctl, R.id.sync_controller_btn_onekeysync);
        // Bookmark kind 1 holds favorites. Kind 2 holds history and kind 0 holds home records, as
        // the next checks show.
        waitFor(() -> dao.selectRecordListByBookmark(1, true).size() == 1);
        assertEquals("远端书签", dao.selectRecordListByBookmark(1, true).get(0).getExtratitle());
        // Turning on history and home pulls their server records without another tap on sync now.
        click(ctl, R.id.sync_controller_history);
        click(ctl, R.id.sync_controller_hometab);
        waitFor(() -> dao.selectRecordListByBookmark(2, true).size() == 1 && dao.selectRecordListByBookmark(0, true).size() == 1);
        assertEquals("http://far.example/t", dao.selectRecordListByBookmark(0, true).get(0).getUrl());

        // wifi only again, on a device with wifi and no mobile radio: sync now runs
        click(ctl, R.id.sync_controller_onwifi);
        // Sets up a device with wifi connected and no mobile network, then posts a second server
        // favorite to prove that sync now runs under wifi-only.
        ConnectivityManager cm = (ConnectivityManager) ctl.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        fav(uid, hash, "add", "favorite", "title", "远端书签二", "link", "http://far.example/b2", "fav_id", "-1");
        click(ctl, R.id.sync_controller_btn_onekeysync);
        waitFor(() -> dao.selectRecordListByBookmark(1, true).size() == 2);

        Activity login = logout(ctl);
        assertEquals(SyncLoginActivity.class, login.getClass());
        // Logout resets the uid to -1, turns off bookmark sync and removes the synced favorites
        // from the device.
        assertEquals(-1, Controller.getInstance().getSyncUid());
        assertTrue(!CommonUtil.canSyncBookmark(login));
        assertEquals(0, dao.selectRecordListByBookmark(1, true).size());
    }

    @Test
    public void modifyNicknamePasswordAndAvatar() throws Exception {
        String name = newAccount();
        Activity ctl = login(name, "secret1");
        click(ctl, R.id.sync_controller_bt_modify_userinfo);
        Activity mod = AppRun.follow(ctl, 5000);
        // The modify screen opens with the account name filled in.
        assertEquals(name, text(mod, R.id.sync_modify_account));
        type(mod, R.id.sync_modify_nickname, "新昵称");
        type(mod, R.id.sync_modify_password0, "secret1");
        type(mod, R.id.sync_modify_password1, "newpass1");
        type(mod, R.id.sync_modify_password2, "newpass1");

        click(mod, R.id.sync_modify_avatar);
        // The choice button starts ACTION_PICK. That result, a content uri, makes the screen start
        // another activity. The second activity's result carries a 200×200 red bitmap in the
        // "data" extra.
        ShadowDialog.getLatestDialog().findViewById(R.id.addskin_bt_choice).performClick();
        ShadowActivity sm = shadowOf(mod);
        Intent pick = sm.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        sm.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        sm.receiveResult(sm.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", photo));

        click(mod, R.id.sync_modify_submit);
        ctl = AppRun.follow(mod, 5000);
        assertEquals(SyncControllerActivity.class, ctl.getClass());
        assertEquals("新昵称", text(ctl, R.id.sync_controller_username));
        String avatar = Controller.getInstance().getSyncSPF().getShareRefString("avatar");
        // The stored avatar URL serves a JPEG: its first two bytes are the FF D8 start-of-image
        // marker.
        byte[] jpeg = get(avatar);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        ImageButton shown = ctl.findViewById(R.id.sync_controller_avatar);
        // Polls until the controller shows a bitmap whose centre pixel at (100,100) is mostly red,
        // which shows the uploaded red photo was loaded back.
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                && Color.red(((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(100, 100)) > 200);
        // The server now accepts the new password.
        assertEquals(0, post(USER_PHP, signed("login", "password", "newpass1", "username", name)).getInt("error"));
    }

    @Test
    public void changesOnTheDeviceReachTheServer() throws Exception {
        String name = newAccount();
        Activity ctl = login(name, "secret1");
        // All three types are switched on, so the DAO calls below with isSync true push their
        // changes to the server.
        click(ctl, R.id.sync_controller_bookmark);
        click(ctl, R.id.sync_controller_history);
        click(ctl, R.id.sync_controller_hometab);
        AppRun.run(500);
        int uid = Controller.getInstance().getSyncUid();
        String hash = Controller.getInstance().getSyncHash();
        BookmarksDao dao = new BookmarksDao(ctl);
        // The query string and fragment check that a link with ? & and # makes the round trip
        // unchanged.
        String link = "http://a.example/p?x=1&y=2#top";

        // The calls the bookmark screens, the add-bookmark page and page loads make (isSync true).
        dao.insertBookmark(info("书签 A&B", link, 1), true);
        // waitServer compares the server list joined with "|", so an empty string means the type
        // has no records left.
        waitServer(uid, hash, "favorite", "书签 A&B " + link);
        dao.updateBookmark(info("书签 改", link, 1), dao.selectRecordListByBookmark(1, true).get(0).getId(), true);
        waitServer(uid, hash, "favorite", "书签 改 " + link);
        dao.deleteBookmark(dao.selectRecordListByBookmark(1, true).get(0), true);
        waitServer(uid, hash, "favorite", "");

        dao.insertHistory(info("页面", "http://h.example/", 0), true);
        waitServer(uid, hash, "history", "页面 http://h.example/");
        // A second history visit to the same URL replaces the title on the server and adds no
        // second record.
        dao.insertHistory(info("页面二", "http://h.example/", 0), true);
        waitServer(uid, hash, "history", "页面二 http://h.example/");
        // The visited page bookmarked under its own title (a row of both kinds), then renamed as the edit dialog does.
        dao.insertBookmark(info("收藏页", "http://h.example/", 1), true);
        waitServer(uid, hash, "favorite", "收藏页 http://h.example/");
        BookmarkInfo both = dao.selectRecordListByBookmark(1, true).get(0);
        both.setExtratitle("收藏改");
        dao.updateRecord(both, true, 1);
        waitServer(uid, hash, "favorite", "收藏改 http://h.example/");
        dao.deleteHistory(dao.selectRecordListByBookmark(2, true).get(0), true);
        waitServer(uid, hash, "history", "");

        // Home records use the generic insertRecord, updateRecord and deleteRecord calls with kind
        // 0.
        dao.insertRecord(info("主页", "http://t.example/", 0), true, 0);
        waitServer(uid, hash, "home", "主页 http://t.example/");
        BookmarkInfo tab = dao.selectRecordListByBookmark(0, true).get(0);
        tab.setTitle("主页二");
        dao.updateRecord(tab, true, 0);
        waitServer(uid, hash, "home", "主页二 http://t.example/");
        dao.deleteRecord(0, tab.getId(), true, 0);
        waitServer(uid, hash, "home", "");
    }

    @Test
    public void fullSyncMergesServerPagesWithLocalRows() throws Exception {
        String name = newAccount();
        Activity ctl = login(name, "secret1");
        int uid = Controller.getInstance().getSyncUid();
        String hash = Controller.getInstance().getSyncHash();
        for (int i = 0; i < 23; i++) {
            fav(uid, hash, "add", "favorite", "title", "t" + i, "link", "http://p.example/" + i, "fav_id", "-1");
        }
        BookmarksDao dao = new BookmarksDao(ctl);
        // This local row has the same address as server record t5 and is merged with it, not
        // duplicated.
        dao.insertBookmark(info("本地同址", "http://p.example/5", 1), false);
        // A row that exists only on the device is uploaded, which brings the total to 23 + 1 = 24.
        dao.insertBookmark(info("仅本地", "http://local.example/", 1), false);
        BookmarkInfo gone = info("服务器已删", "http://gone.example/", 1);
        // This sync id marks the row as already synced, but no server record has it, so the full
        // sync drops it locally.
        gone.setSyncid_bookmark(99999);
        dao.insertBookmark(gone, false);

        click(ctl, R.id.sync_controller_bookmark);
        waitFor(() -> serverList(uid, hash, "favorite").size() == 24 && dao.selectRecordListByBookmark(1, true).size() == 24);
        AppRun.run(500);
        List<String> local = new ArrayList<>();
        for (BookmarkInfo b : dao.selectRecordListByBookmark(1, true)) {
            // After the merge every local row carries a server sync id.
            assertTrue(b.getSyncid_bookmark() > 0);
            local.add(b.getExtratitle() + " " + b.getUrl());
        }
        List<String> server = serverList(uid, hash, "favorite");
        // Checking containment both ways makes the two lists equal as sets.
        assertTrue(local.containsAll(server) && server.containsAll(local));
        assertTrue(server.contains("仅本地 http://local.example/"));
        assertTrue(!local.contains("服务器已删 http://gone.example/"));

        // Another device renames a record; sync now brings the new title down and leaves it on the server.
        JSONObject first = fav(uid, hash, "list", "favorite", "page", "0").getJSONArray("data").getJSONObject(0);
        fav(uid, hash, "modify", "favorite", "title", "远端改名", "link", first.getString("link"), "id", first.getString("id"));
        click(ctl, R.id.sync_controller_btn_onekeysync);
        waitFor(() -> titles(dao).contains("远端改名"));
        AppRun.run(1000);
        // The title pulled down is not pushed back as a new record.
        assertTrue(serverList(uid, hash, "favorite").contains("远端改名 " + first.getString("link")));
    }

    @Test
    public void signatureIsMd5OfTheValuesSortedByNameWithoutAcAndSign() throws Exception {
        String name = newAccount();
        assertEquals(0, post(USER_PHP, signed("login", "password", "secret1", "username", name)).getInt("error"));
        // The names sort as app, password, username, so the valid sign is MD5 of "wukong" +
        // "secret1" + name. This string keeps username before password, and the server refuses it.
        String unsorted = CommonUtil.getMD5Str("wukong" + name + "secret1");
        JSONObject refused = post(USER_PHP, "app=wukong&ac=login&username=" + name + "&password=secret1&sign=" + unsorted);
        assertNotEquals(0, refused.getInt("error"));
    }

    @Test
    public void clearingSyncedHistoryWithoutNetworkDoesNotCrash() throws Exception {
        String name = newAccount();
        Activity ctl = login(name, "secret1");
        click(ctl, R.id.sync_controller_history);
        AppRun.run(500);
        ConnectivityManager cm = (ConnectivityManager) ctl.getSystemService(Activity.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, this synced history delete must not throw, either during the
        // call or while the app runs on for a second afterwards.
        new BookmarksDao(ctl).deleteRecord(2, -1, true, 2);
        AppRun.run(1000);
    }

    // ---- helpers ----

    /** Starts the program and taps the main screen's account button. */
    private static Activity openAccount() throws Exception {
        MainActivity main = AppRun.startMain();
        main.findViewById(R.id.maintopbar_img_login).performClick();
        return AppRun.follow(main, 5000);
    }

    /**
     * Returns whatever screen the login tap leads to, normally the controller.
     */
    private static Activity login(String name, String password) throws Exception {
        Activity login = openAccount();
        type(login, R.id.sync_login_edt_account, name);
        type(login, R.id.sync_login_edt_password, password);
        click(login, R.id.sync_login_btn_login);
        return AppRun.follow(login, 5000);
    }

    /**
     * Taps logout and returns the screen it opens, the login screen.
     */
    private static Activity logout(Activity ctl) throws Exception {
        click(ctl, R.id.sync_controller_btn_logout);
        return AppRun.follow(ctl, 5000);
    }

    /** Registers an account with password secret1 on the server, as another device would. */
    private static String newAccount() throws Exception {
        String name = "u" + System.nanoTime();
        // Field names are passed already in ascending order, as signed requires.
        JSONObject r = post(USER_PHP, signed("register", "email", "a@example.com", "nickname", "昵称", "password", "secret1", "username", name));
        assertEquals(0, r.getInt("error"));
        return name;
    }

    /** A user.php request; the names are given in ascending order, as the sign needs. */
    private static String signed(String ac, String... kv) {
        // Values go into params raw, because post encodes each value. Example: signed("login",
        // "password", "p", "username", "u") gives
        // "app=wukong&ac=login&password=p&username=u&sign=" + MD5("wukongpu").
        StringBuilder params = new StringBuilder("app=wukong&ac=" + ac);
        StringBuilder values = new StringBuilder("wukong");
        for (int i = 0; i < kv.length; i += 2) {
            params.append('&').append(kv[i]).append('=').append(kv[i + 1]);
            values.append(kv[i + 1]);
        }
        return params + "&sign=" + CommonUtil.getMD5Str(values.toString());
    }

    /** A favorite.php request as another device sends it (title and link encoded once more). */
    private static JSONObject fav(int uid, String hash, String ac, String type, String... kv) throws Exception {
        // Authenticates with uid and hash, not a sign.
        StringBuilder p = new StringBuilder("app=wukong&uid=" + uid + "&hash=" + hash + "&ac=" + ac + "&type=" + type);
        for (int i = 0; i < kv.length; i += 2) {
            // Title and link are encoded here and then again by post. This keeps any & in them
            // from being split by post, and after form decoding the server receives them encoded
            // once.
            String v = kv[i].equals("title") || kv[i].equals("link") ? URLEncoder.encode(kv[i + 1], "UTF-8") : kv[i + 1];
            if (kv[i].equals("title")) {
                // A time field with the current milliseconds is added just before each title.
                p.append("&time=").append(System.currentTimeMillis());
            }
            p.append('&').append(kv[i]).append('=').append(v);
        }
        return post(FAV_PHP, p.toString());
    }

    /** "title link" of every record the server holds for (uid, type), over all pages. */
    private static List<String> serverList(int uid, String hash, String type) {
        // Reads pages from 0 upward until next_page is "N". Checked exceptions are wrapped so that
        // this can run inside waitFor's BooleanSupplier lambdas.
        List<String> all = new ArrayList<>();
        try {
            for (int page = 0; ; page++) {
                JSONObject r = fav(uid, hash, "list", type, "page", String.valueOf(page));
                JSONArray data = r.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    all.add(data.getJSONObject(i).getString("title") + " " + data.getJSONObject(i).getString("link"));
                }
                if (r.getString("next_page").equals("N")) {
                    return all;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitServer(int uid, String hash, String type, String expected) throws Exception {
        waitFor(() -> String.join("|", serverList(uid, hash, type)).equals(expected));
        // Besides the server state, the device's reply handling has to finish before the next DAO
        // call reads the row.
        AppRun.run(300); // the reply is handled on the main thread: the local row gets its sync id
    }

    /**
     * Extra titles of the local favorites (kind 1).
     */
    private static List<String> titles(BookmarksDao dao) {
        List<String> t = new ArrayList<>();
        for (BookmarkInfo b : dao.selectRecordListByBookmark(1, true)) {
            t.add(b.getExtratitle());
        }
        return t;
    }

    /**
     * Splits the form on & and encodes only the text after each pair's first =. A value must
     * therefore hold no raw &. A pair with no = gets its whole text encoded, because eq + 1 is 0.
     */
    private static JSONObject post(String url, String form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            body.append(body.length() > 0 ? "&" : "").append(pair, 0, eq + 1)
                    .append(URLEncoder.encode(pair.substring(eq + 1), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The reply body is parsed as UTF-8 JSON. HttpURLConnection throws here on an error
        // status, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The extra title is set equal to the title, and both timestamps are set to the current time.
     */
    private static BookmarkInfo info(String title, String url, int bookmark) {
        BookmarkInfo b = new BookmarkInfo(title, url, bookmark);
        b.setExtratitle(title);
        b.setCreate(CommonUtil.getTimestampNow(0));
        b.setDate(CommonUtil.getTimestampNow(0));
        return b;
    }

    /**
     * Fails with "timed out" once 8 seconds of wall time pass without the condition holding, and
     * lets the app run 100 ms between polls.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppRun.run(100);
        }
    }

    private static void waitToast(String expected) {
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
