/*
 * Runs the browser's main screen. The screen has a pager of three home pages, a set of tabbed
 * CustomWebViews, a top bar with normal, URL-input and search modes, and a bottom bar with a paged
 * menu. Tabs live in the Controller singleton's webview list, next to a screenshot list that each
 * tab-creating method grows by one slot, and most actions end in resetViewByWebState, which
 * recomputes the buttons from the current tab. onCreate must run initAPP, then buildComponents,
 * then autoTodo, because each step uses objects made by the one before. Background threads hand
 * their results to Handlers created on the main thread, and the back key unwinds open modes in a
 * fixed order of priority.
 */
package com.valrodex.wukong;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valrodex.wukong.adapter.MainVpAdapter;
import com.valrodex.wukong.adapter.MenuPagesAdapter;
import com.valrodex.wukong.components.CustomScrollView;
import com.valrodex.wukong.components.CustomViewPager;
import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.wukong.components.CustomWebViewClient;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.DownloadActivity;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.OftenVisitProvider;
import com.valrodex.wukong.provider.ThemePreferenceProvider;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.uihelper.DialogBrightness;
import com.valrodex.wukong.uihelper.DialogCustom;
import com.valrodex.wukong.uihelper.DialogDownloadName;
import com.valrodex.wukong.uihelper.DialogDownloadPrompt;
import com.valrodex.wukong.uihelper.DialogEngineSel;
import com.valrodex.wukong.uihelper.DialogExit;
import com.valrodex.wukong.uihelper.DialogFavorite;
import com.valrodex.wukong.uihelper.DialogFontSize;
import com.valrodex.wukong.uihelper.DialogTurnScreen;
import com.valrodex.wukong.uihelper.DialogUpdateConfirm;
import com.valrodex.wukong.uihelper.HelpHomepageApp;
import com.valrodex.wukong.uihelper.HelpHomepageMain;
import com.valrodex.wukong.uihelper.HelpHomepageNews;
import com.valrodex.wukong.uihelper.HelpMoreTabs;
import com.valrodex.wukong.utils.AppDataUtils;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.DebugLog;
import com.valrodex.wukong.utils.DialogShare;
import com.valrodex.wukong.utils.FileCache;
import com.valrodex.wukong.utils.FileUtils;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.utils.ScreenBrightnessUtil;
import com.valrodex.wukong.utils.StringUtil;
import com.ercode.app.ErcodeScanResultActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 应用首页，分为上下工具栏和中间内容部分
 * 
 */
@SuppressLint({ "Override", "CutPasteId", "HandlerLeak", "InflateParams" })
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MainActivity extends BaseActivity implements View.OnClickListener {
	// Used both as the log tag and as the page name reported to MobclickAgent in onResume and
	// onPause.
	private final String TAG = "MainActivity";
	private static final int HOMEPAGE_DEFAULT_INDEX = 0;
	// Request codes passed to startActivityForResult. Only REQUEST_BOOKMARKHISTORY and
	// REQUEST_ERCODESCANRESULT are matched in onActivityResult, so results for the other codes are
	// ignored there.
	public static final int REQUEST_BOOKMARKHISTORY = 0;
	public static final int REQUEST_ERCODESCANRESULT = 1;
	public static final int REQUEST_PREFERENCE = 2;
	public static final int REQUEST_SYNC_LOGIN = 8;
	// Message code that mHandlerJpush treats as "send these tags to JPush again", with the tag set
	// carried in msg.obj.
	private static final int MSG_SET_TAGS = 1001;
	/** 截图的宽高 */
	private static final int THUMB_SIZE = 150;
	/** 分享方式， 涂鸦与编辑 */
	public static final int METHOD_GRAFFITI = 0;
	// Both method values are passed to takeScreenAndDoByMethod: METHOD_GRAFFITI opens
	// GraffitiActivity on the screenshot, and METHOD_SHAREEDIT opens the share dialog.
	public static final int METHOD_SHAREEDIT = 1;
	/** 更新应用，自动检测 */
	private boolean autoCheck = true;
	/** 首页：导航页，新闻页，应用页 */
	public CustomViewPager mVpHomePage;
	// Row of dot indicators under the home pager, one ImageView per page, filled in buildHomePage.
	private LinearLayout mHpPointLayout;
	private ImageView[] mHpPointImgs;
	// Index of the home page whose dot is currently disabled; onPageSelected moves the disabled
	// state from this index to the new page.
	private int mHpCurrPage = 0;
	/** 菜单 */
	public static final int mMenuPage = 3;
	// Bottom menu pager; its pages are rebuilt by re-setting mMenuAdapter on every display and
	// rotation.
	public CustomViewPager mVPMenu;
	public RelativeLayout mMenuLayout;
	public Button mMenuBtnHint;
	private MenuPagesAdapter mMenuAdapter;
	private LinearLayout mMenuPointLayout;
	private ImageView[] mMenuPointImgs;
	// Index of the menu dot currently disabled; reset to 0 each time the menu opens, so the menu
	// always starts on its first page.
	private int mMenuCurrPage = 0;
	/** 设置改变接收器 */
	private preferenceChangeReceiver mPreferenceChangeReceiver = null;
	// Ensures the receiver is registered once in onResume and unregistered once in onDestroy;
	// without it, every resume would register the same receiver again.
	private boolean mReceiverRegistered = false;
	/** The app's own signature permission (manifest): its receivers take broadcasts only from this app */
	public static final String RECEIVER_PERMISSION = "com.valrodex.wukong.permission.BROADCAST";
	/** bundle参数传递键值 */
	public static final String RECEIVER_OTHERACTIVITY = "com.chinabrowser.otheractivity";
	// Action used to ask this screen to close a tab; handled first in preferenceChangeReceiver.
	public static final String RECEIVER_TABSMANAGER = "com.valrodex.receiver.tabsmanager.listener";
	// RECEIVER_EXTRA carries which command a RECEIVER_OTHERACTIVITY broadcast holds, and
	// RECEIVER_KEY carries the URL for the open-in-new-tab command.
	public static final String RECEIVER_EXTRA = "receive_extra";
	public static final String RECEIVER_KEY = "receive_key";
	public static final String RECEIVER_KEY_DOWNLOADLINK = "receive_key_downloadlink";
	public static final String RECEIVER_KEY_DOWNLOADNAME = "receive_key_downloadname";
	/** bundle参数传递标志位 */
	public static final String RECEIVER_EXTRA_WEBVIEW_CHANGE = "receive_extra_webview_change";
	// Value of RECEIVER_EXTRA that opens RECEIVER_KEY's URL in a new foreground tab through
	// onCreateWebview.
	public static final String RECEIVER_EXTRA_OPENWEBVIEW_BYNEW = "receive_extra_openwebview_inbackground";
	// Value of RECEIVER_EXTRA that reapplies the wallpaper and the saved brightness through
	// helperTheme(true).
	public static final String RECEIVER_EXTRA_RESET_THEME_SKIN = "receive_extra_reset_theme_skin";
	// Value of RECEIVER_EXTRA that starts a download from the link and name extras through
	// dialogDownloadName.
	public static final String RECEIVER_EXTRA_UPDATE_APP = "receive_extra_update_app";
	/** 主视图 */
	private RelativeLayout layoutMain;
	// Shows Controller's default skin bitmap; refreshed by helperTheme.
	private ImageView mWallPaper;
	// Holds the single webview being displayed; onTurnUrl, onSelectedTab and onCreateWebview
	// replace its only child.
	private LinearLayout layoutWebViews;
	// Page-load progress bar, shown only for the current tab while it is visible and below 100
	// percent.
	private ProgressBar webviewProgressBar;
	/** 网页长按相关 */
	private WebViewLongClickedListener wvLongClickEvent;
	// One shared dialog used by every webview's long-press handler; mode 0 is for links and mode 1
	// for images.
	private DialogCustom wvLongClickDialog;
	/** 状态和导航栏 */
	private LinearLayout mTopbarLeftH, mTopbarRightH, mTopbar, mTopbarHide,
			mBottombarHide;
	// Small handle shown while the bars are hidden in fullscreen; tapping it brings the bars back.
	private ImageView mIvShowBar;
	/** 首页：导航页，新闻页，应用页 */
	private ViewFlipper mViewFlipperMain, mBottombar;
	// Kept as fields because helpHomepageMain and helpHomepageApp are built on these inflated page
	// views.
	private View mViewHPMain, mViewHPApp;
	// Scroll view of the first home page, handed to HelpHomepageMain.
	private CustomScrollView mMaoDianScrollView;
	/** 查找 */
	private LinearLayout layoutFind;
	private Button mBtnFindCancel, mBtnFindPre, mBtnFindNext;
	// Typing here calls doFind on every change, so the matches update while the user types.
	private EditText mEdtFind;
	/** 账号栏：账号栏，导航栏 */
	private LinearLayout layoutTBLeft, layoutTBRight, btnTBEngine;
	// The two top-bar input fields; only one is visible at a time, depending on showTopInput or
	// showTopSearch.
	private EditText edtTBSearch, edtTBUrl;
	private ImageView btnTBErcode, btnTBFavirite, imgTBEngine, btnTBLogin;
	// btnTBCancel's label doubles as its action: the cancel text leaves the input mode, and the go
	// or search text submits.
	private Button btnEditCancel, btnTBUrl, btnTBSearch, btnTBCancel;
	/** 账号栏：各个模块 */
	private RadioButton btnTBWebpage, btnTBNews, btnTBFiction, btnTBShopping, btnTBSong,
			btnTBVideo;
	/** 导航栏 */
	private ImageButton btnBBGoBack, btnBBGoBackH, btnBBGoForward, btnBBGoForwardH, btnBBMenu,
			btnBBMenuH, btnBBTabs, btnBBTabsH, btnBBHome, btnBBHomeH;
	// Tab-count badges on the portrait and landscape bars; they are kept in step by every method
	// that adds or selects tabs.
	private TextView tvTabsNum, tvTabsNumH;
	/** 引擎搜索 */
	private RelativeLayout layoutSearchWebsite, layoutSearchEngine;
	// Close buttons of the two suggestion layers; both dismiss dialogEngineSel.
	private Button btnCloseWebsiteSel, btnCloseEngineSel;
	/** 扫描栏 */
	private RelativeLayout layoutScanTabsParent;
	// Tab overview panel; it holds Controller's scan list view and slides in through
	// responseScanTabs.
	private LinearLayout layoutScanTabs, layoutScanTabsBottom;
	private ImageView btnScanBack, btnScanCreated;
	/** 整理，应用，查找，菜单分享，按钮控制，引擎选择控制 */
	private boolean showTopInput, showTopSearch, showBottomMenu;
	// Index 0 to 5 of the selected category radio button; it is saved as "choice_classindex" and
	// picks which saved engine is used.
	private int markTBAbove = 0;
	// Home page selected when the views are first built; 0 is the first of the three home pages.
	private int markVPIndex = 0;
	// curEngineLink is the prefix put in front of search words, curEngineWord mirrors the search
	// field, and curUrl mirrors the URL field.
	private String curEngineLink = "", curEngineWord = "", curUrl = "";
	// Tracks whether the engine popup is open, so the engine button can toggle it.
	private boolean showEngineSel;
	// True while the find bar is visible; the back key checks it to close the find bar before
	// anything below it in priority.
	private boolean showFindView = false;
	/** 全屏、ercode和收藏历史记录 */
	private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	// True while a page's fullscreen custom view is shown; the back key checks it before
	// navigating the webview.
	private boolean mFullScreen = false;
	// The custom view currently held in mFullscreenContainer, or null; a non-null value makes
	// onShowCustomView refuse a second view.
	private View mCustomView = null;
	private FrameLayout mFullscreenContainer;
	// Callback to tell the page that its custom view has been hidden; called from both
	// onHideCustomView and the back-key path.
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	// Item last long-pressed on the home page, set by responseLongClickOpen and read by the three
	// popup buttons.
	private BookmarkInfo longClickInfo;
	private PopupWindow longClickPopupOpen;
	private Button popupOpenByBack, popupOpenByNew, popupRemoveOften;
	// Popup holding the rotation-lock button; handlerLockScreen shows it when the device turns and
	// hides it after three seconds.
	private PopupWindow mPopupScreenLock;
	private ImageButton mBtScreenLock;
	/** 对话框：退出，字体大小，亮度，转屏，下载，更新 */
	private DialogExit dialogExit;
	// Public so that other classes can reach these dialogs through the activity.
	public DialogFontSize dialogFontSize;
	private DialogBrightness dialogBrightness;
	private DialogTurnScreen dialogTurnscreen;
	public DialogDownloadName dialogDownloadName;
	// Dialog offering a newer version; shown from mHandlerUpdate when the server's versionCode is
	// higher.
	private DialogUpdateConfirm dialogUpdate;
	/** 菜单相关 */
	boolean mFeedback;
	// Share dialog whose buttons are routed back into eventTouch, where the btn_share_* cases call
	// shareByType.
	private DialogShare mDialogShareMethod;
	private DialogEngineSel dialogEngineSel;
	private DialogFavorite dialogFavorite;
	private HelpMoreTabs helpMoreTabs;
	private HelpHomepageMain helpHomepageMain;
	private HelpHomepageNews helpHomepageNews;
	private HelpHomepageApp helpHomepageApp;
	// Bookmark and history store shared with the exit dialog, the favorite popup and the app page.
	private BookmarksDao mBookmarksDao;
	/** 菜单 */
	private ThemePreferenceProvider themeProvider;
	// Download prompt, shown 1.5 seconds after initAPP.
	private DialogDownloadPrompt dialogDownloadPrompt;
	/** 旋转屏参数，整个借口基本以系统设置为准，同时提供手动转屏锁定功能 */
	private MyOrientationDetector turnScreenDetector;
	// Last snapped device angle (0, 90, 180 or 270); the lock popup appears only when this value
	// changes.
	private int turnDirection;
	public static int mHour = -1;
	/** 旧版本界面用：当前主界面、同步中的条数 */
	public static MainActivity INSTANCE;
	// Public counter kept on the shared INSTANCE for other screens to read or set.
	public int syncNum;
	/** 应用内后台定时刷新数据 */
	private Timer mRefreshIntervalTimer;
	/** 初始化数据*/
	private AppDataUtils mInitUtils;
	/** 广告 */
	boolean mEnableShowAd = true;
	// Set in onDestroy; the interstitial ad's onAdLoaded checks it so an ad is not shown on a
	// destroyed screen.
	boolean isFinished;
	
	/**
	 * 更新appJpush标签别名设置回调
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
		// Result code 0 needs no action. On 6002 the same tags are retried 60 000 ms later through
		// mHandlerJpush, but only if the network is up. Any other code is dropped.
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0:
				// 无操作，标签别名添加成功
				break;
			case 6002:
				if(NetAccessUtil.isNetAccessEnable(getApplicationContext())){
					mHandlerJpush.sendMessageDelayed(mHandlerJpush.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);	
				}
				break;
			default:
				break;
			}
		}
	};
	/** 更新App Jpush标签别名设置 */
	private final Handler mHandlerJpush = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread; MSG_SET_TAGS resends the tags with a null alias and the
			// same callback, so a 6002 result keeps retrying once a minute while the network stays
			// up.
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_TAGS:
				JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj, 
						mTagsCallback);
				break;
			default:
				break;
			}
		}
	};
	/** 菜单 */
	public Handler mHandlerPreparetData = new Handler() {
		// Completion callback for AppDataUtils.preparedData in onCreate; any message reloads all
		// three data-driven sections of the first home page.
		public void handleMessage(Message msg) {
			helpHomepageMain.reloadRecommend();
			helpHomepageMain.reloadClassSites();
			helpHomepageMain.reloadOftenRecordList();
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the Controller and INSTANCE are set before anything else, so helpers
		// built below can reach this activity through them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Controller.getInstance().setMainActivity(this);
		INSTANCE = this;
		ShareSDK.initSDK(this);
		ShareSDK.setConnTimeout(5000);
		ShareSDK.setReadTimeout(10000);
		// initAPP must run first, because buildComponents adds mFullscreenContainer to the layout
		// and buildOther calls choiceEngineClass, which uses dialogEngineSel; both are created in
		// initAPP.
		initAPP();
		buildComponents();
		// autoTodo runs after the views exist, because it may call onTurnUrl, which needs
		// layoutWebViews and the first tab made in buildOther.
		autoTodo();
		// If any of the four cached home-page lists is empty, all home data is fetched again;
		// mHandlerPreparetData reloads the sections when the fetch finishes.
		if(Controller.getInstance().getMainpageAdInfos().size() <= 0 
				|| Controller.getInstance().getHomepageRecommend().size() <= 0
				|| Controller.getInstance().getHomepageClassSiteP().size() <= 0
				|| Controller.getInstance().getHomepageAppSite().size() <= 0){
			new AppDataUtils(this).preparedData(mHandlerPreparetData);
		}
	}
	
	// Shows the launcher ad layer and requests an interstitial ad. The layer is hidden when the ad
	// closes or fails to load, or when the ad is shown. A 15-second timer hides a layer that is
	// still visible and clears mEnableShowAd, so an ad that arrives later is never shown.
	private void showSplashAd(){
		final RelativeLayout mAdsParent = (RelativeLayout)findViewById(R.id.launcher_adsLayout);
		mAdsParent.setOnClickListener(this);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				RelativeLayout mAdsParent = (RelativeLayout)findViewById(R.id.launcher_adsLayout);
				// The timer acts only if the layer is still visible; if the ad already closed or
				// failed, the layer is gone and mEnableShowAd stays true.
				if(mAdsParent.getVisibility() == View.VISIBLE){
					mAdsParent.setVisibility(View.GONE);
					mEnableShowAd = false;
				}
			}
		}, 15000);
		// Final, so that onAdLoaded inside the listener can check isLoaded and call show on this
		// same instance.
		final InterstitialAd interstitialAd = new InterstitialAd(MainActivity.this);
		interstitialAd.setAdUnitId(getString(R.string.admob_inter));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				DebugLog.e(TAG, "onAdClosed");
				mAdsParent.setVisibility(View.GONE);
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				System.out.println();
				DebugLog.e(TAG, "onAdFailedToLoad：" + errorCode);
				mAdsParent.setVisibility(View.GONE);
			}
			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				DebugLog.e(TAG, "onAdLeftApplication");
			}
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				DebugLog.e(TAG, "onAdLoaded");
				// The ad is shown only if all three hold: the 15-second timer has not fired, the
				// activity is not destroyed, and the ad reports itself loaded.
				if(mEnableShowAd){
					if(!isFinished){
						if (interstitialAd.isLoaded()) {
							interstitialAd.show();
							// The layer is hidden 250 ms after show, so the interstitial is on
							// screen before the layer underneath disappears.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									mAdsParent.setVisibility(View.GONE);
								}
							}, 250);
						}
					}
				}
			}
			@Override
			public void onAdOpened() {
				super.onAdOpened();
				DebugLog.e(TAG, "onAdOpened");
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * 初始化应用，全局对象
	 */
	private void initAPP() {
		// 设置默认浏览器
		Controller.getInstance().setDefaultbrowser(CommonUtil.getDefaultPackageName(MainActivity.this));
		// Created here but registered only in onResume, guarded by mReceiverRegistered.
		mPreferenceChangeReceiver = new preferenceChangeReceiver();
		turnScreenDetector = new MyOrientationDetector(this);
		mInitUtils = new AppDataUtils(this);
		mBookmarksDao = new BookmarksDao(this);
		// refreshInterval schedules its first tick after 60 s, so startRefreshInterval is also
		// called at once to fetch home data without that wait; both need mInitUtils, created just
		// above.
		refreshInterval();
		startRefreshInterval();
		wvLongClickEvent = new WebViewLongClickedListener();
		wvLongClickDialog = new DialogCustom(this, R.style.StyleCommonDialogThemeTransparent);
		dialogExit = new DialogExit(this, R.style.StyleCommonDialogTheme, mBookmarksDao);
		dialogFontSize = new DialogFontSize(this, R.style.StyleCommonDialogTheme);
		dialogBrightness = new DialogBrightness(this, R.style.StyleCommonDialogTheme);
		dialogTurnscreen = new DialogTurnScreen(this, R.style.StyleCommonDialogTheme);
		dialogDownloadName = new DialogDownloadName(this, R.style.StyleCommonDialogTheme);
		dialogUpdate = new DialogUpdateConfirm(this, R.style.StyleCommonDialogTheme);
		dialogDownloadPrompt = new DialogDownloadPrompt(this, R.style.StyleCommonDialogTheme);
		// The download prompt is shown 1500 ms after start-up rather than during onCreate.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialogDownloadPrompt.prepareUIAndShow();
			}
		}, 1500);
		// Share buttons call eventTouch, the same dispatcher as onClick, so all clicks go through
		// one switch.
		mDialogShareMethod = new DialogShare(this, R.style.StyleCommonDialogThemeTransparent, 
				new DialogShare.OnEventTouchListener() {
					@Override
					public void onClick(View view) {
						eventTouch(view);
					}
				});
		// The engine popup is a fixed-width dropdown whose height wraps its content.
		dialogEngineSel = new DialogEngineSel(this,
				getLayoutInflater().inflate(R.layout.search_engine_layout, null),
				(int) getResources().getDimension(R.dimen.w_sel_engine),
				LayoutParams.WRAP_CONTENT);
		CommonUtil.fixPopupWindow(dialogEngineSel);
		helpMoreTabs = new HelpMoreTabs(this, windowW, windowH);
		themeProvider = new ThemePreferenceProvider(this);
		// Initial search prefix from preferences; later replaced by setEngineIconAndLink whenever
		// an engine is chosen.
		curEngineLink = Controller.getInstance().getBrowerSPF().getClassEngine("choice_engine");
		// Black container for fullscreen video, hidden until onShowCustomView; buildComponents
		// adds it to layoutMain, covering the whole screen.
		mFullscreenContainer = new FrameLayout(MainActivity.this);
		mFullscreenContainer.setBackgroundColor(Color.BLACK);
		mFullscreenContainer.setVisibility(View.GONE);
	}

	/**
	 * 创建各个视图和控件
	 */
	private void buildComponents() {
		// Each build step below only finds and wires views; the data for them comes from the
		// Controller and the helpers.
		layoutMain = (RelativeLayout) findViewById(R.id.layout_main);
		mWallPaper = (ImageView) findViewById(R.id.mainpage_wallpaper_imageview);
		// Added after the layout is inflated, so it sits above the existing children;
		// onShowCustomView also calls bringToFront.
		layoutMain.addView(mFullscreenContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT));
		mIvShowBar = (ImageView) findViewById(R.id.mainpage_iv_showbar);
		mTopbar = (LinearLayout) findViewById(R.id.mainpage_topbar_contain);
		mBottombar = (ViewFlipper) findViewById(R.id.mainpage_bottom_viewflipper);
		mTopbarLeftH = (LinearLayout) findViewById(R.id.mainpage_bottombar_left_h);
		mTopbarRightH = (LinearLayout) findViewById(R.id.mainpage_bottombar_right_h);
		mTopbarHide = (LinearLayout) findViewById(R.id.mainpage_topbar_contain_visible);
		mBottombarHide = (LinearLayout) findViewById(R.id.mainpage_bottombar_contain_visible);
		mIvShowBar.setOnClickListener(this);
		btnEditCancel = (Button) findViewById(R.id.btn_app_editcancel);
		btnEditCancel.setOnClickListener(this);
		// 查找
		layoutFind = (LinearLayout) findViewById(R.id.layout_wordfind);
		mBtnFindCancel = (Button) findViewById(R.id.wordfind_bt_cancel);
		mBtnFindPre = (Button) findViewById(R.id.wordfind_bt_previous);
		mBtnFindNext = (Button) findViewById(R.id.wordfind_bt_next);
		mEdtFind = (EditText) findViewById(R.id.wordfind_edt_keyword);
		mBtnFindCancel.setOnClickListener(this);
		mBtnFindPre.setOnClickListener(this);
		mBtnFindNext.setOnClickListener(this);
		mEdtFind.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				doFind();
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void afterTextChanged(Editable s) {}
		});
		// Order matters: buildHomePage makes helpHomepageMain and layoutWebViews, buildToolbar
		// makes the buttons and badges, and buildOther then creates the first tab, whose setup
		// touches all of them.
		buildHomePage();
		buildToolbar();
		buildBottomMenu();
		buildOther();
		// 切换到对应salf
		mVpHomePage.setCurrentItem(markVPIndex);
		// 加载保存主题
		helperTheme(false);
		// 横屏，状态切换
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// onConfigurationChanged does not run at launch, so a landscape start applies the
			// landscape bar and home-page layout here.
			isLandscape = true;
			resetBarUIByConfigChanged();
			helpHomepageMain.resetByOrientation(isLandscape);
		}
		// 默认全屏
		if (Controller.getInstance().getSystemSPF().getShareRefBoolean("app_fullscreen")) {
			mTopbar.setVisibility(View.GONE);
			mTopbarHide.setVisibility(View.GONE);
			mBottombar.setVisibility(View.GONE);
			mBottombarHide.setVisibility(View.GONE);
			mIvShowBar.setVisibility(View.VISIBLE);
		}
	}
	
	// Handles the launch intent. A non-blank "url" extra loads in the current tab; a blank one
	// does nothing. A data URI replaces the current webview before loading. With neither, an
	// automatic update check runs when more than 7 days (86400000 * 7 = 604 800 000 ms) have
	// passed since the saved check time.
	private void autoTodo(){
		Intent intent = getIntent();
		if(intent.getStringExtra("url") != null){
			if(intent.getStringExtra("url").trim().length() > 0){
				onTurnUrl(intent.getStringExtra("url"), false);
			}
		} else if(intent.getData() != null){
			// create is true here, so onTurnUrl swaps in a fresh webview at the current tab's
			// index before loading the external link.
			onTurnUrl(intent.getDataString(), true);
		} else {
			// The new check time is saved before the network test, so a launch without network
			// still postpones the next automatic check by a week.
			if(System.currentTimeMillis() - Controller.getInstance().getSystemSPF().
					getShareRefLong("update_checkdate_interval") > 86400000 * 7){ // default: 7天
				Controller.getInstance().getSystemSPF().
				saveShareRefLong("update_checkdate_interval", System.currentTimeMillis());
				if (NetAccessUtil.isNetAccessEnable(this)){
					autoCheck = true;
					// autoCheck is true, so mHandlerUpdate stays silent unless a newer version is
					// found; the constructor of doCheckUpdate starts its own thread.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							new doCheckUpdate();
						}
					}, 2000);
				}
			}
		}
	}
	
	/**
	 * 创建首页
	 */
	private void buildHomePage() {
		// mViewFlipperMain shows child 0 for the home pager and child 1 for the webview container.
		mViewFlipperMain = (ViewFlipper) findViewById(R.id.mainpage_centercontent_viewflipper);
		mVpHomePage = (CustomViewPager) findViewById(R.id.mainpage_centercontent_viewpage);
		// A limit of 2 on each side keeps all three home pages alive, so their helpers' views are
		// never destroyed by paging.
		mVpHomePage.setOffscreenPageLimit(2);
		mVpHomePage.setScrollDurationFactor(1.6);
		// 首页1，2，3
		mViewHPMain = getLayoutInflater().inflate(R.layout.mainpage_layout_0, null);
		View viewNews = getLayoutInflater().inflate(R.layout.mainpage_layout_1, null);
		mViewHPApp = getLayoutInflater().inflate(R.layout.mainpage_layout_2, null);
		// List order sets the page indexes: 0 main, 1 news, 2 apps.
		List<View> views = new ArrayList<View>();
		views.add(mViewHPMain);
		views.add(viewNews);
		views.add(mViewHPApp);
		mVpHomePage.setAdapter(new MainVpAdapter(this, views));
		// 首页1主界面
		mMaoDianScrollView = (CustomScrollView) mViewHPMain.findViewById(R.id.homepage_main_scrollview);
		helpHomepageMain = new HelpHomepageMain(this, mViewHPMain, mMaoDianScrollView, 
				isLandscape);
		// 首页2新闻页，首页3应用页
		helpHomepageNews = new HelpHomepageNews(this, viewNews);
		helpHomepageApp = new HelpHomepageApp(this, mViewHPApp, mBookmarksDao);
		// 网页容器和加载进度条
		layoutWebViews = (LinearLayout) findViewById(R.id.mainpage_centercontent_webviews);
		webviewProgressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
		// 首页底部圆点
		mHpPointLayout = (LinearLayout) findViewById(R.id.mainpage_centercontent_viewpage_pointlayout);
		mHpPointLayout.removeAllViews();
		// One dot per page; the selected page's dot is the one with setEnabled(false).
		mHpPointImgs = new ImageView[views.size()];
		int len = views.size();
		for (int i = 0; i < len; i++) {
			ImageView point = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources()
					.getDimension(R.dimen.bannerpoint_height),
					(int) getResources().getDimension(R.dimen.bannerpoint_height));
			int padding = (int) getResources().getDimension(R.dimen.bannerpoint_padding);
			point.setPadding(padding, padding, padding, padding);
			point.setClickable(true);
			point.setScaleType(ImageView.ScaleType.FIT_CENTER);
			point.setImageResource(R.drawable.banner_point_selector);
			point.setLayoutParams(params);
			mHpPointLayout.addView(point);
			mHpPointImgs[i] = point;
		}
		// Marks the first page's dot as selected, since mHpCurrPage starts at 0.
		if (views.size() > 0) {
			mHpPointImgs[mHpCurrPage].setEnabled(false);
		}
		mVpHomePage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Out-of-range positions and reselecting the same page are ignored. Moving from
				// page 0 to page 2 disables dot 2, re-enables dot 0 and stores 2.
				if (position < 0 || position > mHpPointImgs.length - 1 || mHpCurrPage == position) {
					return;
				}
				mHpPointImgs[position].setEnabled(false);
				mHpPointImgs[mHpCurrPage].setEnabled(true);
				mHpCurrPage = position;
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		mVpHomePage.setBottomPoint(mHpPointLayout);
	}

	private void buildOther() {
		// 引擎搜索
		layoutSearchWebsite = (RelativeLayout) findViewById(R.id.mainpage_search_website_ercode);
		btnCloseWebsiteSel = (Button) findViewById(R.id.mainpage_search_website_closebtn);
		layoutSearchEngine = (RelativeLayout) findViewById(R.id.mainpage_search_engine);
		btnCloseEngineSel = (Button) findViewById(R.id.mainpage_search_engine_closebtn);
		btnCloseWebsiteSel.setOnClickListener(this);
		btnCloseEngineSel.setOnClickListener(this);
		// 扫描
		layoutScanTabsParent = (RelativeLayout) findViewById(R.id.scantabs_layout_parent);
		layoutScanTabs = (LinearLayout) findViewById(R.id.scantabs_layout);
		layoutScanTabsBottom = (LinearLayout) findViewById(R.id.scantabs_bottom);
		btnScanBack = (ImageView) findViewById(R.id.scantabs_bottom_bt_back);
		btnScanCreated = (ImageView) findViewById(R.id.scantabs_bottom_bt_created);
		btnScanBack.setOnClickListener(this);
		btnScanCreated.setOnClickListener(this);
		// A blank first tab is created only when the Controller holds no webviews, so
		// getCurrentWebView has a value for resetViewByWebState and every later call.
		if (Controller.getInstance().getWebViews().size() == 0) {
			onCreateWebview(null);
		}
		layoutScanTabs.removeAllViews();
		// The tab overview content is a list view owned by the Controller; this panel only hosts
		// it.
		layoutScanTabs.addView(Controller.getInstance().getScanListView());
		resetViewByWebState();
		// 首页topabove保存生效
		markTBAbove = Controller.getInstance().getBrowerSPF().getShareRefInt("choice_classindex");
		choiceEngineClass(markTBAbove);
		// Checks the radio button matching the saved index; a value outside 0 to 5 leaves every
		// button unchecked.
		switch (markTBAbove) {
		case 0:
			btnTBWebpage.setChecked(true);
			break;
		case 1:
			btnTBNews.setChecked(true);
			break;
		case 2:
			btnTBFiction.setChecked(true);
			break;
		case 3:
			btnTBShopping.setChecked(true);
			break;
		case 4:
			btnTBSong.setChecked(true);
			break;
		case 5:
			btnTBVideo.setChecked(true);
			break;
		}
		// 收藏
		dialogFavorite = new DialogFavorite(this,
				getLayoutInflater().inflate(R.layout.dialog_favorite_method, null),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, mBookmarksDao);
		// 首页快捷
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_longclick_mainpage, null);
		longClickPopupOpen = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		longClickPopupOpen.setOutsideTouchable(true);
		longClickPopupOpen.setFocusable(true);
		// A non-null background together with outside-touchable and focusable lets a tap outside
		// the popup dismiss it.
		longClickPopupOpen.setBackgroundDrawable(new BitmapDrawable());
		popupOpenByBack = (Button) view.findViewById(R.id.dialog_longclick_mainpage_openbyback);
		popupOpenByNew = (Button) view.findViewById(R.id.dialog_longclick_mainpage_openbynew);
		popupRemoveOften = (Button) view.findViewById(R.id.dialog_longclick_mainpage_remove_often);
		popupOpenByBack.setOnClickListener(this);
		popupOpenByNew.setOnClickListener(this);
		popupRemoveOften.setOnClickListener(this);
		// 转屏锁定
		view = LayoutInflater.from(this).inflate(R.layout.dialog_screen_lock, null);
		mPopupScreenLock = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The lock popup ignores outside taps and is dismissed only by the three-second timer in
		// handlerLockScreen.
		mPopupScreenLock.setOutsideTouchable(false);
		mBtScreenLock = (ImageButton) view.findViewById(R.id.dialog_screenlock_bt);
		mBtScreenLock.setOnClickListener(this);
	}

	/**
	 * 创建工具栏
	 */
	private void buildToolbar() {
		// Left and right toolbar groups; in landscape they are slid away by the input modes and
		// restored by resetUIByTurnBack.
		layoutTBLeft = (LinearLayout) findViewById(R.id.mainpage_bottombar_left);
		layoutTBRight = (LinearLayout) findViewById(R.id.mainpage_bottombar_right);
		edtTBSearch = (EditText) findViewById(R.id.maintopbar_edt_search);
		btnTBEngine = (LinearLayout) findViewById(R.id.maintopbar_btn_engine);
		imgTBEngine = (ImageView) findViewById(R.id.maintopbar_img_engine);
		edtTBUrl = (EditText) findViewById(R.id.maintopbar_edt_url);
		btnTBErcode = (ImageView) findViewById(R.id.maintopbar_btn_ercode);
		btnTBFavirite = (ImageView) findViewById(R.id.maintopbar_btn_collect);
		btnTBUrl = (Button) findViewById(R.id.maintopbar_btn_url);
		btnTBSearch = (Button) findViewById(R.id.maintopbar_btn_search);
		btnTBLogin = (ImageView) findViewById(R.id.maintopbar_img_login);
		btnTBCancel = (Button) findViewById(R.id.maintopbar_btn_cancel);
		btnTBErcode.setOnClickListener(this);
		btnTBFavirite.setOnClickListener(this);
		btnTBUrl.setOnClickListener(this);
		btnTBSearch.setOnClickListener(this);
		btnTBLogin.setOnClickListener(this);
		btnTBCancel.setOnClickListener(this);
		btnTBEngine.setOnClickListener(this);
		// A tag of -1 means the page is not bookmarked; isWebsiteCollected replaces it with the
		// stored record id.
		btnTBFavirite.setTag(-1);
		// One listener serves both fields and tells them apart by view id.
		edtTBUrl.setOnEditorActionListener(editorAction);
		edtTBSearch.setOnEditorActionListener(editorAction);
		edtTBUrl.addTextChangedListener(textWatcherUrl);
		edtTBSearch.addTextChangedListener(textWatcherSearch);
		btnTBWebpage = (RadioButton) findViewById(R.id.mainpage_topabove_rbtn_webpage);
		btnTBNews = (RadioButton) findViewById(R.id.mainpage_topabove_rbtn_news);
		btnTBFiction = (RadioButton) findViewById(R.id.mainpage_topabove_rbtn_fiction);
		btnTBShopping = (RadioButton) findViewById(R.id.mainpage_topabove_rbtn_shopping);
		btnTBSong = (RadioButton) findViewById(R.id.mainpage_topabove_rbtn_song);
		btnTBVideo = (RadioButton) findViewById(R.id.mainpage_topabove_rbtn_video);
		btnTBWebpage.setOnClickListener(this);
		btnTBNews.setOnClickListener(this);
		btnTBFiction.setOnClickListener(this);
		btnTBShopping.setOnClickListener(this);
		btnTBSong.setOnClickListener(this);
		btnTBVideo.setOnClickListener(this);
		btnBBGoBack = (ImageButton) findViewById(R.id.mainpage_bottombar_bt_goback);
		btnBBGoBackH = (ImageButton) findViewById(R.id.mainpage_bottombar_bt_goback_h);
		btnBBGoForward = (ImageButton) findViewById(R.id.mainpage_bottombar_bt_goforward);
		btnBBGoForwardH = (ImageButton) findViewById(R.id.mainpage_bottombar_bt_goforward_h);
		btnBBMenu = (ImageButton) findViewById(R.id.mainpage_bottombar_bt_menu);
		btnBBMenuH = (ImageButton) findViewById(R.id.mainpage_bottombar_bt_menu_h);
		btnBBTabs = (ImageButton) findViewById(R.id.mainpage_bottombar_bt_tabs);
		btnBBTabsH = (ImageButton) findViewById(R.id.mainpage_bottombar_bt_tabs_h);
		btnBBHome = (ImageButton) findViewById(R.id.mainpage_bottombar_bt_home);
		btnBBHomeH = (ImageButton) findViewById(R.id.mainpage_bottombar_bt_home_h);
		btnBBGoBack.setOnClickListener(this);
		btnBBGoBackH.setOnClickListener(this);
		btnBBGoForward.setOnClickListener(this);
		btnBBGoForwardH.setOnClickListener(this);
		btnBBMenu.setOnClickListener(this);
		btnBBMenuH.setOnClickListener(this);
		btnBBTabs.setOnClickListener(this);
		btnBBTabsH.setOnClickListener(this);
		btnBBHome.setOnClickListener(this);
		btnBBHomeH.setOnClickListener(this);
		tvTabsNum = (TextView) findViewById(R.id.mainpage_bottombar_tv_tabsnum);
		tvTabsNumH = (TextView) findViewById(R.id.mainpage_bottombar_tv_tabsnum_h);
	}

	/**
	 * 创建底部菜单
	 */
	private void buildBottomMenu() {
		// The hint button doubles as a dim overlay: it is shown with the menu and closes the menu
		// when tapped.
		mMenuLayout = (RelativeLayout) findViewById(R.id.bottom_menu_layout);
		mMenuBtnHint = (Button) findViewById(R.id.bottom_menu_bt_close);
		mVPMenu = (CustomViewPager) findViewById(R.id.bottom_menu_viewpager);
		mMenuBtnHint.setOnClickListener(this);
		List<View> views = new ArrayList<View>();
		// Three pages are inflated from the same layout; MenuPagesAdapter fills them.
		for (int i = 0; i < mMenuPage; i++) {
			views.add(getLayoutInflater().inflate(R.layout.bottom_menu_page, null));
		}
		mMenuAdapter = new MenuPagesAdapter(this, views);
		mVPMenu.setAdapter(mMenuAdapter);
		mMenuPointLayout = (LinearLayout) findViewById(R.id.bottom_menu_viewpager_pointlayout);
		mMenuPointLayout.removeAllViews();
		// One dot per menu page, built the same way as the home-page dots.
		mMenuPointImgs = new ImageView[views.size()];
		int len = views.size();
		for (int i = 0; i < len; i++) {
			ImageView point = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources()
					.getDimension(R.dimen.menu_point_width),
					(int) getResources().getDimension(R.dimen.menu_point_height));
			int padding = (int) getResources().getDimension(R.dimen.menu_point_padding);
			point.setPadding(padding, padding, padding, padding);
			point.setClickable(true);
			point.setScaleType(ImageView.ScaleType.FIT_CENTER);
			point.setImageResource(R.drawable.menu_point_selector);
			point.setLayoutParams(params);
			mMenuPointLayout.addView(point);
			mMenuPointImgs[i] = point;
		}
		// Starts with the first dot selected.
		mMenuCurrPage = 0;
		if (views.size() > 0) {
			mMenuPointImgs[mMenuCurrPage].setEnabled(false);
		}
		mVPMenu.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position < 0 || position > mMenuPointImgs.length - 1
						|| mMenuCurrPage == position) {
					return;
				}
				mMenuPointImgs[position].setEnabled(false);
				mMenuPointImgs[mMenuCurrPage].setEnabled(true);
				mMenuCurrPage = position;
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		// Opens on the first menu page.
		mVPMenu.setCurrentItem(0, true);
	}

	/**
	 * 事件监听
	 */
	@Override
	public void onClick(View v) {
		// Every registered click goes to eventTouch, which the share dialog also calls directly.
		eventTouch(v);
	}

	// Single dispatcher for all buttons on this screen and in its dialogs, keyed by view id.
	public void eventTouch(View v) {
		switch (v.getId()) {
		/** 菜单 */
		case R.id.bottom_menu_bt_close:
			unDisplayBottomMenu();
			break;
		// Acts only when the top bar is hidden; the bottom bar returns only in portrait, because
		// landscape uses the side bars.
		case R.id.mainpage_iv_showbar:
			if (!mTopbar.isShown()) {
				mMenuBtnHint.setVisibility(View.VISIBLE);
				mIvShowBar.setVisibility(View.GONE);
				mTopbar.setVisibility(View.VISIBLE);
				mTopbarHide.setVisibility(View.VISIBLE);
				mTopbar.setAnimation(CommonUtil.setTranslateAnim(0, 0, -1, 0, 250));
				if (!isLandscape) {
					mBottombar.setVisibility(View.VISIBLE);
					mBottombarHide.setVisibility(View.VISIBLE);
					mBottombar.setAnimation(CommonUtil.setTranslateAnim(0, 0, 1, 0, 250));
				}
			}
			break;
		// Leaving app-site edit mode: the flag is cleared first, because responseRightPageEdit
		// reads it to restore orientation, paging and buttons.
		case R.id.btn_app_editcancel:
			Controller.getInstance().setEditAppSite(false);
			responseRightPageEdit();
			break;
		// 首页快捷
		case R.id.dialog_longclick_mainpage_openbyback:
			onOpenWebsiteInBackground(longClickInfo.getUrl());
			longClickPopupOpen.dismiss();
			break;
		case R.id.dialog_longclick_mainpage_openbynew:
			onCreateWebview(longClickInfo.getUrl());
			longClickPopupOpen.dismiss();
			break;
		case R.id.dialog_longclick_mainpage_remove_often:
			helpHomepageMain.removeOftenRecord(longClickInfo);
			longClickPopupOpen.dismiss();
			break;
		// 转屏锁定
		case R.id.dialog_screenlock_bt:
			// Toggles the rotation lock. If rotation is currently free (SENSOR), it locks to the
			// sensor variant of the present orientation and shows the unlock icon; otherwise it
			// frees rotation again. The choice is saved as "turnscreen" and in the Controller.
			int turn = Controller.getInstance().getScreenTurn();
			if (turn == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
				turn = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				mBtScreenLock.setImageResource(R.drawable.sel_screen_unlock);
			} else {
				turn = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				mBtScreenLock.setImageResource(R.drawable.sel_screen_lock);
			}
			setRequestedOrientation(turn);
			Controller.getInstance().getSystemSPF().saveShareRefInt("turnscreen", turn);
			Controller.getInstance().setScreenTurn(turn);
			break;
		// 分享
		case R.id.btn_share_0:
		case R.id.btn_share_1:
		case R.id.btn_share_2:
		case R.id.btn_share_3:
		case R.id.btn_share_4:
		case R.id.btn_share_5:
		case R.id.btn_share_6:
		case R.id.btn_share_7:
			// Each share button's tag must be a numeric string from 0 to 7 matching a case in
			// shareByType; a non-numeric tag throws here.
			int shareType = Integer.parseInt(v.getTag().toString());
			shareByType(shareType);
			break;
		// 导航栏
		case R.id.mainpage_bottombar_bt_goback:
		case R.id.mainpage_bottombar_bt_goback_h:
			unDisplayBottomMenu();
			undisplayFindView();
			CustomWebView webView = Controller.getInstance().getCurrentWebView();
			if (webView.canGoBack()) {
				if (!webView.isShow()) {
					mViewFlipperMain.setDisplayedChild(1);
					webView.setShow(true);
				} else {
					webView.goBack();
				}
			} else {
				if (webView.isShow()) {
					webView.stopLoading();
					mViewFlipperMain.setDisplayedChild(0);
					webView.setShow(false);
				}
			}
			resetViewByWebState();
			break;
		// Forward button. A hidden tab that still has a URL or title is shown again, which undoes
		// a home or back press that only hid it.
		case R.id.mainpage_bottombar_bt_goforward:
		case R.id.mainpage_bottombar_bt_goforward_h:
			unDisplayBottomMenu();
			undisplayFindView();
			webView = Controller.getInstance().getCurrentWebView();
			if (webView.canGoForward()) {
				if (!webView.isShow()) {
					mViewFlipperMain.setDisplayedChild(1);
					webView.setShow(true);
				} else {
					webView.goForward();
				}
			} else {
				if ((webView.getUrl() != null && !webView.getUrl().equals(""))
						|| (webView.getTitle() != null && !webView.getTitle().equals(""))) {
					mViewFlipperMain.setDisplayedChild(1);
					webView.setShow(true);
				}
			}
			resetViewByWebState();
			break;
		// Toggles the menu; opening it always resets it to page 0.
		case R.id.mainpage_bottombar_bt_menu:
		case R.id.mainpage_bottombar_bt_menu_h:
			undisplayFindView();
			if (mMenuLayout.isShown()) {
				unDisplayBottomMenu();
			} else {
				mMenuCurrPage = 0;
				mVPMenu.setCurrentItem(0, true);
				displayBottomMenu();
			}
			
			break;
		// The tab list is reloaded before the overview slides in; responseScanTabs(true, ...) also
		// takes fresh screenshots.
		case R.id.mainpage_bottombar_bt_tabs:
		case R.id.mainpage_bottombar_bt_tabs_h:
			undisplayFindView();
			unDisplayBottomMenu();
			helpMoreTabs.reloadList();
			responseScanTabs(true, true);
			break;
		// Home button. If a page is showing, it only hides the tab; on the home pager it steps to
		// the next page and wraps around. With 3 children, page 0 goes to 1, page 1 goes to 2, and
		// page 2 goes to 0.
		case R.id.mainpage_bottombar_bt_home:
		case R.id.mainpage_bottombar_bt_home_h:
			undisplayFindView();
			unDisplayBottomMenu();
			webView = Controller.getInstance().getCurrentWebView();
			webView.stopLoading();
			if (webView.isShow()) {
				mViewFlipperMain.setDisplayedChild(0);
				webView.setShow(false);
			} else {
				mVpHomePage.setCurrentItem(mVpHomePage.getCurrentItem() 
						<= mVpHomePage.getChildCount() - 2 ? mVpHomePage.getCurrentItem() + 1 : 0);
			}
			resetViewByWebState();
			break;

		case R.id.mainpage_topabove_rbtn_webpage:
			choiceEngineClass(0);
			break;
		case R.id.mainpage_topabove_rbtn_news:
			choiceEngineClass(1);
			break;
		case R.id.mainpage_topabove_rbtn_fiction:
			choiceEngineClass(2);
			break;
		case R.id.mainpage_topabove_rbtn_shopping:
			choiceEngineClass(3);
			break;
		case R.id.mainpage_topabove_rbtn_song:
			choiceEngineClass(4);
			break;
		case R.id.mainpage_topabove_rbtn_video:
			choiceEngineClass(5);
			break;
		// Topbar
		case R.id.maintopbar_btn_collect:
			unDisplayBottomMenu();
			webView = Controller.getInstance().getCurrentWebView();
			String title = webView.getTitle();
			String link = webView.getUrl();
			dialogFavorite.prepareData(title, link);
			dialogFavorite.showAsDropDown(btnTBFavirite);
			break;
		// CLEAR_TOP reuses an existing scanner activity instead of stacking another; its result
		// arrives in onActivityResult.
		case R.id.maintopbar_btn_ercode:
			unDisplayBottomMenu();
			Intent intent = new Intent(this, ErcodeScanResultActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, REQUEST_ERCODESCANRESULT);
			break;
		case R.id.maintopbar_btn_engine:
			clickEventEngine();
			break;
		// Enters URL-input mode; the field is prefilled with the page URL only when a page is
		// showing, otherwise it starts empty.
		case R.id.maintopbar_btn_url:
			clickEventUrl(true);
			unDisplayBottomMenu();
			webView = Controller.getInstance().getCurrentWebView();
			edtTBUrl.setText(webView.isShow() ? webView.getUrl() : "");
			break;
		case R.id.maintopbar_btn_search:
			clickEventSearch(true);
			unDisplayBottomMenu();
			break;
		// A uid of 0 or more means an account is signed in, so the account screen opens; otherwise
		// the login screen opens.
		case R.id.maintopbar_img_login:
			unDisplayBottomMenu();
			intent = null;
			int uid = Controller.getInstance().getSyncSPF().getSyncUid("uid");
			if (uid >= 0) {
				intent = new Intent(this, SyncControllerActivity.class);
			} else {
				intent = new Intent(this, SyncLoginActivity.class);
			}
			startActivity(intent);
			break;
		// The button's current label chooses the action: the cancel text leaves the input mode,
		// the go text submits the URL field, and any other label submits the search field.
		case R.id.maintopbar_btn_cancel:
			String name = btnTBCancel.getText().toString();
			if (name.equalsIgnoreCase(getResources().getString(R.string.bttext_topbar_cancel))) {
				clickEventCancel(true);
			} else {
				turnToWebView(name.equalsIgnoreCase(getResources()
						.getString(R.string.bttext_topbar_inter)) ? false : true);
			}
			break;
		// 查询
		case R.id.wordfind_bt_cancel:
			undisplayFindView();
			break;
		// findNext(false) moves to the previous match; the keyboard is hidden so the highlighted
		// match is not covered.
		case R.id.wordfind_bt_previous:
			Controller.getInstance().getCurrentWebView().findNext(false);
			CommonUtil.hideSystemKeyBoard(MainActivity.this, mEdtFind);
			break;
		case R.id.wordfind_bt_next:
			Controller.getInstance().getCurrentWebView().findNext(true);
			CommonUtil.hideSystemKeyBoard(MainActivity.this, mEdtFind);
			break;
		// Both suggestion layers share one close action that dismisses the engine popup.
		case R.id.mainpage_search_engine_closebtn:
		case R.id.mainpage_search_website_closebtn:
			showEngineSel = false;
			dialogEngineSel.dismiss();
			break;
		// 扫描
		case R.id.scantabs_bottom_bt_back:
			onSelectedTab();
			responseScanTabs(false, true);
			break;
		case R.id.scantabs_bottom_bt_created:
			responseScanTabs(false, true);
			onCreateWebview(null);
			break;
		}
	}

	/**
	 * 引擎搜索
	 */
	private TextWatcher textWatcherUrl = new TextWatcher() {
		// Mirrors the field into curUrl. The label changes only when the text differs, ignoring
		// case, from the page URL, so a field prefilled with the current URL keeps its cancel
		// label; non-empty text gives the go label.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			curUrl = edtTBUrl.getText().toString();
			String website = Controller.getInstance().getCurrentWebView().getUrl();
			if (!curUrl.equalsIgnoreCase(website)) {
				btnTBCancel.setText(curUrl.length() > 0 ? getResources().getString(
						R.string.bttext_topbar_inter) : getResources().getString(
						R.string.bttext_topbar_cancel));
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};

	// Mirrors the search field into curEngineWord; non-empty text turns the cancel button into a
	// search button.
	private TextWatcher textWatcherSearch = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			curEngineWord = edtTBSearch.getText().toString();
			btnTBCancel.setText(curEngineWord.length() > 0 ? getResources().getString(
					R.string.bttext_topbar_search) : getResources().getString(
					R.string.bttext_topbar_cancel));
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};

	// Go on the URL field and Search on the search field submit through turnToWebView. Returning
	// true consumes every editor action on both fields, including ones that submit nothing.
	private TextView.OnEditorActionListener editorAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (v.getId()) {
			case R.id.maintopbar_edt_url:
				if (actionId == EditorInfo.IME_ACTION_GO) {
					turnToWebView(false);
				}
				break;
			case R.id.maintopbar_edt_search:
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					turnToWebView(true);
				}
				break;
			}
			return true;
		}
	};

	// Submits the top bar. Keyword mode: a blank word only hides the keyboard; otherwise the
	// engine prefix is prepended, the page loads, and the field is cleared. URL mode: see below.
	private void turnToWebView(boolean isKeyword) {
		String url;
		if (isKeyword) {
			CommonUtil.hideSystemKeyBoard(this, edtTBSearch);
			url = edtTBSearch.getText().toString();
			if (url.trim().length() > 0) {
				clickEventCancel(true);
				url = curEngineLink + url;
				onTurnUrl(url, false);
				edtTBSearch.setText("");
			}
		} else {
			CommonUtil.hideSystemKeyBoard(this, edtTBUrl);
			url = edtTBUrl.getText().toString();
			String website = Controller.getInstance().getCurrentWebView().getUrl();
			// Nothing is loaded for blank text, or when the typed text equals the current page
			// URL, ignoring case.
			if (url.trim().length() > 0 && !curUrl.equalsIgnoreCase(website)) {
				clickEventCancel(true);
				String urlNew = url;
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					urlNew = "http://" + urlNew;
				}
				// If CommonUtil.urlIsValid rejects the result, the raw typed text, not the
				// http-prefixed one, is searched with the default engine.
				if (!CommonUtil.urlIsValid(urlNew)) {
					urlNew = Controller.getInstance().getBrowerSPF().getDefaultEngine("browserEngine") + url;
				}
				onTurnUrl(urlNew, false);
			}
		}
	}

	// Selects category page 0 to 5, saves it, and loads the engine index saved for that category
	// into the engine popup.
	private void choiceEngineClass(int page) {
		markTBAbove = page;
		dialogEngineSel.resetEngineByMark(page);
		// Page 0 and any index without a case below use the web-page engine key.
		String spfParam = "engine_webpage";
		switch (page) {
		case 1:
			spfParam = "engine_news";
			break;
		case 2:
			spfParam = "engine_fiction";
			break;
		case 3:
			spfParam = "engine_shopping";
			break;
		case 4:
			spfParam = "engine_music";
			break;
		case 5:
			spfParam = "engine_video";
			break;
		}
		Controller.getInstance().getBrowerSPF().saveShareRefInt("choice_classindex", markTBAbove);
		// Reads this category's saved engine index; setEngineByIndex applies it.
		int engineIndex = Controller.getInstance().getBrowerSPF().getShareRefInt(spfParam);
		dialogEngineSel.setEngineByIndex(engineIndex, page);
	}

	// Enters URL-input mode; focus and the keyboard wait 400 ms, longer than the 300 ms slide
	// animations started just before.
	private void clickEventUrl(boolean anim) {
		resetUIByUrlInputPage(anim);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				edtTBUrl.requestFocus();
				CommonUtil.showSystemKeyBoard(MainActivity.this, edtTBUrl);
			}
		}, 400);
	}

	// Focus is requested at once and again after 700 ms; the keyboard opens with the second
	// request, after the bar-slide delay of 300 ms and its animation.
	private void clickEventSearch(boolean anim) {
		resetUIBySearchPage(anim);
		edtTBSearch.requestFocus();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				edtTBSearch.requestFocus();
				CommonUtil.showSystemKeyBoard(MainActivity.this, edtTBSearch);
			}
		}, 700);
	}

	// Leaving either input mode is handled entirely by resetUIByTurnBack.
	private void clickEventCancel(boolean anim) {
		resetUIByTurnBack(anim);
	}

	// Switches the top bar into URL-input mode: it hides the bottom bar, side bars and progress
	// bar, swaps the buttons, and shows the website suggestion layer over the content.
	private void resetUIByUrlInputPage(boolean anim) {
		mTopbarLeftH.setVisibility(View.GONE);
		mTopbarRightH.setVisibility(View.GONE);
		mBottombar.setVisibility(View.GONE);
		mBottombarHide.setVisibility(View.GONE);
		// The progress bar is hidden here; resetUIByTurnBack shows it again if the tab is still
		// loading.
		if (webviewProgressBar.isShown()) {
			webviewProgressBar.setVisibility(View.GONE);
		}
		// Set before the views change, because the back key and resetUIByTurnBack read it to know
		// which mode to undo.
		showTopInput = true;
		if (anim) {
			btnTBErcode.startAnimation(CommonUtil.setTranslateAnim(-1, 0, 0, 0, 300));
			btnTBFavirite.startAnimation(CommonUtil.setTranslateAnim(0, -1, 0, 0, 300));
			btnTBCancel.startAnimation(CommonUtil.setTranslateAnim(1, 0, 0, 0, 300));
			btnTBLogin.startAnimation(CommonUtil.setTranslateAnim(0, 1, 0, 0, 300));
			btnTBSearch.startAnimation(CommonUtil.setTranslateAnim(0, 10, 0, 0, 300));
			edtTBUrl.startAnimation(CommonUtil.setTranslateAnim(1, 0, 0, 0, 300));
		}
		btnTBFavirite.setVisibility(View.GONE);
		btnTBErcode.setVisibility(View.VISIBLE);
		btnTBLogin.setVisibility(View.GONE);
		btnTBCancel.setVisibility(View.VISIBLE);
		btnTBSearch.setVisibility(View.GONE);
		btnTBUrl.setVisibility(View.GONE);
		edtTBUrl.setVisibility(View.VISIBLE);
		layoutSearchWebsite.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the content's layout size while the suggestion layer
		// covers it.
		mViewFlipperMain.setVisibility(View.INVISIBLE);
		// In landscape the side toolbars are slid out only when both are showing;
		// resetUIByTurnBack restores them under the mirror condition.
		if (isLandscape && layoutTBLeft.isShown() && layoutTBRight.isShown()) {
			if (anim) {
				layoutTBLeft.startAnimation(CommonUtil.setTranslateAnim(0, -1, 0, 0, 300));
				layoutTBRight.startAnimation(CommonUtil.setTranslateAnim(0, 1, 0, 0, 300));
			}
			layoutTBLeft.setVisibility(View.GONE);
			mBottombar.setVisibility(View.GONE);
			mBottombarHide.setVisibility(View.GONE);
			layoutTBRight.setVisibility(View.GONE);
		}
	}
	
	// Switches the top bar into search mode, like resetUIByUrlInputPage but with the engine
	// button, the search field and the engine suggestion layer.
	private void resetUIBySearchPage(boolean anim) {
		mTopbarLeftH.setVisibility(View.GONE);
		mTopbarRightH.setVisibility(View.GONE);
		mBottombar.setVisibility(View.GONE);
		mBottombarHide.setVisibility(View.GONE);
		if (webviewProgressBar.isShown()) {
			webviewProgressBar.setVisibility(View.GONE);
		}
		// Must be set before showTopbarAbove, which reads showTopSearch to decide whether to slide
		// the category row in or out.
		showTopSearch = true;
		if (anim) {
			btnTBEngine.startAnimation(CommonUtil.setTranslateAnim(-1, 0, 0, 0, 300));
			btnTBFavirite.startAnimation(CommonUtil.setTranslateAnim(0, -1, 0, 0, 300));
			btnTBLogin.startAnimation(CommonUtil.setTranslateAnim(0, 1, 0, 0, 300));
			btnTBCancel.startAnimation(CommonUtil.setTranslateAnim(1, 0, 0, 0, 300));
			btnTBSearch.startAnimation(CommonUtil.setTranslateAnim(0, -10, 0, 0, 300));
			btnTBUrl.startAnimation(CommonUtil.setTranslateAnim(0, -1, 0, 0, 300));
			edtTBSearch.startAnimation(CommonUtil.setTranslateAnim(1, 0, 0, 0, 300));
		}
		// Slides the category row into view after a 300 ms delay.
		showTopbarAbove(anim, 300);
		btnTBEngine.setVisibility(View.VISIBLE);
		btnTBFavirite.setVisibility(View.GONE);
		btnTBLogin.setVisibility(View.GONE);
		btnTBCancel.setVisibility(View.VISIBLE);
		btnTBSearch.setVisibility(View.GONE);
		btnTBUrl.setVisibility(View.GONE);
		edtTBSearch.setVisibility(View.VISIBLE);
		layoutSearchEngine.setVisibility(View.VISIBLE);
		mViewFlipperMain.setVisibility(View.INVISIBLE);
		if (isLandscape && layoutTBLeft.isShown() && layoutTBRight.isShown()) {
			if (anim) {
				layoutTBLeft.startAnimation(CommonUtil.setTranslateAnim(0, -1, 0, 0, 300));
				layoutTBRight.startAnimation(CommonUtil.setTranslateAnim(0, 1, 0, 0, 300));
			}
			layoutTBLeft.setVisibility(View.GONE);
			layoutTBRight.setVisibility(View.GONE);
		}
	}
	
	// Undoes whichever input mode is active. Search mode is checked first; if neither flag is set,
	// the delayed part does nothing. The side toolbars, button label and progress bar are handled
	// right away.
	private void resetUIByTurnBack(final boolean anim) {
		CommonUtil.hideSystemKeyBoard(this, edtTBUrl);
		// The 400 ms delay lets the keyboard close before the top bar is rebuilt.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (showTopSearch) {
					showTopSearch = false;
					// The flag is cleared first, so showTopbarAbove slides the category row back
					// out.
					showTopbarAbove(anim, 0);
					// The buttons are restored 300 ms later, once the row has had time to slide.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							hintSetEngineView();
							if (anim) {
								btnTBEngine.startAnimation(CommonUtil.setTranslateAnim(0, -1, 0, 0, 300));
								btnTBFavirite.startAnimation(CommonUtil.setTranslateAnim(-1, 0, 0, 0, 300));
								btnTBLogin.startAnimation(CommonUtil.setTranslateAnim(1, 0, 0, 0, 300));
								btnTBCancel.startAnimation(CommonUtil.setTranslateAnim(0, 1, 0, 0, 300));
								btnTBSearch.startAnimation(CommonUtil.setTranslateAnim(-10, 0, 0, 0, 300));
								btnTBUrl.startAnimation(CommonUtil.setTranslateAnim(-1, 0, 0, 0, 300));
							}
							btnTBEngine.setVisibility(View.GONE);
							btnTBFavirite.setVisibility(View.VISIBLE);
							btnTBLogin.setVisibility(View.VISIBLE);
							btnTBCancel.setVisibility(View.GONE);
							btnTBSearch.setVisibility(View.VISIBLE);
							btnTBUrl.setVisibility(View.VISIBLE);
							edtTBSearch.setVisibility(View.GONE);
							layoutSearchEngine.setVisibility(View.GONE);
							mViewFlipperMain.setVisibility(View.VISIBLE);
							if (isLandscape) {
								mTopbarLeftH.setVisibility(View.VISIBLE);
								mTopbarRightH.setVisibility(View.VISIBLE);
							}
							// Under the fullscreen preference the bars are hidden again instead of
							// returning; otherwise the bottom bar returns only in portrait.
							if (Controller.getInstance().getSystemSPF().getShareRefBoolean("app_fullscreen") && mTopbar.isShown()) {
								mTopbar.setVisibility(View.GONE);
								mTopbarHide.setVisibility(View.GONE);
								mBottombar.setVisibility(View.GONE);
								mBottombarHide.setVisibility(View.GONE);
								mIvShowBar.setVisibility(View.VISIBLE);
							} else {
								if (mTopbar.isShown()) {
									if (!isLandscape) {
										mBottombar.setVisibility(View.VISIBLE);
										mBottombarHide.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}, 300);
				} else if (showTopInput) {
					// URL-input mode mirrors the search branch but needs no category-row slide, so
					// it runs without the extra 300 ms wait.
					showTopInput = false;
					if (anim) {
						btnTBFavirite.startAnimation(CommonUtil.setTranslateAnim(-1, 0, 0, 0, 300));
						btnTBErcode.startAnimation(CommonUtil.setTranslateAnim(0, -1, 0, 0, 300));
						btnTBCancel.startAnimation(CommonUtil.setTranslateAnim(0, 1, 0, 0, 300));
						btnTBLogin.startAnimation(CommonUtil.setTranslateAnim(1, 0, 0, 0, 300));
						btnTBSearch.startAnimation(CommonUtil.setTranslateAnim(1, 0, 0, 0, 300));
						btnTBUrl.startAnimation(CommonUtil.setTranslateAnim(-1, 0, 0, 0, 300));
					}
					btnTBFavirite.setVisibility(View.VISIBLE);
					btnTBErcode.setVisibility(View.GONE);
					btnTBLogin.setVisibility(View.VISIBLE);
					btnTBCancel.setVisibility(View.GONE);
					btnTBSearch.setVisibility(View.VISIBLE);
					btnTBUrl.setVisibility(View.VISIBLE);
					edtTBUrl.setVisibility(View.GONE);
					layoutSearchWebsite.setVisibility(View.GONE);
					mViewFlipperMain.setVisibility(View.VISIBLE);
					if (isLandscape) {
						mTopbarLeftH.setVisibility(View.VISIBLE);
						mTopbarRightH.setVisibility(View.VISIBLE);
					}
					if (Controller.getInstance().getSystemSPF().getShareRefBoolean(
							"app_fullscreen") && mTopbar.isShown()) {
						mTopbar.setVisibility(View.GONE);
						mTopbarHide.setVisibility(View.GONE
								);
						mBottombar.setVisibility(View.GONE);
						mBottombarHide.setVisibility(View.GONE);
						mIvShowBar.setVisibility(View.VISIBLE);
					} else {
						if (mTopbar.isShown()) {
							if (!isLandscape) {
								mBottombar.setVisibility(View.VISIBLE);
								mBottombarHide.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}, 400);
		// Restores the side toolbars only when both were hidden, the opposite of the test used
		// when hiding them.
		if (isLandscape && !layoutTBLeft.isShown() && !layoutTBRight.isShown()) {
			if (anim) {
				layoutTBLeft.startAnimation(CommonUtil.setTranslateAnim(-1, 0, 0, 0, 300));
				layoutTBRight.startAnimation(CommonUtil.setTranslateAnim(1, 0, 0, 0, 300));
			}
			layoutTBLeft.setVisibility(View.VISIBLE);
			layoutTBRight.setVisibility(View.VISIBLE);
		}
		// Resets the label so the next input mode starts with the cancel action.
		btnTBCancel.setText(getResources().getString(R.string.bttext_topbar_cancel));
		// 正在加载时恢复进度条
		CustomWebView webView = Controller.getInstance().getCurrentWebView();
		// If the shown tab is still loading, the progress bar comes back; with animation it waits
		// 700 ms and checks loading again, since the page may finish meanwhile.
		if (webView.isShow() && webView.isLoading()) {
			if (anim) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (Controller.getInstance().getCurrentWebView().isLoading()) {
							webviewProgressBar.setVisibility(View.VISIBLE);
						}
					}
				}, 700);
			} else {
				webviewProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 新建一个webview：新开窗口或者菜单新窗口
	 * 
	 * @param url
	 */
	public CustomWebView onCreateWebview(String url) {
		// Creates a tab and makes it current, showing it when a URL is given or the home pager
		// when it is not.
		CustomWebView webView = new CustomWebView(this);
		// The index is set to the list size before adding, so it equals the new tab's position:
		// with 2 tabs the index becomes 2 and the list grows to 3.
		Controller.getInstance().setCurrentWVIndex(Controller.getInstance().getWebViews().size());
		Controller.getInstance().getWebViews().add(webView);
		// A null screenshot slot keeps the screenshot list the same length as the webview list,
		// because prepareScreenShots writes by index.
		Controller.getInstance().getTakeScreens().add(null);
		Controller.getInstance().setCurrentWebView(webView);
		initializeWebView(webView);
		// Only a tab with a URL is attached to layoutWebViews; a blank tab is attached later by
		// onTurnUrl or onSelectedTab.
		if (url != null) {
			webView.loadUrl(url);
			webView.setShow(true);
			layoutWebViews.removeAllViews();
			layoutWebViews.addView(webView);
			mViewFlipperMain.setDisplayedChild(1);
		} else {
			// stopLoading also stops any load on a blank tab before the home pager is shown.
			mViewFlipperMain.setDisplayedChild(0);
			webView.stopLoading();
		}
		resetViewByWebState();
		tvTabsNum.setText(Controller.getInstance().getWebViews().size() + "");
		tvTabsNumH.setText(Controller.getInstance().getWebViews().size() + "");
		// Hiding the badge and buttons, setting a scale animation and showing them again replays
		// the pop animation for the new count.
		tvTabsNum.setVisibility(View.GONE);
		tvTabsNumH.setVisibility(View.GONE);
		btnBBTabs.setVisibility(View.GONE);
		btnBBTabsH.setVisibility(View.GONE);
		tvTabsNum.setAnimation(CommonUtil.setScaleAnim(0.6f, 1.6f, 0.6f, 1.6f, 0.8f, 1, 300));
		tvTabsNumH.setAnimation(CommonUtil.setScaleAnim(0.6f, 1.6f, 0.6f, 1.6f, 0.8f, 1, 300));
		btnBBTabs.setAnimation(CommonUtil.setScaleAnim(0.6f, 1.2f, 0.6f, 1.2f, 1, 0.6f, 300));
		btnBBTabsH.setAnimation(CommonUtil.setScaleAnim(0.6f, 1.2f, 0.6f, 1.2f, 1, 0.6f, 300));
		tvTabsNum.setVisibility(View.VISIBLE);
		tvTabsNumH.setVisibility(View.VISIBLE);
		btnBBTabs.setVisibility(View.VISIBLE);
		btnBBTabsH.setVisibility(View.VISIBLE);
		return webView;
	}

	/**
	 * 后台打开网站
	 * 
	 * @param url
	 */
	public void onOpenWebsiteInBackground(String url) {
		// Like onCreateWebview, but the new tab is neither made current nor attached, so the user
		// stays on the current page.
		CustomWebView webView = new CustomWebView(this);
		// The screenshot list grows with the webview list so their indexes stay aligned.
		Controller.getInstance().getWebViews().add(webView);
		Controller.getInstance().getTakeScreens().add(null);
		initializeWebView(webView);
		if (url != null) {
			webView.loadUrl(url);
			webView.setShow(true);
		}
		tvTabsNum.setText(Controller.getInstance().getWebViews().size() + "");
		tvTabsNumH.setText(Controller.getInstance().getWebViews().size() + "");
		tvTabsNum.setVisibility(View.GONE);
		tvTabsNumH.setVisibility(View.GONE);
		btnBBTabs.setVisibility(View.GONE);
		btnBBTabsH.setVisibility(View.GONE);
		tvTabsNum.setAnimation(CommonUtil.setScaleAnim(0.6f, 1.6f, 0.6f, 1.6f, 0.8f, 1, 300));
		tvTabsNumH.setAnimation(CommonUtil.setScaleAnim(0.6f, 1.6f, 0.6f, 1.6f, 0.8f, 1, 300));
		btnBBTabs.setAnimation(CommonUtil.setScaleAnim(0.6f, 1.2f, 0.6f, 1.2f, 1, 0.6f, 300));
		btnBBTabsH.setAnimation(CommonUtil.setScaleAnim(0.6f, 1.2f, 0.6f, 1.2f, 1, 0.6f, 300));
		tvTabsNum.setVisibility(View.VISIBLE);
		tvTabsNumH.setVisibility(View.VISIBLE);
		btnBBTabs.setVisibility(View.VISIBLE);
		btnBBTabsH.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化一个webview事件
	 * 
	 * @param webView
	 */
	private void initializeWebView(CustomWebView webView) {
		// Each tab gets its own client instances but shares the one long-press listener.
		webView.setWebViewClient(new CustomWebViewClient(this));
		webView.setWebChromeClient(new mWebChromeClient());
		webView.setOnLongClickListener(wvLongClickEvent);
		// Downloads start by asking for a file name; a null URL only shows a toast.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				if (url == null) {
					CommonUtil.showToast(MainActivity.this, getString(R.string.download_toast_downloadurl_isnull), 2000);
				} else {
					dialogDownloadName.prepareUIAndShow(url, null);
				}
			}
		});
	}

	// Chooses the long-press menu from the hit-test result under the finger.
	private class WebViewLongClickedListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			boolean result = true;
			WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
			// Returning false for a null or unknown result lets the webview handle the press
			// itself.
			if (hitTestResult == null) {
				result = false;
			} else if (hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
				result = false;
			} else if (hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) { // 超级链接
				// Links open mode 0 with the link URL.
				wvLongClickDialog.prepareUIAndShow(0, hitTestResult.getExtra(), null);
			} else if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE
					|| hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) { // 保存图片
				// Images open mode 1 with the page URL and the image URL.
				wvLongClickDialog.prepareUIAndShow(1, ((WebView)v).getUrl(), hitTestResult.getExtra());
			}
			// Any other hit type leaves result true, consuming the press without a dialog.
			return result;
		}
	};

	// Runs script that selects the whole body and returns the selection text, then copies that
	// text to the clipboard.
	public void selectAndCopyText() {
		Controller.getInstance().getCurrentWebView().evaluateJavascript("(function(){var s=window.getSelection();"
				+ "s.selectAllChildren(document.body);return s.toString();})()", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				try {
					// The result arrives as a JSON value, so JSONTokener turns the quoted string
					// back into text; a non-string result fails the cast and is caught, copying
					// nothing.
					CommonUtil.clipboardCopy(MainActivity.this, (String) new JSONTokener(value).nextValue());
					CommonUtil.showToast(MainActivity.this, R.string.toast_msg_content_copy_already, 2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 最终修改后的URL
	 * 
	 * @param url
	 * @param create
	 */
	public void onTurnUrl(String url, boolean create) {
		// With create true the current tab's webview is swapped for a fresh one at the same index
		// before loading.
		if (create) {
			replaceCurrentWebview();
		}
		CustomWebView webView = Controller.getInstance().getCurrentWebView();
		// The current webview becomes the only child of the container. The flipper is not changed
		// here: resetViewByWebState shows the webview when it next finds the tab shown while the
		// home pager is displayed.
		layoutWebViews.removeAllViews();
		layoutWebViews.addView(webView);
		// Clears what the reused webview drew before, so the old page is not seen while the new
		// one loads.
		webView.clearView();
		webView.loadUrl(url);
		webView.setShow(true);
	}

	/**
	 * 扫描部分: 选择切换
	 */
	public void onSelectedTab() {
		// Attaches whatever tab the Controller marks as current after the overview, and shows the
		// webview or the home pager according to that tab's shown flag.
		CustomWebView webView = Controller.getInstance().getCurrentWebView();
		layoutWebViews.removeAllViews();
		layoutWebViews.addView(webView);
		mViewFlipperMain.setDisplayedChild(webView.isShow() ? 1 : 0);
		tvTabsNum.setText(Controller.getInstance().getWebViews().size() + "");
		tvTabsNumH.setText(Controller.getInstance().getWebViews().size() + "");
		resetViewByWebState();
	}

	// A new page load closes the find bar and any input mode, and labels the URL button as loading
	// until a title arrives.
	public void onPageStarted(String url) {
		undisplayFindView();
		clickEventCancel(true);
		btnTBUrl.setText(getResources().getString(R.string.bttext_topbar_url_loading));
	}

	// Refreshes the navigation and favorite buttons once the page has finished loading.
	public void onPageFinished(String url) {
		resetViewByWebState();
	}

	public void onWebSiteLoading(String url) {

	}

	public void onExternalApplicationUrl(String url) {

	}

	public void onMailTo(String url) {

	}

	// The fresh webview takes the old one's slot at getCurrentWVIndex, so the tab order and the
	// matching screenshot slot stay the same.
	private void replaceCurrentWebview() {
		CustomWebView webView = Controller.getInstance().getCurrentWebView();
		CustomWebView webViewNew = new CustomWebView(this);
		initializeWebView(webViewNew);
		Controller.getInstance().getWebViews().set(Controller.getInstance().getCurrentWVIndex(), webViewNew);
		Controller.getInstance().getWebViews().remove(webView);
		Controller.getInstance().setCurrentWebView(webViewNew);
	}

	/**
	 * 收藏判定
	 */
	private void isWebsiteCollected() {
		// The lookup is by the current page URL with the bookmark type set.
		BookmarkInfo info = new BookmarkInfo();
		info.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
		info.setUrl(Controller.getInstance().getCurrentWebView().getUrl());
		// isExistByUrl returns a record id, or -1 when there is none; the id is kept in the tag
		// and picks the filled or empty star.
		long recordId = mBookmarksDao.isExistByUrl(info, true);
		btnTBFavirite.setTag(recordId);
		btnTBFavirite.setImageResource(recordId > -1 ? R.drawable.topbar_day_favorite1
				: R.drawable.topbar_day_favorite0);
	}

	/**
	 * 保存历史记录
	 */
	public void addHistoryRecord(WebView webView) {
		// Uses the page title, or the URL when the title is null or empty, as both title and extra
		// title.
		BookmarkInfo info = new BookmarkInfo();
		info.setTitle(webView.getTitle() != null && !webView.getTitle().equals("") ? webView
				.getTitle() : webView.getUrl());
		info.setExtratitle(info.getTitle());
		info.setUrl(webView.getUrl());
		info.setCreate(CommonUtil.getTimestampNow(0));
		info.setDate(CommonUtil.getTimestampNow(0));
		// Each visit is written to history and to the often-visit provider, whose connection is
		// closed right after.
		mBookmarksDao.insertHistory(info, true);
		OftenVisitProvider provider = new OftenVisitProvider(this);
		provider.insertRecord(info);
		provider.close();
	}

	/**
	 * 当前Webview操作转发和显示视图。
	 */
	public void resetViewByWebState() {
		// Recomputes the bar state from the current tab.
		CustomWebView webView = Controller.getInstance().getCurrentWebView();
		btnBBGoBack.setEnabled(webView.canGoBack());
		btnBBGoBackH.setEnabled(webView.canGoBack());
		btnBBGoForward.setEnabled(webView.canGoForward());
		btnBBGoForwardH.setEnabled(webView.canGoForward());
		// A shown tab always enables back, because back can return to the home pager even without
		// history.
		if (webView.isShow()) {
			btnBBGoBack.setEnabled(true);
			btnBBGoBackH.setEnabled(true);
		}
		// A hidden tab that still has a URL or title enables forward, because forward shows it
		// again.
		if (!webView.isShow() && ((webView.getUrl() != null && !webView.getUrl().equals(""))
			|| (webView.getTitle() != null && !webView.getTitle().equals("")))) {
			btnBBGoForward.setEnabled(true);
			btnBBGoForwardH.setEnabled(true);
		}
		if (webView.isShow()) {
			String title = webView.getTitle();
			// A blank or null title leaves the previous label in place.
			if (title != null && webView.getTitle().trim().length() > 0) {
				btnTBUrl.setText(webView.getTitle());
			}
			btnTBFavirite.setEnabled(true);
			isWebsiteCollected();
		} else {
			// On the home pager the favorite button is reset to empty, disabled and tagged -1.
			btnTBFavirite.setImageResource(R.drawable.topbar_day_favorite0);
			btnTBUrl.setText("");
			btnTBFavirite.setEnabled(false);
			btnTBFavirite.setTag(-1);
		}
		// Fixes the case where the home pager is displayed but the tab is marked shown, as after
		// onTurnUrl, by switching to the webview.
		if (mViewFlipperMain.getDisplayedChild() == 0 && Controller.getInstance()
				.getCurrentWebView().isShow()) {
			mViewFlipperMain.setDisplayedChild(1);
		}
	}

	/**
	 * Menu click
	 */
	public void resMenuAddFav() {
		// Passes the current tab's title and URL to the add-bookmark screen.
		CustomWebView webView = Controller.getInstance().getCurrentWebView();
		Intent intent = new Intent(MainActivity.this, AddBookmarkActivity.class);
		intent.putExtra("title", webView.getTitle());
		intent.putExtra("link", webView.getUrl());
		startActivity(intent);
	}

	// The chosen URL comes back through onActivityResult.
	public void resMenuFavHis() {
		Intent intent = new Intent(this, BookmarkHistoryActivity.class);
		startActivityForResult(intent, REQUEST_BOOKMARKHISTORY);
	}

	public void resMenuRefresh() {
		Controller.getInstance().getCurrentWebView().reload();
	}

	public void resMenuNightMode() {
		setNightMode();
	}

	// The menu is closed before the screenshot, so the capture taken 320 ms later does not include
	// it.
	public void resMenuShare() {
		unDisplayBottomMenu();
		takeScreenAndDoByMethod(METHOD_SHAREEDIT);
	}

	// Toggles the saved fullscreen preference and the window's fullscreen flag.
	public void resMenuFullscreen() {
		boolean full = Controller.getInstance().getSystemSPF().getShareRefBoolean("app_fullscreen");
		if (!full) {
			mBottombar.setVisibility(View.GONE);
			mBottombarHide.setVisibility(View.GONE);
			mIvShowBar.setVisibility(View.VISIBLE);
			// The status bar is hidden through the window flag; the bars' companion layer follows
			// 300 ms later.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mTopbar.setVisibility(View.GONE);
			mTopbar.postDelayed(new Runnable() {
				public void run() {
					mTopbarHide.setVisibility(View.GONE);
				}
			}, 300);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Entering normal mode shows the bars after 100 ms, and the bottom bar only in
			// portrait.
			mTopbar.postDelayed(new Runnable() {
				public void run() {
					mTopbar.setVisibility(View.VISIBLE);
					mTopbarHide.setVisibility(View.VISIBLE);
					mIvShowBar.setVisibility(View.GONE);
					if (!isLandscape) {
						mBottombar.setVisibility(View.VISIBLE);
						mBottombarHide.setVisibility(View.VISIBLE);
					}
				}
			}, 100);
		}
		// Saves the negation of the value read at the start.
		Controller.getInstance().getSystemSPF().saveShareRefBoolean("app_fullscreen", 
				!full ? true : false);
	}

	public void resMenuNewTab() {
		onCreateWebview(null);
	}

	// Exiting always goes through the exit dialog.
	public void resMenuExit() {
		dialogExit.prepareUIAndShow();
	}

	public void resMenuSetting() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivityForResult(intent, REQUEST_PREFERENCE);
	}

	public void resMenuFontsize() {
		dialogFontSize.prepareUIAndShow(true);
	}

	public void resMenuNoPic() {
		helperPictureMode();
	}

	public void resMenuNoMark() {
		helperRecordMode();
	}

	public void resMenuBrightness() {
		dialogBrightness.prepareUIAndShow();
	}

	public void resMenuTurnScreen() {
		dialogTurnscreen.prepareUIAndShow();
	}

	public void resMenuSkin() {
		Intent intent = new Intent(MainActivity.this, ThemeActivity.class);
		startActivity(intent);
	}

	public void resMenuDownload() {
		Intent intent = new Intent(MainActivity.this, DownloadActivity.class);
		startActivity(intent);
	}

	public void resMenuFind() {
		displayFindView();
	}

	// Same capture path as sharing, ending in the graffiti screen.
	public void resMenuScreeshot() {
		unDisplayBottomMenu();
		takeScreenAndDoByMethod(METHOD_GRAFFITI);
	}

	public void resMenuErcode() {
		Intent intent = new Intent(this, ErcodeScanResultActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, REQUEST_ERCODESCANRESULT);
	}

	// A manual check, unlike the silent check in autoTodo.
	public void resMenuCheckUpdate() {
		helperCheckUpdate();
	}

	public void resMenuFeedback() {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:feedback@browser-support.example"));
		// The subject is the app name, "Android" and today's date formatted as yyyy.MM.dd.
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "Android   "
				+ CommonUtil.getDateByFormat(System.currentTimeMillis(), "yyyy.MM.dd"));
		intent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(intent);
	}

	/**
	 * 检测更新
	 */
	private Handler mHandlerUpdate = new Handler() {
		// Parses the update reply and compares its versionCode with the installed one. An
		// automatic check shows the dialog only when the server version is newer. A manual check
		// also reports "already latest". For example, 12 installed and 15 on the server opens the
		// dialog; 15 and 15 on a manual check shows the toast.
		public void handleMessage(android.os.Message msg) {
			try {
				// A null reply, bad JSON or a missing key throws and is handled in the catch
				// block; an "error" value other than 0 does nothing.
				JSONObject jsonObject = new JSONObject(msg.obj.toString());
				int resultCode = jsonObject.getInt("error");
				if (resultCode == 0) {
					int currentVCode = CommonUtil.getApplicationVersionCode(MainActivity.this);
					JSONObject updateInfo = jsonObject.getJSONObject("data").getJSONObject("android");
					int versionCode = updateInfo.getInt("versionCode");
					String versionName = updateInfo.getString("versionName");
					String updateLink = updateInfo.getString("url");
					if (autoCheck) {
						if (currentVCode < versionCode) {
							dialogUpdate.prepareUIAndShow(versionName, updateLink, true);
						}
					} else {
						if (currentVCode < versionCode) {
							boolean exist = false;
							if (exist) {
								Intent intent = new Intent(MainActivity.this,
										DownloadActivity.class);
								startActivity(intent);
								CommonUtil.showToast(MainActivity.this,
										getString(R.string.appupdate_already_created_task), 2000);
							} else {
								dialogUpdate.prepareUIAndShow(versionName, updateLink, true);
							}
						} else {
							CommonUtil.showToast(MainActivity.this,
									getString(R.string.appupdate_already_last), 2000);
						}
					}
				}
			} catch (Exception e) {
				// the user who asked gets an answer; the check at start stays silent
				if (!autoCheck) {
					CommonUtil.showToast(MainActivity.this, R.string.toast_msg_network_unwork, 2000);
				}
			}
			// Reset after every reply, so only a check started by helperCheckUpdate is treated as
			// manual.
			autoCheck = true; // 恢复自主检测
		};
	};

	private class doCheckUpdate implements Runnable {
		/**
		 * Creating the object starts the request: the constructor runs this Runnable on a new
		 * thread, so callers just write new doCheckUpdate().
		 */
		public doCheckUpdate() {
			new Thread(this).start();
		}

		/**
		 * The HTTP request runs off the main thread; its result, which may be null, goes to
		 * mHandlerUpdate on the main thread.
		 */
		public void run() {
			String result = NetAccessUtil.getInstance(MainActivity.this).HttpGet(
					"http://api.portal-host.example/check_version.php");
			Message msg = new Message();
			msg.obj = result;
			mHandlerUpdate.sendMessage(msg);
		}
	}

	/**
	 * 检查更新助手
	 */
	private void helperCheckUpdate() {
		// The "checking" toast shows at once; the request starts 2 s later, only if the network is
		// available.
		CommonUtil.showToast(this, getString(R.string.appupdate_checking), 2000);
		if (NetAccessUtil.isNetAccessEnable(this)) {
			// Cleared before the request so that mHandlerUpdate reports every outcome to the user.
			autoCheck = false;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					new doCheckUpdate();
				}
			}, 2000);
		} else {
			CommonUtil.showToast(this, R.string.toast_msg_network_unwork, 2000);
		}
	}

	/**
	 * 无痕模式
	 */
	private void helperRecordMode() {
		// Flips the record flag and saves it as "mode_record"; while it is true, onReceivedTitle
		// writes each page to history.
		Controller.getInstance().setModeRecord(!Controller.getInstance().getModeRecord());
		Controller.getInstance().getBrowerSPF().saveShareRefBoolean("mode_record", 
				Controller.getInstance().getModeRecord());
		if (Controller.getInstance().getModeRecord()) {
			CommonUtil.showToast(this, R.string.toast_msg_enable_record, 2000);
		} else {
			CommonUtil.showToast(this, R.string.toast_msg_disable_record, 2000);
		}
	}

	/**
	 * 加载图片
	 */
	private void helperPictureMode() {
		// Flips the image-loading flag, saves it as "browserEnableImages", and reapplies options
		// to every tab so the change applies to all open pages.
		Controller.getInstance().setModePicture(!Controller.getInstance().getModePicture());
		Controller.getInstance().getBrowerSPF().saveShareRefBoolean("browserEnableImages",
				Controller.getInstance().getModePicture());
		if (Controller.getInstance().getModePicture()) {
			CommonUtil.showToast(this, R.string.toast_msg_enable_image, 2000);
		} else {
			CommonUtil.showToast(this, R.string.toast_msg_disable_image, 2000);
		}
		for (CustomWebView webview : Controller.getInstance().getWebViews()) {
			webview.initializeOptions();
		}
	}

	/**
	 * 夜间模式
	 */
	private void setNightMode() {
		// Flips night mode: it loads the day or night skin from the file cache and applies the
		// brightness saved for the new mode.
		boolean night = Controller.getInstance().getModeNight() ? false : true;
		String localPath = night ? ThemeActivity.LOCAL_SHOW_NIGHT : ThemeActivity.LOCAL_SHOW_DAY;
		Controller.getInstance().getSystemSPF().saveShareRefString("system_default_skin_localpath",
				localPath);
		FileCache fileCache = new FileCache(this, false);
		Controller.getInstance().setDefaultskin(FileUtils.file2Bitmap(this, fileCache.getFile(localPath)));
		Controller.getInstance().setModeNight(night);
		Controller.getInstance().getSystemSPF().saveShareRefBoolean("mode_night", night);
		// Brightness is read from "brightness_night" or "brightness_day" to match the new mode.
		int lightValue = Controller.getInstance().getSystemSPF().getShareRefInt(night ? "brightness_night" : "brightness_day");
		ScreenBrightnessUtil.brightnessPreview(this, night, lightValue);
		CommonUtil.showToast(this, night ? R.string.toast_msg_mode_night : R.string.toast_msg_mode_day, 2000);
		// The first switch ever also opens the brightness dialog; the flag ensures this happens
		// only once.
		if (!Controller.getInstance().getSystemSPF().getShareRefBoolean("firstset_nightmode")) {
			Controller.getInstance().getSystemSPF().saveShareRefBoolean("firstset_nightmode", true);
			dialogBrightness.prepareUIAndShow();
		}
		helperTheme(false);
	}

	/**
	 * 设置皮肤和亮度
	 * 
	 * @param setLight
	 */
	private void helperTheme(boolean setLight) {
		// The wallpaper always follows the Controller's skin; brightness is reapplied only when
		// setLight is true, as for the theme broadcast.
		mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());
		if (setLight) {
			boolean nightMode = Controller.getInstance().getSystemSPF().getShareRefBoolean("mode_night");
			int nightValue = Controller.getInstance().getSystemSPF().getShareRefInt("brightness_night");
			int dayValue = Controller.getInstance().getSystemSPF().getShareRefInt("brightness_day");
			ScreenBrightnessUtil.brightnessPreview(this, nightMode, !nightMode ? dayValue : nightValue);
		}
	}

	/**
	 * 查找
	 */
	private void displayFindView() {
		// Does nothing if the find bar is already open.
		if (!layoutFind.isShown()) {
			Controller.getInstance().getCurrentWebView().doFinding(true);
			CharSequence text = mEdtFind.getText();
			// Text left from an earlier search is selected and searched again, so reopening shows
			// its matches at once.
			if (text.length() > 0) {
				mEdtFind.setSelection(0, text.length());
				doFind();
			} else {
				// Gray out the previous and next buttons to begin with,
				// since the user hasn't searched anything yet.
				mBtnFindPre.setEnabled(false);
				mBtnFindNext.setEnabled(false);
			}
			mEdtFind.requestFocus();
			CommonUtil.showSystemKeyBoardByDialog(this, mEdtFind);
			showFindView = true;
			layoutFind.setAnimation(CommonUtil.setTranslateAnim(0, 0, -1, 0, 300));
			layoutFind.setVisibility(View.VISIBLE);
		}
	}

	// Leaves find mode on the webview and clears the highlights; does nothing if the bar is not
	// showing.
	private void undisplayFindView() {
		if (layoutFind.isShown()) {
			CommonUtil.hideSystemKeyBoard(this, mEdtFind);
			Controller.getInstance().getCurrentWebView().doFinded();
			Controller.getInstance().getCurrentWebView().clearMatches();
			showFindView = false;
			layoutFind.setAnimation(CommonUtil.setTranslateAnim(0, 0, 0, -1, 300));
			layoutFind.setVisibility(View.GONE);
		}
	}

	// Searches the current tab for the find text and sets the previous and next buttons.
	private void doFind() {
		CustomWebView webView = Controller.getInstance().getCurrentWebView();
		CharSequence find = mEdtFind.getText();
		if (find.length() <= 0) {
			mBtnFindPre.setEnabled(false);
			mBtnFindNext.setEnabled(false);
			webView.clearMatches();
		} else {
			// With fewer than 2 matches the navigation buttons are disabled, since there is
			// nowhere to move.
			int matchCount = webView.findAll(find.toString());
			if (matchCount < 2) {
				mBtnFindPre.setEnabled(false);
				mBtnFindNext.setEnabled(false);
			} else {
				mBtnFindPre.setEnabled(true);
				mBtnFindNext.setEnabled(true);
			}
			// On API 16 and later the buttons are enabled for any non-empty text: one match on API
			// 15 leaves them off, but on API 16 they are on.
			if (Build.VERSION.SDK_INT >= 16) {
				mBtnFindPre.setEnabled(true);
				mBtnFindNext.setEnabled(true);
			}
		}
	}

	/**
	 * 旋转屏重置。
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		// Any orientation other than portrait counts as landscape.
		super.onConfigurationChanged(config);
		isLandscape = config.orientation != Configuration.ORIENTATION_PORTRAIT;
		resetBarUIByConfigChanged();
		resetMenuUIByConfigChanged();
		helpHomepageMain.resetByOrientation(isLandscape);
	}

	/**
	 * 旋转屏导航栏重置。
	 */
	private void resetBarUIByConfigChanged() {
		// Portrait hides the side bars and brings the bottom bar back only if the top bar is
		// showing.
		if (!isLandscape) {
			mTopbarLeftH.setVisibility(View.GONE);
			mTopbarRightH.setVisibility(View.GONE);
			if (mTopbar.isShown()) {
				mBottombar.setVisibility(View.VISIBLE);
				mBottombarHide.setVisibility(View.VISIBLE);
			}
		} else {
			// Landscape shows the side bars unless an input mode is open, and always hides the
			// bottom bar.
			if (!showTopInput && !showTopSearch) {
				mTopbarLeftH.setVisibility(View.VISIBLE);
				mTopbarRightH.setVisibility(View.VISIBLE);
			}
			mBottombar.setVisibility(View.GONE);
			mBottombarHide.setVisibility(View.GONE);
		}
	}

	/**
	 * 旋转屏菜单重置。
	 */
	private void resetMenuUIByConfigChanged() {
		// Setting the adapter again rebuilds the menu pages for the new orientation.
		mVPMenu.setAdapter(mMenuAdapter);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int menuHeight = (int) getResources().getDimension(R.dimen.system_menu_height);
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mMenuLayout.getLayoutParams();
		// Portrait gives the menu the full screen width with no margins.
		if (!isLandscape) {
			params.width = width;
			params.setMargins(0, 0, 0, 0);
		} else {
			// In landscape the display height is the short side, and it is used as the menu width.
			params.width = height;
			int leftMargin = 0;
			// The bottom margin is the screen height minus the status bar: a 1080 px height with a
			// 72 px status bar gives 1008 px, pushing the menu to the top.
			int marginBottom = height - CommonUtil.getStatusBarHeight(MainActivity.this);
			params.setMargins(leftMargin, 0, 0, marginBottom);
		}
		params.height = menuHeight;
		mMenuLayout.setLayoutParams(params);
	}

	/**
	 * 截图后涂鸦或分享
	 */
	private void takeScreenAndDoByMethod(final int method) {
		// Waits 320 ms, past the 300 ms menu-hide animation that both callers start, before
		// capturing layoutMain.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The screenshot is stored in the Controller, where the graffiti screen or the
				// share dialog can read it.
				Bitmap bitmap = CommonUtil.takeScreenShot(layoutMain, isLandscape, -1, -1);
				Controller.getInstance().setGraffitiBg(bitmap);
				switch (method) {
				case METHOD_GRAFFITI:// 涂鸦
					Intent intent = new Intent(MainActivity.this, GraffitiActivity.class);
					startActivity(intent);
					break;
				case METHOD_SHAREEDIT:
					mDialogShareMethod.show();
					break;
				}
			}
		}, 320);
	}

	/**
	 * disppearBottomMenu
	 */
	public void unDisplayBottomMenu() {
		// Resumes the current tab even if the menu was not open; displayBottomMenu paused it.
		Controller.getInstance().getCurrentWebView().doResume();
		// With the menu open it slides away toward the top in landscape or the bottom in portrait;
		// otherwise only a visible hint overlay is faded out.
		if (showBottomMenu) {
			showBottomMenu = false;
			mMenuBtnHint.setAnimation(CommonUtil.setAlphaAnim(1, 0, 300));
			mMenuBtnHint.setVisibility(View.GONE);
			if (isLandscape) {
				mMenuLayout.startAnimation(CommonUtil.setTranslateAnim(0, 0, 0, -1, 300));
			} else {
				mMenuLayout.startAnimation(CommonUtil.setTranslateAnim(0, 0, 0, 1, 300));
			}
			mMenuLayout.setVisibility(View.GONE);
		} else {
			// The hint overlay can be visible without the menu, after the show-bar handle brought
			// the bars back.
			if (mMenuBtnHint.isShown()) {
				mMenuBtnHint.setVisibility(View.GONE);
				mMenuBtnHint.setAnimation(CommonUtil.setAlphaAnim(1, 0, 250));
			}
		}
		// Under the fullscreen preference the bars are hidden again after 320 ms, but the top bar
		// stays while an input mode is open.
		if (Controller.getInstance().getSystemSPF().getShareRefBoolean("app_fullscreen") && mTopbar.isShown()) {
			mTopbar.postDelayed(new Runnable() {
				public void run() {
					if (!showTopInput && !showTopSearch) {
						mTopbar.setVisibility(View.GONE);
						mTopbarHide.setVisibility(View.GONE);
						mIvShowBar.setVisibility(View.VISIBLE);
					}
					mBottombar.setVisibility(View.GONE);
					mBottombarHide.setVisibility(View.GONE);
				}
			}, 320);
		}
	}

	/**
	 * display底部菜单
	 */
	private void displayBottomMenu() {
		// Resets all dots, then marks page 0, matching the first page the menu opens on.
		for (ImageView point : mMenuPointImgs) {
			point.setEnabled(true);
		}
		mMenuCurrPage = 0;
		mMenuPointImgs[mMenuCurrPage].setEnabled(false);
		// Recomputes size and margins, since the orientation may have changed since the menu was
		// last shown.
		resetMenuUIByConfigChanged();
		// Pauses the current tab while the menu covers it.
		Controller.getInstance().getCurrentWebView().doPause();
		showBottomMenu = true;
		if (isLandscape) {
			mMenuLayout.startAnimation(CommonUtil.setTranslateAnim(0, 0, -1, 0, 300));
		} else {
			mMenuLayout.startAnimation(CommonUtil.setTranslateAnim(0, 0, 1, 0, 300));
		}
		mMenuLayout.setVisibility(View.VISIBLE);
		mMenuBtnHint.setAnimation(CommonUtil.setAlphaAnim(0, 1, 300));
		mMenuBtnHint.setVisibility(View.VISIBLE);
		// The bars are forced visible even in fullscreen so the menu has its bar;
		// unDisplayBottomMenu hides them again.
		mTopbar.setVisibility(View.VISIBLE);
		mTopbarHide.setVisibility(View.VISIBLE);
		mIvShowBar.setVisibility(View.GONE);
		if (!isLandscape) {
			mBottombar.setVisibility(View.VISIBLE);
			mBottombarHide.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * SHOW搜索模式状态
	 * 
	 * @param anim
	 * @param delayed
	 */
	private void showTopbarAbove(boolean anim, int delayed) {
		// With animation, a background thread steps the top bar's top margin one pixel per
		// millisecond; without it, the final margin is set at once.
		if (anim) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					new Thread(new Runnable() {
						// topabove_opposite is expected to be negative; a value of 0 or more makes
						// the loop below run zero times.
						int top0 = (int) getResources().getDimension(R.dimen.topabove_opposite);
						int top = (int) getResources().getDimension(R.dimen.topabove_opposite);

						public void run() {
							// top climbs from top0 + 1 up to 0, posting one margin per step.
							while (top < 0) {
								top = top + 1;
								Message msg = new Message();
								// showTopSearch is read on every step. For a -40 px dimension,
								// showing posts -39 up to 0 (sliding the row in) and hiding posts
								// -1 down to -40 (sliding it out).
								msg.obj = showTopSearch ? top : top0 - top;
								handlerAnimation.sendMessage(msg);
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						};
					}).start();
				}
			}, delayed);
		} else {
			// The final margin without animation: 0 shows the category row, and the negative
			// dimension hides it.
			int top = showTopSearch ? 0 : (int) getResources().getDimension(R.dimen.topabove_opposite);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mTopbar.getLayoutParams();
			params.setMargins(0, top, 0, 0);
			mTopbar.setLayoutParams(params);
		}
	}

	// Applies the margins sent by the animation thread on the main thread, where view layout must
	// change.
	private Handler handlerAnimation = new Handler() {
		public void handleMessage(Message msg) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTopbar.getLayoutParams();
			// msg.obj holds a boxed int, read back through its string form.
			params.setMargins(0, Integer.valueOf(msg.obj.toString()), 0, 0);
			mTopbar.setLayoutParams(params);
		};
	};

	/**
	 * 首页长按快捷：点击图标按钮
	 */
	public void responseLongClickOpen(View view, BookmarkInfo info) {
		// The item is stored for the popup's buttons, which read it when clicked.
		longClickInfo = info;
		// Bookmark type -1 marks an often-visited record, the only kind the popup can remove.
		if (info.getBookmark() == -1) {
			popupRemoveOften.setVisibility(View.VISIBLE);
		} else {
			popupRemoveOften.setVisibility(View.GONE);
		}
		longClickPopupOpen.showAsDropDown(view);
	}

	/**
	 * 应用数据不可控状态
	 * 
	 * @param enable
	 */
	private void enableButton(boolean enable) {
		// 首页按钮禁止
		btnBBGoBack.setClickable(!enable);
		// The flag is inverted: true makes the bars unclickable, and responseRightPageEdit passes
		// the edit flag, so edit mode locks them.
		btnBBGoForward.setClickable(!enable);
		btnBBMenu.setClickable(!enable);
		btnBBTabs.setClickable(!enable);
		btnBBHome.setClickable(!enable);
		btnBBGoBackH.setClickable(!enable);
		btnBBGoForwardH.setClickable(!enable);
		btnBBMenuH.setClickable(!enable);
		btnBBTabsH.setClickable(!enable);
		btnBBHomeH.setClickable(!enable);
		btnTBFavirite.setClickable(!enable);
		btnTBSearch.setClickable(!enable);
		btnTBUrl.setClickable(!enable);
		btnTBLogin.setClickable(!enable);
	}

	/**
	 * 编辑状态记录
	 */
	public void responseRightPageEdit() {
		// Applies the edit-mode flag that callers have just set in the Controller.
		boolean edit = Controller.getInstance().isEditAppSite();
		// Editing locks rotation to the current orientation; leaving edit mode restores the
		// Controller's saved rotation setting.
		if (edit) {
			setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(Controller.getInstance().getScreenTurn());
		}
		// Paging between home pages is turned off while editing.
		mVpHomePage.setScroll(!edit);
		// In portrait the bottom flipper switches to its edit bar (child 1); landscape only plays
		// a slide animation.
		if (!isLandscape) {
			mBottombar.setDisplayedChild(edit ? 1 : 0);
		} else {
			mBottombar.setAnimation(edit ? CommonUtil.setTranslateAnim(0, 0, 1, 0, 300)
					: CommonUtil.setTranslateAnim(0, 0, 0, 1, 300));
		}
		// Redraws the app grid so its items show or leave their edit state.
		helpHomepageApp.mAdapter.notifyDataSetChanged();
		enableButton(edit);
	}

	/**
	 * 扫描tabs响应
	 */
	public void responseScanTabs(boolean scan, boolean anim) {
		// Screenshots are taken before the overview appears, and the current tab is paused while
		// the overview shows.
		if (scan) {
			prepareScreenShots();
			Controller.getInstance().getCurrentWebView().doPause();
		} else {
			Controller.getInstance().getCurrentWebView().doResume();
		}
		// The Controller's flag lets the back key close the overview.
		Controller.getInstance().setScanTabs(scan);
		if (anim) {
			layoutScanTabsParent.setAnimation(scan ? CommonUtil.setTranslateAnim(0, 0, -1, 0, 300) :
				CommonUtil.setTranslateAnim(0, 0, 0, -1, 300));
			layoutScanTabsBottom.setAnimation(scan ? CommonUtil.setTranslateAnim(0, 0, 1, 0, 300) :
				CommonUtil.setTranslateAnim(0, 0, 0, 1, 300));
		}
		layoutScanTabsParent.setVisibility(scan ? View.VISIBLE : View.GONE);
		layoutScanTabsBottom.setVisibility(scan ? View.VISIBLE : View.GONE);
	}

	/**
	 * bitmap
	 */
	public void prepareScreenShots() {
		// For each tab, captures its webview if shown, or the home pager if not, into the
		// screenshot slot at the same index.
		List<CustomWebView> webViews = Controller.getInstance().getWebViews();
		int len = webViews.size();
		for (int i = 0; i < len; i++) {
			CustomWebView view = webViews.get(i);
			ViewGroup group = view;
			// A hidden tab is displaying the home pager, so that is what its thumbnail shows.
			if(!view.isShow()) {
				group = mVpHomePage;
			}
			// Captures at window width and the thumbnail height; the screenshot list must be at
			// least as long as the webview list.
			Bitmap bitmap = CommonUtil.takeScreenShot(group, isLandscape, windowW,
					(int) getResources().getDimension(R.dimen.h_scantabs_thumb));
			if(bitmap == null){
				Controller.getInstance().getTakeScreens().set(i, null);
			} else {
				Controller.getInstance().getTakeScreens().set(i, bitmap);
			}
		}
	}

	/**
	 * SEARCH
	 */
	private void clickEventEngine() {
		// Toggles the engine popup, refreshing its engines for the current category before showing
		// it.
		if (showEngineSel) {
			showEngineSel = false;
			dialogEngineSel.dismiss();
		} else {
			showEngineSel = true;
			dialogEngineSel.resetEngineByMark(markTBAbove);
			dialogEngineSel.showAsDropDown(btnTBEngine, 0, 0);
		}
	}

	// Closes the engine popup and clears its flag; resetUIByTurnBack calls it when leaving search
	// mode.
	private void hintSetEngineView() {
		showEngineSel = false;
		dialogEngineSel.dismiss();
	}

	// Sets the engine icon and the prefix that turnToWebView puts in front of search words.
	public void setEngineIconAndLink(int iconId, String link) {
		curEngineLink = link;
		imgTBEngine.setImageResource(iconId);
	}

	/**
	 * 字体大小： 初始化每个webview
	 */
	public void responseFontSizeSetting() {
		// Reapplies each tab's options so a new font size reaches every open page.
		for (CustomWebView webview : Controller.getInstance().getWebViews()) {
			webview.initializeOptions();
		}
	}

	/** 旧版本设置界面改动后：重新应用各webview的设置 */
	public void applyPreferences() {
		// Kept as the entry point that older settings screens call; it reapplies options in the
		// same way.
		responseFontSizeSetting();
	}

	/** 旧版本书签对话框改动后：刷新收藏按钮等状态 */
	public void updateFavorite() {
		// Entry point after an older bookmark dialog changes; it recomputes the favorite star with
		// the rest of the bar.
		resetViewByWebState();
	}

	/**
	 * 响应回调
	 */
	public void responseByAddHomeTab() {
		// Reloads the app-site list after a site is added.
		helpHomepageApp.resetList();
	}

	// Sets the star directly from the add or remove result, without querying storage.
	public void responseByAddBookmark(boolean add) {
		btnTBFavirite.setImageResource(add ? R.drawable.topbar_day_favorite1 :
			R.drawable.topbar_day_favorite0);
	}

	/**
	 * 退出
	 */
	public void responseExit() {
		// Clears all of the app's notifications before the process exits.
		Controller.getInstance().getNotificationManager().cancelAll();
		System.exit(0);
		this.finish();
	}

	/**
	 * 定时刷新数据，每分钟检查一次
	 */
	private void refreshInterval() {
		// Creates the timer once; a daemon timer does not keep the process alive.
		if (mRefreshIntervalTimer == null) {
			mRefreshIntervalTimer = new Timer(true);
			// First run after 60 s, then every 60 s.
			mRefreshIntervalTimer.schedule(new refreshIntervalTask(), 60 * 1000, 60 * 1000);
		}
	}
	// Runs on the timer thread, so it only posts message 119; mHandlerDataRefresh then calls
	// startRefreshInterval on the main thread.
	private class refreshIntervalTask extends TimerTask {
		@Override
		public void run() {
			mHandlerDataRefresh.sendEmptyMessage(119);
		}
	}
	// Codes sent after a background prepare step succeeds, each reloading one home section.
	private final int mUIRecommend = 11;
	private final int mUIClassSite = 12;
	private final int mUIBookmark = 13;
	// Each flag is true while its section's fetch is pending or done, so a timer tick skips it.
	// The handler clears the flags for recommend, class sites and app sites when their data
	// arrives; mDoneMainAd is never cleared here, so the ad data is requested once per activity.
	private boolean mDoneMainAd = false;
	private boolean mDoneRecommend = false;
	private boolean mDoneClassSites = false;
	private boolean mDoneBookmark = false;
	// Receives the HANDLE_* codes that refreshLastData was given, the UI reload codes, and the
	// timer's 119.
	private Handler mHandlerDataRefresh = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case mUIRecommend:
				helpHomepageMain.reloadRecommend();
				break;
			case mUIClassSite:
				helpHomepageMain.reloadClassSites();
				break;
			case mUIBookmark:
				helpHomepageApp.resetList();
				break;
			// Each HANDLE_* case clears its flag so the next tick can fetch again, then runs the
			// prepare step on a new thread and posts the reload code on success.
			case AppDataUtils.HANDLE_HOMEPAGE_RECOMMEND:
				mDoneRecommend = false;
				new Thread(new Runnable() {
					public void run() {
						boolean refresh = mInitUtils.prepareRecommend();
						if(refresh){
							mHandlerDataRefresh.sendEmptyMessage(mUIRecommend);
						} else {
							// -2 matches no case, so a failed prepare leaves the section
							// unchanged.
							mHandlerDataRefresh.sendEmptyMessage(-2);
						}
					}
				}).start();
				break;
			case AppDataUtils.HANDLE_HOMEPAGE_CLASSSITE:
				mDoneClassSites = false;
				new Thread(new Runnable() {
					public void run() {
						boolean refresh = mInitUtils.prepareClassSite();
						if(refresh){
							mHandlerDataRefresh.sendEmptyMessage(mUIClassSite);
						} else {
							mHandlerDataRefresh.sendEmptyMessage(-2);
						}
					}
				}).start();
				break;
			case AppDataUtils.HANDLE_HOMEPAGE_APP:
				mDoneBookmark = false;
				new Thread(new Runnable() {
					public void run() {
						boolean refresh = mInitUtils.prepareBookmark();
						if(refresh){
							mHandlerDataRefresh.sendEmptyMessage(mUIBookmark);
						} else {
							mHandlerDataRefresh.sendEmptyMessage(-2);
						}
					}
				}).start();
				break;
			// Timer tick: request whatever sections are not pending.
			case 119:
				startRefreshInterval();
				break;
			}
		};
	};

	// Without network nothing is requested and the flags stay as they are, so the next tick tries
	// again.
	private void startRefreshInterval(){
		if(NetAccessUtil.isNetAccessEnable(this)){
			if(!mDoneMainAd){
				mDoneMainAd = true;
				mInitUtils.refreshLastData(mHandlerDataRefresh, "http://api.portal-host.example/home_ad.php", AppDataUtils.HANDLE_HOMEPAGE_AD);
			}
			if(!mDoneRecommend){
				mDoneRecommend = true;
				mInitUtils.refreshLastData(mHandlerDataRefresh, "http://api.portal-host.example/home_cate_header.php", AppDataUtils.HANDLE_HOMEPAGE_RECOMMEND);
			}
			if(!mDoneClassSites){
				mDoneClassSites = true;
				mInitUtils.refreshLastData(mHandlerDataRefresh, "http://api.portal-host.example/home_cate_list.php", AppDataUtils.HANDLE_HOMEPAGE_CLASSSITE);
			}
			if(!mDoneBookmark){
				mDoneBookmark = true;
				mInitUtils.refreshLastData(mHandlerDataRefresh, "http://api.portal-host.example/home_icon_site.php", AppDataUtils.HANDLE_HOMEPAGE_APP);
			}
		}
	}

	/**
	 * 响应系统后退按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are consumed (true); other keys go to the superclass.
		boolean ret = true;
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			// Back undoes the first state that applies: edit mode, input mode, find bar, menu, tab
			// overview, fullscreen video, page history, showing page; with none of these it opens
			// the exit dialog.
			if (Controller.getInstance().isEditAppSite()) {
				Controller.getInstance().setEditAppSite(false);
				responseRightPageEdit();
			} else if (showTopInput || showTopSearch) {
				resetUIByTurnBack(true);
			} else if (showFindView) {
				undisplayFindView();
			} else if (showBottomMenu) {
				unDisplayBottomMenu();
			} else if (Controller.getInstance().isScanTabs()) {
				onSelectedTab();
				responseScanTabs(false, true);
			} else if (mFullScreen) {
				// Same steps as onHideCustomView: remove the view, notify the page, restore the
				// orientation.
				if (mCustomView != null) {
					mCustomView.setVisibility(View.GONE);
					mFullscreenContainer.removeView(mCustomView);
					mCustomView = null;
					mFullscreenContainer.setVisibility(View.GONE);
					try {
						mCustomViewCallback.onCustomViewHidden();
					} catch (Exception e) {
					}
					setRequestedOrientation(mOriginalOrientation);
					mFullScreen = false;
				}
			} else {
				// At the end of history a shown page is hidden to the home pager, and only a back
				// press on the home pager reaches the exit dialog.
				if (Controller.getInstance().getCurrentWebView().canGoBack()) {
					if (!Controller.getInstance().getCurrentWebView().isShow()) {
						mViewFlipperMain.setDisplayedChild(1);
						Controller.getInstance().getCurrentWebView().setShow(true);
						resetViewByWebState();
					} else {
						Controller.getInstance().getCurrentWebView().goBack();
					}
				} else {
					if (Controller.getInstance().getCurrentWebView().isShow()) {
						mViewFlipperMain.setDisplayedChild(0);
						Controller.getInstance().getCurrentWebView().stopLoading();
						Controller.getInstance().getCurrentWebView().setShow(false);
						webviewProgressBar.setVisibility(View.GONE);
						resetViewByWebState();
					} else {
						dialogExit.prepareUIAndShow();
					}
				}
			}
		} else if (KeyEvent.KEYCODE_MENU == event.getKeyCode()) {
			// The Menu key toggles the bottom menu, but is ignored while an input mode is open.
			if (!showTopInput && !showTopSearch) {
				undisplayFindView();
				if (mMenuLayout.isShown()) {
					unDisplayBottomMenu();
				} else {
					mMenuCurrPage = 0;
					mVPMenu.setCurrentItem(0, true);
					displayBottomMenu();
				}
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * 网页窗口、进度、标题及全屏视频回调
	 */
	private class mWebChromeClient extends WebChromeClient {

		/**
		 * Returns true without using resultMsg, so no new window is created for the page.
		 */
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
				Message resultMsg) {
			return true;
		};

		/**
		 * Progress is stored on every tab, but the bar follows only the current one, and only
		 * while it is shown and below 100.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			((CustomWebView) view).setProgress(newProgress);
			if (view != Controller.getInstance().getCurrentWebView()) {
				return;
			}
			if (Controller.getInstance().getCurrentWebView().isShow() && newProgress < 100) {
				webviewProgressBar.setVisibility(View.VISIBLE);
				webviewProgressBar.setProgress(newProgress);
			} else {
				webviewProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
		}

		/**
		 * A new title refreshes the bar and, while the record flag is on, writes history and
		 * reloads the often-visited list.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			resetViewByWebState();
			if (Controller.getInstance().getModeRecord()) {
				addHistoryRecord(view);
				helpHomepageMain.reloadOftenRecordList();
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
				JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		/**
		 * The two-argument form delegates with the saved orientation, then calls super.
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			onShowCustomView(view, mOriginalOrientation, callback);
			super.onShowCustomView(view, callback);
		}

		/**
		 * Moves a page's fullscreen view into mFullscreenContainer and brings the container above
		 * everything.
		 */
		@Override
		public void onShowCustomView(View view, int requestedOrientarion, CustomViewCallback callback) {
			// Only one custom view at a time: a second one is told at once that it was hidden.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// Runs only on API 14 or later; on older versions the view is not shown.
			if (CommonUtil.getPhoneAndroidSDK() >= 14) {
				mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				mCustomView = view;
				mCustomViewCallback = callback;
				mOriginalOrientation = getRequestedOrientation();
				mFullscreenContainer.setVisibility(View.VISIBLE);
				mFullscreenContainer.bringToFront();
				setRequestedOrientation(mOriginalOrientation);
				mFullScreen = true;
			}
		}

		/**
		 * Removes the custom view, notifies the page, and restores the orientation saved when the
		 * view was shown.
		 */
		@Override
		public void onHideCustomView() {
			if (mCustomView == null) {
				return;
			}
			mCustomView.setVisibility(View.GONE);
			mFullscreenContainer.removeView(mCustomView);
			mCustomView = null;
			mFullscreenContainer.setVisibility(View.GONE);
			try {
				mCustomViewCallback.onCustomViewHidden();
			} catch (Exception e) {
			}
			setRequestedOrientation(mOriginalOrientation);
			mFullScreen = false;
		}
	};

	/**
	 * 转屏检测代理
	 */
	public class MyOrientationDetector extends OrientationEventListener {
		/**
		 * Enabled in onResume and disabled in onPause, so it only reacts while the screen is in
		 * front.
		 */
		public MyOrientationDetector(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// The sensor reports ORIENTATION_UNKNOWN when the device lies flat; that reading is
			// ignored.
			if (orientation == ORIENTATION_UNKNOWN) {
				return;
			}
			// Angles within about 10 degrees of a right angle snap to it: 355 gives 0 and 95 gives
			// 90, while angles in the gaps, such as 45, leave the last value unchanged. A message
			// is sent only when the snapped value changes.
			if (orientation > 350 || orientation < 10) { // 0度
				if (turnDirection != 0) {
					turnDirection = 0;
					handlerLockScreen.sendEmptyMessage(0);
				}
			} else if (orientation > 80 && orientation < 100) { // 90度
				if (turnDirection != 90) {
					turnDirection = 90;
					handlerLockScreen.sendEmptyMessage(0);
				}
			} else if (orientation > 170 && orientation < 190) { // 180度
				if (turnDirection != 180) {
					turnDirection = 180;
					handlerLockScreen.sendEmptyMessage(0);
				}
			} else if (orientation > 260 && orientation < 280) { // 270度
				if (turnDirection != 270) {
					turnDirection = 270;
					handlerLockScreen.sendEmptyMessage(0);
				}
			}
		}
	};

	/**
	 * 显示转屏锁定按钮，3秒后隐藏
	 */
	private Handler handlerLockScreen = new Handler() {
		// The icon shows the lock state: locked when rotation is free (SENSOR), and unlocked
		// otherwise.
		public void handleMessage(Message msg) {
			mBtScreenLock.setImageResource(Controller.getInstance().getScreenTurn() == 
					ActivityInfo.SCREEN_ORIENTATION_SENSOR ?
					R.drawable.sel_screen_lock : R.drawable.sel_screen_unlock);
			// Shown above the bottom bar, offset by its height, unless it is already open.
			if (!mPopupScreenLock.isShowing()) {
				mPopupScreenLock.showAtLocation(btnBBMenu,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
						(int) getResources().getDimension(R.dimen.bottombar_height));
			}
			// Each message starts its own 3 s timer, so a popup opened by an earlier message
			// closes on that earlier timer.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (mPopupScreenLock.isShowing()) {
						mPopupScreenLock.dismiss();
					}
				}
			}, 3000);
		};
	};
	/**
	 * 其它页面返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_BOOKMARKHISTORY:
			// The bookmark or history screen returns the chosen URL, which loads in the current
			// tab.
			if (resultCode == RESULT_OK) {
				String url = data.getStringExtra("url");
				onTurnUrl(url, false);
			}
			break;
		case REQUEST_ERCODESCANRESULT: // 二维码扫描
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				// A valid URL loads as is; anything else is searched with the default engine, so
				// "hello" becomes the engine prefix followed by "hello".
				boolean isUrl = URLUtil.isValidUrl(result);
				result = (isUrl ? "" : Controller.getInstance().getBrowerSPF().getDefaultEngine("browserEngine")) + result;
				onTurnUrl(result, false);
			} else if (resultCode == RESULT_CANCELED) {
				CommonUtil.showToast(this,
						getResources().getString(R.string.ercode_scan_msg_cancel), 2000);
			}
			break;
		}
	}

	// Refreshes the app list, tab badges, often-visited list and bar state, and resumes the
	// current tab whenever the screen comes back.
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		turnScreenDetector.enable();
		helpHomepageApp.resetList();
		tvTabsNum.setText(Controller.getInstance().getWebViews().size() + "");
		tvTabsNumH.setText(Controller.getInstance().getWebViews().size() + "");
		// Registers once, listening for both actions; the permission argument limits senders to
		// those holding RECEIVER_PERMISSION.
		if (!mReceiverRegistered) {
			IntentFilter filter = new IntentFilter(RECEIVER_OTHERACTIVITY);
			// The older-version TabsManagerActivity closes a tab through this action.
			filter.addAction(RECEIVER_TABSMANAGER);
			registerReceiver(mPreferenceChangeReceiver, filter, RECEIVER_PERMISSION, null);
			mReceiverRegistered = true;
		}
		helpHomepageMain.reloadOftenRecordList();
		resetViewByWebState();
		Controller.getInstance().getCurrentWebView().doResume();
		// 检测是否刚被设为默认浏览器
		boolean show = false;
		// A toast and the default-browser screen appear when this package becomes the default:
		// either none was stored and this package is default now, or another package was stored
		// and this one is default now. The new value is stored, so this happens once.
		if(Controller.getInstance().getDefaultbrowser() == null && 
				CommonUtil.getDefaultPackageName(this) != null){
			if(CommonUtil.getDefaultPackageName(this).
					equals(getPackageName())){
				show = true;
				Controller.getInstance().setDefaultbrowser(getPackageName());
			}
		} else if(Controller.getInstance().getDefaultbrowser() != null){
			if(!Controller.getInstance().getDefaultbrowser().
					equals(getPackageName()) && CommonUtil.getDefaultPackageName(MainActivity.this) != null
					&& CommonUtil.getDefaultPackageName(MainActivity.this).equals(getPackageName())){
				show = true;
				Controller.getInstance().setDefaultbrowser(getPackageName());
			}
		}
		if(show){
			CommonUtil.showToast(this, R.string.preference_defaultbrowser_set_successs, 2000);
			Intent intent = new Intent(MainActivity.this, SettingDefaultBrowserActivity.class);
			startActivity(intent);
		}
	}

	// Leaves app edit mode and pauses the current tab whenever the screen goes to the background.
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		turnScreenDetector.disable();
		// Edit mode is closed so that rotation and the bars are not left locked.
		if (Controller.getInstance().isEditAppSite()) {
			Controller.getInstance().setEditAppSite(false);
			responseRightPageEdit();
		}
		Controller.getInstance().getCurrentWebView().doPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only if onResume registered, matching the flag.
		if (mReceiverRegistered) {
			unregisterReceiver(mPreferenceChangeReceiver);
			mReceiverRegistered = false;
		}
		themeProvider.close();
		// Stops a late interstitial from being shown on this destroyed screen.
		isFinished = true;
	}

	/**
	 * 接收器
	 */
	protected class preferenceChangeReceiver extends BroadcastReceiver {
		/**
		 * The tab-manager action removes the tab at "position" (default 0) after fresh
		 * screenshots. Broadcasts with another action, or whose command is the webview-change
		 * value, are ignored; the remaining commands open a tab, reapply the theme or start a
		 * download.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(RECEIVER_TABSMANAGER)) {
				if ("removetab".equals(intent.getStringExtra("mothed"))) {
					// Screenshots are taken before removing, so the remaining tabs' thumbnails are
					// current.
					prepareScreenShots();
					helpMoreTabs.removeTabByPosition(intent.getIntExtra("position", 0));
				}
			} else if (!intent.getAction().equals(RECEIVER_OTHERACTIVITY)
					|| RECEIVER_EXTRA_WEBVIEW_CHANGE.equals(intent.getStringExtra(RECEIVER_EXTRA))) {
				// empty
			} else if (RECEIVER_EXTRA_OPENWEBVIEW_BYNEW.equals(
					intent.getStringExtra(RECEIVER_EXTRA))) {
				String url = intent.getStringExtra(RECEIVER_KEY);
				onCreateWebview(url);
			} else if (RECEIVER_EXTRA_RESET_THEME_SKIN.equals(intent.getStringExtra(RECEIVER_EXTRA))) {
				helperTheme(true);
			} else if (RECEIVER_EXTRA_UPDATE_APP.equals(intent.getStringExtra(RECEIVER_EXTRA))) {
				String downloadLink = intent.getStringExtra(RECEIVER_KEY_DOWNLOADLINK);
				String downloadName = intent.getStringExtra(RECEIVER_KEY_DOWNLOADNAME);
				dialogDownloadName.startDownload(downloadLink, downloadName, true);
			}
		}
	}
	
	/**
	 * 分享给其它应用
	 */
	private static final int MSG_SHARE_SUCCESS = 0;
	// Message codes posted by shareActionListener and turned into toasts by mHandlerShare.
	private static final int MSG_SHARE_CANCEL = 1;
	private static final int MSG_SHARE_FAILED = 2;
	// Each share outcome is posted to mHandlerShare, which shows the toasts from the main thread.
	private PlatformActionListener shareActionListener = new PlatformActionListener() {
	        @Override
	        public void onComplete(Platform platform, int action,
	                HashMap<String, Object> res) {
	        	mHandlerShare.sendEmptyMessage(MSG_SHARE_SUCCESS);
	        }
	        @Override
	        public void onError(Platform platform, int action, Throwable err) {
	        	mHandlerShare.sendEmptyMessage(MSG_SHARE_FAILED);
	        }
	        @Override
	        public void onCancel(Platform platform, int action) {
	        	mHandlerShare.sendEmptyMessage(MSG_SHARE_CANCEL);
	        }
	};
	// Shares through one platform chosen by the button's tag.
	private void shareByType(int shareType){
		mDialogShareMethod.dismiss();
		String title = getString(R.string.app_name);
		String text = getString(R.string.preference_sharecontent);
		String picPath = mDialogShareMethod.getSharePicPath();
		String link = getString(R.string.share_other_method_extratext_url);
		CustomWebView webView = Controller.getInstance().getCurrentWebView();
		// Defaults come from string resources. A shown page replaces them with its title and URL,
		// with the text built as title, two spaces and link, or the default content when the URL
		// is empty.
		if(webView.isShow()) {
			title = webView.getTitle();
			link = webView.getUrl();
			if(!StringUtil.isEmpty(link)){
				text = title + "  " + link;
			} else {
				text = title + "  " + getString(R.string.share_edit_sharecontent_default);
			}
		}
		Platform platform;
		switch (shareType) {
	        // Case 0 uses the combined text as the title as well, unlike case 1.
	        case 0: {
	        	// 微信朋友圈分享
	        	 mFeedback = true;
	    	    Wechat.ShareParams sp_wxtimeline = new Wechat.ShareParams();
	        	sp_wxtimeline.setTitle(text);
	        	sp_wxtimeline.setText(text);
	        	sp_wxtimeline.setImagePath(picPath);
	        	sp_wxtimeline.setUrl(link);
	        	sp_wxtimeline.setTitleUrl(link); // 标题的超链接
	        	sp_wxtimeline.shareType = Platform.SHARE_WEBPAGE;
	        	platform = ShareSDK.getPlatform(WechatMoments.NAME);
	        	platform.setPlatformActionListener(shareActionListener); // 设置分享事件回调
	        	platform.share(sp_wxtimeline);
	        	break;
	        }
			// Friends share: title and text are separate, with the page link on both URL fields.
			case 1: {
				// 微信好友分享
				 mFeedback = true;
			    Wechat.ShareParams sp_wxsession = new Wechat.ShareParams();
				sp_wxsession.setTitle(title);
				sp_wxsession.setText(text);
				sp_wxsession.setImagePath(picPath);
				sp_wxsession.setUrl(link);
				sp_wxsession.setTitleUrl(link); // 标题的超链接
				sp_wxsession.shareType = Platform.SHARE_WEBPAGE;
				platform = ShareSDK.getPlatform(Wechat.NAME);
				platform.setPlatformActionListener(shareActionListener); // 设置分享事件回调
				platform.share(sp_wxsession);
				break;
			}
			// QZone and QQ shares send a web-page type with the link, image and text.
			case 2: {
				 mFeedback = true;
				 QZone.ShareParams sp = new QZone.ShareParams();
			        sp.setTitle(title);             //标题
			        sp.setTitleUrl(link);          //标题链接
			        sp.setUrl(link);                 //链接
			        sp.setImagePath(picPath);                 //图片
			        sp.setText(text);     //评价
			        sp.setShareType(Platform.SHARE_WEBPAGE);               //类型定义
			        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
			        qzone.setPlatformActionListener(shareActionListener);    //分享回调监听
			        qzone.share(sp);
				break;
			}
			case 3: {
				 mFeedback = true;
			    QQ.ShareParams sp_qq = new QQ.ShareParams();
			    sp_qq.setTitle(title);
			    sp_qq.setText(text);
			    sp_qq.setUrl(link);
			    sp_qq.setTitleUrl(link);
			    sp_qq.setSite(getString(R.string.app_name));
			    sp_qq.setImagePath(picPath);
			    sp_qq.setShareType(Platform.SHARE_WEBPAGE);
			    platform = ShareSDK.getPlatform(QQ.NAME);
			    platform.setPlatformActionListener(shareActionListener);
			    platform.share(sp_qq);
				break;
			}
			// Weibo uses the image type, so the link is appended to the text instead of sent as a
			// URL.
			case 4: {
				 mFeedback = true;
				 SinaWeibo.ShareParams sp_sina = new SinaWeibo.ShareParams();
				 	sp_sina.setTitle(title);
		            sp_sina.setText(text + " " + link);
		            sp_sina.setImagePath(picPath);
		            sp_sina.setShareType(Platform.SHARE_IMAGE);//描述分享类型
				platform = ShareSDK.getPlatform(SinaWeibo.NAME);
				platform.setPlatformActionListener(shareActionListener);
				platform.share(sp_sina);
				break;
			}
			case 5: {
				 // Email and SMS turn success feedback off, so only cancel and failure show a
				 // toast.
				 mFeedback = false;
				 Email.ShareParams sp_email = new Email.ShareParams();
				 	sp_email.setTitle(String.format("%s%s",
							getString(R.string.share_from), getString(R.string.app_name)));
				 	sp_email.setText(title + " " + link); 
				 	sp_email.setImagePath(picPath);
				 	sp_email.setShareType(Platform.SHARE_IMAGE);//描述分享类型
				platform = ShareSDK.getPlatform(Email.NAME);
				platform.setPlatformActionListener(shareActionListener);
				platform.share(sp_email);
				break;
			}
			case 6: {
				 mFeedback = false;
				 ShortMessage.ShareParams sp_sms = new ShortMessage.ShareParams();
				 	sp_sms.setTitle(String.format("%s%s",
							getString(R.string.share_from), getString(R.string.app_name)));
				 	sp_sms.setText(title + " " + link); 
				 	sp_sms.setImagePath(picPath);
				 	sp_sms.setShareType(Platform.SHARE_IMAGE);//描述分享类型
				platform = ShareSDK.getPlatform(ShortMessage.NAME);
				platform.setPlatformActionListener(shareActionListener);
				platform.share(sp_sms);
				break;
			}
			// Copies only the link, without opening a platform; mFeedback keeps its earlier value.
			case 7: {
					StringUtil.copyString(this, link);
				break;
			}
		}
	}
	
	private Handler mHandlerShare = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SHARE_SUCCESS:
				// A success toast depends on mFeedback; cancel and failure always show one.
				if (mFeedback) {
					CommonUtil.showToast(MainActivity.this, getString(R.string.share_result_success), 2000);
				}
				break;
			case MSG_SHARE_CANCEL:
				CommonUtil.showToast(MainActivity.this, getString(R.string.share_result_cancel), 2000);
				break;
			case MSG_SHARE_FAILED:
				CommonUtil.showToast(MainActivity.this, getString(R.string.share_result_failed), 2000);
				break;
			}
		}
	};
}
