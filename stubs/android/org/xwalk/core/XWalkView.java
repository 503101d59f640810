// A small stand-in for Crosswalk's XWalkView, written from the app's callers: a FrameLayout over an
// android.webkit.WebView whose events go to the XWalkResourceClient and XWalkUIClient.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public class XWalkView extends FrameLayout {
    private final WebView mWebView;
    private final XWalkSettings mSettings;
    private XWalkResourceClient mResourceClient = new XWalkResourceClient(this);
    private XWalkUIClient mUIClient = new XWalkUIClient(this);

    public XWalkView(Context context) {
        this(context, (AttributeSet) null);
    }

    public XWalkView(Context context, Activity activity) {
        this(context, (AttributeSet) null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new WebView(context);
        mSettings = new XWalkSettings(mWebView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return mResourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mResourceClient.onLoadStarted(XWalkView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mResourceClient.onLoadFinished(XWalkView.this, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return mResourceClient.shouldInterceptLoadRequest(XWalkView.this, url);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return mUIClient.shouldOverrideKeyEvent(XWalkView.this, event);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mResourceClient.onProgressChanged(XWalkView.this, newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                ConsoleMessage.MessageLevel level = m.messageLevel();
                return mUIClient.onConsoleMessage(XWalkView.this, m.message(), m.lineNumber(), m.sourceId(),
                        level == ConsoleMessage.MessageLevel.TIP ? XWalkUIClient.ConsoleMessageType.INFO
                                : XWalkUIClient.ConsoleMessageType.valueOf(level.name()));
            }
        });
        addView(mWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public XWalkSettings getSettings() {
        return mSettings;
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    /** Loads the url; a "javascript:" url runs its script in the current page. */
    public void load(String url, String content) {
        // The content argument is ignored here. Crosswalk's XWalkView loads a non-null content as
        // the page, with url as its base.
        if (url.startsWith("javascript:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(url.substring("javascript:".length()), null);
        } else {
            mWebView.loadUrl(url);
        }
    }

    public void addJavascriptInterface(Object object, String name) {
        // Only the three methods declared on Bridge reach the page here, whatever else the object
        // marks. Crosswalk exposes every method of the object that carries its own
        // JavascriptInterface annotation.
        mWebView.addJavascriptInterface(new Bridge(object), name);
    }

    /**
     * Android's WebView exposes only methods marked with android.webkit.JavascriptInterface. This
     * carries the app's bridge methods and calls the target's methods marked with the xwalk one.
     */
    public static class Bridge {
        private final Object mTarget;

        Bridge(Object target) {
            mTarget = target;
        }

        private Object call(String name, Object... args) {
            for (Method m : mTarget.getClass().getMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                    try {
                        return m.invoke(mTarget, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return null;
        }

        @android.webkit.JavascriptInterface
        public void showSoftInput(int toolBoxId) {
            call("showSoftInput", toolBoxId);
        }

        @android.webkit.JavascriptInterface
        public void hideSoftInput() {
            call("hideSoftInput");
        }

        @android.webkit.JavascriptInterface
        public String getHost() {
            return (String) call("getHost");
        }
    }
}
