/*
 * Runs the app's own networking, storage, presenter and screen code against the local server
 * inside Robolectric, with one test per family of server endpoints. setUp resets app state through
 * AppRun.fresh and builds an AboutUsActivity, which serves as the Context for NetAccessUtil and
 * the DAOs. waitFor lets the app's pending work run in 100 ms slices until a condition holds. The
 * tests share the server's data set. One test points the server at a modified copy of that data
 * and restores the usual directory in its finally block, so later tests see the normal answers.
 */
package com.valrodex.wukong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.news.model.News;
import com.valrodex.news.mvp.INewsDetailView;
import com.valrodex.news.mvp.INewsListView;
import com.valrodex.news.mvp.NewsDetailPresenter;
import com.valrodex.news.mvp.NewsListPresenter;
import com.valrodex.news.utils.API;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.DownloadItem;
import com.valrodex.wukong.download.entity.DownloadInfo;
import com.valrodex.wukong.download.utils.DownloadDao;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.model.CommonInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.runnable.ControllerSyncRunnable;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileUtils;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.utils.ShareReferencesUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/** The app's own client code against the local server (stubs/server), one test per endpoint family. */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {

    /**
     * USER and REGISTER differ only in host. An account registered through REGISTER is then logged
     * in through USER, so the tests rely on both hosts answering from the same account store.
     */
    private static final String USER = "http://www.sync-service.example/plugin/browser/user.php";
    private static final String REGISTER = "http://www.sync-server.example/plugin/browser/user.php";
    /**
     * This is the Context passed to NetAccessUtil.getInstance, BookmarksDao and the presenters. It
     * is rebuilt for every test.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the activity is built, so the activity starts on cleared state.
        AppRun.fresh();
        activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
    }

    /** Lets the program run until the condition holds (at most 20 s). */
    private static void waitFor(BooleanSupplier done) {
        // The loop stops as soon as the condition holds or 20000 ms of wall-clock time have
        // passed. It never fails on timeout itself; the caller's next assertions report the
        // failure.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Each round lets the app run for 100 ms before the condition is checked again.
            AppRun.run(100);
        }
    }

    private JSONObject post(String url, String params) throws Exception {
        // The reply body is parsed as a JSON object. A non-JSON reply throws JSONException and
        // fails the test.
        return new JSONObject(NetAccessUtil.getInstance(activity).doHttpPost(url, params));
    }

    /** Registers a new account as SyncRegisterActivity does. */
    private JSONObject register(String name, String password) throws Exception {
        String sign = CommonUtil.getMD5Str("wukong" + "e@example.com" + "Nick" + password + name);
        // Parameters are concatenated without URL-encoding. The names and passwords used here are
        // only letters and digits, so none needs escaping.
        return post(REGISTER, "app=wukong&ac=register&username=" + name + "&nickname=Nick&email=e@example.com&password="
                + password + "&sign=" + sign);
    }

    private JSONObject login(String name, String password, String sign) throws Exception {
        // The sign is a parameter so that a test can send one that does not match the password.
        return post(USER, "app=wukong&ac=login&username=" + name + "&password=" + password + "&sign=" + sign);
    }

    @Test
    public void accountRegisterLoginOauthAndModifyWithAvatar() throws Exception {
        // The nanoTime suffix keeps the user name unique across runs against the same server data,
        // so the first registration can succeed.
        String name = "u" + System.nanoTime();
        JSONObject reg = register(name, "secret1");
        assertEquals(0, reg.getInt("error"));
        assertEquals(name, reg.getJSONObject("data").getString("username"));
        // Registering the same user name again must fail, even with a different password.
        assertNotEquals(0, register(name, "secret2").getInt("error"));

        // A valid login sign is the MD5 of "wukong" + password + user name. The id returned by
        // login must equal the one returned at registration.
        JSONObject ok = login(name, "secret1", CommonUtil.getMD5Str("wukong" + "secret1" + name));
        assertEquals(reg.getJSONObject("data").getInt("id"), ok.getJSONObject("data").getInt("id"));
        // A wrong password with a sign that matches it gives a non-zero error and a non-empty
        // message.
        JSONObject wrong = login(name, "secret9", CommonUtil.getMD5Str("wukong" + "secret9" + name));
        assertNotEquals(0, wrong.getInt("error"));
        assertTrue(wrong.getString("msg").length() > 0);
        // The right password with a sign built from another password is also refused, so the
        // server checks the sign against the sent fields.
        assertNotEquals(0, login(name, "secret1", CommonUtil.getMD5Str("wukong" + "secret9" + name)).getInt("error"));

        // Third-party sign-in through the login screen and the sign-in stand-in.
        System.setProperty("sharesdk.user.id", "qq" + System.nanoTime());
        System.setProperty("sharesdk.user.name", "QQ 用户");
        // The login screen is built after both properties are set. The finally block clears them,
        // so later tests see no third-party identity.
        SyncLoginActivity login = Robolectric.buildActivity(SyncLoginActivity.class).setup().get();
        try {
            login.findViewById(R.id.sync_login_btn_qq).performClick();
            // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
            // still returns it.
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        } finally {
            System.clearProperty("sharesdk.user.id");
            System.clearProperty("sharesdk.user.name");
        }
        assertEquals(SyncControllerActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();
        assertEquals("QQ 用户", spf.getShareRefString("nickname"));
        // auto_create 1 marks the account the server created for the third-party identity.
        assertEquals(1, spf.getShareRefInt("auto_create"));

        // Modify as SyncModifyActivity sends it: the auto-created account's old password is its user name.
        String user = spf.getShareRefString("username"), hash = spf.getShareRefString("hash");
        int uid = spf.getShareRefInt("uid");
        // The 200x200 bitmap is written to avatar.jpg. It is sent as the multipart field "avatar"
        // through the three-argument doHttpPost.
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        File avatar = FileUtils.bitmap2Byte2File("avatar.jpg", photo);
        // The modify sign hashes "wukong" + hash + newpwd + nickname + oldpwd + uid + username.
        // Because oldpwd is the user name, the name appears twice. For hash "h", user "q1" and uid
        // 5, the text is "wukonghnewpass1Nick2q15q1".
        String sign = CommonUtil.getMD5Str("wukong" + hash + "newpass1" + "Nick2" + user + uid + user);
        String modify = NetAccessUtil.getInstance(activity).doHttpPost(USER, "app=wukong&ac=modify&hash=" + hash
                + "&newpwd=newpass1&oldpwd=" + user + "&uid=" + uid + "&nickname=Nick2&username=" + user + "&sign=" + sign,
                "avatar", avatar);
        JSONObject data = new JSONObject(modify).getJSONObject("data");
        assertEquals(uid, data.getInt("id"));
        // Once a password is set, auto_create reads 0. The returned avatar URL must load as a
        // drawable, and the new password must log in.
        assertEquals(0, data.getInt("auto_create"));
        assertNotNull(NetAccessUtil.loadDrawable(activity, data.getString("avatar")));
        assertEquals(0, login(user, "newpass1", CommonUtil.getMD5Str("wukong" + "newpass1" + user)).getInt("error"));
        // The sign here is well formed for its fields: hash, nickname, uid and user name, with no
        // password fields. The request must still fail, so the server checks the hash against the
        // account and not just the sign.
        String badHash = "app=wukong&ac=modify&hash=0&uid=" + uid + "&nickname=N&username=" + user
                + "&sign=" + CommonUtil.getMD5Str("wukong" + "0" + "N" + uid + user);
        assertNotEquals(0, post(USER, badHash).getInt("error"));
    }

    @Test
    public void bookmarkSyncUploadsAndMergesPagedServerList() throws Exception {
        JSONObject data = register("f" + System.nanoTime(), "secret1").getJSONObject("data");
        ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();
        // With uid, hash and auto_bookmark stored, the test expects each insert made with a true
        // second argument to reach the server on its own.
        spf.saveShareRefInt("uid", data.getInt("id"));
        spf.saveShareRefString("hash", data.getString("hash"));
        spf.saveShareRefBoolean("auto_bookmark", true);
        BookmarksDao dao = new BookmarksDao(activity);
        for (int i = 0; i < 12; i++) {
            BookmarkInfo info = new BookmarkInfo();
            info.setTitle("书签 " + i);
            // The URL carries ?, &, + and #, so the upload and list round trip must keep them
            // unchanged; the check below on item 5 relies on this.
            info.setUrl("http://s.example.com/p?i=" + i + "&x=a+b#top");
            dao.insertBookmark(info, true);
        }
        // The wait treats a negative sync id as not yet uploaded. It ends once all twelve
        // bookmarks have an id from the server.
        waitFor(() -> dao.selectRecordListByBookmark(1, true).stream().allMatch(b -> b.getSyncid_bookmark() >= 0));
        List<BookmarkInfo> local = dao.selectRecordListByBookmark(1, true);
        assertEquals(12, local.size());
        for (BookmarkInfo info : local) {
            assertTrue(info.getSyncid_bookmark() >= 0);
        }
        // This deletion is synced, and the run below gives it time to reach the server. The final
        // check confirms the deleted bookmark is not restored.
        dao.deleteBookmark(local.get(0), true);
        AppRun.run(1500);

        // A second device: nothing stored locally, the full sync pages through the server's list.
        for (BookmarkInfo info : dao.selectRecordListByBookmark(1, true)) {
            // The local rows are emptied without telling the server, so only the full sync below
            // can refill them.
            dao.deleteRecord(1, info.getId(), false, 1);
        }
        // The expected count is 12 inserted minus 1 deleted, which is 11. The sync has to read
        // every page of the server's list to reach it.
        new ControllerSyncRunnable(activity).syncRecordByType("favorite", 1);
        waitFor(() -> dao.selectRecordListByBookmark(1, true).size() >= 11);
        // The extra run lets any late page arrive before counting, so duplicates would push the
        // size above 11.
        AppRun.run(500);
        List<String> got = new ArrayList<>();
        for (BookmarkInfo info : dao.selectRecordListByBookmark(1, true)) {
            got.add(info.getTitle() + "|" + info.getUrl());
        }
        assertEquals(11, got.size());
        assertTrue(got.contains("书签 5|http://s.example.com/p?i=5&x=a+b#top"));
        assertTrue(!got.contains(local.get(0).getTitle() + "|" + local.get(0).getUrl()));

        // A list request with the wrong hash "x" must be refused.
        String list = "app=wukong&uid=" + data.getInt("id") + "&hash=x&ac=list&type=favorite&page=0";
        assertNotEquals(0, post("http://www.sync-server.example/plugin/browser/favorite.php", list).getInt("error"));
    }

    @Test
    public void versionCheckOffersTheServedUpdate() throws Exception {
        // Tapping check-update on AboutUsActivity shows a dialog whose message ends with the
        // served version name.
        activity.findViewById(R.id.aboutus_checkupdate_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.add_shortcuts_tv_msg)).getText().toString().endsWith("3.2"));
        // getDeclaredField only finds mUpdateLink if it is declared on the dialog's own runtime
        // class, not on a superclass.
        Field link = dialog.getClass().getDeclaredField("mUpdateLink");
        link.setAccessible(true);
        assertEquals("http://update.example/files/browser-3.2.apk", link.get(dialog));
    }

    @Test
    public void homeDataRefreshReplacesTheBundledCopy() throws Exception {
        MainActivity main = AppRun.startMain();  // MainActivity refreshes the home data when it starts, then every minute
        Controller c = Controller.getInstance();
        long bundled = 1420070400L;  // update_time of the copies in res/raw
        // Each timestamp passing the bundled value shows that that part of the home data was
        // replaced by the server's copy.
        waitFor(() -> c.getTimesHomepageRec() > bundled && c.getTimesHomepageClass() > bundled && c.getTimesHomepageApp() > bundled);
        AppRun.run(500);
        // The files are read from stubs/server/data, so the assertions compare against exactly
        // what was served. The contains checks depend on the files' exact spacing, as in "key":
        // "value".
        String header = read("home_cate_header.json"), list = read("home_cate_list.json"), apps = read("home_icon_site.json");
        // There are 8 recommended items. Each one's icon and link must appear side by side in the
        // header file.
        assertEquals(8, c.getHomepageRecommend().size());
        for (BookmarkInfo info : c.getHomepageRecommend()) {
            assertTrue(header.contains("\"icon\": \"" + info.getOriginalUrl() + "\", \"link\": \"" + info.getUrl() + "\""));
        }
        for (BookmarkInfo info : c.getHomepageAppSite()) {
            assertTrue(apps.contains("\"icon\": \"" + info.getOriginalUrl() + "\""));
        }
        List<CommonInfo> cats = c.getHomepageClassSiteP();
        // There are 5 categories, and the first category's subtitle must appear in the list file.
        assertEquals(5, cats.size());
        assertTrue(list.contains("\"sub_title\": \"" + cats.get(0).getSubtitle() + "\""));
        // the sections show the server's icons, no bundled one in their place
        Bitmap served = BitmapFactory.decodeStream(new URL(cats.get(0).getIconlink()).openStream());
        ImageView icon = ((ViewGroup) main.findViewById(R.id.homepage_main_classsite_gridview)).getChildAt(0)
                .findViewById(R.id.pageleft_bottomitem_toplogo);
        // The cell may first hold a non-bitmap drawable, so the instanceof check runs before
        // getBitmap.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(served));
        assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(served));
    }

    @Test
    public void failedServerAnswersLeaveCachedHomeDataAndImagesUsable() throws Exception {
        // the local server on a copy of its data that answers with errors
        String usual = System.getProperty("localserver.data");
        // Only top-level regular files are copied. The files subdirectory is therefore recreated
        // empty, and only logo.png is placed in it.
        Path copy = Files.createTempDirectory("serverdata");
        Files.createDirectory(copy.resolve("files"));
        try (DirectoryStream<Path> data = Files.newDirectoryStream(Paths.get(usual), Files::isRegularFile)) {
            for (Path f : data) {
                Files.copy(f, copy.resolve(f.getFileName()));
            }
        }
        Files.write(copy.resolve("home_cate_header.json"), "<".getBytes(StandardCharsets.UTF_8)); // answered 500 with an error page
        Path logo = copy.resolve("files/logo.png");
        // logo.png holds HTML text rather than an image, so the first loadDrawable returns null.
        Files.write(logo, "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        // The server is restarted so it reads from the copy. The finally block restores the usual
        // directory and restarts it again, then deletes the copy in reverse path order so children
        // go before their parent directories.
        LocalServer.stop();
        System.setProperty("localserver.data", copy.toString());
        try {
            LocalServer.start();
            // an image URL that answers with a page once, then with the image
            String url = "http://admin.browser.example/files/logo.png";
            assertNull(NetAccessUtil.loadDrawable(activity, url));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            // After the file is replaced with a real 8x8 PNG, the same URL loads. This shows the
            // earlier failure was not kept for that URL.
            Files.write(logo, png.toByteArray());
            assertNotNull(NetAccessUtil.loadDrawable(activity, url));

            // the start's refresh gets the error page for the sites: the bundled ones stay
            MainActivity main = AppRun.startMain();
            Controller c = Controller.getInstance();
            // The wait ends when the app-site timestamp has advanced, since that part was served
            // normally, and MainActivity's mDoneRecommend, read by reflection, is false.
            waitFor(() -> c.getTimesHomepageApp() > 1420070400L && !ReflectionHelpers.<Boolean>getField(main, "mDoneRecommend"));
            AppRun.run(500);
            // 6 recommended items means the bundled list stayed; the served list has 8.
            assertEquals(6, c.getHomepageRecommend().size());
        } finally {
            LocalServer.stop();
            System.setProperty("localserver.data", usual);
            LocalServer.start();
            Files.walk(copy).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    private static String read(String name) throws Exception {
        // The path is relative to the working directory the tests run in.
        return new String(Files.readAllBytes(Paths.get("stubs/server/data", name)), StandardCharsets.UTF_8);
    }

    @Test
    public void newsListAndDetailThroughThePresenters() throws Exception {
        final List<List<News>> lists = new ArrayList<>();
        final List<String> pages = new ArrayList<>();
        // Both cache and request results go into lists. Failures go into pages, so a failure would
        // break the one-page assertion further down.
        INewsListView listView = new INewsListView() {
            public void cache(List<News> models) { lists.add(models); }
            public void request(List<News> models) { lists.add(models); }
            public void failed(String err) { pages.add("failed " + err); }
            public void complete() { }
        };
        NewsListPresenter presenter = new NewsListPresenter(activity, listView);
        // The network request comes first so the cache has content. readCache then delivers before
        // returning, which is why lists already holds two entries.
        presenter.requestApi(API.getNewsApi("sports"));
        waitFor(() -> !lists.isEmpty());
        presenter.readCache(API.getNewsApi("sports"));
        assertEquals(2, lists.size());
        assertEquals(3, lists.get(0).size());
        // The first served item has artid "3001", and its detail is loaded next.
        assertEquals("3001", lists.get(0).get(0).getArtid());
        assertEquals(3, lists.get(1).size());

        new NewsDetailPresenter(activity, new INewsDetailView() {
            public void loadHtml(String html) { pages.add(html); }
            public void failed(String err) { pages.add("failed " + err); }
            public void complete() { }
        }).loadDetail(lists.get(0).get(0));
        waitFor(() -> !pages.isEmpty());
        assertEquals(1, pages.size());
        assertTrue(pages.get(0).contains("主队在主场以三比一战胜对手"));
        // The HTML must contain the article text and an img tag pointing at that item's icon URL.
        assertTrue(pages.get(0).contains("<img src=\"http://m.newsportal.example/icon/news-3001.png\""));
    }

    @Test
    public void restoredDownloadResumesWithRange() throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get("stubs/server/data/files/browser-3.2.apk"));
        File local = new File(activity.getCacheDir(), "chinabrowser3.2.apk");
        // The local file has the full length, but only its first 30 bytes come from the APK; the
        // rest stay zero.
        byte[] half = new byte[apk.length];
        System.arraycopy(apk, 0, half, 0, 30);
        Files.write(local.toPath(), half);
        // What a paused download leaves in the task table before a restart.
        DownloadInfo info = new DownloadInfo();
        info.setTaskid(77);
        info.setPath("http://update.example/files/browser-3.2.apk");
        info.setFilename(local.getName());
        info.setLocalpath(local.getPath());
        // Full size, 30 bytes done and taskstate 1 together describe a paused, half-finished task.
        info.setFilesize(apk.length);
        info.setFiledone(30L);
        info.setTaskstate(1);
        DownloadDao dao = new DownloadDao(activity);
        dao.insert(info);
        DownloadItem item = new DownloadItem(activity, dao.query(77));
        // The item is built from the row as read back from the table. Pause is set so that
        // resumeDownload starts from a paused state.
        item.mDownloadInfo.setPause(true);
        item.resumeDownload();
        waitFor(() -> dao.query(77).getTaskstate() == 2);
        // The file can only match the APK if the bytes from offset 30 on were fetched and written
        // in place over the zeroes.
        assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
        assertEquals(2, dao.query(77).getTaskstate());
    }
}
