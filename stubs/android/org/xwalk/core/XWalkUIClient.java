// A small stand-in for Crosswalk's XWalkUIClient, written from the app's callers. XWalkView calls it
// from its inner WebView's WebViewClient and WebChromeClient.
package org.xwalk.core;

import android.view.KeyEvent;

public class XWalkUIClient {

    public enum ConsoleMessageType {
        DEBUG, ERROR, LOG, INFO, WARNING
    }

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId,
            ConsoleMessageType messageType) {
        return false;
    }

    /** Returning true keeps the key from the page. */
    public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
        return false;
    }
}
