/*
 * Games screen that fires three requests in parallel from fetchGames: the game list with the
 * collection switch, the seconds of game time left today, and the points balance; the last two
 * update the header. mTotalPoints and mSecondsLeftForDay start at the sentinels -1 and
 * Integer.MAX_VALUE, which keep their header fields blank until real values arrive. A tap picks a
 * dialog type from this state and shows the games dialog with this fragment as caller. Its OK
 * comes back through onActivityResult with REQUEST_PLAY or REQUEST_BUY, which starts play or runs
 * buyTime and then play.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.GameDataResponse;
import com.android.tenmarks.communication.responses.GameDayTimeLeftResponse;
import com.android.tenmarks.communication.responses.PointsAvailableResponse;
import com.android.tenmarks.communication.responses.PurchaseTimeResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CommonKeys;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Lists the games with the points, the day's game time and each game's time left. A tap plays,
 * buys time (then plays) or explains why it cannot.
 */
public class GamesDashboardFragment extends ConnectedFragment implements AdapterView.OnItemClickListener {
    /**
     * Codes given to the games dialog; only these two lead to an action in onActivityResult, and
     * other dialog types get 0.
     */
    private static final int REQUEST_PLAY = 2001;
    private static final int REQUEST_BUY = 2002;

    private int mTotalPoints;
    /**
     * MAX_VALUE means not yet known; onItemClick then treats the day as having time, since only
     * values <= 0 count as out of time.
     */
    private int mSecondsLeftForDay = Integer.MAX_VALUE;
    /**
     * Assumed on until the game list reply says otherwise.
     */
    private boolean mCollectionOn = true;
    /**
     * Kept between the tap and the dialog's result; play and buy act only when it is set.
     */
    private GameDataResponse.GameData mSelectedGame;

    private TextView mPointsView, mTimeView;
    private GridView mGrid;
    private ArrayAdapter<GameDataResponse.GameData> mAdapter;

    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onError(error);
        }
    };

    public static GamesDashboardFragment createInstance(Bundle args) {
        GamesDashboardFragment fragment = new GamesDashboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSpanish = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true).equalsIgnoreCase("SPANISH");
        // -1 means no known balance, so updateHeader leaves the points blank until the points
        // request replies.
        mTotalPoints = getArguments() != null ? getArguments().getInt("total_points", -1) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_games_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPointsView = (TextView) view.findViewById(R.id.num_points);
        mTimeView = (TextView) view.findViewById(R.id.time);
        mGrid = (GridView) view.findViewById(R.id.games_grid);
        mAdapter = new ArrayAdapter<GameDataResponse.GameData>(getActivity(),
                android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // simple_list_item_2 shows the name in text1, wrapped in the new label for new
                // games, and the status from getStatus in text2.
                GameDataResponse.GameData game = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(game.game.newGame
                        ? String.format(label(R.string.games_dashboard_label_new), game.game.name) : game.game.name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getStatus(game));
                return row;
            }
        };
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);
        updateHeader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fetchGames();
    }

    /** Loads the games, the day's game time and the points behind the modal progress. */
    private void fetchGames() {
        ModalProgress.show(getActivity(), label(R.string.loader_popup_title),
                label(R.string.loader_popup_label_loading));
        addRequest(GameDataResponse.getGameDataRequest(new Response.Listener<GameDataResponse>() {
            @Override
            public void onResponse(GameDataResponse response) {
                ModalProgress.hide(getActivity());
                mCollectionOn = response.data != null && response.data.gameCollectionTurnedOn;
                // Clearing first makes a refresh replace the list rather than append to it.
                mAdapter.clear();
                if (response.data != null && response.data.gameData != null) {
                    mAdapter.addAll(response.data.gameData);
                }
                // Set only after the first reply, so the empty view cannot show while the list is
                // still loading.
                mGrid.setEmptyView(getView().findViewById(android.R.id.empty));
                // With collections off isLocked is true for every game, so the locked dialog shows
                // right away.
                if (!mCollectionOn) {
                    GamesGenericDialog.showItself(getFragmentManager(), GamesGenericDialog.Type.LOCKED_GAMES);
                }
            }
        }, mErrorListener));
        addRequest(GameDayTimeLeftResponse.getGameDayTimeRequest(new Response.Listener<GameDayTimeLeftResponse>() {
            @Override
            public void onResponse(GameDayTimeLeftResponse response) {
                // May be negative; the header clamps it to 0, while onItemClick treats any value
                // <= 0 as out of time.
                mSecondsLeftForDay = response.data;
                updateHeader();
            }
        }, mErrorListener));
        addRequest(PointsAvailableResponse.getPointsAvailableRequest(new Response.Listener<PointsAvailableResponse>() {
            @Override
            public void onResponse(PointsAvailableResponse response) {
                mTotalPoints = response.data;
                updateHeader();
            }
        }, mErrorListener));
    }

    private String label(int id) {
        return ResourceUtils.getResourceString(getActivity(), isSpanish, id);
    }

    /**
     * Checks run in order: coming soon, locked, time left on the game, and otherwise the price
     * equation formatted with basePrice and the fixed 10.
     */
    private String getStatus(GameDataResponse.GameData game) {
        if (game.game.comingSoon) {
            return label(R.string.games_dashboard_label_coming_soon);
        } else if (isLocked(game)) {
            return label(R.string.games_dashboard_label_locked);
        } else if (game.timeLeftInSeconds > 0) {
            return String.format(label(R.string.games_dashboard_label_time_left),
                    DateUtils.formatElapsedTime(game.timeLeftInSeconds));
        }
        return String.format(label(R.string.game_points_time_equation), game.game.basePrice, 10);
    }

    private boolean isLocked(GameDataResponse.GameData game) {
        // comingSoon also counts as locked, but getStatus tests it first, so such games still read
        // as coming soon.
        return !mCollectionOn || !game.game.revealed || game.game.comingSoon;
    }

    private void updateHeader() {
        // Each field changes only once its value is known, so the replies can arrive in any order.
        if (mTotalPoints >= 0) {
            mPointsView.setText(String.format(label(R.string.games_dashboard_label_points), mTotalPoints));
        }
        if (mSecondsLeftForDay != Integer.MAX_VALUE) {
            // E.g. 125 seconds shows 2:05, and -30 shows 0:00.
            mTimeView.setText(String.format(label(R.string.games_dashboard_label_time_left_today),
                    DateUtils.formatElapsedTime(Math.max(0, mSecondsLeftForDay))));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectedGame = mAdapter.getItem(position);
        GamesGenericDialog.Type type;
        // Order matters: locked beats everything, then an empty day, then time already on the
        // game, then whether the balance covers basePrice; e.g. no time on the game, 30 points and
        // basePrice 50 give NO_POINTS.
        if (isLocked(mSelectedGame)) {
            type = GamesGenericDialog.Type.LOCKED_GAMES;
        } else if (mSecondsLeftForDay <= 0) {
            type = GamesGenericDialog.Type.OUT_OF_TIME;
        } else if (mSelectedGame.timeLeftInSeconds > 0) {
            type = GamesGenericDialog.Type.PLAY_GAME;
        } else if (mTotalPoints >= mSelectedGame.game.basePrice) {
            type = GamesGenericDialog.Type.BUY_GAME;
        } else {
            type = GamesGenericDialog.Type.NO_POINTS;
        }
        // Types without a follow-up get request code 0, which onActivityResult ignores.
        new GamesGenericDialogBuilder().setDialogType(type).setGameInfo(mSelectedGame.game)
                .setCallingFragment(this)
                .setRequestCode(type == GamesGenericDialog.Type.PLAY_GAME ? REQUEST_PLAY
                        : type == GamesGenericDialog.Type.BUY_GAME ? REQUEST_BUY : 0)
                .build().show(getFragmentManager(), GamesGenericDialog.GAMES_DIALOG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result ends here, including for refresh and logout.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // OverflowMenuDialog calls this directly: REFRESH_SCREEN reloads the games and the points, LOGOUT logs out.
        if (requestCode == CommonKeys.REFRESH_SCREEN) {
            fetchGames();
        } else if (requestCode == CommonKeys.LOGOUT) {
            LoginUtils.logoutLocally(getActivity());
            ActivityUtils.launchLoginFlow(getActivity());
            getActivity().finish();
        } else if (mSelectedGame != null && requestCode == REQUEST_PLAY) {
            // Starts play with the current balance.
            ActivityUtils.launchGamePlay(getActivity(), mSelectedGame, mTotalPoints);
        } else if (mSelectedGame != null && requestCode == REQUEST_BUY) {
            // The quantity comes from the dialog's time_to_purchase extra, or 1 when it is absent.
            buyTime(mSelectedGame, data.getIntExtra("time_to_purchase", 1));
        }
    }

    private void buyTime(final GameDataResponse.GameData game, int qty) {
        ModalProgress.show(getActivity(), label(R.string.fragment_game_play_label_progress_buying), "");
        addRequest(PurchaseTimeResponse.getPurchaseTimeRequest(game.game.gameId, game.game.pricePackageId, qty,
                new Response.Listener<PurchaseTimeResponse>() {
                    @Override
                    public void onResponse(PurchaseTimeResponse response) {
                        ModalProgress.hide(getActivity());
                        // A reply without data is taken as too few points, so that dialog shows
                        // instead of play starting.
                        if (response.data == null) {
                            GamesGenericDialog.showItself(getFragmentManager(), GamesGenericDialog.Type.NO_POINTS);
                            return;
                        }
                        // The balance drops locally by the points the server reports as used, e.g.
                        // 80 - 20 = 60, without a new points request; the game's time is replaced
                        // by the server's total.
                        mTotalPoints -= response.data.tenMarketPurchase.pointsUsed;
                        game.timeLeftInSeconds = response.data.totalTimeLeft;
                        updateHeader();
                        mAdapter.notifyDataSetChanged();
                        // Play starts straight after a successful purchase, with the reduced
                        // balance.
                        ActivityUtils.launchGamePlay(getActivity(), game, mTotalPoints);
                    }
                }, mErrorListener));
    }
}
