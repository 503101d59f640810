/*
 * Shows a learner's points level in a header and a horizontal list of custom rewards, earned ones
 * first, then unearned ones with the points still needed. Each resume calls fetchRewards, which
 * queues two independent requests through addRequest: the points response fills the header
 * inflated in onCreateView, and the rewards response becomes list items in the nested adapter. The
 * lifecycle order matters: onViewCreated creates the adapter and finds the list, then
 * onActivityCreated attaches the header and adapter. While the adapter has no items, one empty
 * view shows either a plain empty message or, after a failed request, an error with a retry
 * button.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.TenMarksApplication;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.PointsResponse;
import com.android.tenmarks.communication.responses.RewardsResponse;
import com.android.tenmarks.communication.responses.RewardsResponse.CertificateData.EarnedCustomReward;
import com.android.tenmarks.communication.responses.RewardsResponse.CertificateData.UnearnedCustomRewards;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.CommonKeys;
import com.android.tenmarks.utils.LoginUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

public class RewardsFragment extends ConnectedFragment {
	private RewardsAdapter mAdapter;
	private ImageLoader mImageLoader;
	private HListView mHListView;
	private View mEmptyView;

	// header view
	private View headerView;

	/**
	 * Returns a new fragment; the args bundle is neither read nor stored.
	 */
	public static RewardsFragment newInstance(final Bundle args) {
		final RewardsFragment frag = new RewardsFragment();
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent because setAdapter attaches it to the list later; kept in a
		// field so bindHeader can refill its views on every points response.
		headerView = inflater.inflate(R.layout.item_rewards_level, null);
		return inflater.inflate(R.layout.fragment_rewards, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Initiate floating windy clouds
		CloudUtils.setWindyClouds(view.findViewById(R.id.clouds));

		// The loader comes from the application object and is shared by the adapter rows and the
		// header icon.
		mImageLoader = ((TenMarksApplication) getActivity()
				.getApplicationContext()).getImageLoader();
		mAdapter = new RewardsAdapter(getActivity(), mImageLoader);
		mEmptyView = view.findViewById(android.R.id.empty);
		mHListView = (HListView) view.findViewById(R.id.listView);
		// The list shows mEmptyView while it has no rewards; showEmptyIfRequired and
		// showRetryIfRequired both reuse this view for their messages.
		mHListView.setEmptyView(mEmptyView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onViewCreated, so mHListView and mAdapter already exist here.
		setAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetching on every resume means that returning to the screen refreshes both the header
		// and the list.
		fetchRewards();
	}

	/**
	 * Only RESULT_OK acts. OverflowMenuDialog calls this method directly with REFRESH_SCREEN (fetch the
	 * rewards again) and LOGOUT (local logout, login flow, finish host).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CommonKeys.REFRESH_SCREEN:
				fetchRewards();
				break;
			case CommonKeys.LOGOUT:
				LoginUtils.logoutLocally(getActivity());
				ActivityUtils.launchLoginFlow(getActivity());
				getActivity().finish();
				break;
			}
		}
	}

	/**
	 * Acts only while the adapter is empty, so an error after rewards have loaded leaves the list
	 * as it is. It shows the error text and the retry button and hides the spinner. A tap swaps
	 * back to the spinner, hides the retry area and calls fetchRewards 1000 ms later, posted on
	 * the progress view.
	 */
	public void showRetryIfRequired(String errMessage) {
		if (mAdapter.isEmpty()) {
			final View emptyView = mEmptyView;
			final View retryParent = emptyView.findViewById(R.id.retryParent);
			retryParent.setVisibility(View.VISIBLE);
			final View progress = emptyView
					.findViewById(R.id.progressIndeterminateView);
			progress.setVisibility(View.INVISIBLE);
			final TextView msg = (TextView) emptyView.findViewById(R.id.msg);
			msg.setText(errMessage);
			final View retry = emptyView.findViewById(R.id.button1);
			retry.setVisibility(View.VISIBLE);
			retry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					progress.setVisibility(View.VISIBLE);
					retryParent.setVisibility(View.INVISIBLE);
					progress.postDelayed(new Runnable() {
						public void run() {
							fetchRewards();
						}
					}, 1000);
				}
			});
		}
	}

	/**
	 * The two requests run independently and may finish in either order. Each error first goes
	 * through handleAuthError, and only errors it does not handle reach showRetryIfRequired; if
	 * both requests fail, the later message replaces the earlier one.
	 */
	private void fetchRewards() {

		// get response for total points received from server
		addRequest(PointsResponse.getRequest(
				new Response.Listener<PointsResponse>() {

					@Override
					public void onResponse(PointsResponse response) {
						bindHeader(response);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (!handleAuthError(error)) {
							showRetryIfRequired(getErrorMessage(error));
						}
					}
				}));

		addRequest(RewardsResponse.getRequest(
				new Response.Listener<RewardsResponse>() {

					@Override
					public void onResponse(RewardsResponse response) {
						buildAdapter(response);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (!handleAuthError(error)) {
							showRetryIfRequired(getErrorMessage(error));
						}
					}
				}));

	}

	/**
	 * Fills the header from the points response and then notifies the adapter so the list
	 * refreshes after the header views change.
	 */
	private void bindHeader(PointsResponse response) {
		final TextView title = (TextView) headerView.findViewById(R.id.title);
		title.setText(response.data.levelName);
		final TextView points = (TextView) headerView
				.findViewById(R.id.points);
		points.setText(Integer.toString(response.data.totalPoints));

		final TextView circleLevel = (TextView) headerView
				.findViewById(R.id.circleLevel);
		// The circle shows the next level while the label shows the current one: level 3 gives "4"
		// in the circle and "3" formatted into the level string.
		circleLevel.setText(Integer.toString(response.data.level + 1));
		final TextView level = (TextView) headerView.findViewById(R.id.level);
		level.setText(String.format(
				getActivity().getString(R.string.fragment_rewards_label_level),
				Integer.toString(response.data.level)));

		final ProgressBar progressBar = (ProgressBar) headerView
				.findViewById(R.id.progressBar);
		// The max is set before the progress because ProgressBar clamps progress to the current
		// max; for example, 40 earned of 100 required fills 40%.
		progressBar.setMax(response.data.pointsRequiredForNextLevel);
		progressBar.setProgress(response.data.pointsEarnedForNextLevel);

		final NetworkImageView pointsIcon = (NetworkImageView) headerView
				.findViewById(R.id.pointsIcon);

		// The bundled drawable stays visible until the level image at the host-prefixed URL loads,
		// or if it fails.
		pointsIcon.setDefaultImageResId(R.drawable.custom_rewards);
		pointsIcon.setImageUrl(Urls.prependHost(response.data.levelImage),
				mImageLoader);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces the items, then shows the empty-reward message if the response produced none.
	 */
	private void buildAdapter(final RewardsResponse response) {
		mAdapter.setRewards(response);
		showEmptyIfRequired();
	}

	/**
	 * The header is added before the adapter, the order ListView-style lists need to include a
	 * header. No rewards have arrived yet, so the empty message shows until buildAdapter fills the
	 * list.
	 */
	private void setAdapter() {
		mHListView.addHeaderView(getHeaderView());
		mHListView.setAdapter(mAdapter);
		showEmptyIfRequired();
	}

	/**
	 * Uses the same empty view as showRetryIfRequired but with the fixed empty-reward text. The
	 * retry button is hidden and its listener cleared, so a listener left by an earlier error
	 * cannot start another fetch.
	 */
	private void showEmptyIfRequired() {
		if (mAdapter.isEmpty()) {
			final View emptyView = mEmptyView;
			emptyView.findViewById(R.id.retryParent).setVisibility(View.VISIBLE);
			emptyView.findViewById(R.id.progressIndeterminateView)
					.setVisibility(View.INVISIBLE);
			final TextView msg = (TextView) emptyView.findViewById(R.id.msg);
			msg.setText(R.string.empty_reward_msg);
			final View retry = emptyView.findViewById(R.id.button1);
			retry.setVisibility(View.GONE);
			retry.setOnClickListener(null);

		}

	}

	public View getHeaderView() {
		return headerView;
	}

	/**
	 * Flattens a rewards response into ListItem objects, and each item picks its own view type and
	 * binds its own row. Being static, it holds no reference to the fragment; it keeps only the
	 * context, inflater and image loader passed in.
	 */
	private static class RewardsAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;
		private final ImageLoader mImageLoader;
		private List<ListItem> mItems = new ArrayList<ListItem>();

		public RewardsAdapter(final Context context, final ImageLoader loader) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mImageLoader = loader;
		}

		/**
		 * A null response or null data leaves the previous items in place. Otherwise a new list is
		 * built (earned rewards, then unearned) and swapped in whole.
		 */
		public void setRewards(final RewardsResponse response) {
			if (response != null && response.data != null) {
				final List<ListItem> items = new ArrayList<ListItem>();

				final List<EarnedCustomReward> rewards = response.data.earnedCustomRewards;
				if (rewards != null && rewards.size() > 0) {
					for (final EarnedCustomReward reward : rewards) {
						items.add(new EarnedRewardItem(reward));
					}
				}

				final List<UnearnedCustomRewards> unearnedRewards = response.data.unearnedCustomRewardsData;
				if (unearnedRewards != null && unearnedRewards.size() > 0) {
					for (final UnearnedCustomRewards unearnedReward : unearnedRewards) {
						// pointsNeeded serves both as the plural quantity and as the format
						// argument, so 1 picks the singular form of the label and 5 the plural.
						items.add(new UnEarnedRewardItem(
								unearnedReward,
								mContext.getResources()
										.getQuantityString(
												R.plurals.trackLeftToUnlockLabel,
												unearnedReward.pointsNeeded,
												unearnedReward.pointsNeeded)));

					}
				}

				mItems = items;
				notifyDataSetChanged();
			}
		}

		/**
		 * Returns 0 for earned and 1 for unearned items; these must stay below getViewTypeCount so
		 * that a recycled convertView always has the layout and ViewHolder of the same item class.
		 */
		public int getItemViewType(int position) {
			return mItems.get(position).getItemViewType(position);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across setRewards calls.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Delegates binding to the item, passing the adapter's inflater and loader because the
			// items keep no context.
			return mItems.get(position).getView(position, convertView, parent,
					mInflater, mImageLoader);
		}

		/**
		 * Each implementation supplies a fixed view type and inflates, tags and binds its own
		 * layout.
		 */
		private static interface ListItem {
			public int getItemViewType(int position);

			View getView(int position, View convertView, ViewGroup parent,
					LayoutInflater inflater, ImageLoader loader);
		}

		private static class EarnedRewardItem implements ListItem {
			private final EarnedCustomReward mReward;

			private EarnedRewardItem(EarnedCustomReward reward) {
				mReward = reward;
			}

			@Override
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent, LayoutInflater inflater, ImageLoader loader) {
				// A non-null convertView has the same view type, so its tag is always this class's
				// ViewHolder.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_rewards, null);
					ViewHolder.setTag(convertView);
				}
				final ViewHolder holder = (ViewHolder) convertView.getTag();

				// Visibility is set in both branches because a recycled row may still hide a view
				// from an earlier item.
				if (TextUtils.isEmpty(mReward.title)) {
					holder.title.setVisibility(View.GONE);
				} else {
					holder.title.setText(mReward.title);
					holder.title.setVisibility(View.VISIBLE);
				}

				if (TextUtils.isEmpty(mReward.message)) {
					holder.msg.setVisibility(View.GONE);
				} else {
					holder.msg.setText(mReward.message);
					holder.msg.setVisibility(View.VISIBLE);
				}

				// The default drawable shows while the reward image loads or if it fails.
				holder.rewardIcon.setDefaultImageResId(R.drawable.custom_rewards);
				holder.rewardIcon.setImageUrl(
						Urls.prependHost(mReward.imageUrl), loader);
				return convertView;
			}

			/**
			 * Caches the row's child lookups in the view tag so recycled rows skip findViewById.
			 */
			private static class ViewHolder {
				TextView title;
				TextView msg;
				NetworkImageView rewardIcon;

				public static void setTag(View convertView) {
					ViewHolder holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.title);

					holder.msg = (TextView) convertView.findViewById(R.id.msg);
					holder.rewardIcon = (NetworkImageView) convertView
							.findViewById(R.id.rewardIcon);
					convertView.setTag(holder);
				}

			}

		}

		/**
		 * The unlock label is built in setRewards and passed in because items have no Context to
		 * read plural resources.
		 */
		private static class UnEarnedRewardItem implements ListItem {
			private final UnearnedCustomRewards mUnearnedCustomRewards;
			private final String mTracksToUnlockLabel;

			private UnEarnedRewardItem(
					UnearnedCustomRewards mUnearnedCustomRewards,
					String tracksLabel) {
				super();
				this.mUnearnedCustomRewards = mUnearnedCustomRewards;
				this.mTracksToUnlockLabel = tracksLabel;
			}

			@Override
			public int getItemViewType(int position) {
				return 1;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent, LayoutInflater inflater, ImageLoader loader) {
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.item_rewards_unearned, null);
					ViewHolder.setTag(convertView);
				}
				final ViewHolder holder = (ViewHolder) convertView.getTag();

				if (TextUtils
						.isEmpty(mUnearnedCustomRewards.reward.title)) {
					holder.title.setVisibility(View.GONE);
				} else {
					holder.title.setText(mUnearnedCustomRewards.reward.title);
					holder.title.setVisibility(View.VISIBLE);
				}

				if (TextUtils
						.isEmpty(mUnearnedCustomRewards.reward.message)) {
					holder.msg.setVisibility(View.GONE);
				} else {
					holder.msg.setText(mUnearnedCustomRewards.reward.message);
					holder.msg.setVisibility(View.VISIBLE);
				}

				holder.rewardIcon.setDefaultImageResId(R.drawable.custom_rewards);
				holder.rewardIcon.setImageUrl(
						Urls.prependHost(mUnearnedCustomRewards.reward.imageUrl),
						loader);
				// The raw points count and the pluralised label are shown as separate views.
				holder.tracksLeft.setText(Integer
						.toString(mUnearnedCustomRewards.pointsNeeded));
				holder.tracksLeftLabel.setText(mTracksToUnlockLabel);
				return convertView;

			}

			private static class ViewHolder {
				TextView title;
				TextView msg;
				NetworkImageView rewardIcon;
				TextView tracksLeft;
				TextView tracksLeftLabel;

				public static void setTag(View convertView) {
					ViewHolder holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.title);

					holder.msg = (TextView) convertView.findViewById(R.id.msg);
					holder.rewardIcon = (NetworkImageView) convertView
							.findViewById(R.id.rewardIcon);
					holder.tracksLeft = (TextView) convertView
							.findViewById(R.id.tracksLeft);
					holder.tracksLeftLabel = (TextView) convertView
							.findViewById(R.id.tracksLeftLabel);
					convertView.setTag(holder);
				}
			}
		}
	}
}
