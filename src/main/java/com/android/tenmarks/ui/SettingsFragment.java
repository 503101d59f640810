/*
 * Shows a frameless settings dialog that can be dismissed by tapping outside it. It displays the
 * app version, the stored username and the selected classroom, and offers logout, about, change
 * classroom and close. Five taps on the version row or label within seven seconds of the first tap
 * add the version code to the version text. The tap counter is static, so it is shared by every
 * instance.
 */
package com.android.tenmarks.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.Classroom;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.widgets.FontTextView;

public class SettingsFragment extends DialogFragment {
    private static final String TAG = "SettingsFragment";
    private TextView mVersionTextView = null;
    private View mLayoutQALanguage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with theme 0 keeps the default theme and draws no dialog frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.fragment_settings, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mVersionTextView = (TextView) view.findViewById(R.id.version);
        setVersionInfoText(false);
		
        View rowView = view.findViewById(R.id.versionRow);
        rowView.setOnClickListener(mVersionClickListener);

        TextView versionLabel = (TextView) view.findViewById(R.id.versionLabel);
        versionLabel.setOnClickListener(mVersionClickListener);
        
        FontTextView userView = (FontTextView) view.findViewById(R.id.user);
    	String[] username = LoginUtils.getUsernamePassword(getActivity());
    	// Shows an empty name when no stored credentials exist or the array is empty.
    	userView.setText(username != null && username.length > 0 ? username[0] : "");
		
        View logoutLayout = view.findViewById(R.id.logout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	LoginUtils.logoutLocally(getActivity());
                ActivityUtils.launchLoginFlow(getActivity());
                // The activity is finished after the login flow starts, so going back does not
                // return to a logged-out screen.
                getActivity().finish();
            }
        });
        
        View aboutLayout = view.findViewById(R.id.about);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AboutFragment about = new AboutFragment();
            	about.show(getFragmentManager(), "about");
            }
        });
		
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
		final Classroom classroom = LoginUtils.getSelectedClassroom(getActivity());
		String classroomName;
		if (classroom == null) {
			classroomName = "";
		} else {
			classroomName = classroom.classroomName;
		}
		
		TextView classroomTv = (TextView) view.findViewById(R.id.classroom);
		classroomTv.setText(classroomName);
		
		View classroomLayout = view.findViewById(R.id.change_classroom);
		// Changing classroom is allowed only for a student who is not archived and who has a
		// classroom with a name; otherwise the row gets no listener and does not respond to
		// clicks.
		if (!LoginUtils.isArchivedStudent()
				&& !TextUtils.isEmpty(classroomName)) {

			classroomLayout.setClickable(true);
			classroomLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showClassSelectionDialog(classroom);
				}
			});

		} else {
			classroomLayout.setClickable(false);
		}
    }

    private boolean isQALanguage = false;
    private boolean isSpanishLanguage = false;

    private void setVersionInfoText(boolean showVersionCode) {
        try {
			PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);    		
			if (pi != null){
				String versionInfo;
				if (showVersionCode){
				    // A versionName of "2.1" and versionCode of 40 show as "2.1.40".
				    versionInfo = pi.versionName + "." + pi.versionCode;
				} else {
				    versionInfo = pi.versionName;
				}
				mVersionTextView.setText(versionInfo);
			}
        	// Also clears the tap series after the fifth tap, so a later series starts from zero.
        	mVersionClickCount = 0;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.LOGE(TAG, "Package information not found.", e);
		}
    }

    private static int mVersionClickCount = 0;
    private View.OnClickListener mVersionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap of a series schedules the reset. Taps at 0s through 4s reach 5 and
                // show the code; three taps followed by a pause fall back to 0 after 7 seconds.
                if(mVersionClickCount == 0) {
                    resetVersionClickCounter(v);
                }

                mVersionClickCount++;

                if(mVersionClickCount == 5) {
                    setVersionInfoText(true);
                }
            }
        };

    private void resetVersionClickCounter(View v) {
        // Runs on the tapped view's message queue 7000 ms later, no matter how many taps followed.
        v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVersionClickCount = 0;
                }
            }, 7000);
    }
    
    private void showClassSelectionDialog(Classroom classroom){
    	DialogFragment classDialog = ClassroomChooserDialog.createInstance(
    			classroom, true);
    	classDialog.show(getFragmentManager(), "ClassChooserDialog");
    }

}
