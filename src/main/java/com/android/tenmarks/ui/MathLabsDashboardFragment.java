/*
 * Shows the selected classroom's math labs in a horizontal list, with the student's point balance
 * beside a coin icon. onViewCreated reads the classroom language and the device/premium check,
 * attaches a MathLabsAdapter to the list and may start the intro video once. proceedWithPostResume
 * then issues two separate requests, one for the lab list and one for the points. The list
 * response fills the adapter, and the shared empty view then shows either a plain message or a
 * retry button whose click calls fetchMathLabsList again. A refresh repeats both requests behind a
 * modal progress dialog, which only the list path hides.
 */
package com.android.tenmarks.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.VideoActivity;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.communication.responses.MathLabsListResponse;
import com.android.tenmarks.communication.responses.MathLabsListResponse.Concept;
import com.android.tenmarks.communication.responses.VideoHint;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CommonKeys;
import com.android.tenmarks.utils.CommonUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.utils.VideoUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal dashboard of math labs for the selected classroom, plus the student's available
 * points. The list and the points load from proceedWithPostResume and reload on request code REFRESH_SCREEN.
 */
public class MathLabsDashboardFragment extends ConnectedFragment {
	private String TAG = "MathLabsDashboardFragment";
	private HListView mListView;
	private MathLabsAdapter mAdapter;
	private View mEmptyView;
	private String mLanguageName = null;
	/**
	 * Set once in onViewCreated from a case-insensitive match on the classroom language, and
	 * passed to every ResourceUtils lookup here to pick Spanish strings.
	 */
	private boolean isSpanish = false;
	/**
	 * True when the device specs rule out math labs and the classroom is premium. In that case no
	 * list request is made, the intro video is skipped and a not-supported message is shown
	 * instead.
	 */
	private boolean isPremiumAndMathLabNotAllowed;

	/**
	 * Last balance written by updatePoints; it stays 0 until the first points response arrives.
	 */
	private int mTotalPoints = 0 ;
	
	public static Fragment createInstance(Bundle argument) {
		MathLabsDashboardFragment fragment = new MathLabsDashboardFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_math_labs_dashboard,container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
		isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");
		
		isPremiumAndMathLabNotAllowed = !CommonUtils.isMathLabAllowedForDeviceSpecs(getContext()) && LoginUtils.isPremiumClassRoom(getContext());
		mEmptyView = view.findViewById(android.R.id.empty);
		mListView = (HListView) view.findViewById(R.id.listView);
		mListView.setEmptyView(mEmptyView);
		// The adapter receives the language flag at construction, so it keeps that value for its
		// whole lifetime.
		mAdapter = new MathLabsAdapter(getActivity(), isSpanish);
		mListView.setAdapter(mAdapter);
		playIntroVideo();
	}

	private void playIntroVideo() {
		Context context = getActivity();
		// Runs only while attached to an activity, when the video is not yet recorded as shown and
		// labs are usable on this device. The shown flag is persisted right after the activity is
		// started, so later visits skip the video even if playback is cut short.
		if (context != null && !VideoUtils.isMathLabIntroVideoShownOnce(context) && !isPremiumAndMathLabNotAllowed) {
			String videoUrl;
			int levelId = LoginUtils.getSelectedClassroomLevelId(context);
			// Levels 1, 2, 3, 11, 13 and 14 get the elementary video. Any other level id, for
			// example 7, falls to default and gets the other path.
			switch (levelId) {
				case 1: case 2: case 3: case 11 : case 13: case 14:
					videoUrl = "/tmbinary/videos/tm_lab_student_ftu_elementary.mp4";
					break;
				default:
					videoUrl = "/tmbinary/videos/tm_lab_student_ftu_mshs.mp4";
			}
			VideoHint videoHint = new VideoHint();
			videoHint.sequence = 1L;
			videoHint.title = ResourceUtils.getResourceString(getActivity(),isSpanish,R.string.math_lab_intro_video_title);
			videoHint.description = ResourceUtils.getResourceString(getActivity(),isSpanish,R.string.math_lab_intro_video_tutorial);
			videoHint.url = videoUrl;
			videoHint.closeCaptioned = false;
			Bundle args = new Bundle();
			videoHint.putSelf(args);
			args.putBoolean("key_math_labs_intro", true);
			
			Intent intent = new Intent(context, VideoActivity.class);
			intent.putExtras(args);
			context.startActivity(intent);
			VideoUtils.persistMathLabIntroVideoShownOnce(context, true);
		}
	}

	
	/**
	 * Reads the selected class id at call time and issues the list and points requests
	 * independently of each other.
	 */
	public void proceedWithPostResume() {
		long classroomId = LoginUtils.getSelectedClassId(getActivity());
		fetchMathLabsList(classroomId);
		requestPointsAtHand();
	}

	private void requestPointsAtHand() {
		long classroomId = LoginUtils.getSelectedClassId(getActivity());
		// On success, getActivity is checked so that a response arriving after detach is dropped.
		// On failure the error is only logged and the displayed balance stays as it was.
		addRequest(AssignableResponse.getCarouselRequest(classroomId, new Response.Listener<AssignableResponse>() {

			@Override
			public void onResponse(AssignableResponse response) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					updatePoints(response.data.pointsAvailable);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.LOGE(TAG, "Error in retrieving points", error);
			}
		}));
	}
	private void updatePoints(int points) {
		View rootView = getView();
		// With no view, nothing happens, so mTotalPoints is left unchanged as well.
		if (rootView != null) {
			View pointsCoin = rootView.findViewById(R.id.icon_coin);
			// Flips the coin from 180 to 0 degrees around Y over 500 ms with ease-in/out on every
			// update, even when the number has not changed.
			ObjectAnimator rotater = ObjectAnimator.ofFloat(pointsCoin, "rotationY", 180f, 0f);
			rotater.setDuration(500);
			rotater.setInterpolator(new AccelerateDecelerateInterpolator());
			rotater.start();
			mTotalPoints = points;
			TextView tv = (TextView) rootView.findViewById(R.id.num_points);
			tv.setText(String.valueOf(points));
		}
	}
	
	private void fetchMathLabsList(long classroomId) {
		// No network call on this path: the list is hidden, the empty view gets the not-supported
		// text, and any modal progress from a refresh is dismissed here instead of in a callback.
		if (isPremiumAndMathLabNotAllowed) {
			mListView.setVisibility(View.GONE);
			showEmptyIfRequired(ResourceUtils.getResourceString(getActivity(),isSpanish,R.string.math_lab_not_supported));
			ModalProgress.hide(getActivity());
		} else {
			addRequest(MathLabsListResponse.getMathLabsListResponse(classroomId,
					new Response.Listener<MathLabsListResponse>() {
						@Override
						public void onResponse(MathLabsListResponse response) {
							FragmentActivity activity = getActivity();
							if (activity != null) {
								// The adapter is filled first so that showEmptyIfRequired sees the
								// new count; with a non-empty list that call does nothing.
								setAdapter(response);
								showEmptyIfRequired(ResourceUtils.getResourceString(activity, isSpanish,R.string.empty_math_labs_msg));
								ModalProgress.hide(activity);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							FragmentActivity activity = getActivity();
							if (activity != null) {
								// handleAuthError is inherited from ConnectedFragment. Only when
								// it returns false does the retry UI appear, and the progress
								// dialog is hidden either way.
								if (!handleAuthError(error)) {
									showRetryIfRequired();
								}
								ModalProgress.hide(activity);
							}
						}
					}));
		}
	}

	/**
	 * Skips the update when the view is gone, so a late response leaves the adapter's old data in
	 * place.
	 */
	protected void setAdapter(MathLabsListResponse response) {
		View rootView = getView();
		if (rootView != null) {
			mAdapter.setMathLabsData(response);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void showEmptyIfRequired(String emptyStateMessage) {
		// Acts only when there are no items. It hides the retry button and clears its listener, so
		// a message shown after an earlier retry cannot trigger another fetch.
		if (mAdapter.isEmpty()) {
			final View rootView = mEmptyView;
			rootView.findViewById(R.id.retry_parent).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.progress_indeterminate_view).setVisibility(View.INVISIBLE);
			TextView msg = (TextView) rootView.findViewById(R.id.msg);
			msg.setText(emptyStateMessage);
			View retry = rootView.findViewById(R.id.button_okay);
			retry.setVisibility(View.GONE);
			retry.setOnClickListener(null);
		}
	}

	public void showRetryIfRequired() {
		// Only when the list is empty: shows the general error with an okay button that reloads
		// the list.
		if (mAdapter.isEmpty()) {
			final View rootView = mEmptyView;
			final View retryParent = rootView.findViewById(R.id.retry_parent);
			retryParent.setVisibility(View.VISIBLE);
			final View progress = rootView.findViewById(R.id.progress_indeterminate_view);
			progress.setVisibility(View.INVISIBLE);
			((TextView) rootView.findViewById(R.id.msg)).setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.general_error));
			rootView.findViewById(R.id.button_okay).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.button_okay).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The spinner shows and the retry block hides at once, then the fetch starts
					// 1000 ms later using the class id read at that moment. A failed fetch can
					// reach this method again and rebind the button.
					progress.setVisibility(View.VISIBLE);
					retryParent.setVisibility(View.INVISIBLE);
					progress.postDelayed(new Runnable() {
						@Override
						public void run() {
							long classroomId = LoginUtils.getSelectedClassId(getActivity());
							fetchMathLabsList(classroomId);
						}
					}, 1000);
				}
			});
		}
	}

	/** Private class for the adapter for the listview **/
	private static class MathLabsAdapter extends BaseAdapter {

		private final Context mContext;
		private final LayoutInflater mInflater;
		/**
		 * Starts empty rather than null, so getCount returns 0 before the first response.
		 */
		private List<Concept> mConceptsList = new ArrayList<>();
		private final View.OnClickListener mOnClickListener;
		private final boolean isSpanish;
		private MathLabsListResponse mMathLabsListResponse;

		public MathLabsAdapter(Context context, boolean isSpanish) {
			mContext = context;
			this.isSpanish = isSpanish;
			mInflater = LayoutInflater.from(context);
			mOnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag holds the row position set in getView. The bounds check drops clicks
					// whose position no longer fits the current list.
					int position = (int) v.getTag();
					if (mConceptsList != null && position >= 0 && position < mConceptsList.size()) {
						Concept concept = mConceptsList.get(position);
						// Status is compared case-insensitively, and both completed variants open
						// the lab in completed mode.
						Boolean isLabCompleted = "COMPLETED".equalsIgnoreCase(concept.status) || "COMPLETED_BY_TEACHER".equalsIgnoreCase(concept.status);
						ActivityUtils.launchMathLab(mContext, concept.id, isLabCompleted);
						// Killing the app
						System.exit(0);
					}
				}
			};
		}

		public void setMathLabsData(MathLabsListResponse mathLabsListResponse) {
			mMathLabsListResponse = mathLabsListResponse;
			// A response with null data keeps the previous list rather than clearing it. For
			// example, a first load of 3 labs followed by a null-data reply still shows 3.
			if (mathLabsListResponse.data != null) {
				mConceptsList = mathLabsListResponse.data;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mConceptsList != null ? mConceptsList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// A missing list or an out-of-range position returns null instead of throwing.
			return mConceptsList != null && (position >= 0 && position < mConceptsList.size()) ? mConceptsList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they do not follow a lab across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row and caches its child lookups only when there is no view to reuse;
			// recycled rows read back the ViewHolder stored in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_mathlabs_dashboard, null);
				ViewHolder.setTag(convertView);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			Concept item = mConceptsList.get(position);

			if (holder.title != null && !TextUtils.isEmpty(item.labName))
				holder.title.setText(item.labName);

			if (holder.concept != null && !TextUtils.isEmpty(item.conceptName))
				holder.concept.setText(item.conceptName);

			// The label depends on status. Completed or completed-by-teacher gives "exploring
			// again", not-started or do-again gives "start exploring", and in-progress gives
			// "continue". A missing status takes the start label straight from resources, without
			// the Spanish lookup.
			if (!TextUtils.isEmpty(item.status)) {
				if (item.isStatusCompleted() || item.isStatusCompletedByTeacher()) {
					holder.btnStartContinue.setText(ResourceUtils.getResourceString(mContext, isSpanish, R.string.fragment_math_labs_item_exploring_again));
				} else if (item.isStatusNotStarted() || item.isStatusDoAgain()) {
					holder.btnStartContinue.setText(ResourceUtils.getResourceString(mContext, isSpanish, R.string.fragment_math_labs_item_start_exploring));
				} else if (item.isStatusInProgress()) {
					holder.btnStartContinue.setText(ResourceUtils.getResourceString(mContext, isSpanish, R.string.fragment_math_status_continue));
				}
			} else {
				holder.btnStartContinue.setText(R.string.fragment_math_labs_item_start_exploring);
			}

			// Styling uses a coarser split. Started or finished labs get the continue style;
			// everything else, including an empty or unrecognized status, gets the start style
			// with white text.
			if (!TextUtils.isEmpty(item.status) && (item.isStatusInProgress() || item.isStatusCompleted() || item.isStatusCompletedByTeacher())) {
				holder.btnStartContinue.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_jamming_continue_button));
				holder.btnStartContinue.setTextColor(mContext.getResources().getColorStateList(R.color.jamming_btn_continue_text_color));
			} else {
				holder.btnStartContinue.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_jamming_start_button));
				holder.btnStartContinue.setTextColor(Color.WHITE);
			}

			// Setting the onclick listeners for the buttons
			holder.btnStartContinue.setTag(position);
			// The button and the whole row share one listener. Both carry the position tag because
			// the listener reads it from whichever view was clicked, and recycled rows must hold
			// their current position.
			holder.btnStartContinue.setOnClickListener(mOnClickListener);
			holder.rLayoutView.setTag(position);
			holder.rLayoutView.setOnClickListener(mOnClickListener);
			return convertView;
		}

	}

	private static class ViewHolder {
		TextView title;
		TextView concept;
		Button btnStartContinue;
		View rLayoutView;

		/**
		 * Looks up the four child views once per inflated row and stores the holder as the row's
		 * tag, where getView reads it back.
		 */
		public static void setTag(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.mathlab_title);
			holder.concept = (TextView) convertView.findViewById(R.id.concept);
			holder.btnStartContinue = (Button) convertView.findViewById(R.id.btn_start_continue);
			holder.rLayoutView = convertView.findViewById(R.id.math_lab_rl);
			convertView.setTag(holder);
		}
	}
	
	/**
	 * Only RESULT_OK acts. OverflowMenuDialog calls this method directly with REFRESH_SCREEN (refresh list
	 * and points) and LOGOUT (local logout, login flow, finish host).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CommonKeys.REFRESH_SCREEN: {
				// The modal is shown first. Only fetchMathLabsList's callbacks or its
				// not-supported branch hide it; the points request does not.
				showProgressWheel();
				long classroomId = LoginUtils.getSelectedClassId(getActivity());
				fetchMathLabsList(classroomId);
				requestPointsAtHand();
				break;
				}
			case CommonKeys.LOGOUT:
				LoginUtils.logoutLocally(getActivity());
				ActivityUtils.launchLoginFlow(getActivity());
				// There is no break here, so control falls into default, which only breaks.
				getActivity().finish();
			default:
				break;
			}
		}
	}
	
	private void showProgressWheel() {
		// Skips when detached, because both the modal and its localized strings need the activity.
		if (isAdded()) {
			FragmentActivity context = getActivity();
			ModalProgress.show(context,ResourceUtils.getResourceString(context, isSpanish,R.string.loader_popup_title),ResourceUtils.getResourceString(context, isSpanish,R.string.loader_popup_label_refreshing));
		}
	}
}
