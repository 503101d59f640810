/*
 * Shows the score summary of a finished assignable. onCreate reads the title, id and type from the
 * arguments, onCreateView and onViewCreated inflate the layout and look up each view, and
 * onActivityCreated starts a network fetch of the result when an id was given. The success
 * callback stores the result and calls bindUi, which fills the texts and reveals the flag, labels
 * and rows one after another with postDelayed. A modal progress popup covers the wait and is
 * hidden on success and on error, and both solution controls open the solutions screen with the
 * same id, title and type.
 */
package com.android.tenmarks.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.AssignmentResultResponse;
import com.android.tenmarks.communication.responses.TenMarksInteractiveResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.AppreciationUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.NumberUtils;
import com.android.tenmarks.widgets.Flag;
import com.android.tenmarks.widgets.FontTextView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * This fragment shows the result summary of an assignment.
 */
public class CompletedAsgmtSummaryFragment extends ConnectedFragment {

	private static final String TAG = "CompletedAsgmtSummaryFragment";
	/**
	 * This stays 0 when the arguments lack an id, and onActivityCreated then skips the fetch, so
	 * the summary is never filled.
	 */
	private long mAssignableId = 0;
	private String mTitle;
	private TenMarksInteractiveResponse mAmplifier;
	private long mAmplifierId;
	private String mAssignableType;

	private View mFlagView;

	private Button mViewSolutions;
	// Buttons to go back to my work
	private Button mGoBackToMyWork;

	/**
	 * Read once in onCreate, this picks the exit button's text and which of the two solution
	 * controls bindUi shows.
	 */
	private boolean isPremium;

	private LinearLayout mRowTimeSpent;
	private LinearLayout mRowVideos;
	private LinearLayout mRowHints;
	private LinearLayout mRowCorrect;
	private LinearLayout mRowIncorrect;
	private LinearLayout mRowPartiallyCorrect;
	private LinearLayout mRowTotal;

	private FontTextView mLabelAppreciation;

	private FontTextView mLabelDoneBetter;
	private FontTextView mLabelViewSolutions;

	private FontTextView mTimeSpent;
	private FontTextView mHints;
	private FontTextView mVideos;
	private FontTextView mPercentage;
	private FontTextView mValueCorrect;
	private FontTextView mValueIncorrect;
	private FontTextView mValuePartiallyCorrect;
	private FontTextView mValueTotal;

	/**
	 * The success callback sets this before bindUi reads it, and it is null until the first
	 * response.
	 */
	private AssignmentResultResponse mAssignmentResultResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPremium = LoginUtils.isPremiumClassRoom(getActivity());
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("title")) {
				// Bundle.getString with a default gives an empty title when the key maps to null.
				mTitle = args.getString("title", "");
			} else {
				LogUtils.LOGE(TAG, "Assignment title not received in bundle");
			}
			if (args.containsKey("assignableId")) {
				mAssignableId = args.getLong("assignableId", 0);
			} else {
				LogUtils.LOGE(TAG, "AssignableResponse id not received in bundle");
			}
			if (args.containsKey("assignableType")) {
				mAssignableType = args.getString("assignableType");
			} else {
				// The type falls back to Assignment so the solutions screen still gets a type when
				// none was passed.
				mAssignableType = "Assignment";
				LogUtils.LOGE(TAG, "Assignable Type is not received in bundle");
			}
		} else {
			LogUtils.LOGE(TAG, "Null bundle, error case");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root the inflater ignores the layout root's own layout attributes, and the
		// framework attaches the returned view.
		View parent = inflater.inflate(
				R.layout.fragment_completedasgmtsummary, null);
		CloudUtils.setClouds(parent.findViewById(R.id.clouds));
		// Set title
		FontTextView title = (FontTextView) parent.findViewById(R.id.name);
		// onCreate has already run by now, so mTitle is set before the view is shown.
		title.setText(mTitle);
		return parent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mFlagView = view.findViewById(R.id.scoreLayout);
		// INVISIBLE keeps the flag's space in the layout while it is hidden, and bindUi reveals it
		// after 300 ms.
		mFlagView.setVisibility(View.INVISIBLE);

		// Rows
		mRowTimeSpent = (LinearLayout) view.findViewById(R.id.rowTimeSpent);
		mRowVideos = (LinearLayout) view.findViewById(R.id.rowVideos);
		mRowHints = (LinearLayout) view.findViewById(R.id.rowHints);
		mRowCorrect = (LinearLayout) view.findViewById(R.id.rowCorrect);
		mRowIncorrect = (LinearLayout) view.findViewById(R.id.rowIncorrect);
		mRowPartiallyCorrect = (LinearLayout) view
				.findViewById(R.id.rowPartiallyCorrect);
		mRowTotal = (LinearLayout) view.findViewById(R.id.rowTotal);

		// Strings
		mLabelAppreciation = (FontTextView) view
				.findViewById(R.id.labelAppreciation);
		mLabelDoneBetter = (FontTextView) view
				.findViewById(R.id.labelDoneBetter);
		mLabelViewSolutions = (FontTextView) view
				.findViewById(R.id.labelViewSolutions);
		// The label's text is wrapped so an UnderlineSpan can cover all of it, from index 0 to its
		// length.
		SpannableString spannableText = new SpannableString(
				mLabelViewSolutions.getText()); // get the text
		spannableText.setSpan(
				// set the span from position 0 to end position of the text
				new UnderlineSpan(), 0, mLabelViewSolutions.getText().length(),
				0);
		mLabelViewSolutions.setText(spannableText);

		mTimeSpent = (FontTextView) view.findViewById(R.id.labelTimeSpent);
		mHints = (FontTextView) view.findViewById(R.id.labelUsedHints);
		mVideos = (FontTextView) view.findViewById(R.id.labelUsedVideos);
		mPercentage = (FontTextView) view.findViewById(R.id.percentage);
		mValueCorrect = (FontTextView) view.findViewById(R.id.valueCorrect);
		mValueIncorrect = (FontTextView) view.findViewById(R.id.valueIncorrect);
		mValuePartiallyCorrect = (FontTextView) view
				.findViewById(R.id.valuePartiallyCorrect);
		mValueTotal = (FontTextView) view.findViewById(R.id.valueTotal);

		// ViewSolutions Button
		mViewSolutions = (Button) view.findViewById(R.id.btnViewSolutions);
		mViewSolutions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are read at click time, so the values loaded in onCreate are the ones
				// passed on.
				ActivityUtils.launchViewSolutions(
						CompletedAsgmtSummaryFragment.this.getActivity(),
						mAssignableId, mTitle, mAssignableType);

			}
		});

		// ViewSolutions Label
		mLabelViewSolutions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtils.launchViewSolutions(
						CompletedAsgmtSummaryFragment.this.getActivity(),
						mAssignableId, mTitle, mAssignableType);

			}
		});

		// GoBackToMyWork
		mGoBackToMyWork = (Button) view.findViewById(R.id.btnGoBackToMyWork);
		// Premium users see a go-to-report label and others an exit label, but either click only
		// finishes the activity.
		mGoBackToMyWork
				.setText(isPremium ? R.string.summary_label_btn_go_to_report
						: R.string.summary_label_btn_exit_assignment);
		mGoBackToMyWork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}

		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fetch runs only with a real id, and the popup shown first stays up until a callback
		// hides it.
		if (mAssignableId != 0) {
			showProgress(getString(R.string.loader_popup_title),
					getString(R.string.frag_assignments_completed_summary_loading));
			fetchAssignmentSummary();
		}
	}

	private void fetchAssignmentSummary() {
		// For id 42 the path is /assignable/42/result, which Urls.makeUri turns into the full URI
		// for the debug log.
		String uri = Urls
				.makeUri(
						String.format("/assignable/%s/result",
								Long.toString(mAssignableId))).toString();
		LogUtils.LOGD(TAG, "url for result: " + uri);

		// AssignmentResultResponse builds the request from the id and addRequest queues it, and
		// the callbacks run later, when bindUi returns early if the fragment has no activity.
		addRequest(AssignmentResultResponse
						.getAssignmentSummaryRequest(mAssignableId,
								new Response.Listener<AssignmentResultResponse>() {
									@Override
									public void onResponse(
											AssignmentResultResponse response) {
										// Progress is hidden on every success, even when the
										// response or its data is null, and in that case the UI
										// stays unfilled.
										mAssignmentResultResponse = response;
										hideProgress();
										if (response != null
												&& response.data != null) {
											bindUi();
										}

									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError e) {
										// On error only the popup is hidden, and bindUi is not
										// called, so the flag stays invisible and no values are
										// filled.
										LogUtils.LOGE(TAG,
												"Error fetching Assignment Result",
												e);
										e.printStackTrace();
										hideProgress();

									}
								}));
	}

	/**
	 * Fills the UI with data - appreciation /summary details etc. Assumes
	 * valid, non-null data
	 */
	private void bindUi() {
		// This guards against a callback arriving after the fragment lost its activity, and data
		// itself is assumed non-null because the success callback checks it.
		if (getActivity() == null || mAssignmentResultResponse == null)
			return;

		// The percentage drives the formatted text, with 1 passed through to NumberUtils, and also
		// the appreciation label and the flag's fill color.
		mPercentage.setText(NumberUtils.getFormattedPercentage(
				mAssignmentResultResponse.data.percentage, 1));

		mLabelAppreciation.setText(AppreciationUtils.getAppreciationLabel(
				getActivity(), mAssignmentResultResponse.data.percentage));
		int color = NumberUtils
				.getPercentageColor(mAssignmentResultResponse.data.percentage);
		// A new flag drawable is built on each bind with the percentage color, a 90 degree angle
		// and a medium shadow, and set as the score layout's background.
		Flag.setBackground(mFlagView, new Flag.Builder().fillColor(color)
				.angle(90).enableShadow(Flag.Builder.ShadowSize.MEDIUM)
				.build(getActivity()));

		// Summary box animation starts
		mLabelAppreciation.postDelayed(new Runnable() {

			@Override
			public void run() {
				mLabelAppreciation.setVisibility(View.VISIBLE);

			}
		}, 200);
		mFlagView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mFlagView.setVisibility(View.VISIBLE);

			}
		}, 300);
		mPercentage.postDelayed(new Runnable() {

			@Override
			public void run() {
				mPercentage.setVisibility(View.VISIBLE);
			}
		}, 400);

		// Summary box animation ends

		// Summary details box animation starts
		mValueCorrect.setText(String
				.valueOf(mAssignmentResultResponse.data.numQuestionCorrect));
		// Values are set at once, while the detail rows appear 100 ms apart: correct at 500,
		// incorrect at 600, partially correct at 700 and total at 800.
		mRowCorrect.postDelayed(new Runnable() {

			@Override
			public void run() {
				mRowCorrect.setVisibility(View.VISIBLE);

			}
		}, 500);

		mValueIncorrect.setText(String
				.valueOf(mAssignmentResultResponse.data.numQuestionIncorrect));
		mRowIncorrect.postDelayed(new Runnable() {

			@Override
			public void run() {
				mRowIncorrect.setVisibility(View.VISIBLE);

			}
		}, 600);

		mValuePartiallyCorrect
				.setText(String
						.valueOf(mAssignmentResultResponse.data.numQuestionPartiallyCorrect));
		mRowPartiallyCorrect.postDelayed(new Runnable() {

			@Override
			public void run() {
				mRowPartiallyCorrect.setVisibility(View.VISIBLE);

			}
		}, 700);

		mValueTotal.setText(String
				.valueOf(mAssignmentResultResponse.data.numQuestions));
		mRowTotal.postDelayed(new Runnable() {

			@Override
			public void run() {
				mRowTotal.setVisibility(View.VISIBLE);

			}
		}, 800);

		// Summary details box animation ends

		// Time spent, Hints and Videos animation starts
		int timeSpent = mAssignmentResultResponse.data.timeSpent;
		// formatElapsedTime treats timeSpent as seconds, so 125 becomes 02:05.
		mTimeSpent.setText(DateUtils.formatElapsedTime(timeSpent));

		// This group starts its own timeline at 300 ms, so time, hints and videos appear alongside
		// the summary rows rather than after them.
		mRowTimeSpent.postDelayed(new Runnable() {

			@Override
			public void run() {
				mRowTimeSpent.setVisibility(View.VISIBLE);

			}
		}, 300);

		// Concatenating with an empty string turns the count into text.
		mHints.setText(mAssignmentResultResponse.data.numHintsUsed + "");
		mRowHints.postDelayed(new Runnable() {

			@Override
			public void run() {
				mRowHints.setVisibility(View.VISIBLE);

			}
		}, 400);

		mVideos.setText(mAssignmentResultResponse.data.numVideosUsed + "");
		mRowVideos.postDelayed(new Runnable() {

			@Override
			public void run() {
				mRowVideos.setVisibility(View.VISIBLE);

			}
		}, 500);

		// Time spent, Hints and Videos animation ends

		mLabelDoneBetter.setText(getString(R.string.fragment_assignment_summary_label_want_to_review));
		// The review prompt appears at 600 ms, before the solution control at 700.
		mLabelDoneBetter.postDelayed(new Runnable() {

			@Override
			public void run() {
				mLabelDoneBetter.setVisibility(View.VISIBLE);

			}
		}, 600);

		// ViewSolutions animation starts
		if (isPremium) {
			mLabelViewSolutions.setVisibility(View.VISIBLE);
			mLabelViewSolutions.postDelayed(new Runnable() {

				@Override
				public void run() {
					mLabelViewSolutions.setVisibility(View.VISIBLE);

				}
			}, 700);

		} else {
			mViewSolutions.setVisibility(View.VISIBLE);
			mViewSolutions.postDelayed(new Runnable() {

				@Override
				public void run() {
					mViewSolutions.setVisibility(View.VISIBLE);

				}
			}, 700);

		}
		// ViewSolutions animation end
	}

	// Show progress
	private void showProgress(String title, String message) {

		// Both progress helpers pass getActivity(), so they rely on the fragment being attached
		// when they are called.
		ModalProgress.show(getActivity(), title, message);

	}

	// Hide progress
	private void hideProgress() {

		ModalProgress.hide(getActivity());

	}
}
