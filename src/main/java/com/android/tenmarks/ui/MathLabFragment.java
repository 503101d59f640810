/*
 * Shows a math lab web page in a Crosswalk view and pairs it with an in-app keyboard that the page
 * opens and closes through a JavaScript bridge. onCreate reads the lab id and completion flag,
 * then onViewCreated wires the views and compiles the script URL patterns. It also installs
 * resource and UI clients and loads a token-login URL whose "next" path points at the lab. Key
 * presses flow back into the page through runOnJS, while page navigations to certain paths end the
 * process. Pause and resume share a timestamp in default shared preferences, and coming back after
 * more than fifteen minutes also ends the process.
 */
package com.android.tenmarks.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceResponse;
import android.widget.ProgressBar;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.ui.keyboard.KeyboardTools;
import com.android.tenmarks.ui.keyboard.LatinKeyboard;
import com.android.tenmarks.ui.keyboard.TenMarksKeyboardActionListener;
import com.android.tenmarks.utils.AssetUtils;
import com.android.tenmarks.utils.IMMUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.widgets.TenMarksXWalkView;
import com.android.tenmarks.widgets.keyboard.LatinKeyboardView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class MathLabFragment extends ConnectedFragment {

    protected static final String TAG = "MathLabFragment";
    /**
     * Preference key holding the last pause time in epoch milliseconds, or -1 right after a fresh
     * lab load, which tells onResume to skip the timeout check.
     */
    private static final String PREVIOUS_PAUSE_TIME = "PREVIOUS_PAUSE_TIME";

    private TenMarksXWalkView xWalkWebView;
    /**
     * Read from the "MathLabId" argument, defaulting to 0, and placed in the lab path of the login
     * URL.
     */
    protected long mMathLabId;
    private String mMathLabUrl;
    private ProgressBar mProgressBar;
    private View mProgressFrame;
    private LatinKeyboardView mInputView;
    private TenMarksKeyboardActionListener mOnKeyboardActionListener;
    /**
     * Each pattern is tested with matches(), so it must cover the whole request URL; the leading
     * ".*" lets any host and prefix precede the listed path.
     */
    private Pattern mPatternMathToolbar, mPatternNoClickDelay;
    private Pattern mPatternGeogebraWeb3dCacheJs, mPatternGeogebraDeployggbJs;
    private Pattern mPatternGeogebraInflateJs, mPatternGeogebraWeb3dNoCacheJs;
    private Pattern mPatternGeogebraWebFontJs;
    /**
     * Chooses between the preview path starting at slide 1 and the normal path with slide -1 when
     * the URL is built.
     */
    private boolean isLabCompleted;

    public MathLabFragment() {

    }

    /**
     * Expects args to carry "MathLabId" as a long and "isLabCompleted" as a boolean; missing keys
     * fall back to 0 and false in onCreate.
     */
    public static MathLabFragment newInstance(Bundle args) {
        MathLabFragment fragment = new MathLabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // With no arguments at all, both fields keep their Java defaults, 0 and false, which
            // gives the same result as the missing-key defaults.
            mMathLabId = args.getLong("MathLabId", 0);
            isLabCompleted = args.getBoolean("isLabCompleted", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_math_lab, null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        xWalkWebView = (TenMarksXWalkView) view.findViewById(R.id.web_view_math_lab);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressFrame = view.findViewById(R.id.progressFrame);
        mInputView = (LatinKeyboardView) view.findViewById(R.id.keyboard);
        // Turns the keyboard's special actions into page calls or local hiding; done and hide keys
        // both go through onHideKeyboard.
        mOnKeyboardActionListener =
                new TenMarksKeyboardActionListener(view, mInputView, new TenMarksKeyboardActionListener.SpecialKeysListener() {
                    @Override
                    public void onMathQuillKeyPress(String exp) {
                        // The expression is placed between single quotes, so for example "x^2"
                        // becomes onMathQuillKeyPress('x^2').
                        runOnJS(String.format("onMathQuillKeyPress('%s')", exp));
                    }

                    @Override
                    public void onHideKeyboard() {
                        MathLabFragment.this.onHideKeyboard();
                    }

                    @Override
                    public void onEditorAction() {
                        MathLabFragment.this.onHideKeyboard();
                    }

                    @Override
                    public void onMoveCursor(int steps) {
                        // Formats the step count straight into the call, so -1 becomes
                        // onMoveCursor(-1).
                        runOnJS(String.format("onMoveCursor(%s)", steps));
                    }
                });
        // Matches names like ".../math_toolbar_abc.js"; the "[^.]*" part rejects extra dots, so
        // ".../math_toolbar_a.b.js" is not served locally.
        mPatternMathToolbar = Pattern.compile(".*\\/math_toolbar_[^\\.]*\\.js");
        mPatternNoClickDelay = Pattern.compile(".*\\/no_click_delay\\.js");
        mPatternGeogebraWeb3dCacheJs = Pattern.compile(".*\\/web3d\\/[^\\.]*\\.cache\\.js");
        // Needs at least one non-dot character after "md5sum_", so
        // ".../geogebra/deployggb_md5sum_.js" does not match.
        mPatternGeogebraDeployggbJs =
                Pattern.compile(".*\\/geogebra\\/deployggb_md5sum_[^\\.]+\\.js");
        mPatternGeogebraInflateJs = Pattern.compile(".*\\/web3d\\/js\\/zipjs\\/inflate\\.js");
        mPatternGeogebraWeb3dNoCacheJs = Pattern.compile(".*\\/web3d\\/web3d\\.nocache\\.js");
        mPatternGeogebraWebFontJs = Pattern.compile(".*\\/web3d\\/js\\/webfont\\.js");

        // JavaScript must stay enabled for both the "Android" bridge and the javascript: URLs used
        // by runOnJS; zooming is turned off in both forms.
        XWalkSettings xWalkSettings = xWalkWebView.getSettings();
        xWalkSettings.setJavaScriptEnabled(true);
        xWalkSettings.setInitialPageScale(100);
        xWalkSettings.setUseWideViewPort(true);
        xWalkSettings.setLoadWithOverviewMode(true);
        xWalkSettings.setBuiltInZoomControls(false);
        xWalkSettings.setSupportZoom(false);

        // Page scripts reach the bridge as window.Android, and only its @JavascriptInterface
        // methods can be called.
        xWalkWebView.addJavascriptInterface(new MathLabJavaScriptInterface(getActivity()), "Android");
        // The field initialisers below run when this anonymous client is built inside
        // onViewCreated, so the fragment must be attached to an activity at that point.
        XWalkResourceClient xWalkResourceClient = new XWalkResourceClient(xWalkWebView) {
            AssetManager mAssets = getActivity().getAssets();
            String mBaseDir = AssetUtils.getContextBaseDir(getActivity());
            // Local copies of the intercepted scripts are read from <context base
            // dir>/internal_assets/assets/ plus a fixed relative path per pattern.
            String mAssetsDir = mBaseDir + File.separator + "internal_assets" + File.separator + "assets";

            @Override
            public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
                WebResourceResponse response;
                if (mPatternGeogebraWeb3dCacheJs.matcher(url).matches()) {
                    try {
                        String filePath = mAssetsDir + File.separator + "geogebra/web3d_cache.js";
                        response = new WebResourceResponse("text/javascript", "UTF-8", new FileInputStream(filePath));
                    } catch (IOException ioe) {
                        LogUtils.LOGE(TAG, "IOException", ioe);
                        response = super.shouldInterceptLoadRequest(view, url);
                    }
                } else if (mPatternGeogebraDeployggbJs.matcher(url).matches()) {
                    try {
                        String filePath = mAssetsDir + File.separator + "geogebra/deployggb.js";
                        response = new WebResourceResponse("text/javascript", "UTF-8", new FileInputStream(filePath));
                    } catch (IOException ioe) {
                        LogUtils.LOGE(TAG, "IOException", ioe);
                        response = super.shouldInterceptLoadRequest(view, url);
                    }
                } else if (mPatternGeogebraInflateJs.matcher(url).matches()) {
                    try {
                        String filePath = mAssetsDir + File.separator + "geogebra/inflate.js";
                        response = new WebResourceResponse("text/javascript", "UTF-8", new FileInputStream(filePath));
                    } catch (IOException ioe) {
                        LogUtils.LOGE(TAG, "IOException", ioe);
                        response = super.shouldInterceptLoadRequest(view, url);
                    }
                } else if (mPatternGeogebraWeb3dNoCacheJs.matcher(url).matches()) {
                    try {
                        String filePath = mAssetsDir + File.separator + "geogebra/web3d.nocache.js";
                        response = new WebResourceResponse("text/javascript", "UTF-8", new FileInputStream(filePath));
                    } catch (IOException ioe) {
                        LogUtils.LOGE(TAG, "IOException", ioe);
                        response = super.shouldInterceptLoadRequest(view, url);
                    }
                } else if (mPatternGeogebraWebFontJs.matcher(url).matches()) {
                    try {
                        String filePath = mAssetsDir + File.separator + "geogebra/webfont.js";
                        response = new WebResourceResponse("text/javascript", "UTF-8", new FileInputStream(filePath));
                    } catch (IOException ioe) {
                        LogUtils.LOGE(TAG, "IOException", ioe);
                        response = super.shouldInterceptLoadRequest(view, url);
                    }
                } else if (mPatternMathToolbar.matcher(url).matches()) {
                    try {
                        String filePath = mAssetsDir + File.separator + "html/assets/js/questions/math_toolbar.js";
                        response = new WebResourceResponse("text/javascript", "UTF-8",
                                new FileInputStream(filePath));
                    } catch (IOException ioe) {
                        LogUtils.LOGE(TAG, "IOException", ioe);
                        response = super.shouldInterceptLoadRequest(view, url);
                    }

                } else if (mPatternNoClickDelay.matcher(url).matches()) {
                    try {
                        String filePath = mAssetsDir + File.separator + "html/assets/js/no_click_delay.js";
                        response = new WebResourceResponse("text/javascript", "UTF-8",
                                new FileInputStream(filePath));
                    } catch (IOException ioe) {
                        LogUtils.LOGE(TAG, "IOException", ioe);
                        response = super.shouldInterceptLoadRequest(view, url);
                    }
                } else {
                    response = super.shouldInterceptLoadRequest(view, url);
                }
                return response;
            }

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
            }

            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent) {
                super.onProgressChanged(view, progressInPercent);
                if (progressInPercent > 0 && progressInPercent < 100
                        && mProgressBar.isIndeterminate()) {
                    mProgressFrame.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);
                    mProgressBar.setIndeterminate(true);
                } else if (progressInPercent >= 100) {
                    mProgressFrame.setVisibility(View.GONE);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                boolean response;

                try {
                    if (url.startsWith(Urls.getHost())) {
                        String urlData = URLDecoder.decode(url.substring(Urls.getHost().length()), "UTF-8");
                        response = respondToData(urlData);
                    } else if (url.startsWith("tenmarks://closeMobileModal")) {
                        onBackPressed();
                        response = true;
                    } else if (url.endsWith("save_lab")) {
                        response = true;
                    } else {
                        response = false;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    response = false;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    response = false;
                }
                return response;
            }
        };
        xWalkWebView.setResourceClient(xWalkResourceClient);

        XWalkUIClient xWalkUIClient = new XWalkUIClient(xWalkWebView) {
            @Override
            public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
                LogUtils.LOGW("XWalkView", message + " -- From line "
                        + lineNumber + " of "
                        + sourceId);
                return true;
            }
            @Override
            public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }

        };
        xWalkWebView.setUIClient(xWalkUIClient);

        // Builds host + /tcsso/token_login?authToken=...&next=..., with next percent-encoded as a
        // query value. For id 42, next is /student/math_labs/42/slide/-1?isMobileApp=true&v=414.
        // When the lab is completed, it becomes
        // /student/math_labs/preview/42/slide/1?isMobileApp=true&v=414.
        mMathLabUrl = Urls.prependHostUri("/tcsso/token_login").buildUpon()
                .appendQueryParameter("authToken", LoginUtils.getAuthToken(getActivity()))
                .appendQueryParameter("next", "/student/math_labs/"
                                + (isLabCompleted ? "preview/" : "") + mMathLabId
                                + "/slide/" + (isLabCompleted ? "1" : "-1")
                                + "?isMobileApp=true&v=414"
                )
                .toString();
        xWalkWebView.load(mMathLabUrl, null);
        // Reset time on new login
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putLong(PREVIOUS_PAUSE_TIME, -1)
                .apply();
    }

    // Check requested path and launch appropriate action
    public boolean respondToData(String urlData) {
        // The comparisons are exact and ignore case: "/HOME" matches, but "/home/" and "/home?x=1"
        // do not.
        boolean urlDataIsHome = urlData.equalsIgnoreCase("/home");
        boolean urlDataIs500 = urlData.equalsIgnoreCase("/500.html");
        boolean urlDataIsLogin = urlData.equalsIgnoreCase("/login/student");

        boolean response;
        if (urlDataIsHome || urlDataIs500 || urlDataIsLogin) {
            // Any of these three paths ends the whole process, and returning true cancels the
            // navigation.
            onBackPressed();
            response = true;
        } else {
            response = false;
        }
        return response;
    }

    /**
     * The toolbox id from the page is used as the keyboard level and applied against the web view.
     */
    private void showKeyboard(int toolBoxId) {
        showKeyboard(xWalkWebView, toolBoxId);
    }

    /**
     * initKeyboard only posts its work, so the keyboard gets its layout on a later loop pass,
     * after it has already been made visible here. The system IME is also kept hidden for this
     * window.
     */
    private void showKeyboard(final View receiver, final int level) {
        initKeyboard(level);
        mInputView.bringToFront();
        mInputView.setVisibility(View.VISIBLE);
        mInputView.setEnabled(true);

        getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Waits 200 ms before asking the page to scroll its focused element, giving the keyboard
        // time to lay out and appear.
        mInputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] keyboardPosition = new int[2];
                mInputView.getLocationInWindow(keyboardPosition);

                int[] webViewPosition = new int[2];
                receiver.getLocationInWindow(webViewPosition);

                receiver.post(new Runnable() {
                    @Override
                    public void run() {
                        runOnJS("scrollUpFocusedView()");
                    }
                });
            }
        }, 200);

        // Hides the system soft input right away, on the next loop pass, and again at 200, 500,
        // 800 and 1000 ms. Nothing is hidden if the fragment has no view.
        final View rootView = getView();
        if (rootView != null) {
            IMMUtils.hideSoftInput(rootView);
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    IMMUtils.hideSoftInput(rootView);
                }
            });
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IMMUtils.hideSoftInput(rootView);
                }
            }, 200);
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IMMUtils.hideSoftInput(rootView);
                }
            }, 500);
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IMMUtils.hideSoftInput(rootView);
                }
            }, 800);
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IMMUtils.hideSoftInput(rootView);
                }
            }, 1000);
        }
    }

    /**
     * Leaves the keyboard invisible (it still takes layout space) and disabled, then resets the
     * receiver's bottom margin to the webviewmargin dimension. The receiver's layout params must
     * be MarginLayoutParams, or the cast throws. Does nothing before the keyboard view exists.
     */
    public void hideKeyboard(View receiverView) {
        if (mInputView != null) {
            mInputView.setVisibility(View.INVISIBLE);
            mInputView.setEnabled(false);
            ViewGroup.MarginLayoutParams oldParams =
                    (ViewGroup.MarginLayoutParams) receiverView.getLayoutParams();
            oldParams.bottomMargin = (int) getResources().getDimension(R.dimen.webviewmargin); // TODO Move it out, put in layout
            receiverView.requestLayout();
        }
    }

    /**
     * Returns true only when the in-app keyboard was visible and has now been hidden, so callers
     * can tell whether the action was used.
     */
    public boolean onHideKeyboard() {
        boolean response;

        if (mInputView != null && mInputView.getVisibility() == View.VISIBLE) {
            hideKeyboard(xWalkWebView);
            response = true;
        } else {
            response = false;
        }
        return response;
    }

    /**
     * Posted so the root view has been measured before its size is read. The keyboard width is the
     * view width minus padding on both sides, so a width of 1080 with padding 16 gives 1048. The
     * level picks the keyboard factory, and Latin keyboards get a Done action.
     */
    private void initKeyboard(final int level) {
        final View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    int dpPadding = getResources().getDimensionPixelSize(R.dimen.keyboard_padding);
                    KeyboardTools.KeyboardFactory keyboardFactory = KeyboardTools.getKeyboardFactory(level,
                            view.getMeasuredWidth() - dpPadding * 2,
                            view.getMeasuredHeight());
                    mOnKeyboardActionListener.setKeyboardFactory(keyboardFactory);
                    Keyboard keyboard = keyboardFactory.getDefaultKeyboard(getActivity());
                    if (keyboard instanceof LatinKeyboard) {
                        ((LatinKeyboard) keyboard).setImeOptions(getResources(),
                                EditorInfo.IME_ACTION_DONE);
                    }

                    mInputView.setKeyboard(keyboard);
                    mInputView
                            .setOnKeyboardActionListener(mOnKeyboardActionListener);

                    // Key previews are turned off for this keyboard view.
                    mInputView.setPreviewEnabled(false);
                }
            });
        }
    }

    /**
     * Runs the script by loading a javascript: URL on the view's thread. Calls made before the
     * view is created are dropped.
     */
    public void runOnJS(final String scriptSrc) {
        if(xWalkWebView != null) {
            xWalkWebView.post(new Runnable() {
                @Override
                public void run() {
                    xWalkWebView.load("javascript:" + scriptSrc, null);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putLong(PREVIOUS_PAUSE_TIME, System.currentTimeMillis())
                .apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        Long prevPauseTime = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getLong(PREVIOUS_PAUSE_TIME, 0);
        if (prevPauseTime != -1) {
            Long currentTime = System.currentTimeMillis();
            Long timeDiff = (currentTime - prevPauseTime) / 1000;

            Long defaultTimeDiff = 60 * 15l;
            if (timeDiff.compareTo(defaultTimeDiff) > 0) {
                onBackPressed();
            }
        }
    }

    /**
     * Destroying the fragment also terminates the whole process.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.exit(0);
    }

    /**
     * Back navigation ends the process instead of popping the fragment.
     */
    public void onBackPressed() {
        System.exit(0);
    }

    /**
     * Each bridge call is posted to the web view's thread before it touches any views.
     */
    public class MathLabJavaScriptInterface {

        MathLabJavaScriptInterface(Context context) {
        }

        /**
         * The page passes a toolbox id, and the keyboard uses it as its level.
         */
        @JavascriptInterface
        public void showSoftInput(final int toolBoxId) {
            xWalkWebView.post(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(toolBoxId);
                }
            });
        }

        @JavascriptInterface
        public void hideSoftInput() {
            xWalkWebView.post(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(xWalkWebView);
                }
            });
        }

        /**
         * Gives the page the same host string that shouldOverrideUrlLoading uses to spot in-app
         * navigations.
         */
        @JavascriptInterface
        public String getHost() {
            return Urls.getHost();
        }
    }
}
