/*
 * Shows one news article: its title, source, HTML body, an optional playable video, a thumbnail,
 * up to six random recommendations, banner ads and share actions. The article and the list it came
 * from arrive as Parcelable extras, and each later article comes from tapping a recommendation,
 * which swaps mNewsModel and reruns loadNewsDetail. The body is fetched through the presenter,
 * which calls back into loadHtml or failed; loadHtml builds a fresh WebView each time. Share SDK
 * callbacks are relayed through mHandlerShare so toasts run on the main thread, and the video
 * WebView's full-screen view is tracked in mWebCustomView until back or hide restores the page.
 */
package com.valrodex.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import com.valrodex.news.adapter.RecNewsAdapter;
import com.valrodex.news.model.News;
import com.valrodex.news.mvp.INewsDetailPresenter;
import com.valrodex.news.mvp.INewsDetailView;
import com.valrodex.news.mvp.NewsDetailPresenter;
import com.valrodex.news.utils.API;
import com.valrodex.news.widget.ListViewForScrollView;
import com.valrodex.news.widget.NoScrollWebView;
import com.valrodex.news.widget.ObservableScrollView;
import com.valrodex.news.widget.ProgressWheel;
import com.valrodex.wukong.AppContext;
import com.valrodex.wukong.BaseActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.DebugLog;
import com.valrodex.wukong.utils.DialogShare;
import com.valrodex.wukong.utils.StringUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import taobe.tec.jcc.JChineseConvertor;

/**
 * 新闻详细页
 */

@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class NewsDetailActivity extends BaseActivity implements View.OnClickListener, INewsDetailView, AdapterView.OnItemClickListener {
    // Used both as the Umeng page name and as the log tag for the ad listener.
    final String TAG = "NewsDetailActivity";

    // //////////////////////////////////////////////////webview视频手动播放模块
    private NoScrollWebView mVideoWebView;
    // Non-null only while the video is in full-screen mode; inCustomView and onShowCustomView both
    // test it.
    private View mWebCustomView;
    // Kept so hideCustomView can call onHideCustomView on the same client the video WebView uses.
    private MWebChromeClient mWebchromeclient;
    private FrameLayout mVideoView;
    // Saved from onShowCustomView and called in onHideCustomView to tell the WebView the
    // full-screen view is gone.
    private WebChromeClient.CustomViewCallback mWebCustomViewCallback;

    private ObservableScrollView mScrollView = null;

    private WebView mWebView = null;
    private RelativeLayout mLayoutWebView = null;

    private ImageView mIvScrollTop = null;
    private ImageView mIvVideoThumb;

    // Replaced in onCreate by the "array" extra; it is the pool the recommendations are drawn
    // from.
    private List<News> mNewsModels = new ArrayList<>();
    private News mNewsModel;
    // The list object the adapter was built on, so it is cleared and refilled in place rather than
    // reassigned.
    private List<News> mRecNews = new ArrayList<>();
    private RecNewsAdapter mRecNewsAdapter;

    private ProgressWheel mProgressWheelVideoDetail;

    private ListViewForScrollView mLvRec;

    private INewsDetailPresenter mINewsDetailPresenter;

    // Created in initViews before any click can reach eventTouch, which shows and dismisses it.
    private DialogShare mDialogShareMethod;

    public static final int REQUEST_SHARE_SINA_UNSSO = 0x01;
    public static final int REQUEST_SHARE_TENCENTWEIBO_UNSSO = 0x02;

    // Guards showBannerAd so the two AdViews are added once per activity, even if the method is
    // called again.
    private boolean mAddedBannerAd;

    // Both extras must be read before initViews, because showBannerAd inside it already reads the
    // video URL of mNewsModel.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsdetail);

        mNewsModel = getIntent().getParcelableExtra("model");
        mNewsModels = getIntent().getParcelableArrayListExtra("array");

        initViews();
    }

    @Override
    public void onClick(View v) {
        eventTouch(v);
    }

    /**
     * 抽取统一的事件处理
     *
     * @param v
     */
    public void eventTouch(View v) {
        // The dialog's buttons and the bottom-bar icons share this one switch; dialog clicks reach
        // it through the listener set in initViews.
        switch (v.getId()) {
            case R.id.iv_scrolltotop:
                mScrollView.smoothScrollTo(0, 0);
                break;
            case R.id.btn_share_0:
            case R.id.btn_share_1:
            case R.id.btn_share_2:
            case R.id.btn_share_3:
            case R.id.btn_share_4:
            case R.id.btn_share_5:
            case R.id.btn_share_6:
            case R.id.btn_share_7:
                // Dialog share buttons carry their platform number in the view tag, so each tag
                // must parse as an integer from 0 to 7 to match a case in shareByType.
                shareByType(Integer.parseInt(v.getTag().toString()));
                break;
            case R.id.btn_share_cancel:
                mDialogShareMethod.dismiss();
                break;
            case R.id.iv_share_weixin:
                shareByType(0);
                break;
            case R.id.iv_share_weixinfriend:
                shareByType(1);
                break;
            case R.id.iv_share_qzone:
                shareByType(2);
                break;
            case R.id.iv_share_weibo:
                shareByType(4);
                break;
            case R.id.topbar_common_back:
                // Loading about:blank stops any playing video before the activity closes; the
                // field is then nulled.
                if (mVideoWebView != null) {
                    mVideoWebView.loadUrl("about:blank");
                    mVideoWebView = null;
                }
                finish();
                break;
            case R.id.topbar_common_share:
                mDialogShareMethod.show();
                break;
        }
    }

    private void initViews() {

        // The dialog forwards its clicks to eventTouch, so share buttons behave the same wherever
        // they are tapped.
        mDialogShareMethod = new DialogShare(this, R.style.StyleCommonDialogThemeTransparent,
                new DialogShare.OnEventTouchListener() {
                    @Override
                    public void onClick(View view) {
                        eventTouch(view);
                    }
                });

        // 广告
        showBannerAd();

        // These four icons map to share types 0, 1, 2 and 4 in eventTouch.
        findViewById(R.id.iv_share_weixin).setOnClickListener(this);
        findViewById(R.id.iv_share_weixinfriend).setOnClickListener(this);
        findViewById(R.id.iv_share_qzone).setOnClickListener(this);
        findViewById(R.id.iv_share_weibo).setOnClickListener(this);

        ((TextView) findViewById(R.id.topbar_common_title)).setText(R.string.news_detail_title);

        Button btnTopback = (Button) findViewById(R.id.topbar_common_back);
        btnTopback.setOnClickListener(this);

        Button btnShare = (Button) findViewById(R.id.topbar_common_share);
        btnShare.setVisibility(View.VISIBLE);
        btnShare.setOnClickListener(this);

        mScrollView = (ObservableScrollView) findViewById(R.id.layout_scroll);
        mScrollView.setVisibility(View.INVISIBLE);
        mScrollView.setVerticalScrollBarEnabled(false);

        mIvScrollTop = (ImageView) findViewById(R.id.iv_scrolltotop);
        mIvScrollTop.setVisibility(View.INVISIBLE);
        mIvScrollTop.setOnClickListener(this);

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The scroll-to-top arrow appears after scrolling past three fifths of the screen height;
        // on a 1920-pixel screen that is 1152 pixels.
        final float distanceOfLimit = metric.heightPixels * 3f / 5;
        mScrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {

            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Visibility and the fade only change when y crosses the limit, so scroll events
                // on the same side of it do not restart the animation.
                boolean isShowScrollTop = y > distanceOfLimit;
                if ((isShowScrollTop && mIvScrollTop.getVisibility() == View.INVISIBLE)
                        || (!isShowScrollTop && mIvScrollTop.getVisibility() == View.VISIBLE)) {
                    mIvScrollTop.setVisibility(isShowScrollTop ? View.VISIBLE : View.INVISIBLE);
                    AlphaAnimation anim = new AlphaAnimation(isShowScrollTop ? 0 : 1, isShowScrollTop ? 1 : 0);
                    anim.setDuration(500);
                    // fillAfter keeps the arrow at its final alpha after the fade ends.
                    anim.setFillAfter(true);
                    mIvScrollTop.startAnimation(anim);
                }
            }
        });

        mLayoutWebView = (RelativeLayout) findViewById(R.id.webview_contain);

        mProgressWheelVideoDetail = (ProgressWheel) findViewById(R.id.progressbar_loading);

        mLvRec = (ListViewForScrollView) findViewById(R.id.lv_news);
        mLvRec.setOnItemClickListener(this);
        mRecNewsAdapter = new RecNewsAdapter(this, mRecNews);
        mLvRec.setAdapter(mRecNewsAdapter);

        initVideoPlayerView();

        mIvVideoThumb = (ImageView) findViewById(R.id.video_iv_thumb);

        // The scroll view stays invisible for 350 ms, then fades in and the first load starts.
        mScrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                setAlphaAnim(mScrollView, true);
                mScrollView.setVisibility(View.VISIBLE);
                loadNewsDetail();
            }
        }, 350);
    }

    /**
     * 更新当前新闻详情页
     */
    private void loadNewsDetail() {
        // The bottom layout is hidden during loading; loadHtml shows it again one second after the
        // body arrives.
        findViewById(R.id.layout_newsdetail_bottom).setVisibility(View.GONE);

        // The previous article's WebView is detached and destroyed so only the next loadHtml call
        // adds a new one.
        if (mWebView != null) {
            // pauseTimers in onItemClick pauses timers for every WebView in the process, so they
            // are resumed here before the old view is destroyed and a new one created.
            mWebView.resumeTimers();
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.destroy();
        }
        // An empty container is also the signal failed uses to decide whether to show its
        // placeholder.
        mLayoutWebView.removeAllViews();

        mRecNews.clear();
        mRecNewsAdapter.notifyDataSetChanged();
        mScrollView.smoothScrollTo(0, 0);
        mProgressWheelVideoDetail.setVisibility(View.VISIBLE);
        mScrollView.setVerticalScrollBarEnabled(false);

        // The presenter is made once and reused for each article loaded in this activity.
        if (mINewsDetailPresenter == null) {
            mINewsDetailPresenter = new NewsDetailPresenter(this, this);
        }
        // A cached article reaches loadHtml at once; the recommendations refilled below are
        // notified as soon as they are drawn.
        mINewsDetailPresenter.loadDetail(mNewsModel);

        // Recommendations are rebuilt for each article, so tapping one gives a new random set for
        // the next.
        mRecNews.clear();
        // 随机取出相关数据
        List<News> tRecNews = new ArrayList<News>();
        // 只统计可选的新闻，避免数量不足时无限循环
        List<News> candidates = new ArrayList<News>();
        // Candidates are the distinct entries of the list whose title differs from the current
        // one; their count caps the loop below so it can end.
        for (News news : mNewsModels) {
            if (!candidates.contains(news) && !news.getTitle().equals(mNewsModel.getTitle())) {
                candidates.add(news);
            }
        }
        // Fills up to six picks. If the list has only the current article, the limit is zero and
        // the loop is skipped.
        while (tRecNews.size() < Math.min(6, candidates.size())) {
            // Picks a random index from 0 to size-1. With 11 items, random falls in [0, 10) and
            // rounds to 0..10. Index 0 and the last index are drawn about half as often as the
            // others.
            double random = 0 + Math.random() * (mNewsModels.size() - 1);
            int pos = (int) Math.round(random);
            // A draw is kept only if it is new to the picks and is not the current article by
            // title; other draws just repeat the loop.
            if (!tRecNews.contains(mNewsModels.get(pos))
                    && !mNewsModels.get(pos).getTitle().equals(mNewsModel.getTitle())) {
                tRecNews.add(mNewsModels.get(pos));
            }
        }
        mRecNews.addAll(tRecNews);
        mRecNewsAdapter.notifyDataSetChanged();

        ((TextView) findViewById(R.id.tv_title)).setText(mNewsModel.getTitle());
        ((TextView) findViewById(R.id.tv_source)).setText(String.format("%s %s", mNewsModel.getSource(), mNewsModel.getPost_time()));

        // 获取正文视频链接
        boolean hasVideo = !StringUtil.isEmpty(mNewsModel.getVideourl());
        // Without a video URL both the video player and its placeholder layout are removed from
        // the page.
        findViewById(R.id.layout_videoplayer_empty).setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_videoplayer).setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        if (hasVideo) {
            // The video WebView has JavaScript on, so the loaded page can run its own player.
            mVideoWebView.loadUrl(mNewsModel.getVideourl());
        }
        // The thumbnail is shown on every load; the image below replaces its bitmap once it is
        // ready.
        mIvVideoThumb.setVisibility(View.VISIBLE);

        // The load is asynchronous; only completion is handled, so on failure the thumbnail keeps
        // its previous bitmap.
        ImageLoader.getInstance().loadImage(mNewsModel.getImage(), AppContext.getInstance().defaultOptions,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The bitmap is applied only if the image loader delivered one and the
                        // view field is set.
                        if (loadedImage != null && mIvVideoThumb != null) {
                            mIvVideoThumb.setImageBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }

    // Called by the presenter with the article HTML, or by failed with a placeholder string. For
    // Traditional Chinese locales the text is converted from Simplified first; if that conversion
    // throws, the original text is shown.
    @Override
    public void loadHtml(String html) {
        if (API.is_zh_TW()) {
            try {
                JChineseConvertor jChineseConvertor = JChineseConvertor.getInstance();
                html = jChineseConvertor.s2t(html);
            } catch (Exception e) {
            }
        }

        // The scroll bar, turned off during loading, returns once content is present.
        mScrollView.setVerticalScrollBarEnabled(true);

        // Clears anything left in the container so each call leaves exactly one WebView in it.
        mLayoutWebView.removeAllViews();
        mWebView = new WebView(this);
        // The height is WRAP_CONTENT, so the WebView takes the height of its content inside the scroll
        // view.
        mLayoutWebView.addView(mWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        mWebView.getSettings().setDomStorageEnabled(true);
        // The article is requested with an iPhone Safari user agent string.
        mWebView.getSettings().setUserAgentString(
                "Mozilla/5.0 (iPhone; CPU iPhone OS 8_0 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Mobile/13E238");
        // JavaScript stays off for the article body, unlike the video WebView.
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        // The base URL is used to resolve relative links and images in the HTML.
        mWebView.loadDataWithBaseURL("http://m.sundaily.com", html, "text/html", "utf-8", null);

        // Redraws the recommendation list now that the body is in place.
        mRecNewsAdapter.notifyDataSetChanged();

        // One second after the body is handed over, the bottom layout appears and the progress
        // wheel hides.
        mScrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.layout_newsdetail_bottom).setVisibility(View.VISIBLE);
                mProgressWheelVideoDetail.setVisibility(View.GONE);
            }
        }, 1000);
    }

    @Override
    public void failed(String errorMsg) {
        // The placeholder shows only if no WebView was added since loadNewsDetail cleared the
        // container, so an article already shown is kept.
        if (mLayoutWebView.getChildCount() == 0) {
            loadHtml("无法加载...");
        }
    }

    @Override
    public void complete() {
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        // pos indexes mRecNews directly, which holds the list the adapter shows.
        News model = mRecNews.get(pos);
        // 置为已读
        AppContext.getInstance().getDBManager().addRead(model.getArtid(), model.getLink());
        this.mNewsModel = model;

        // Pausing timers stops the current article's scripts and timers until loadNewsDetail
        // resumes them.
        if (mWebView != null) {
            mWebView.pauseTimers();
        }
        // Blanking the video page stops any playback before the next article loads.
        mVideoWebView.loadUrl("about:blank");

        // The new article loads after 300 ms on the main thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                loadNewsDetail();
            }
        }, 300);
    }

    /**
     * 显示广告
     */
    private void showBannerAd() {
        // The flag is set first, so a second call adds nothing.
        if (!mAddedBannerAd) {
            mAddedBannerAd = true;
            // 填充广告区域
            RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.layout_ad_contain);

            // The bottom ad area is shown only for articles without a video URL, and only the
            // first article decides this.
            if (StringUtil.isEmpty(mNewsModel.getVideourl())) {
                adLayout.setVisibility(View.VISIBLE);
            }
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(getString(R.string.admob_banner));
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adLayout.addView(adView, rllp);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

            // 填充广告区域_置顶
            RelativeLayout adLayout_top = (RelativeLayout) findViewById(R.id.layout_ad_oftop);
            // The top ad area is always shown here; MAdListener shows it again when its ad loads.
            adLayout_top.setVisibility(View.VISIBLE);

            AdView adView_top = new AdView(this);
            adView_top.setAdSize(AdSize.BANNER);
            adView_top.setAdUnitId(getString(R.string.admob_banner));
            rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adLayout_top.addView(adView_top, rllp);
            // Only the top banner gets a listener; the bottom banner's events are not observed.
            adView_top.setAdListener(new MAdListener());
            adView_top.loadAd(adRequest);
        }
    }

    /**
     * 根据编号进行分享
     *
     * @param tag
     */
    @SuppressWarnings("deprecation")
    private void shareByType(int tag) {
        // Every share closes the dialog first, including the copy-link case.
        mDialogShareMethod.dismiss();
        final String title = mNewsModel.getTitle().trim();
        final String content = mNewsModel.getDescr().trim();
        String imagePath = mNewsModel.getImage().trim();
        final String url = mNewsModel.getLink().trim();

        switch (tag) {
            // Type 0 posts to WeChat Moments, with the description as both title and text.
            case 0:// 微信朋友圈
            {
                mFeedback = true;
                Wechat.ShareParams sp_wxtimeline = new Wechat.ShareParams();
                sp_wxtimeline.setTitle(content);
                sp_wxtimeline.setText(content);
                sp_wxtimeline.setImageUrl(imagePath);
                sp_wxtimeline.setUrl(url);
                sp_wxtimeline.setTitleUrl(url);
                sp_wxtimeline.shareType = Platform.SHARE_WEBPAGE;
                final Platform tWxTimeline = ShareSDK.getPlatform(WechatMoments.NAME);
                tWxTimeline.setPlatformActionListener(shareActionListener);
                tWxTimeline.share(sp_wxtimeline);
                break;
            }
            case 1: {
                // 微信好友
                mFeedback = true;
                Wechat.ShareParams sp_wxsession = new Wechat.ShareParams();
                sp_wxsession.setTitle(title);
                sp_wxsession.setText(content);
                sp_wxsession.setImageUrl(imagePath);
                sp_wxsession.setUrl(url);
                sp_wxsession.setTitleUrl(url);
                sp_wxsession.shareType = Platform.SHARE_WEBPAGE;
                final Platform tWxSession = ShareSDK.getPlatform(Wechat.NAME);
                tWxSession.setPlatformActionListener(shareActionListener);
                tWxSession.share(sp_wxsession);
                break;
            }
            case 2: {
                // qzone
                mFeedback = true;
                QZone.ShareParams sp = new QZone.ShareParams();
                sp.setTitle(title);

                sp.setTitleUrl(url); // 标题的超链接
                sp.setUrl(url);

                sp.setImageUrl(imagePath);
                sp.setText(content);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                qzone.setPlatformActionListener(shareActionListener); // 设置分享事件回调
                // 执行图文分享
                qzone.share(sp);
                break;
            }
            case 3: {
                // qq
                mFeedback = true;
                QQ.ShareParams sp_qq = new QQ.ShareParams();
                sp_qq.setTitle(title);
                sp_qq.setText(content);

                sp_qq.setUrl(url);
                sp_qq.setTitleUrl(url);
                sp_qq.setSite(getString(R.string.app_name));

                sp_qq.setImageUrl(imagePath);
                sp_qq.setShareType(Platform.SHARE_WEBPAGE);
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(shareActionListener);
                qq.share(sp_qq);
                break;
            }
            case 4: {
                // 新浪微博
                mFeedback = true;
                SinaWeibo.ShareParams sp_sina = new SinaWeibo.ShareParams();
                sp_sina.setTitle(title);
                // Weibo gets the link inside the text, since this share is sent as an image share
                // rather than a web page.
                sp_sina.setText(content + " " + url);
                sp_sina.setImageUrl(imagePath);
                sp_sina.setShareType(Platform.SHARE_IMAGE);
                Platform sina_weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                sina_weibo.setPlatformActionListener(shareActionListener);
                sina_weibo.share(sp_sina);
                break;
            }
            case 5: {
                // 邮件
                mFeedback = false;
                // Email and SMS set mFeedback to false, so a completed share shows no success
                // toast; cancel and error toasts still show.
                Email.ShareParams sp_email = new Email.ShareParams();
                sp_email.setTitle(String.format("%s%s", getString(R.string.share_from), getString(R.string.app_name)));// 邮件标题
                sp_email.setText(title + " " + url); // 邮件内容
                sp_email.setImageUrl(imagePath);
                sp_email.setShareType(Platform.SHARE_IMAGE);
                Platform email = ShareSDK.getPlatform(Email.NAME);
                email.setPlatformActionListener(shareActionListener);
                email.share(sp_email);
                break;
            }
            case 6: {
                // 短信
                mFeedback = false;
                ShortMessage.ShareParams sp_sms = new ShortMessage.ShareParams();
                sp_sms.setTitle(String.format("%s%s", getString(R.string.share_from), getString(R.string.app_name)));// 短信标题
                sp_sms.setText(title + " " + url); // 短信内容
                sp_sms.setImageUrl(imagePath);
                sp_sms.setShareType(Platform.SHARE_IMAGE);
                Platform shortMessage = ShareSDK.getPlatform(ShortMessage.NAME);
                shortMessage.setPlatformActionListener(shareActionListener);
                shortMessage.share(sp_sms);
                break;
            }
            case 7: {
                // Copying the link uses no platform, so no share callback or toast follows from
                // this case.
                StringUtil.copyString(this, url);
                break;
            }
        }
    }

    // Read by mHandlerShare to decide whether a completed share shows the success toast; each
    // platform case sets it before sharing.
    boolean mFeedback;

    /**
     * 分享结果回调
     */
    private PlatformActionListener shareActionListener = new PlatformActionListener() {
        // Share results may arrive off the main thread, so each callback only posts a code: 0 for
        // complete, 1 for cancel, 2 for error.
        @Override
        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
            mHandlerShare.sendEmptyMessage(0);
        }

        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            mHandlerShare.sendEmptyMessage(2);
        }

        @Override
        public void onCancel(Platform arg0, int arg1) {
            mHandlerShare.sendEmptyMessage(1);
        }
    };

    // A Handler made with no Looper binds to the thread that creates it, here the main thread that
    // builds the activity, so the toasts run there.
    private Handler mHandlerShare = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Success toasts appear only for platforms that set mFeedback to true.
                    if (mFeedback) {
                        CommonUtil.showToast(NewsDetailActivity.this, getString(R.string.share_result_success), 2000);
                    }
                    break;
                }
                case 1: {
                    CommonUtil.showToast(NewsDetailActivity.this, getString(R.string.share_result_cancel), 2000);
                    break;
                }
                case 2: {
                    CommonUtil.showToast(NewsDetailActivity.this, getString(R.string.share_result_failed), 2000);
                    break;
                }
            }
        }
    };

    // //////////////////////////////////////////////////webview视频手动播放模块

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("ResourceType")
    private void initVideoPlayerView() {
        // mVideoView is the container that holds the video's full-screen view while it plays full
        // screen.
        mVideoView = (FrameLayout) findViewById(R.id.video_view);
        mVideoWebView = (NoScrollWebView) findViewById(R.id.video_webview);
        // Both the color and the background alpha are cleared so the page behind the video WebView
        // shows through.
        mVideoWebView.setBackgroundColor(Color.TRANSPARENT);
        mVideoWebView.getBackground().setAlpha(0);

        WebSettings ws = mVideoWebView.getSettings();
        ws.setBuiltInZoomControls(false);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        ws.setUseWideViewPort(false);
        ws.setLoadWithOverviewMode(true);
        // JavaScript and DOM storage are on here so the embedded video page can run its player.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        mWebchromeclient = new MWebChromeClient();
        mVideoWebView.setWebChromeClient(mWebchromeclient);
        mVideoWebView.setWebViewClient(new MWebViewClient());
    }

    // Returning false lets the video WebView load every link itself, logging each URL.
    public class MWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webviewtest", "shouldOverrideUrlLoading: " + url);
            return false;
        }
    }

    // Moves the video between the inline WebView and the full-screen container and back.
    public class MWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Landscape is requested and the inline WebView hidden before the duplicate check, so
            // a second show request also gets both.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mVideoWebView.setVisibility(View.GONE);
            // If a full-screen view is already shown, the new one is refused at once through its
            // own callback.
            if (mWebCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The view and callback are stored so onHideCustomView and the back key can undo this.
            mVideoView.addView(view);
            mWebCustomView = view;
            mWebCustomViewCallback = callback;
            mVideoView.setVisibility(View.VISIBLE);
            setFullScreen();
        }

        @Override
        public void onHideCustomView() {
            // Returns early when nothing is full screen, so calling it twice does no harm.
            if (mWebCustomView == null)
                return;
            // Steps undo onShowCustomView in reverse: portrait, remove the view, clear the field,
            // hide the container, notify the WebView, then show the inline WebView again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mWebCustomView.setVisibility(View.GONE);
            mVideoView.removeView(mWebCustomView);
            mWebCustomView = null;
            mVideoView.setVisibility(View.GONE);
            mWebCustomViewCallback.onCustomViewHidden();
            mVideoWebView.setVisibility(View.VISIBLE);
            cancelFullScreen();
        }
    }

    // Fades the view in from 0 to 1 when isShown is true, and out from 1 to 0 otherwise.
    public void setAlphaAnim(View v, boolean isShown) {
        // Without fillAfter the view returns to its own alpha when the 350 ms fade ends.
        AlphaAnimation alphaAnim = new AlphaAnimation(isShown ? 0 : 1, !isShown ? 0 : 1);
        alphaAnim.setDuration(350);
        v.startAnimation(alphaAnim);
    }

    // Sets FLAG_FULLSCREEN while the video plays full screen.
    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void cancelFullScreen() {
        // setFlags changes only the bits inside the mask, so this clears FLAG_FULLSCREEN; the
        // FORCE_NOT_FULLSCREEN bit lies outside the mask and is not set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // True exactly while onShowCustomView's view is attached and not yet hidden.
    public boolean inCustomView() {
        return (mWebCustomView != null);
    }

    public void hideCustomView() {
        mWebchromeclient.onHideCustomView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The music stream volume is read first so the volume keys below can step it by one.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back first leaves full-screen video; only a back press outside full screen closes
            // the activity.
            if (inCustomView()) {
                hideCustomView();
                return true;
            }
            // As with the top-bar back button, the video page is blanked so playback stops before
            // finishing.
            if (mVideoWebView != null) {
                mVideoWebView.loadUrl("about:blank");
                mVideoWebView = null;
            }
            finish();
        }
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current + 1, AudioManager.FLAG_SHOW_UI);
        }
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current - 1, AudioManager.FLAG_SHOW_UI);
        }
        // Every key code ends in true, so each key press is reported as handled here.
        return true;
    }

    /**
     * 自定义广告监听
     *
     */
    class MAdListener extends AdListener {
        /**
         * Logs each banner event through DebugLog under TAG.
         */
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            DebugLog.e(TAG, "onAdClosed");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            System.out.println();
            DebugLog.e(TAG, "onAdFailedToLoad：" + errorCode);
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
            // A loaded top banner makes its container visible.
            findViewById(R.id.layout_ad_oftop).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            DebugLog.e(TAG, "onAdOpened");
        }

    }

    // //////////////////////////////////////////////////友盟必要模块
    @Override
    public void onResume() {
        // Umeng page and session tracking start on resume and end in onPause, paired under the
        // same TAG.
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The image loader's shared memory cache is cleared when the activity is destroyed, and a
        // garbage collection is requested.
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
    }

}
