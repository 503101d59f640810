/*
 * Sink for JavaScript source strings sent by the worksheet view helpers.
 */
package com.android.tenmarks.ui.worksheet;

public interface JSInvoker {
    void invokeJs(String js);
}
