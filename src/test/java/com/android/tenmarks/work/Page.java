/*
 * Drives one work screen the way its web page would: it taps a card on a freshly built dashboard,
 * takes the screen that starts, then reads the javascript: calls the app makes on the WebView and
 * replies through the page's Android bridge object by reflection. Two cursors share the recorded
 * call list: from marks where the last click began, for calls(), and seen marks how far next() has
 * read. Tests must read calls with next() in the order the app makes them, and shown() and
 * answer() each consume calls up to the one they wait for.
 */
package com.android.tenmarks.work;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.tenmarks.DashboardActivity;
import com.android.tenmarks.PageScripts;
import com.android.tenmarks.R;
import com.android.tenmarks.TestSupport;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** A work screen opened from its dashboard card; the test plays its question page through the bridge. */
class Page {
    final FragmentActivity a;
    /**
     * The object the screen registered on its WebView under the name Android; call() invokes its
     * methods as the page's script would.
     */
    final Object js;
    /**
     * The javascript: calls made on the WebView, in order; next() polls it for new entries while
     * the looper runs.
     */
    final List<String> urls;
    /** Where the last click was, and how far the page's calls are read. */
    int from, seen;

    static Page open(long classroom, String title, Class<? extends FragmentActivity> screen) throws Exception {
        // Logs in with a fixed account first; tests that log in with another account use tap
        // instead.
        TestSupport.logIn("kai", "kiwi6", classroom);
        return tap(classroom, title, screen);
    }

    static Page tap(long classroom, String title, Class<? extends FragmentActivity> screen) throws Exception {
        return new Page(start(classroom, title, screen));
    }

    /**
     * Returns the started screen without wrapping it in a Page, for tests that need the activity
     * without the constructor's waits for a loaded page.
     */
    static <T extends FragmentActivity> T start(long classroom, String title, Class<T> screen) throws Exception {
        tapCard(classroom, title);
        return TestSupport.startNext(screen);
    }

    /** Taps the card with this title on the classroom's dashboard. */
    static void tapCard(long classroom, String title) throws Exception {
        ViewGroup list = cards(classroom);
        // The card list's child index matches titles(); a title not listed gives -1, getChildAt
        // returns null and the click throws NullPointerException, and with duplicate titles the
        // first card is tapped.
        list.getChildAt(titles(list).indexOf(title)).findViewById(R.id.spacer).performClick();
    }

    static ViewGroup cards(long classroom) throws Exception {
        // A new dashboard is built on each call, so its cards show the state at this point, such
        // as after work was submitted.
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Classroom 702 lays its cards out under listView, every other classroom under list_view.
        ViewGroup list = d.findViewById(classroom != 702 ? R.id.list_view : R.id.listView);
        // The cards are filled in after setup, so titles are read only once at least one is
        // listed.
        TestSupport.idleUntil(() -> list.getChildCount() > 0);
        return list;
    }

    static List<String> titles(ViewGroup list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            l.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return l;
    }

    Page(FragmentActivity a) throws Exception {
        this.a = a;
        WebView w = a.findViewById(R.id.tenmarks_web_view);
        // The screens use one of two WebView ids; the first one found is taken.
        WebView web = w != null ? w : a.findViewById(R.id.tenMarksWebView);
        urls = PageScripts.of(web);
        // Waits until the screen has loaded its page content, before the bridge object is read and
        // the page's ready and displayed calls are played.
        TestSupport.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        js = shadowOf(web).getJavascriptInterface("Android");
        call("onJsReady");
        shown();
    }

    /** The javascript: calls made on the page since the last click. */
    List<String> calls() {
        // A view from the last click onwards; next() does not move it.
        return urls.subList(from, urls.size());
    }

    /** The page's next unread call that starts so, waiting for it. */
    String next(String start) throws Exception {
        // Example: with urls [a, javascript:run(), b] and seen 0, next("javascript:run()") reads
        // a, then run() and stops with seen 2, returning urls[1]; a read by the way is skipped for
        // good. If no match has come yet, seen rests at the list's end, so the next poll reads
        // only new calls.
        TestSupport.idleUntil(() -> {
            while (seen < urls.size()) {
                if (urls.get(seen++).startsWith(start)) {
                    return true;
                }
            }
            return false;
        });
        return urls.get(seen - 1);
    }

    void call(String name, Object... args) throws Exception {
        // Every public method with this name is invoked with the same arguments, so they must fit
        // each overload; a name with no method does nothing.
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Lets the call go through when the interface's class itself is not public.
                m.setAccessible(true);
                m.invoke(js, args);
            }
        }
    }

    /** The app rendered a question: the page reports it displayed. */
    void shown() throws Exception {
        // Waits for the app to run the page for a question.
        next("javascript:run()");
        call("onQuestionDisplayed");
        // Runs the work queued on the main looper by the displayed callback before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Replies to the app's getAnswerValue call with these answers (none: the page's blank [" "]). */
    void answer(String... answers) throws Exception {
        // Example: javascript:getAnswerValue(3, false, true) becomes 3, false, true and splits
        // into ["3", "false", "true"]; the third argument true picks saveAnswerValue(3, json),
        // false picks submitAnswerValue(3, json, second argument).
        String[] a = next("javascript:getAnswerValue(").replaceAll(".*\\((.*)\\)", "$1").split(", ");
        // Example: answers 1 and 1/2 give ["1","1/2"].
        String json = "[\"" + String.join("\",\"", answers.length == 0 ? new String[] {" "} : answers) + "\"]";
        if (Boolean.parseBoolean(a[2])) {
            call("saveAnswerValue", Integer.parseInt(a[0]), json);
        } else {
            call("submitAnswerValue", Integer.parseInt(a[0]), json, Boolean.parseBoolean(a[1]));
        }
    }

    void click(int id, String... answers) throws Exception {
        // Only from moves, not seen, so next() still reads calls left from before the click.
        from = urls.size();
        a.findViewById(id).performClick();
        // Without answers no reply is sent; tests wanting the blank reply call answer()
        // themselves.
        if (answers.length > 0) {
            answer(answers);
        }
    }

    DialogFragment dialog(String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    String dialogText(String tag, int id) throws Exception {
        // The Dialog of a DialogFragment exists only some time after the fragment is found, so
        // both are waited for.
        TestSupport.idleUntil(() -> dialog(tag) != null && dialog(tag).getDialog() != null);
        return ((TextView) dialog(tag).getDialog().findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(a, id);
    }

    /**
     * Static so it also reads screens that are not a Page, such as the summary screen.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
