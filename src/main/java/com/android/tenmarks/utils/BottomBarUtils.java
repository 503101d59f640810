/*
 * Wires the app's bottom navigation bar. setUpBar looks up each button inside the given bar view
 * and sets its label through ResourceUtils, using the Spanish strings when asked. It then attaches
 * a click handler that starts the matching screen through ActivityUtils, and shows or hides the
 * button according to the login and classroom state in LoginUtils. Most buttons are skipped when
 * the layout lacks them, but the overflow and username views are used without a null check, so
 * every bar layout must contain them. setSelectedItem marks the current screen's button by
 * disabling it and painting its background.
 */
package com.android.tenmarks.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.tenmarks.DashboardActivity;
import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.ui.OverflowMenuDialog;

public class BottomBarUtils {
    private static final String TAG = "BottomBarUtils";

    public static void setUpBar(View barRoot, boolean forSpanishConfig) {
        if (barRoot != null) {
            Button reports = (Button) barRoot.findViewById(R.id.reports);

            // Archived status is checked once here, so for an archived student the reports and
            // games buttons keep their layout label and get no click handler; the later buttons
            // instead check it on each click.
            if (reports != null && !LoginUtils.isArchivedStudent()) {
                reports.setText(
                        ResourceUtils.getResourceString(
                                reports.getContext(),
                                forSpanishConfig,
                                R.string.bottom_bar_btn_label_reports));
                reports.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtils.launchReports(v.getContext());
                    }
                });
            }

            Button games = (Button) barRoot.findViewById(R.id.games);
            if (games != null && !LoginUtils.isArchivedStudent()) {
                games.setText(
                        ResourceUtils.getResourceString(
                                games.getContext(),
                                forSpanishConfig,
                                R.string.bottom_bar_btn_label_games));
                games.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On a device whose model string matches this one, games are not launched
                        // and a non-cancelable message dialog is shown instead; showing it
                        // requires the context to be a FragmentActivity.
                        if(Build.MODEL.equalsIgnoreCase("SM-T210R")) {

                            String msg = v.getContext().getString(R.string.bottom_bar_games_message);
                            DialogFragment textDialog = TextDialog.createInstance(msg);
                            textDialog.setCancelable(false);
                            textDialog.show(((FragmentActivity)v.getContext()).getSupportFragmentManager(), "TextDialog");
                        } else {
                            // -1 is passed on when the point total can't be read because the bar
                            // sits in an activity other than DashboardActivity.
                            int totalAvailablePoints = -1;
                            try {
                                totalAvailablePoints = ((DashboardActivity) v.getContext()).getTotalAvailablePoints();
                            } catch (ClassCastException e) {
                                // the context is not a DashboardActivity when on a different screen
                                LogUtils.LOGE(TAG, e.toString());
                            }
                            ActivityUtils.launchGamesCarousel(v.getContext(), totalAvailablePoints);
                        }
                    }
                });

                // Games are hidden for summer program classes, the reverse of the rewards rule
                // below.
                if(LoginUtils.isSelectedClassSummerProgram(games.getContext())) {
                    games.setVisibility(View.GONE);
                }
            }

            Button work = (Button) barRoot.findViewById(R.id.work);
            if (work != null) {
                work.setText(
                        ResourceUtils.getResourceString(
                                work.getContext(),
                                forSpanishConfig,
                                R.string.bottom_bar_btn_label_work));
                work.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        ActivityUtils.launchMyWork(context);
                    }
                });
            }

            Button mathLabs = (Button) barRoot.findViewById(R.id.math_labs_nav_button);
            if (mathLabs != null) {
                mathLabs.setText(
                        ResourceUtils.getResourceString(
                                mathLabs.getContext(),
                                forSpanishConfig,
                                R.string.bottom_bar_btn_label_math_labs));
                mathLabs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!LoginUtils.isArchivedStudent()) {
                            ActivityUtils.launchMathLabs(v.getContext());
                        }
                    }
                });

                // Visibility follows the selected classroom's math lab flag, so the button is
                // explicitly shown or hidden here and never left at its layout default.
                if(LoginUtils.isMathLabEnabledForSelectedClassroom(barRoot.getContext()))
                    mathLabs.setVisibility(View.VISIBLE);
                else
                    mathLabs.setVisibility(View.GONE);
            }

            // This button starts the practice screen; clicks from archived students do nothing.
            Button jamSession = (Button) barRoot.findViewById(R.id.jam_sessions);
            if (jamSession != null) {
                jamSession.setText(
                        ResourceUtils.getResourceString(
                                jamSession.getContext(),
                                forSpanishConfig,
                                R.string.bottom_bar_btn_label_jam_sessions));
                jamSession.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!LoginUtils.isArchivedStudent()) {
                            ActivityUtils.launchPractice(v.getContext());
                        }
                    }
                });
            }
            
            Button certificates = (Button) barRoot.findViewById(R.id.launchCertificates);
            if (certificates != null) {
                certificates.setText(
                        ResourceUtils.getResourceString(
                                certificates.getContext(),
                                forSpanishConfig,
                                R.string.bottom_bar_btn_label_certificates));
                certificates.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!LoginUtils.isArchivedStudent()) {
                            Context context = v.getContext();
                            ActivityUtils.launchCertificates(context);
                        }
                    }
                });

                // certificates are hidden on screens narrower than 720dp
                Configuration configuration = certificates.getContext().getResources().getConfiguration();
                // smallestScreenWidthDp is the shorter screen side in dp whatever the rotation, so
                // a 600dp tablet hides the button in both orientations while a 720dp or wider one
                // keeps it.
                if(configuration.smallestScreenWidthDp < 720) {
                    certificates.setVisibility(View.GONE);
                }
            }
            
            Button rewards = (Button) barRoot.findViewById(R.id.launchRewards);
            if (rewards != null) {
                rewards.setText(
                        ResourceUtils.getResourceString(
                                rewards.getContext(),
                                forSpanishConfig,
                                R.string.bottom_bar_btn_label_rewards));
                rewards.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!LoginUtils.isArchivedStudent()) {
                            Context context = v.getContext();
                            ActivityUtils.launchRewards(context);
                        }
                    }
                });

                // rewards are only shown for summer program classes
                if(!LoginUtils.isSelectedClassSummerProgram(rewards.getContext())){
                    rewards.setVisibility(View.GONE);
                }
            }
            
            View overflow = barRoot.findViewById(R.id.overflow);
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
					// context is always an activity
                    FragmentActivity act = (FragmentActivity) context;
                    OverflowMenuDialog frag = new OverflowMenuDialog();
                    // The fragment currently in R.id.frame becomes the dialog's target with
                    // request code REFRESH_SCREEN, so the menu can report back to that screen
                    // through the target-fragment mechanism.
                    frag.setTargetFragment(
							act.getSupportFragmentManager().findFragmentById(R.id.frame),
							CommonKeys.REFRESH_SCREEN);
                    frag.show(act.getSupportFragmentManager(), "Overflow");
                }
            });
            
            TextView userView = (TextView) barRoot.findViewById(R.id.username);
            // The username view is refilled from the logged-in user's full name on every setUpBar
            // call.
            userView.setText(LoginUtils.getFullName());
        }
    }

    /**
     * Resolves the shared selected-background colour and applies it through the overload below.
     */
    public static void setSelectedItem(View view) {
        Context context = view.getContext();
        int colorRes = context.getResources().getColor(R.color.bottomBarSelectedBgColor);
        setSelectedItem(view, colorRes);
    }

    /**
     * Disabling the view stops the current screen's button from relaunching that screen. Despite
     * its name, colorRes is passed to setBackgroundColor, so it must be a colour value and not a
     * resource id.
     */
    public static void setSelectedItem(View view, int colorRes) {
        view.setEnabled(false);
        view.setBackgroundColor(colorRes);
    }

}
