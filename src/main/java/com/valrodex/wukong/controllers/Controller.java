/*
 * Keeps one shared object that holds the browser's runtime state: the current activities, the open
 * CustomWebView tabs and their screenshots, three ShareReferencesUtil stores, display modes and
 * window size, home page content lists, sync flags, share options and the download list. Almost
 * every member is a plain getter and setter pair with no checks, so each value is whatever a
 * caller last stored. Lists are returned by reference, so callers change the shared state
 * directly. A few reads depend on earlier setup: getMainPageLayout needs setMainActivity, and
 * getSyncUid and getSyncHash need setSyncSPF, or they throw NullPointerException.
 */
package com.valrodex.wukong.controllers;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.valrodex.wukong.BookmarkHistoryActivity;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.wukong.components.SwipeDismissListView;
import com.valrodex.wukong.download.DownloadItem;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.model.CommonInfo;
import com.valrodex.wukong.utils.ShareReferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局共享的状态信息对象（单例），保存界面、设置、同步、下载等运行时信息。
 * */
public class Controller {

    /**
     * Holder idiom: INSTANCE is built when the JVM first initializes this nested class, which
     * happens on the first getInstance call, so every later call returns that same object without
     * locking.
     */
    private static final class ControllerHolder {
        private static final Controller INSTANCE = new Controller();
    }

    public static Controller getInstance() {
        return ControllerHolder.INSTANCE;
    }

    private boolean isLandscape = false;

    private MainActivity mainActivity;

    private BookmarkHistoryActivity bookmarkHistoryActivity;

    /**
     * Position of the current tab in webViews; no setter checks it against the list size or keeps
     * it in step with currentWebView.
     */
    private int currentWVIndex = 0;

    /**
     * Handed out by reference; setWebViews swaps the whole list, so a list fetched before that
     * call no longer reflects the stored tabs.
     */
    private List<CustomWebView> webViews = new ArrayList<CustomWebView>();

    private CustomWebView currentWebView;

    /**
     * Bitmaps kept in this list stay referenced until a caller removes them or replaces the list.
     */
    private List<Bitmap> takeScreens = new ArrayList<Bitmap>();

    // 系统储存 SharedPreferences
    private ShareReferencesUtil systemSPF;

    /**
     * Store used for browser settings, separate from systemSPF and syncSPF.
     */
    private ShareReferencesUtil browerSPF;

    /**
     * Read by getSyncUid and getSyncHash under the keys "uid" and "hash"; it must be set before
     * either is called.
     */
    private ShareReferencesUtil syncSPF;

    /**
     * Mode flags and screenTurn start at the Java defaults (false and 0) until their setters are
     * called.
     */
    private boolean modeNight;

    private boolean modePicture;

    private boolean modeRecord;

    private int screenTurn;

    private CommonInfo launcherAdInfo;

    private List<CommonInfo> homepageClassSiteP = new ArrayList<CommonInfo>();

    /**
     * Nested list: each outer element is its own list of BookmarkInfo, and the setter replaces the
     * outer list as a whole.
     */
    private List<List<BookmarkInfo>> homepageClassSiteD = new ArrayList<List<BookmarkInfo>>();

    private List<BookmarkInfo> homepageRecommend = new ArrayList<BookmarkInfo>();

    private List<BookmarkInfo> homepageAppSite = new ArrayList<BookmarkInfo>();

    private List<CommonInfo> mainpageAdInfos = new ArrayList<CommonInfo>();

    private boolean editAppSite;

    private boolean syncHomeTabs;

    private boolean syncBookmarks;

    private boolean syncHistorys;

    /**
     * Starts false; only setScanTabs changes it.
     */
    private boolean scanTabs = false;

    private SwipeDismissListView scanListView;

    // 当前屏幕宽高
    private int windowW;

    /**
     * Like windowW, this is 0 until a caller stores the measured size.
     */
    private int windowH;

    // 涂鸦背景
    private Bitmap graffitiBg;

    private String shareContent = "";

    private Bitmap defaultskin;

    private boolean shareWithPic;

    /**
     * The same list is returned by getDownloadList and getmDownloadItems, and addDownloadEvent
     * appends to it.
     */
    private List<DownloadItem> mDownloadItems = new ArrayList<DownloadItem>();

    private NotificationManager notificationManager;

    /**
     * Starts true and changes only through setFirstSync.
     */
    private boolean firstSync = true;

    /**
     * Stays null until setDefaultbrowser is called, so readers must handle null.
     */
    private String defaultbrowser = null;

    /**
     * These four counters start at 0 and are stored exactly as given, with no checks or arithmetic
     * here.
     */
    private long timesHomepageAd;

    private long timesHomepageRec;

    private long timesHomepageClass;

    private long timesHomepageApp;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public BookmarkHistoryActivity getBookmarkHistoryActivity() {
        return bookmarkHistoryActivity;
    }

    public void setBookmarkHistoryActivity(BookmarkHistoryActivity bookmarkHistoryActivity) {
        this.bookmarkHistoryActivity = bookmarkHistoryActivity;
    }

    /** 旧版本标签管理用：主界面的根布局 */
    public RelativeLayout getMainPageLayout() {
        // Looks the view up on every call instead of caching it. It throws NullPointerException if
        // setMainActivity was never called, and ClassCastException if layout_main is not a
        // RelativeLayout.
        return (RelativeLayout) mainActivity.findViewById(R.id.layout_main);
    }

    public List<CustomWebView> getWebViews() {
        return webViews;
    }

    public void setWebViews(List<CustomWebView> webViews) {
        // Stores the caller's list itself, so later changes the caller makes to that list show up
        // here too.
        this.webViews = webViews;
    }

    public CustomWebView getCurrentWebView() {
        return currentWebView;
    }

    public void setCurrentWebView(CustomWebView currentWebView) {
        this.currentWebView = currentWebView;
    }

    public int getCurrentWVIndex() {
        return currentWVIndex;
    }

    public void setCurrentWVIndex(int currentWVIndex) {
        this.currentWVIndex = currentWVIndex;
    }

    public List<Bitmap> getTakeScreens() {
        return takeScreens;
    }

    public void setTakeScreens(List<Bitmap> takeScreens) {
        this.takeScreens = takeScreens;
    }

    /**
     * 系统SharedPreferenceUtil
     */
    public ShareReferencesUtil getSystemSPF() {
        return systemSPF;
    }

    public void setSystemSPF(ShareReferencesUtil systemSPF) {
        this.systemSPF = systemSPF;
    }

    /**
     * 浏览器设置等SharedPreferenceUtil
     */
    public ShareReferencesUtil getBrowerSPF() {
        return browerSPF;
    }

    public void setBrowerSPF(
            ShareReferencesUtil browerSPF) {
        this.browerSPF = browerSPF;
    }

    public ShareReferencesUtil getSyncSPF() {
        return syncSPF;
    }

    public void setSyncSPF(ShareReferencesUtil syncSPF) {
        this.syncSPF = syncSPF;
    }

    public void setModeNight(boolean modeNight) {
        this.modeNight = modeNight;
    }

    public boolean getModeNight() {
        return modeNight;
    }

    public boolean getModePicture() {
        return modePicture;
    }

    public void setModePicture(boolean modePicture) {
        this.modePicture = modePicture;
    }

    public boolean getModeRecord() {
        return modeRecord;
    }

    public void setModeRecord(boolean modeRecord) {
        this.modeRecord = modeRecord;
    }

    public void setScreenTurn(int screenTurn) {
        this.screenTurn = screenTurn;
    }

    public int getScreenTurn() {
        return screenTurn;
    }

    public CommonInfo getLauncherAdInfo() {
        return launcherAdInfo;
    }

    public void setLauncherAdInfo(CommonInfo launcherAdInfo) {
        this.launcherAdInfo = launcherAdInfo;
    }

    public List<CommonInfo> getMainpageAdInfos() {
        return mainpageAdInfos;
    }

    public void setMainpageAdInfos(List<CommonInfo> mainpageAdInfos) {
        this.mainpageAdInfos = mainpageAdInfos;
    }

    public boolean isEditAppSite() {
        return editAppSite;
    }

    public void setEditAppSite(boolean edit) {
        this.editAppSite = edit;
    }

    public List<BookmarkInfo> getHomepageRecommend() {
        return homepageRecommend;
    }

    public void setHomepageRecommend(List<BookmarkInfo> homepageRecommend) {
        this.homepageRecommend = homepageRecommend;
    }

    public List<BookmarkInfo> getHomepageAppSite() {
        return homepageAppSite;
    }

    public void setHomepageAppSite(List<BookmarkInfo> homepageAppSite) {
        this.homepageAppSite = homepageAppSite;
    }

    public List<CommonInfo> getHomepageClassSiteP() {
        return homepageClassSiteP;
    }

    public void setHomepageClassSiteP(List<CommonInfo> homepageClassSiteP) {
        this.homepageClassSiteP = homepageClassSiteP;
    }

    public List<List<BookmarkInfo>> getHomepageClassSiteD() {
        return homepageClassSiteD;
    }

    public void setHomepageClassSiteD(List<List<BookmarkInfo>> homepageClassSiteD) {
        this.homepageClassSiteD = homepageClassSiteD;
    }

    public boolean isSyncHomeTabs() {
        return syncHomeTabs;
    }

    public void setSyncHomeTabs(boolean syncHomeTabs) {
        this.syncHomeTabs = syncHomeTabs;
    }

    public boolean isSyncBookmarks() {
        return syncBookmarks;
    }

    public void setSyncBookmarks(boolean syncBookmarks) {
        this.syncBookmarks = syncBookmarks;
    }

    public boolean isSyncHistorys() {
        return syncHistorys;
    }

    public void setSyncHistorys(boolean syncHistorys) {
        this.syncHistorys = syncHistorys;
    }

    public int getSyncUid() {
        // Goes through getInstance, which is this same object, and throws NullPointerException if
        // syncSPF has not been set.
        return Controller.getInstance().getSyncSPF().getSyncUid("uid");
    }

    public String getSyncHash() {
        // Returns the value stored under "hash" in the sync store. Like getSyncUid, it needs
        // syncSPF set first.
        return Controller.getInstance().getSyncSPF().getShareRefString("hash");
    }

    public boolean isScanTabs() {
        return scanTabs;
    }

    public void setScanTabs(boolean scanTabs) {
        this.scanTabs = scanTabs;
    }

    public SwipeDismissListView getScanListView() {
        return scanListView;
    }

    public void setScanListView(SwipeDismissListView scanListView) {
        this.scanListView = scanListView;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    public int getWindowW() {
        return windowW;
    }

    public void setWindowW(int windowW) {
        this.windowW = windowW;
    }

    public int getWindowH() {
        return windowH;
    }

    public void setWindowH(int windowH) {
        this.windowH = windowH;
    }

    public Bitmap getGraffitiBg() {
        return graffitiBg;
    }

    public void setGraffitiBg(Bitmap graffitiBg) {
        this.graffitiBg = graffitiBg;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public Bitmap getDefaultskin() {
        return defaultskin;
    }

    public void setDefaultskin(Bitmap defaultskin) {
        this.defaultskin = defaultskin;
    }

    public boolean isShareWithPic() {
        return shareWithPic;
    }

    public void setShareWithPic(boolean shareWithPic) {
        this.shareWithPic = shareWithPic;
    }

    public List<DownloadItem> getDownloadList() {
        return mDownloadItems;
    }

    public void addDownloadEvent(DownloadItem item) {
        // Appends to whichever list is current, including one installed through setmDownloadItems.
        // The ArrayList is not synchronized, so adding from several threads at once is not
        // guarded.
        mDownloadItems.add(item);
    }

    public synchronized void clearCompletedDownloads() {
    }

    public List<DownloadItem> getmDownloadItems() {
        return mDownloadItems;
    }

    public void setmDownloadItems(List<DownloadItem> mDownloadItems) {
        // After this call, lists fetched earlier from getDownloadList are no longer the ones that
        // addDownloadEvent appends to.
        this.mDownloadItems = mDownloadItems;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public boolean isFirstSync() {
        return firstSync;
    }

    public void setFirstSync(boolean firstSync) {
        this.firstSync = firstSync;
    }

    public String getDefaultbrowser() {
        return defaultbrowser;
    }

    public void setDefaultbrowser(String defaultbrowser) {
        this.defaultbrowser = defaultbrowser;
    }

    public long getTimesHomepageAd() {
        return timesHomepageAd;
    }

    public void setTimesHomepageAd(long timesHomepageAd) {
        this.timesHomepageAd = timesHomepageAd;
    }

    public long getTimesHomepageRec() {
        return timesHomepageRec;
    }

    public void setTimesHomepageRec(long timesHomepageRec) {
        this.timesHomepageRec = timesHomepageRec;
    }

    public long getTimesHomepageClass() {
        return timesHomepageClass;
    }

    public void setTimesHomepageClass(long timesHomepageClass) {
        this.timesHomepageClass = timesHomepageClass;
    }

    public long getTimesHomepageApp() {
        return timesHomepageApp;
    }

    public void setTimesHomepageApp(long timesHomepageApp) {
        this.timesHomepageApp = timesHomepageApp;
    }

}
