package com.android.tenmarks;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** A WebView that keeps every URL loaded in it, in order: the javascript: calls the app makes on a page. */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    public final List<String> urls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        super.loadUrl(url);
    }

    public static List<String> of(WebView v) {
        return ((PageScripts) Shadow.extract(v)).urls;
    }
}
