/*
 * WebViewClient shared by the tabs that reports page start and finish and sorts link navigation by
 * URI scheme. Every WebView given this client must be a CustomWebView, because both page callbacks
 * cast to it.
 */
package com.valrodex.wukong.components;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.controllers.Controller;

/**
 * Marks each tab's CustomWebView as loading or done and, for the tab on screen, tells MainActivity.
 * Web addresses load in the tab; mailto: opens a mail app and other schemes (tel:, market:, ...)
 * go to the app that handles them.
 */
public class CustomWebViewClient extends WebViewClient {
    private MainActivity mMainActivity;

    public CustomWebViewClient(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        ((CustomWebView) view).notifyStarted();
        // Background tabs still record their state above, but only the tab that Controller reports
        // as current updates MainActivity.
        if (view == Controller.getInstance().getCurrentWebView()) {
            mMainActivity.onPageStarted(url);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ((CustomWebView) view).notifyFinished();
        if (view == Controller.getInstance().getCurrentWebView()) {
            mMainActivity.onPageFinished(url);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        // A URI without a scheme, and the listed web schemes matched case-insensitively, return
        // false so the WebView loads them itself.
        if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("about")
                || scheme.equalsIgnoreCase("javascript")) {
            mMainActivity.onWebSiteLoading(url);
            return false;
        }
        Intent intent;
        if (scheme.equalsIgnoreCase("mailto")) {
            mMainActivity.onMailTo(url);
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        } else {
            mMainActivity.onExternalApplicationUrl(url);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        try {
            mMainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
