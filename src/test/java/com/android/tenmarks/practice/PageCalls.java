package com.android.tenmarks.practice;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A WebView shadow that keeps every URL loaded, so a test reads the javascript: calls made to the page. */
@Implements(WebView.class)
public class PageCalls extends ShadowWebView {
    final List<String> calls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        calls.add(url);
        super.loadUrl(url);
    }

    /** The question last shown, "a op b". */
    String question() {
        String json = null;
        for (String c : calls) {
            if (c.startsWith("javascript:setQuestionJson(") && !c.contains("answerStatus")) {
                json = c;
            }
        }
        Matcher m = Pattern.compile("\\d+ . \\d+").matcher(json);
        m.find();
        return m.group();
    }

    /** Its answer, as the student works it out. */
    String answer() {
        String[] q = question().split(" ");
        int a = Integer.parseInt(q[0]), b = Integer.parseInt(q[2]);
        return String.valueOf(q[1].equals("+") ? a + b : q[1].equals("-") ? a - b : a * b);
    }
}
