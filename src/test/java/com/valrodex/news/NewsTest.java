/*
 * Robolectric tests that drive the program from its launcher into the home news card, the news
 * pager, the article screen and its offline cache. They compare what is shown against the lists
 * and article bodies read straight from the local server. setUp calls AppRun.fresh before each
 * test to start the server and reset the Controller, and each test then calls AppRun.startMain.
 * The helpers until, card and openFromCard step the main looper and background threads until a
 * view condition holds, so asserts do not race the asynchronous loads. Some tests stop LocalServer
 * to reach the failure and cache paths, and screenshots go to target/screens as PNGs.
 */
package com.valrodex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import com.valrodex.news.model.News;
import com.valrodex.news.utils.API;
import com.valrodex.news.utils.FileUtil;
import com.valrodex.wukong.AppContext;
import com.valrodex.wukong.AppRun;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import taobe.tec.jcc.JChineseConvertor;

/** The news jobs from the program's start, against the local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with the server up and the Controller reset.
        // This also restarts the server after the cache test, which leaves it stopped.
        AppRun.fresh();
    }

    /** The server's list for a category, read over HTTP as plain JSON. */
    static JSONArray serverList(String category) throws Exception {
        // Read over plain HTTP, outside the app, so the expected list does not depend on anything
        // the app caches or converts. The category is appended without encoding, so it must
        // already be URL-safe, as hot, society and ent are.
        try (InputStream in = new URL("http://www.newsfeed.example/news_list?category=" + category).openStream()) {
            // Decodes the whole body as UTF-8, because the titles are Chinese, and returns only
            // the item_list array. A missing key throws JSONException rather than returning null.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("item_list");
        }
    }

    /** Lets the program run until the condition holds (the machine may be slow), at most 15 s. */
    static void until(BooleanSupplier condition) {
        // The deadline is in wall-clock time; each pass lets the program run for about 100 ms, so
        // the loop makes at most about 150 passes.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppRun.run(100);
        }
        // Checks once more after the loop, so a condition that turned true on the last step passes
        // and a timeout fails here instead of letting the test continue.
        assertTrue(condition.getAsBoolean());
    }

    static ListView card(MainActivity main) {
        ListView lv = main.findViewById(R.id.newsLayout_listView);
        // The first load is asynchronous, and the adapter stays empty until the server's list
        // arrives.
        until(() -> lv.getAdapter().getCount() > 0);
        return lv;
    }

    static String rowTitle(ListView lv, int i) {
        // getChildAt counts laid-out rows rather than adapter positions, so i matches the list
        // index only while the list is scrolled to its top.
        return ((TextView) lv.getChildAt(i).findViewById(R.id.cell_news_title_tv)).getText().toString();
    }

    @Test
    public void homeCardShowsSixHotRowsPagesOpensDetailAndMarksRead() throws Exception {
        MainActivity main = AppRun.startMain();
        ListView lv = card(main);
        AppRun.screenshot(main, "news-card");
        JSONArray hot = serverList("hot");
        // The card shows six rows at a time. Row 0 of the first page is hot[0], and after one
        // refresh press row 0 becomes hot[6].
        assertEquals(6, lv.getAdapter().getCount());
        assertEquals(hot.getJSONObject(0).getString("title"), rowTitle(lv, 0));

        main.findViewById(R.id.newsLayout_refresh_btn).performClick();
        AppRun.screenshot(main, "news-card-page2");
        assertEquals(hot.getJSONObject(6).getString("title"), rowTitle(lv, 0));

        main.findViewById(R.id.newsLayout_more_btn).performClick();
        // The more button moves the home pager to page 1. Jumping back to page 0 without animation
        // makes the card visible again for the row click below.
        assertEquals(1, main.mVpHomePage.getCurrentItem());
        main.mVpHomePage.setCurrentItem(0, false);
        AppRun.screenshot(main, "news-card-back");

        // The card is still on its second page, so row 1 is 6 + 1 = hot[7], which is the artid
        // expected below.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        String artid = hot.getJSONObject(7).getString("artid");
        assertEquals(artid, ((News) next.getParcelableExtra("model")).getArtid());
        // The detail screen receives the whole hot list, not only the six rows shown on the card.
        assertEquals(hot.length(), next.getParcelableArrayListExtra("array").size());
        assertTrue(AppContext.getInstance().getDBManager().findRead(artid));
        // Gives the list time to redraw the tapped row in its read colour before the colour is
        // checked.
        AppRun.run(1300);
        AppRun.screenshot(main, "news-card-read");
        assertEquals(Color.parseColor("#8E8E8E"),
                ((TextView) lv.getChildAt(1).findViewById(R.id.cell_news_title_tv)).getCurrentTextColor());
    }

    static ListView fragmentList(MainActivity main, int page) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The test relies on getItem handing back the fragment whose view is on screen, since it
        // reads that fragment's list.
        NewsFragment f = (NewsFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page);
        return f.getView().findViewById(R.id.news_listview);
    }

    static void assertTitles(JSONArray expected, ListView lv) throws Exception {
        assertEquals(expected.length(), lv.getAdapter().getCount());
        for (int i = 0; i < expected.length(); i++) {
            // Compares adapter items rather than child views, so rows below the visible area are
            // checked too.
            assertEquals(expected.getJSONObject(i).getString("title"), ((News) lv.getAdapter().getItem(i)).getTitle());
        }
    }

    @Test
    public void newsPageLoadsEachCategoryTabAndShowsFailure() throws Exception {
        MainActivity main = AppRun.startMain();
        main.findViewById(R.id.newsLayout_more_btn).performClick();
        until(() -> fragmentList(main, 0).getAdapter().getCount() > 0);
        assertTitles(serverList("hot"), fragmentList(main, 0));

        // The tab views are children of the strip's first child. In the order this test loads
        // them, index 0 is hot, 1 is society and 2 is ent.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.category_strip)).getChildAt(0);
        assertEquals("社会", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        until(() -> fragmentList(main, 1).getAdapter().getCount() > 0);
        AppRun.screenshot(main, "news-page1-society");
        AppRun.screenshot(main, "news-page1-society");
        ListView society = fragmentList(main, 1);
        assertTitles(serverList("society"), society);
        News first = (News) society.getAdapter().getItem(0);
        society.performItemClick(society.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(first.getArtid(), ((News) open.getParcelableExtra("model")).getArtid());
        // Opening an article from the pager marks it as read in the database, as the card does.
        assertTrue(AppContext.getInstance().getDBManager().findRead(first.getArtid()));

        // With the server down, the ent tab's first load fails: its empty view shows the retry
        // text and its adapter stays at zero rows.
        LocalServer.stop();
        tabs.getChildAt(2).performClick();
        until(() -> fragmentList(main, 2) != null);
        ListView ent = fragmentList(main, 2);
        until(() -> "加载失败，点击重试".equals(((TextView) ent.getEmptyView()).getText().toString()));
        assertEquals(0, ent.getAdapter().getCount());
        AppRun.screenshot(main, "news-page1-failed");

        LocalServer.start();
        // Tapping the empty view after the server is back retries the load, and the list then
        // fills with the ent category.
        ent.getEmptyView().performClick();
        until(() -> ent.getAdapter().getCount() > 0);
        assertTitles(serverList("ent"), ent);
    }

    static NewsDetailActivity openFromCard(MainActivity main, int row) throws Exception {
        ListView lv = main.findViewById(R.id.newsLayout_listView);
        AppRun.screenshot(main, "news-card-before-detail");
        lv.performItemClick(lv.getChildAt(row), row, 0);
        // Waits up to 3000 ms for the started intent, then builds and sets up NewsDetailActivity
        // from it.
        NewsDetailActivity detail = (NewsDetailActivity) AppRun.follow(main, 3000);
        // Uses the bottom bar becoming visible as the sign that the article has loaded, then runs
        // 1500 ms more for the rest of the screen to settle.
        until(() -> detail.findViewById(R.id.layout_newsdetail_bottom).getVisibility() == View.VISIBLE);
        AppRun.run(1500);
        return detail;
    }

    static String article(NewsDetailActivity detail) {
        ViewGroup contain = detail.findViewById(R.id.webview_contain);
        // The container must hold exactly one WebView. Its last loadDataWithBaseURL data is the
        // HTML page the screen generated.
        assertEquals(1, contain.getChildCount());
        return shadowOf((WebView) contain.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    static String serverDetail(String artid) throws Exception {
        // Returns the raw article body, which the tests expect to find inside the generated HTML
        // page.
        try (InputStream in = new URL("http://m.newsportal.example/api-" + artid).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void detailShowsArticleVideoRelatedShareAdsAndReadState() throws Exception {
        MainActivity main = AppRun.startMain();
        card(main);
        JSONObject item = serverList("hot").getJSONObject(3);
        // Row 3 is used because its item carries a video URL. This assert fails early if the
        // server data stops providing one.
        assertTrue(item.getString("videourl").length() > 0);
        NewsDetailActivity detail = openFromCard(main, 3);
        AppRun.screenshot(detail, "news-detail-video");

        assertEquals(item.getString("title"), ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        String html = article(detail);
        assertTrue(html.startsWith("<!DOCTYPE html>"));
        assertTrue(html.contains(serverDetail(item.getString("artid"))));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_newsdetail_bottom).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.progressbar_loading).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_videoplayer).getVisibility());
        assertEquals(item.getString("videourl"), shadowOf((WebView) detail.findViewById(R.id.video_webview)).getLastLoadedUrl());
        assertTrue(((ImageView) detail.findViewById(R.id.video_iv_thumb)).getDrawable() instanceof BitmapDrawable);
        // With a video shown, the article's ad container is gone, while the top ad slot holds an
        // AdView.
        assertEquals(View.GONE, detail.findViewById(R.id.layout_ad_contain).getVisibility());
        assertTrue(((ViewGroup) detail.findViewById(R.id.layout_ad_oftop)).getChildAt(0) instanceof AdView);

        detail.findViewById(R.id.topbar_common_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.btn_share_1).performClick();
        AppRun.run(200);
        // The first share button reports success through a toast after a short run.
        assertEquals(detail.getString(R.string.share_result_success), ShadowToast.getTextOfLatestToast());

        ListView rec = detail.findViewById(R.id.lv_news);
        assertEquals(6, rec.getAdapter().getCount());
        News next = (News) rec.getAdapter().getItem(0);
        // The first related item must be a different article, so the title check below proves the
        // screen really switched.
        assertTrue(!next.getTitle().equals(item.getString("title")));
        rec.performItemClick(rec.getChildAt(0), 0, 0);
        // A related item reloads the same detail activity instead of starting a new one, so the
        // title is polled on this screen.
        until(() -> next.getTitle().equals(((TextView) detail.findViewById(R.id.tv_title)).getText().toString()));
        until(() -> detail.findViewById(R.id.layout_newsdetail_bottom).getVisibility() == View.VISIBLE);
        AppRun.run(1500);
        assertTrue(AppContext.getInstance().getDBManager().findRead(next.getArtid()));
        assertEquals(next.getTitle(), ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(article(detail).contains(serverDetail(next.getArtid())));
        AppRun.screenshot(detail, "news-detail-related");
    }

    @Test
    public void traditionalChineseUsersGetConvertedTitlesAndArticle() throws Exception {
        Locale before = Locale.getDefault();
        // Locale.TAIWAN is zh_TW. The previous default is restored in finally, because the default
        // locale is shared by the whole JVM.
        Locale.setDefault(Locale.TAIWAN);
        try {
            MainActivity main = AppRun.startMain();
            ListView lv = card(main);
            JSONObject item = serverList("hot").getJSONObject(0);
            String expected = JChineseConvertor.getInstance().s2t(item.getString("title"));
            // Guards that s2t actually changes this title; otherwise the comparison below would
            // pass without any conversion.
            assertTrue(!expected.equals(item.getString("title")));
            AppRun.screenshot(main, "news-card-zh-TW");
            assertEquals(expected, rowTitle(lv, 0));
            ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.category_strip)).getChildAt(0);
            // The category tab labels are converted too, not only the titles that come from the
            // server.
            assertEquals("熱點", ((TextView) tabs.getChildAt(0)).getText().toString());

            NewsDetailActivity detail = openFromCard(main, 0);
            String body = serverDetail(item.getString("artid"));
            // The article body is converted as a whole, so the converted server body must appear
            // inside the page.
            assertTrue(article(detail).contains(JChineseConvertor.getInstance().s2t(body)));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void cachedListAndArticleShowOfflineOnceAndUncachedArticleShowsError() throws Exception {
        MainActivity main = AppRun.startMain();
        card(main);
        JSONArray hot = serverList("hot");
        String body = serverDetail(hot.getJSONObject(0).getString("artid"));
        // The list cache file is named by the MD5 of the hot list's API URL, inside the external
        // cache directory. That directory needs the mounted storage state set by fresh.
        assertTrue(new File(FileUtil.getExternalCacheDirectPath(), StringUtil.getMD5Str(API.getNewsApi("hot"))).isFile());
        // Opening row 0 is what caches its article; row 1 is never opened, which is why it fails
        // offline below.
        openFromCard(main, 0).finish();

        // a later start shows the cached list, then the fetched one in its place
        MainActivity again = (MainActivity) AppRun.start();
        // After 3000 ms the fetched list has replaced the cached one, so the intent carries the
        // server's full list.
        AppRun.run(3000);
        ListView card = again.findViewById(R.id.newsLayout_listView);
        card.performItemClick(card.getChildAt(0), 0, 0);
        assertEquals(hot.length(), shadowOf(again).getNextStartedActivity().getParcelableArrayListExtra("array").size());

        LocalServer.stop();
        MainActivity offline = (MainActivity) AppRun.start();
        ListView lv = offline.findViewById(R.id.newsLayout_listView);
        AppRun.screenshot(offline, "news-card-offline");
        // With the server stopped, the card still shows the cached list, starting with hot[0].
        assertEquals(hot.getJSONObject(0).getString("title"), rowTitle(lv, 0));
        AppRun.run(3000);
        // Online, one press moved row 0 to hot[6]. These three offline presses must leave the card
        // on hot[0].
        for (int i = 0; i < 3; i++) {
            offline.findViewById(R.id.newsLayout_refresh_btn).performClick();
        }
        AppRun.screenshot(offline, "news-card-offline");
        assertEquals(hot.getJSONObject(0).getString("title"), rowTitle(lv, 0));

        assertTrue(article(openFromCard(offline, 0)).contains(body));
        // An article that was never opened has no cache, so the page data is only the error text.
        assertEquals("无法加载...", article(openFromCard(offline, 1)));
    }
}
