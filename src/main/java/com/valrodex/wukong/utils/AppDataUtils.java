/*
 * Prepares the browser home page's data: the default day and night skins, plus four JSON-driven
 * sections (ads, a recommendation header, categorised sites and app shortcuts). copyLocalFile
 * seeds the private file store with bundled raw JSON once. refreshLastData downloads a section on
 * a background thread into a file of the same MD5-based name and then messages a Handler. The
 * prepare methods parse those files, publish the lists to the Controller singleton, and report
 * whether the file's update_time is newer than the stored one. preparedData runs all four prepare
 * methods and then sends HANDLE_PREPAREDDATA.
 */
package com.valrodex.wukong.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;

import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.model.CommonInfo;
import com.valrodex.wukong.model.ThemeInfo;
import com.valrodex.wukong.provider.ThemePreferenceProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @category 初始化首页数据及相关默认设置操作
 * @description 初始化首页数据及相关默认设置操作
 */
public class AppDataUtils {

    /**
     * These are message codes for Handlers: preparedData sends HANDLE_PREPAREDDATA, and
     * refreshLastData sends whatever code its caller passes.
     */
    public static final int HANDLE_HOMEPAGE_AD = 1;
    public static final int HANDLE_HOMEPAGE_RECOMMEND = 2;
    public static final int HANDLE_HOMEPAGE_CLASSSITE = 3;
    public static final int HANDLE_HOMEPAGE_APP = 4;
    public static final int HANDLE_PREPAREDDATA = 5;

    private Context mContext;

    public AppDataUtils(Context context) {
        mContext = context;
    }

    /**
     * @category 初始化默认皮肤
     */
    public void initDefaultSkin() {

        // 判断系统皮肤是否下载到本地 若无则系统初始化皮肤
        ThemePreferenceProvider mThemeProvider = new ThemePreferenceProvider(mContext);
        // Reads the stored cache key of the current default skin, which the else branch below
        // loads again.
        String fileName = Controller.getInstance().getSystemSPF().getDefaultSkinLocalPath(ShareReferencesUtil.SPF_DEFAULTSKIN_LOCALPATH);
        FileCache fileCache = new FileCache(mContext, false);
        File file = fileCache.getFile(fileName);
        // Skins are rebuilt when the cached skin file is missing or the init flag was never saved.
        if (!file.exists() || !Controller.getInstance().getSystemSPF().getShareRefBoolean(ShareReferencesUtil.SPF_SYSTEM_SKIN_INIT)) {

            // 删除未存入数据库的皮肤
            mThemeProvider.deleteSkin(-1);

            // 将黑夜模式关闭
            Controller.getInstance().getSystemSPF().saveShareRefBoolean(ShareReferencesUtil.SPF_MODE_NIGHT, false);

            // 设置白天模式皮肤缓存文件与数据库
            ThemeInfo dayTheme = new ThemeInfo();
            // These http strings are only keys for the local file cache, and nothing is fetched
            // from them.
            String url = "http://default_skin_day_scan";
            // Each skin is handled the same way: the asset image is saved under a "scan" key, then
            // a copy blurred with radius 32 is saved under a "show" key, and both keys are stored
            // in one theme row.
            Bitmap dayBitmap = FileUtils.getBitmapFromAsset(mContext.getApplicationContext(), "default_skin_day.jpg");
            dayTheme.setSkinscanpath(url); // 相当于url
            FileUtils.saveBitmap2file(mContext, dayBitmap, url, false);

            url = "http://default_skin_day_show";
            // The blurred bitmap replaces dayBitmap, so the save and setDefaultskin below use the
            // blurred image.
            dayBitmap = Blur.fastblur(mContext, dayBitmap, 32);
            dayTheme.setSkinshowpath(url); // 相当于url
            dayTheme.setSkinname("skin_day");
            // The day skin gets mark 1 and the night skin gets mark 0.
            dayTheme.setSkinmark(1);
            mThemeProvider.insertSkin(dayTheme);

            FileUtils.saveBitmap2file(mContext, dayBitmap, url, false);
            // The blurred day image becomes the default skin held in memory.
            Controller.getInstance().setDefaultskin(dayBitmap);

            // 设置黑夜模式皮肤缓存文件与数据库
            ThemeInfo nightTheme = new ThemeInfo();
            url = "http://default_skin_night_scan";
            Bitmap nightBitmap = FileUtils.getBitmapFromAsset(mContext.getApplicationContext(), "default_skin_night.jpg");
            nightTheme.setSkinscanpath(url); // 相当于url
            FileUtils.saveBitmap2file(mContext, nightBitmap, url, false);

            url = "http://default_skin_night_show";
            nightBitmap = Blur.fastblur(mContext, nightBitmap, 32);
            nightTheme.setSkinshowpath(url); // 相当于url
            nightTheme.setSkinname("skin_night");
            nightTheme.setSkinmark(0);
            mThemeProvider.insertSkin(nightTheme);

            FileUtils.saveBitmap2file(mContext, nightBitmap, url, false);

            // 设置皮肤初始化标识
            Controller.getInstance().getSystemSPF().saveShareRefBoolean(ShareReferencesUtil.SPF_SYSTEM_SKIN_INIT, true);

            // The saved path is the key of the blurred day image, so on later launches the check
            // above finds that file and the else branch loads it.
            Controller.getInstance().getSystemSPF().saveShareRefString(ShareReferencesUtil.SPF_DEFAULTSKIN_LOCALPATH, "http://default_skin_day_show");
        } else {

            String href = Controller.getInstance().getSystemSPF().getDefaultSkinLocalPath(ShareReferencesUtil.SPF_DEFAULTSKIN_LOCALPATH);
            // Loads the previously saved skin from the file cache by its stored key.
            Bitmap bitmap = FileUtils.file2Bitmap(mContext, fileCache.getFile(href));
            Controller.getInstance().setDefaultskin(bitmap);
        }
        // The provider is closed on both branches.
        mThemeProvider.close();
    }

    /**
     * @category 访问网络获取首页数据源
     * @param handler
     * @param url
     * @param what
     */
    public void refreshLastData(final Handler handler, final String url, final int what) {
        // Each call starts its own thread, and the caller learns of the result only through an
        // empty message with code "what", which carries no data.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole body is buffered in memory, so the cache file is written only after a
                // complete download.
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                // Saved under the admin.browser.example name the prepare methods and copyLocalFile
                // use, so a download replaces the bundled or earlier copy.
                String cachedFileName = CommonUtil.getMD5Str("http://admin.browser.example" + url.substring(url.lastIndexOf('/'))) + ".json";
                try {
                    HttpGet httpGet = new HttpGet(url);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpParams httpParameters = httpClient.getParams();
                    // The connection is given 5 seconds to open and 10 seconds between reads.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    // An error page is no data: it must not replace the cached copy.
                    if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException(httpResponse.getStatusLine().toString());
                    }
                    HttpEntity entity = httpResponse.getEntity();
                    InputStream is = entity.getContent();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                    is.close();
                    try {
                        // MODE_PRIVATE overwrites any existing file, and a write failure is only
                        // printed, so the success message below is still sent.
                        FileOutputStream fos = mContext.openFileOutput(cachedFileName, Context.MODE_PRIVATE);
                        fos.write(outStream.toByteArray());
                        fos.flush();
                        fos.close();
                        outStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // Also sent when the download fails, so the caller can go on with whatever
                    // cached file exists; once, as the return skips the send below.
                    handler.sendEmptyMessage(what);
                    e.printStackTrace();
                    return;
                }
                handler.sendEmptyMessage(what);
            }
        }).start();
    }

    /**
     * @category 准备首页广告栏数据源
     */
    public boolean prepareHomeAd() {

        // isRefresh becomes true only when the file's update_time is newer than the stored one,
        // and isLocalfile stays true unless the "local" check below fails.
        boolean isRefresh = false;
        boolean isLocalfile = true;

        List<CommonInfo> mainpageAdInfos = new ArrayList<CommonInfo>();
        TypedArray adIconTypes = mContext.getResources().obtainTypedArray(R.array.homepage_ad_image);

        // 辨别home_ad文件是否有更新
        JSONObject jsonObject = FileUtils.getJsonObjectByCacheFile(mContext, CommonUtil.getMD5Str("http://admin.browser.example/home_ad.php") + ".json");
        try {
            // Any exception here, such as a missing update_time or a file that could not be read,
            // leaves isRefresh false and the stored time unchanged; with 100 stored and 120 in the
            // file the method returns true, and the next call with the same file returns false.
            long times = jsonObject.getLong("update_time");
            if (Controller.getInstance().getTimesHomepageAd() < times) {
                isRefresh = true;
            }
            // The stored time is overwritten with the file's time even when it is not newer.
            Controller.getInstance().setTimesHomepageAd(times);
        } catch (Exception e) {
        }

        try {
            JSONArray mainpageAdArray = jsonObject.getJSONArray("data");

            // 辨别是否本地文件
            try {
                // Only whether "local" reads as a boolean matters, because its value is ignored,
                // so "local": false still counts as local.
                jsonObject.getBoolean("local");
            } catch (Exception e) {
                isLocalfile = false;
            }

            if (mainpageAdArray.length() > 0) {

                int length = mainpageAdArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject mainpageAd_t = mainpageAdArray.getJSONObject(i);

                    CommonInfo commonInfo = new CommonInfo();
                    commonInfo.setAdUrl(mainpageAd_t.getString("link"));
                    commonInfo.setAdIconUrl(mainpageAd_t.getString("icon"));

                    if (isLocalfile) {
                        // The icon for item i is copied from the i-th entry of the resource array
                        // into the file cache under the item's icon URL; getResourceId gives -1
                        // when i is beyond that array.
                        FileUtils.copyResourceToCache(mContext, commonInfo.getAdIconUrl(), adIconTypes.getResourceId(i, -1), false);
                    }

                    // A JSON error partway through stops the loop, but the items already added are
                    // still published below.
                    mainpageAdInfos.add(commonInfo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        adIconTypes.recycle();
        // The list is published even when it is empty, which replaces any earlier list.
        Controller.getInstance().setMainpageAdInfos(mainpageAdInfos);

        return isRefresh;
    }

    /**
     * @category 准备热榜
     */
    public boolean prepareRecommend() {

        // Follows the same update_time, "local" and icon-copy steps as prepareHomeAd, here for the
        // recommendation header.
        boolean isRefresh = false;
        boolean isLocalfile = true;

        List<BookmarkInfo> mainpageRecommendInfos = new ArrayList<BookmarkInfo>();
        TypedArray recommendIconTypes = mContext.getResources().obtainTypedArray(R.array.homepage_recommend_icons);

        // 辨别home_cate_header文件是否有更新
        JSONObject jsonObject = FileUtils.getJsonObjectByCacheFile(mContext, CommonUtil.getMD5Str("http://admin.browser.example/home_cate_header.php") + ".json");
        try {
            long times = jsonObject.getLong("update_time");
            if (Controller.getInstance().getTimesHomepageRec() < times) {
                isRefresh = true;
            }
            Controller.getInstance().setTimesHomepageRec(times);
        } catch (Exception e) {
        }

        try {
            JSONArray mainpageRecommendArray = jsonObject.getJSONArray("data");

            // 辨别是否本地文件
            try {
                jsonObject.getBoolean("local");
            } catch (Exception e) {
                isLocalfile = false;
            }

            if (mainpageRecommendArray.length() > 0) {

                int length = mainpageRecommendArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject mainpageRecommend_t = mainpageRecommendArray.getJSONObject(i);

                    BookmarkInfo typeApplicationsInfo = new BookmarkInfo();
                    typeApplicationsInfo.setTitle(mainpageRecommend_t.getString("title"));
                    typeApplicationsInfo.setOriginalUrl(mainpageRecommend_t.getString("icon"));
                    try {
                        // One fixed link is swapped for a fixed replacement URL, and a missing
                        // link leaves the URL unset without stopping the loop.
                        if (mainpageRecommend_t.getString("link").equals("http://connect.doome.com/to-lyxc")) {
                            typeApplicationsInfo.setUrl("http://m.ctrip.com/html5/");
                        } else {
                            typeApplicationsInfo.setUrl(mainpageRecommend_t.getString("link"));
                        }
                    } catch (Exception e) {
                    }

                    if (isLocalfile) {
                        FileUtils.copyResourceToCache(mContext, typeApplicationsInfo.getOriginalUrl(), recommendIconTypes.getResourceId(i, -1), false);
                    }

                    mainpageRecommendInfos.add(typeApplicationsInfo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        recommendIconTypes.recycle();

        // The list is published whether or not parsing succeeded.
        Controller.getInstance().setHomepageRecommend(mainpageRecommendInfos);

        return isRefresh;
    }

    /**
     * @category 准备推荐网站
     */
    public boolean prepareClassSite() {

        // Builds two lists that are filled together: categories in classSiteInfos and, at the same
        // index, each category's bookmark list in classSiteDetails.
        boolean isRefresh = false;
        boolean isLocalfile = true;

        List<CommonInfo> classSiteInfos = new ArrayList<CommonInfo>();
        List<List<BookmarkInfo>> classSiteDetails = new ArrayList<List<BookmarkInfo>>();

        // 辨别home_cate_list文件是否有更新
        JSONObject jsonObject = FileUtils.getJsonObjectByCacheFile(mContext, CommonUtil.getMD5Str("http://admin.browser.example/home_cate_list.php") + ".json");

        TypedArray classIconTypes = mContext.getResources().obtainTypedArray(R.array.homepage_cat_icons);
        try {
            long times = jsonObject.getLong("update_time");
            if (Controller.getInstance().getTimesHomepageClass() < times) {
                isRefresh = true;
            }
            Controller.getInstance().setTimesHomepageClass(times);
        } catch (Exception e) {
        }

        try {
            // 辨别是否本地文件
            try {
                // Here the "local" check runs before "data" is read, with the same effect as in
                // the other prepare methods.
                jsonObject.getBoolean("local");
            } catch (Exception e) {
                isLocalfile = false;
            }

            JSONArray classsitesArray = jsonObject.getJSONArray("data");
            if (classsitesArray.length() > 0) {

                int length = classsitesArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject classSites_t = classsitesArray.getJSONObject(i);

                    CommonInfo classSite = new CommonInfo();
                    classSite.setTitle(classSites_t.getString("title"));
                    classSite.setIconlink(classSites_t.getString("icon"));

                    if (isLocalfile) {
                        FileUtils.copyResourceToCache(mContext, classSite.getIconlink(), classIconTypes.getResourceId(i, -1), false);
                    }

                    classSite.setSubtitle(classSites_t.getString("sub_title"));

                    // The category is added before its items are parsed, so an item error leaves
                    // classSiteInfos one entry longer than classSiteDetails.
                    classSiteInfos.add(classSite);

                    List<BookmarkInfo> classSiteDetails_t = new ArrayList<BookmarkInfo>();
                    // Each category's "item" array becomes its bookmark list of title and link
                    // pairs.
                    JSONArray classSiteDetailsArray = classSites_t.getJSONArray("item");
                    int lengthClassSiteDetails = classSiteDetailsArray.length();
                    for (int j = 0; j < lengthClassSiteDetails; j++) {
                        JSONObject classSiteDetails_td = classSiteDetailsArray.getJSONObject(j);

                        BookmarkInfo bookmark = new BookmarkInfo();

                        bookmark.setTitle(classSiteDetails_td.getString("title"));
                        bookmark.setUrl(classSiteDetails_td.getString("link"));
                        classSiteDetails_t.add(bookmark);
                    }

                    classSiteDetails.add(classSiteDetails_t);

                }

                // 常访问数据
                CommonInfo classSite = new CommonInfo();
                classSite.setTitle(mContext.getString(R.string.often_visit_title));
                classSite.setSubtitle("");
                classSite.setIconlink("chinabrowser:often.visit");

                if (isLocalfile) {
                    // This entry always takes the last icon of the resource array, whatever the
                    // number of categories.
                    FileUtils.copyResourceToCache(mContext, classSite.getIconlink(), classIconTypes.getResourceId(classIconTypes.length() - 1, -1), false);
                }
                classSiteInfos.add(classSite);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        classIconTypes.recycle();

        // Both lists are published even if parsing stopped early.
        Controller.getInstance().setHomepageClassSiteP(classSiteInfos);
        Controller.getInstance().setHomepageClassSiteD(classSiteDetails);

        return isRefresh;
    }

    /**
     * @category 准备常用APP推荐
     */
    public boolean prepareBookmark() {

        // Follows the same update_time, "local" and icon-copy steps as prepareHomeAd, here for the
        // app shortcuts.
        boolean isRefresh = false;
        boolean isLocalfile = true;

        List<BookmarkInfo> homepageAppInfos = new ArrayList<BookmarkInfo>();

        // 辨别home_icon_site文件是否有更新
        JSONObject jsonObject = FileUtils.getJsonObjectByCacheFile(mContext, CommonUtil.getMD5Str("http://admin.browser.example/home_icon_site.php") + ".json");

        TypedArray appIconTypes = mContext.getResources().obtainTypedArray(R.array.homepage_application_icons);
        try {
            long times = jsonObject.getLong("update_time");
            if (Controller.getInstance().getTimesHomepageApp() < times) {
                isRefresh = true;
            }
            Controller.getInstance().setTimesHomepageApp(times);
        } catch (Exception e) {
        }

        try {
            JSONArray homepageApplicationsArray = jsonObject.getJSONArray("data");

            // 辨别是否本地文件
            try {
                jsonObject.getBoolean("local");
            } catch (Exception e) {
                isLocalfile = false;
            }

            if (homepageApplicationsArray.length() > 0) {

                int length = homepageApplicationsArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject homepageApplications_t = homepageApplicationsArray.getJSONObject(i);

                    BookmarkInfo typeApplicationsInfo = new BookmarkInfo();

                    typeApplicationsInfo.setTitle(homepageApplications_t.getString("title"));
                    typeApplicationsInfo.setOriginalUrl(homepageApplications_t.getString("icon"));
                    try {
                        // One fixed weather link is swapped for a fixed replacement URL, and a
                        // missing link leaves the URL unset.
                        if (homepageApplications_t.getString("link").equals("http://weather.html5.qq.com/#S440100")) {
                            typeApplicationsInfo.setUrl("http://m.tianqi.com/");
                        } else {
                            typeApplicationsInfo.setUrl(homepageApplications_t.getString("link"));
                        }
                    } catch (Exception e) {
                    }

                    if (isLocalfile) {
                        FileUtils.copyResourceToCache(mContext, typeApplicationsInfo.getOriginalUrl(), appIconTypes.getResourceId(i, -1), false);
                    }
                    homepageAppInfos.add(typeApplicationsInfo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        appIconTypes.recycle();

        // The list is published whether or not parsing succeeded.
        Controller.getInstance().setHomepageAppSite(homepageAppInfos);

        return isRefresh;
    }

    /**
     * @category 准备数据源
     */
    public void preparedData(Handler mHandler) {

        // 准备包含网址的json数据
        prepareHomeAd();
        // The four sections are parsed one after another on the caller's thread, and their refresh
        // flags are not used here.
        prepareRecommend();
        prepareClassSite();
        prepareBookmark();
        // 准备好数据
        mHandler.sendEmptyMessage(HANDLE_PREPAREDDATA);
    }

    public void copyLocalFile() {

        // Seeding runs only until the flag below is saved, and it gives each prepare method a
        // bundled file under the same name that refreshLastData later overwrites.
        if (!Controller.getInstance().getSystemSPF().getShareRefBoolean(ShareReferencesUtil.SPF_SYSTEM_CATE_INIT)) {

            FileUtils.copyRawToCacheFile(mContext, R.raw.launch_img, CommonUtil.getMD5Str("http://admin.browser.example/launch_img.php") + ".json");
            FileUtils.copyRawToCacheFile(mContext, R.raw.home_ad, CommonUtil.getMD5Str("http://admin.browser.example/home_ad.php") + ".json");
            FileUtils.copyRawToCacheFile(mContext, R.raw.home_cate_header, CommonUtil.getMD5Str("http://admin.browser.example/home_cate_header.php") + ".json");
            FileUtils.copyRawToCacheFile(mContext, R.raw.home_cate_list, CommonUtil.getMD5Str("http://admin.browser.example/home_cate_list.php") + ".json");
            FileUtils.copyRawToCacheFile(mContext, R.raw.home_icon_site, CommonUtil.getMD5Str("http://admin.browser.example/home_icon_site.php") + ".json");

            // The flag is saved only after all five files have been copied.
            Controller.getInstance().getSystemSPF().saveShareRefBoolean(ShareReferencesUtil.SPF_SYSTEM_CATE_INIT, true);
        }
    }

}
