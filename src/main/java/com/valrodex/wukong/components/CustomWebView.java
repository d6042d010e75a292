/*
 * Extends the platform WebView with browser tab state: load progress, a loading flag, the last URL
 * passed to loadUrl, and a visible flag that pauses or resumes the page. init applies stored
 * browser preferences to WebSettings during construction and then looks up WebView methods by
 * reflection. The do* wrappers call those methods only if the lookup succeeded. Otherwise they do
 * nothing. notifyStarted, setProgress and notifyFinished are driven from outside and only record
 * state, and onTouchEvent turns zoom on only while several fingers are down.
 */
package com.valrodex.wukong.components;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.ShareReferencesUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("ClickableViewAccessibility")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomWebView extends WebView {
    /**
     * Starts at 100 and is set back to 100 by notifyFinished, so a view with no load running
     * reports full progress.
     */
    private int mProgress;
    private boolean mIsLoading;
    private String mLoadedUrl;

    /**
     * These static handles are shared by every instance and looked up again on each construction.
     * A null handle makes the matching do* wrapper a no-op.
     */
    private static Method mMethodPause = null;
    private static Method mMethodResumed = null;
    private static Method mMethodFinding = null;
    private static Method mMethodFinded = null;

    private boolean isShow = false;//标签页当前显示的Web内容

    public boolean isShow() {
        return isShow;
    }

    /**
     * Showing a tab resumes its page and hiding it pauses it, through the reflected onResume and
     * onPause.
     */
    public void setShow(boolean isShow) {
        this.isShow = isShow;

        if (isShow) {
            doResume();
        } else {
            doPause();
        }
    }

    public CustomWebView(Context context) {
        super(context);
        init(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Options are applied before the reflection lookup, so setShow must not rely on the handles
     * until construction has finished.
     */
    private void init(Context context) {
        mProgress = 100;
        mIsLoading = false;

        initializeOptions();

        loadMethod();
    }

    /**
     * Runs from the constructor and can also be called again later to reapply the preferences;
     * each boolean, zoom, user agent, font size and plugin value is read from the controller's
     * preference object by its string key.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initializeOptions() {
        setVerticalScrollBarEnabled(false);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        WebSettings set = getSettings();
        set.setJavaScriptEnabled(Controller.getInstance().getBrowerSPF().getBrowserPreference(
                "browserEnableJavascript"));
        set.setLoadsImagesAutomatically(Controller.getInstance().getBrowerSPF().getBrowserPreference(
                "browserEnableImages"));
        set.setUseWideViewPort(Controller.getInstance().getBrowerSPF().getBrowserPreference(
                "browserUseWideViewport"));
        set.setLoadWithOverviewMode(Controller.getInstance().getBrowerSPF().getBrowserPreference(
                "browserLoadWithOverview"));
        set.setSaveFormData(Controller.getInstance().getBrowerSPF().getBrowserPreference(
                "browserEnableFormData"));
        set.setSavePassword(Controller.getInstance().getBrowerSPF().getBrowserPreference(
                "browserEnablePassword"));
        set.setDefaultZoom(Controller.getInstance().getBrowerSPF().getDefaultZoom(
                "browserDefaultZoomLevel"));
        set.setUserAgentString(Controller.getInstance().getBrowerSPF().getUserAgent(
                "browserUserAgent"));
        // The stored font-size code is mapped to a WebSettings.TextSize by getTextSize below.
        set.setTextSize(getTextSize(Controller.getInstance().getBrowerSPF().getFontSize("browserFontSize")));
        set.setSupportZoom(true);

        // cookies
        CookieManager.getInstance().setAcceptCookie(Controller.getInstance().getBrowerSPF()
                .getBrowserPreference("browserEnableCookies"));

        // 本地插件（如flash）
        set.setPluginState(Controller.getInstance().getBrowerSPF().getPluginState(
                "browserEnablePlugins"));

        // This guard matches the class-level target API level, so zoom buttons stay hidden while
        // pinch zoom remains possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            set.setDisplayZoomControls(false);
        }

        // 滚动和指针
        setLongClickable(true);
        setScrollbarFadingEnabled(true);
        setDrawingCacheEnabled(true);

        set.setAppCacheEnabled(true);
        set.setDatabaseEnabled(true);
        set.setDomStorageEnabled(true);

        // This goes through the overridden loadUrl, so mLoadedUrl holds this string until the next
        // load or resetLoadedUrl.
        loadUrl("javascript:background(black)");
    }

    /**
     * Any code other than the four known constants, for example an unset or out-of-range value,
     * falls back to NORMAL.
     */
    private WebSettings.TextSize getTextSize(int mark) {
        WebSettings.TextSize ts = WebSettings.TextSize.NORMAL;
        switch (mark) {
            case ShareReferencesUtil.FONTSIZE_SMALLER:
                ts = WebSettings.TextSize.SMALLER;
                break;
            case ShareReferencesUtil.FONTSIZE_NORMAL:
                ts = WebSettings.TextSize.NORMAL;
                break;
            case ShareReferencesUtil.FONTSIZE_LARGER:
                ts = WebSettings.TextSize.LARGER;
                break;
            case ShareReferencesUtil.FONTSIZE_LARGEST:
                ts = WebSettings.TextSize.LARGEST;
                break;
            default:
                ts = WebSettings.TextSize.NORMAL;
                break;
        }
        return ts;
    }

    /**
     * The two pairs are looked up separately, so a missing find method leaves pause and resume
     * usable. A failure in either lookup clears both handles of its pair, so each pair is either
     * fully usable or fully disabled.
     */
    public void loadMethod() {
        try {
            mMethodPause = WebView.class.getMethod("onPause");
            mMethodResumed = WebView.class.getMethod("onResume");
        } catch (SecurityException e) {
            e.printStackTrace();
            mMethodPause = null;
            mMethodResumed = null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            mMethodPause = null;
            mMethodResumed = null;
        }

        try {
            mMethodFinding = WebView.class.getMethod("setFindIsUp",
                    new Class[]{boolean.class});
            mMethodFinded = WebView.class.getMethod("notifyFindDialogDismissed");
        } catch (SecurityException e) {
            e.printStackTrace();
            mMethodFinding = null;
            mMethodFinded = null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            mMethodFinding = null;
            mMethodFinded = null;
        }
    }

    /**
     * Records the requested URL before loading; getLoadedUrl returns this string, which may differ
     * from the page URL that getUrl reports after a redirect.
     */
    @Override
    public void loadUrl(String url) {
        mLoadedUrl = url;

        super.loadUrl(url);
    }

    public void loadAdSweep() {
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    @Override
    public int getProgress() {
        return mProgress;
    }

    /**
     * Only flags are changed here; callers must pair this with notifyFinished, or isLoading keeps
     * returning true.
     */
    public void notifyStarted() {
        mIsLoading = true;
    }

    public void notifyFinished() {
        mProgress = 100;
        mIsLoading = false;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public String getLoadedUrl() {
        return mLoadedUrl;
    }

    public void resetLoadedUrl() {
        mLoadedUrl = null;
    }

    /**
     * Compares against the WebView's current URL, not mLoadedUrl, ignoring case; a null argument
     * gives false rather than throwing.
     */
    public boolean isTheSameUrl(String url) {
        return url != null ? url.equalsIgnoreCase(this.getUrl()) : false;
    }

    /**
     * Exceptions from the reflected call are printed and swallowed, so a failed pause leaves the
     * page running without telling the caller.
     */
    public void doPause() {
        if (mMethodPause != null) {
            try {
                mMethodPause.invoke(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public void doResume() {
        if (mMethodResumed != null) {
            try {
                mMethodResumed.invoke(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The boolean is boxed and passed as the single argument of the looked-up setFindIsUp(boolean)
     * method.
     */
    public void doFinding(boolean value) {
        if (mMethodFinding != null) {
            try {
                mMethodFinding.invoke(this, value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public void doFinded() {
        if (mMethodFinded != null) {
            try {
                mMethodFinded.invoke(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built-in zoom and zoom support are switched on only while more than one pointer is down and
     * switched off on any up event, so a single finger scrolls instead of zooming.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() returns the raw action including pointer-index bits, which is why the
        // indexed POINTER_2 and POINTER_3 constants are listed beside the generic ones.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_3_DOWN:
                if (event.getPointerCount() > 1) {
                    this.getSettings().setBuiltInZoomControls(true);
                    this.getSettings().setSupportZoom(true);
                } else {
                    this.getSettings().setBuiltInZoomControls(false);
                    this.getSettings().setSupportZoom(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_POINTER_3_UP:
                this.getSettings().setBuiltInZoomControls(false);
                this.getSettings().setSupportZoom(false);
                break;
        }
        // The event is always passed on, so the settings change first and the WebView then handles
        // the same gesture with them.
        return super.onTouchEvent(event);
    }

}
