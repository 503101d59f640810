/*
 * Builds a themed modal dialog whose title, message, buttons and optional price spinner depend on
 * a Type read from the fragment arguments, together with an optional GameInfo parcel. showItself
 * and createNewInstance pack the type and game info into a Bundle, and onCreateDialog passes those
 * arguments to getPopupDialog. getPopupDialog picks English or Spanish strings from the classroom
 * language, fills mIntentData and wires both buttons. Either button dismisses the dialog and, when
 * a target fragment is set, sends mIntentData to that fragment's onActivityResult as RESULT_OK or
 * RESULT_CANCELED.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.GameDataResponse;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.FontButton;

import java.util.ArrayList;
import java.util.List;

public class GamesGenericDialog extends DialogFragment {

    /**
     * Result extras gathered while the dialog is open ("gameId", "time_to_purchase"); the same
     * bundle is copied into the result Intent for both buttons.
     */
    final Bundle mIntentData = new Bundle();
    private TextView mTitleView;
    private TextView mMsgView;
    private FontButton mYesBtn;
    private FontButton mNoBtn;
    private GameDataResponse.GameInfo mGameInfo;
    private String mLanguageName = "ENGLISH";
    public static final String GAMES_DIALOG = "games_dialog";
    /**
     * Set in getPopupDialog before any string lookup and passed to every ResourceUtils call, so
     * all visible text follows the same language.
     */
    private boolean isSpanish = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return getPopupDialog(args);
    }

    /**
     * Removes a dialog already attached under GAMES_DIALOG before showing a new one, so two copies
     * are not stacked under the same tag; dialogs shown this way have no target fragment, so their
     * buttons only dismiss.
     */
    public static void showItself(FragmentManager fm, Type type,
            GameDataResponse.GameInfo gameInfo) {
        DialogFragment frag = (DialogFragment) fm
                .findFragmentByTag(GAMES_DIALOG);
        if (frag != null) {
            fm.beginTransaction().remove(frag).commit();
        }
        frag = createNewInstance(type, gameInfo);
        frag.show(fm, GAMES_DIALOG);
    }

    public static void showItself(FragmentManager fm, Type type) {
        showItself(fm, type, null);
    }

    /**
     * Game info is optional, but the PLAY_GAME, BUY_GAME, USED_TIME and USED_ALL_TIME types read
     * mGameInfo fields and need it supplied.
     */
    public static DialogFragment createNewInstance(Type type, GameDataResponse.GameInfo gameInfo) {
        final Bundle extras = new Bundle();
        extras.putSerializable("dialog_type", type);
        if (gameInfo != null)
            extras.putParcelable("game_info", gameInfo);
        return createNewInstance(extras);
    }

    public static DialogFragment createNewInstance(Bundle extras) {
        DialogFragment fragment = new GamesGenericDialog();
        fragment.setArguments(extras);
        return fragment;
    }

    private void initView(View view) {
        mTitleView = (TextView) view.findViewById(R.id.title);
        mMsgView = (TextView) view.findViewById(R.id.message);
        mYesBtn = (FontButton) view.findViewById(R.id.yes);
        mNoBtn = (FontButton) view.findViewById(R.id.no);
    }

    /**
     * Shows the spend_points section and fills the spinner with the three price options from
     * addItems; mGameInfo and isSpanish must already be set.
     */
    private void initSpinner(View view) {
        view.findViewById(R.id.spend_points).setVisibility(View.VISIBLE);
        Spinner spinner = (Spinner) view.findViewById(R.id.points_spinner);

        List<String> list = new ArrayList<String>();
        addItems(list, mGameInfo.basePrice);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter
                .setDropDownViewResource(R.layout.games_dialog_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Spinner positions 0..2 become time_to_purchase 1..3, matching the multipliers in
                // addItems; gameId is stored here because the spinner types don't store it
                // anywhere else.
                mIntentData.putInt("time_to_purchase", position + 1);
                mIntentData.putInt("gameId", mGameInfo.gameId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Turns the dialog into a single acknowledgement button: No is hidden and Yes is relabelled
     * OK, so a tap still reports RESULT_OK.
     */
    private void setOkBtn() {
        mNoBtn.setVisibility(View.GONE);
        mYesBtn.setText(ResourceUtils.getResourceString(getActivity(),
                isSpanish, R.string.ok));
    }

    private Dialog getPopupDialog(Bundle args) {

        Context context = getActivity();
        mLanguageName = LoginUtils.getSelectedClassroomLanguageName(context,
                true);
        // The comparison ignores case; any other language name leaves isSpanish false.
        isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");
        // The "dialog_type" key must be present, since switching on a null enum throws a
        // NullPointerException.
        final Type type = (Type) args.getSerializable("dialog_type");
        if (args.containsKey("game_info"))
            mGameInfo = args.getParcelable("game_info");

        final Dialog builder = new Dialog(context, R.style.ThemeCustomDialog);

        View view = View.inflate(getActivity(), R.layout.dialog_games_generic,
                null);

        initView(view);
        String msg = "", title = "";

        // Only NO_POINTS makes mMsgView visible here; the other cases that set msg rely on the
        // layout's own visibility for the message view.
        switch (type) {
            case PLAY_GAME:
                title = String.format(ResourceUtils.getResourceString(
                        getActivity(), isSpanish, R.string.title_play_game),
                        mGameInfo.name);
                // PLAY_GAME has no spinner, so the game id goes into the result straight away.
                mIntentData.putInt("gameId",
                        mGameInfo.gameId);
                break;
            case BUY_GAME:
                initSpinner(view);
                title = String.format(ResourceUtils.getResourceString(
                        getActivity(), isSpanish, R.string.title_buy_game),
                        mGameInfo.name);
                break;
            case NO_POINTS:
                title = ResourceUtils.getResourceString(getActivity(),
                        isSpanish, R.string.title_no_points);
                msg = ResourceUtils.getResourceString(getActivity(), isSpanish,
                        R.string.msg_complete_assignments);
                mMsgView.setVisibility(View.VISIBLE);
                setOkBtn();
                break;
            case OUT_OF_TIME:
                title = ResourceUtils.getResourceString(getActivity(), isSpanish,
                        R.string.title_no_day_time);
                msg = ResourceUtils.getResourceString(getActivity(), isSpanish,
                        R.string.msg_play_again);
                setOkBtn();
                break;
            case USED_ALL_TIME:
                title = ResourceUtils.getResourceString(getActivity(), isSpanish,
                        R.string.title_used_time);
                msg = ResourceUtils.getResourceString(getActivity(), isSpanish,
                        R.string.msg_complete_assignments);
                mIntentData.putInt("gameId", mGameInfo.gameId);
                setOkBtn();
                break;
            case USED_TIME:
                title = ResourceUtils.getResourceString(getActivity(), isSpanish,
                        R.string.title_used_time);
                msg = ResourceUtils.getResourceString(getActivity(), isSpanish,
                        R.string.msg_buy_more_time);
                initSpinner(view);
                break;
            case LOCKED_GAMES:
                title = ResourceUtils.getResourceString(getActivity(), isSpanish,
                        R.string.title_games_locked);
                setOkBtn();
                break;
            case QUIT_GAME:
                title = ResourceUtils.getResourceString(getActivity(), isSpanish,
                        R.string.title_want_quit);
                break;

            default:
                break;
        }

        // An empty string is left in place for any type that doesn't set title or msg.
        mTitleView.setText(title);
        mMsgView.setText(msg);

        // Dismisses before reporting, and passes the target request code back so the caller can
        // tell this dialog's result apart.
        mYesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builder.dismiss();
                Fragment fragment = getTargetFragment();
                if (fragment != null) {
                    Intent intent = new Intent();
                    intent.putExtras(mIntentData);
                    fragment.onActivityResult(getTargetRequestCode(),
                            Activity.RESULT_OK, intent);
                }
            }
        });

        // The No label is set for every type; setOkBtn has already hidden the button for the
        // acknowledgement types.
        mNoBtn.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
                R.string.no));
        // Cancel still carries mIntentData, so the target fragment receives whatever gameId or
        // time_to_purchase was stored.
        mNoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builder.dismiss();
                Fragment fragment = getTargetFragment();
                if (fragment != null) {
                    Intent intent = new Intent();
                    intent.putExtras(mIntentData);
                    fragment.onActivityResult(getTargetRequestCode(),
                            Activity.RESULT_CANCELED, intent);

                }

            }
        });

        view.setVisibility(View.VISIBLE);
        builder.setContentView(view);
        return builder;
    }

    private void addItems(List<String> list, int basePrice) {
        String equation = ResourceUtils.getResourceString(getActivity(),
                isSpanish, R.string.game_points_time_equation);
        list.add(createItem(basePrice, 1, equation));
        list.add(createItem(basePrice, 2, equation));
        list.add(createItem(basePrice, 3, equation));
    }

    /**
     * Fills the equation string's two numeric slots; for example basePrice 5 with multiplier 2
     * gives arguments 10 and 20.
     */
    private String createItem(int basePrice, int multiplier, String equation) {
        return String.format(equation, basePrice * multiplier,
                multiplier * 10);
    }

    /**
     * Stored in the arguments as a Serializable under "dialog_type" and selects the branch in
     * getPopupDialog.
     */
    public enum Type {
        BUY_GAME, PLAY_GAME, NO_POINTS, LOCKED_GAMES, QUIT_GAME, USED_TIME, USED_ALL_TIME, OUT_OF_TIME;
    }

}
