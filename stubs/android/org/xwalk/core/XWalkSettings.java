// A small stand-in for Crosswalk's XWalkSettings, written from the app's callers: forwards to the
// inner android.webkit.WebView's settings.
package org.xwalk.core;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class XWalkSettings {
    private final WebView mWebView;
    private final WebSettings mSettings;

    XWalkSettings(WebView webView) {
        mWebView = webView;
        mSettings = webView.getSettings();
    }

    public void setLoadWithOverviewMode(boolean on) {
        mSettings.setLoadWithOverviewMode(on);
    }

    public void setDomStorageEnabled(boolean on) {
        mSettings.setDomStorageEnabled(on);
    }

    public void setJavaScriptEnabled(boolean on) {
        mSettings.setJavaScriptEnabled(on);
    }

    public void setAllowFileAccess(boolean on) {
        mSettings.setAllowFileAccess(on);
    }

    public void setAllowContentAccess(boolean on) {
        mSettings.setAllowContentAccess(on);
    }

    /** The scale is in percent, as WebView.setInitialScale takes it. */
    public void setInitialPageScale(float scaleInPercent) {
        mWebView.setInitialScale((int) scaleInPercent);
    }

    public void setUseWideViewPort(boolean on) {
        mSettings.setUseWideViewPort(on);
    }

    public void setBuiltInZoomControls(boolean on) {
        mSettings.setBuiltInZoomControls(on);
    }

    public void setSupportZoom(boolean on) {
        mSettings.setSupportZoom(on);
    }

    public void setAllowFileAccessFromFileURLs(boolean on) {
        mSettings.setAllowFileAccessFromFileURLs(on);
    }

    public void setAllowUniversalAccessFromFileURLs(boolean on) {
        mSettings.setAllowUniversalAccessFromFileURLs(on);
    }

    public void setCacheMode(int mode) {
        mSettings.setCacheMode(mode);
    }
}
