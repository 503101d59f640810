/*
 * Shows a question's hints one at a time in a draggable popup whose body is a WebView running a
 * bundled HTML template. The hints JSON and the count already used arrive in the fragment
 * arguments. Once the page script calls back through the "Android" bridge (onJsReady), loadHints
 * pushes the JSON and the zero-based hint index into the page, updates the Next/Previous buttons
 * and reports the count to the hosting activity. Text-to-speech audio is requested by the page,
 * played through the shared MediaPlayerHelper, and each player state is sent back into the page as
 * a JavaScript call keyed by element id.
 */
package com.android.tenmarks.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.TextToSpeech;
import com.android.tenmarks.ui.worksheet.OnAssignmentCommandsListener;
import com.android.tenmarks.ui.worksheet.state.ViewHelper;
import com.android.tenmarks.utils.AssetUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.MediaPlayerHelper;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.utils.WindowUtils;
import com.android.tenmarks.widgets.FontTextView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class HintFragment extends DraggableFragment {
	public static final String TAG = HintFragment.class.getName();

	/**
	 * Routes page console output to the app log; returning true marks each message as handled.
	 */
	private static class HintsWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			LogUtils.LOGW("WebView", cm.message() + " -- From line "
					+ cm.lineNumber() + " of "
					+ cm.sourceId());
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

	class HintsWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			LogUtils.LOGE(">>onLoadResource", "errorCode:" + errorCode + " description:" + description + " failingUrl:" + failingUrl);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean processed = false;

			// app-scheme urls and urls outside the host are swallowed, urls of the host are loaded by the WebView
			if (url.startsWith("tenmarks://")) {
				processed = true;
			} else if (isHostUrl(url)) {
				LogUtils.LOGD(">>unused web url", "url:" + url);
			} else {
				LogUtils.LOGD(">>blocked web url", "url:" + url);
				processed = true;
			}

			return processed;
		}

		/**
		 * Compares only scheme and host, case-insensitively, ignoring port and path. A relative
		 * url has a null scheme and so counts as not on the host.
		 */
		private boolean isHostUrl(String url) {
			Uri target = Uri.parse(url);
			Uri host = Uri.parse(Urls.getHost());
			return target.getScheme() != null && target.getScheme().equalsIgnoreCase(host.getScheme())
					&& target.getHost() != null && target.getHost().equalsIgnoreCase(host.getHost());
		}
	}

	/**
	 * Arguments read later are "sourceBounds" (a Rect used to place the popup), "hintsArray" (a
	 * JSON object with a "hints" array), "hintsUsed" and "trigger_event".
	 */
	public static HintFragment createInstance(Bundle arguments) {
		HintFragment fragment = new HintFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	private FontTextView mNextHint;
	private FontTextView mPrevHint;
	private FontTextView mAvailableHints;
	private WebView mWebView;
	private String mQuestionRawJson;
	private MediaPlayerHelper mMediaPlayerHelper;
	private MediaPlayerHelper.MediaPlayerCallbacks mMediaPlayerCallBacks;
	/**
	 * One-based count of revealed hints; the page is shown index mHintsUsed - 1.
	 */
	private int mHintsUsed;
	private int mTotalHints;
	private ViewHelper mViewHelper;
	/**
	 * Localized label passed to the page on every hint load.
	 */
	private String mTemplateLabelPart = null;
	private String mLanguage = "ENGLISH";
	private boolean isSpanish = false;
	private JsonArray arrHints;

	private OnAssignmentCommandsListener mAssignmentCommandsListener;
	/**
	 * Sent with onSetHintsUsed. It starts from the "trigger_event" argument, becomes true on Next
	 * and false on Previous.
	 */
	private boolean hasToTriggerEvent;
	private boolean isSchoolYearBTS16OrAfter = false;

	private ImageView mCloseView;

	public HintFragment() {
	}

	@Override
	protected int getHandleId() {
		return R.id.handle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so the fixed pixel size from hintPopupWidth/hintPopupHeight
		// is applied here as explicit layout params.
		final View view = inflater.inflate(R.layout.fragment_hint, null);

		Resources res = getResources();
		final int[] wh = new int[]{res.getDimensionPixelSize(R.dimen.hintPopupWidth),
				res.getDimensionPixelSize(R.dimen.hintPopupHeight)};

		view.setLayoutParams(new LinearLayout.LayoutParams(wh[0], wh[1]));
		// The container tag marks it as already positioned, so only the first creation computes
		// margins from the source bounds and window. The view stays invisible until the posted
		// runnable has applied the margins and requested layout.
		if (container.getTag() == null) {
			view.setVisibility(View.INVISIBLE);
			final int[] margins = WindowUtils.getMargins((Rect) getArguments().getParcelable("sourceBounds"), getActivity().getWindow(), wh);
			view.post(new Runnable() {
				@Override
				public void run() {
					((ViewGroup.MarginLayoutParams) container.getLayoutParams()).setMargins(margins[0], margins[1], margins[2], margins[3]);
					container.requestLayout();
					view.setVisibility(View.VISIBLE);
				}
			});
			container.setTag("autoarranged");
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The classroom language picks the localized strings through isSpanish and also sets the
		// TTS url suffix.
		mLanguage = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
		isSpanish = mLanguage.equalsIgnoreCase("SPANISH");
		mTemplateLabelPart = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.html_template_label_part);
		isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(getActivity());

		mWebView = (WebView) view.findViewById(R.id.hintsWebView);
		setupWebView(mWebView);

		mAvailableHints = (FontTextView) view
				.findViewById(R.id.numHintsAvailable);

		mNextHint = (FontTextView) view.findViewById(R.id.getNextHint);
		mNextHint.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.next));
		mNextHint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Next does nothing once all hints are revealed, and audio is paused before the
				// page reloads. Example: with 3 hints and mHintsUsed 2, a click makes it 3, shows
				// index 2 and reports 3 to the listener.
				if (mHintsUsed < mTotalHints) {
					pauseAll();

					mHintsUsed++;
					hasToTriggerEvent = true;

					loadHints(true);
				}
			}
		});


		mPrevHint = (FontTextView) view.findViewById(R.id.getPreviousHint);
		mPrevHint.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.previous));
		mPrevHint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Previous stops at the first hint and passes notify=false, so stepping back never
				// reports a lower count to the listener.
				if (mHintsUsed > 1) {
					pauseAll();

					mHintsUsed--;
					hasToTriggerEvent = false;

					loadHints(false);
				}
			}
		});

		mCloseView = (ImageView) view.findViewById(R.id.btnClose);
		mCloseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAssignmentCommandsListener.onHideHints();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any hint audio when the fragment leaves the foreground.
		pauseAll();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These callbacks forward each player state to the page by element id. They are registered
		// on the shared helper only when a TTS response starts playback.
		mMediaPlayerHelper = MediaPlayerHelper.get();
		mMediaPlayerCallBacks = new MediaPlayerHelper.MediaPlayerCallbacks() {
			@Override
			public void onComplete(String url, String id) {
				onAudioStopped(id);
			}

			@Override
			public void onWorking(String url, String id) {
				onAudioBusy(id);
			}

			@Override
			public void onStarted(String url, String id) {
				onAudioPlaying(id);
			}

			@Override
			public void onError(String url, String id) {
				onAudioError(id);
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("hintsArray")) {
				mQuestionRawJson = bundle.getString("hintsArray");
				// mTotalHints becomes the length of the "hints" array. With zero hints the JSON is
				// cleared, so loadHints only logs, and the unavailability alert is shown instead.
				JsonElement jelement = new JsonParser().parse(mQuestionRawJson);
				JsonObject  jobject = jelement.getAsJsonObject();
				if (jobject != null) {
					mTotalHints = jobject.getAsJsonArray("hints").size();
				}
				if (mTotalHints == 0) {
					mQuestionRawJson = null;
					showHintsUnavailabilityAlert();
				}
			} else {
				LogUtils.LOGE(TAG, "Bundle has no key/value pair for hints array");
				showHintsUnavailabilityAlert();
			}

			if (bundle.containsKey("hintsUsed")) {
				mHintsUsed = bundle.getInt("hintsUsed", 0);

				// # of hints used starts at 1.
				mHintsUsed = mHintsUsed == 0 ? 1 : mHintsUsed;
			} else {
				LogUtils.LOGE(TAG, "Bundle has no key/value pair for hints used");
			}

			// Defaults to false when the argument is absent.
			hasToTriggerEvent = bundle.getBoolean("trigger_event", false);
		} else {
			showHintsUnavailabilityAlert();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time so the click handlers and loadHints can call the listener without
		// checks.
		if (activity instanceof OnAssignmentCommandsListener) {
			mAssignmentCommandsListener = (OnAssignmentCommandsListener) activity;
		} else {
			throw new IllegalStateException(activity.getClass().getName()
					+ " must implement "
					+ OnAssignmentCommandsListener.class.getName());
		}
	}

	/**
	 * Shows the localized message in a TextDialog; this fragment itself stays open.
	 */
	private void showHintsUnavailabilityAlert() {
		final String msg = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_hints_message_hint_unavailable);
		final DialogFragment fragment = TextDialog.createInstance(msg);

		fragment.show(this.getFragmentManager(), "TextDialog");
	}

	/**
	 * Posts to the WebView's thread, so calls from bridge threads and player callbacks reach the
	 * page on the UI thread in posting order. The argument is run as-is as a javascript: URL.
	 */
	public void run(final String scriptSrc) {
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:" + (scriptSrc));
			}
		});
	}

	/**
	 * Relies on the page script being loaded, which is why the first call comes from onJsReady.
	 */
	private void loadHints(boolean notify) {
		Context context = getActivity();

		if (context != null && mQuestionRawJson != null) {
			// question json arrays are zero based, therefore hints should be zero based also.
			int iCurrentHint = mHintsUsed - 1;
			// The JSON is inlined as a JS literal and the index as a number, with the label and
			// host string quoted. run() is only called after setQuestionJson has been queued.
			run(String.format("setQuestionJson(%s, %s, '%s', '%s')", mQuestionRawJson
					, iCurrentHint, mTemplateLabelPart, "cdn.example"));
			run("run()");

			// Example: with 3 hints, index 0 shows only Next, index 2 only Previous, and index 1
			// both. With a single hint, index 0 hides both.
			if (iCurrentHint == 0) {
				mNextHint.setVisibility(mTotalHints > 1 ? View.VISIBLE : View.INVISIBLE);
				mPrevHint.setVisibility(View.INVISIBLE);
			} else if ( iCurrentHint == mTotalHints - 1) {
				mNextHint.setVisibility(View.INVISIBLE);
				mPrevHint.setVisibility(View.VISIBLE);
			} else {
				mNextHint.setVisibility(View.VISIBLE);
				mPrevHint.setVisibility(View.VISIBLE);
			}

			if (notify) {
				mAssignmentCommandsListener.onSetHintsUsed(mHintsUsed, hasToTriggerEvent);
			}

			// The format takes used, then total, e.g. 2 and 3.
			mAvailableHints.setText(String.format(ResourceUtils.getResourceString(context, isSpanish, R.string.fragment_hints_label_num_hints_available),
					mHintsUsed, mTotalHints));

			mAvailableHints.setVisibility(View.VISIBLE);
		} else {
			LogUtils.LOGE(TAG, "Question Json is null: assert if data was passed in bundle.");
		}
	}

	/**
	 * JavaScript must be on for both the template and the bridge.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(WebView webView) {

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);

		// The file-URL access settings exist only from API 16, so they are set only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setPermissions(webSettings);
		}

		webView.setWebViewClient(new HintsWebViewClient());
		webView.setWebChromeClient(new HintsWebChromeClient());

		// Exposes WebAppInterface to the page as window.Android. Its methods are not called on the
		// UI thread, so each one posts its work back to it.
		webView.addJavascriptInterface(new WebAppInterface(getActivity()),
				"Android");

		// The API host is the base URL, so relative resources in the template resolve against it
		// and same-host links pass isHostUrl.
		final String html = AssetUtils.getHtmlStringForQuestionTemplate(getContext(), "html/hints.html");
		webView.loadDataWithBaseURL(Urls.getHost(), html, "text/html", "UTF-8",
				null);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setPermissions(WebSettings settings) {
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setAllowContentAccess(true);
	}

	/**
	 * Methods the page script can call.
	 */
	public class WebAppInterface {

		WebAppInterface(Context c) {
		}

		@JavascriptInterface
		public void onJsReady() {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					loadHints(true);
				}
			});
		}

		@JavascriptInterface
		public String getHost() {
			return Urls.getHost();
		}

		@JavascriptInterface
		public void stopAllAudio() {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					LogUtils.LOGD("@JavascriptInterface", "stopAllAudio");
					mMediaPlayerHelper.pauseAll();
				}
			});
		}

		@JavascriptInterface
		public void playTTS(String url, final String id) {
			// Example: with isSchoolYearBTS16OrAfter true and Spanish selected, "/tts/x" becomes
			// "/tts/x/language/SPANISH"; otherwise the url is used unchanged.
			final String ttsInitialUrl = url + (isSchoolYearBTS16OrAfter ? ("/language/" + (isSpanish ? "SPANISH" : "ENGLISH")) : "");

			mWebView.post(new Runnable() {
				@Override
				public void run() {
					Request request = TextToSpeech.getTextToSpeechRequest(ttsInitialUrl, new Response.Listener<TextToSpeech>() {
						@Override
						public void onResponse(TextToSpeech response) {
							handleTTSResponse(id, response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							onAudioError(id);
						}
					});

					// Queues the request through the fragment and marks the element busy until
					// playback starts or fails.
					HintFragment.this.addRequest(request);
					onAudioBusy(id);
				}
			});
		}

		/**
		 * Callbacks are installed on the shared helper just before play so this fragment receives
		 * the player events. An unsuccessful response, or any exception while reading it, reports
		 * onAudioError for the same id; a non-empty server message is also shown.
		 */
		private void handleTTSResponse(String id, TextToSpeech response) {
			try {
				if (response.isSuccessful()) {
					mMediaPlayerHelper.setPlayerCallbacks(mMediaPlayerCallBacks);
					mMediaPlayerHelper.play(Urls.prependHost(response.data.soundUrl), id);
				} else {
					if (!TextUtils.isEmpty(response.message)) {
						showInfo(response.message);
					}
					onAudioError(id);
				}
			} catch (Exception e) {
				LogUtils.LOGE("TTS error", "e", e);
				onAudioError(id);
			}
		}
	}

	/**
	 * These four methods map player states onto same-named page functions, passing the element id
	 * as a quoted string.
	 */
	public void onAudioBusy(String id) {
		run(String.format("onAudioBusy('%s')", id));
	}

	public void onAudioError(String id) {
		run(String.format("onAudioError('%s')", id));
	}

	public void onAudioStopped(String id) {
		Log.d(">>", "id:" + id);
		run(String.format("onAudioStopped('%s')", id));
	}

	public void onAudioPlaying(String id) {
		run(String.format("onAudioPlaying('%s')", id));
	}

	/**
	 * The null check covers calls made before onCreate has set the helper.
	 */
	private void pauseAll() {
		if (mMediaPlayerHelper != null) {
			mMediaPlayerHelper.pauseAll();
		}
	}
}
