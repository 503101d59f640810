/*
 * A dialog that lists every classroom of the user as single-choice rows, with the current
 * classroom checked at the start. Each row shows the class type, the name, and the open assignment
 * and assessment counts. createInstance stores the current classroom and the cancelable flag in
 * the arguments, and onCreateDialog reads them back to build the dialog. On OK, the checked class
 * becomes the selected class and the Spanish and QA language flags are stored from its language
 * name. Then the target fragment receives RESULT_OK through onActivityResult, or the app restarts
 * if there is no target. When the dialog is not cancelable, the cancel and close buttons are
 * hidden and it cannot be cancelled by back or an outside tap.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.Classroom;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;

import java.util.List;

public class ClassroomChooserDialog extends DialogFragment {
    public static final String CURRENT_CLASSROOM = "current_classroom";
    private static final String KEY_CANCELABLE = "key_cancelable";
    /**
     * initialSelection is the index of the current classroom and is checked when the list is set
     * up. newSelection follows taps and decides which radio is drawn checked. Both default to 0,
     * so if nothing matches, the first row is checked.
     */
    private int initialSelection = 0, newSelection = 0;

    public static ClassroomChooserDialog createInstance(Classroom classroom, boolean cancelable) {
        final ClassroomChooserDialog chooser = new ClassroomChooserDialog();
        final Bundle args = new Bundle();
        // The classroom is stored as a Serializable so it can be written into the argument Bundle.
        args.putSerializable(CURRENT_CLASSROOM, classroom);
        args.putBoolean(KEY_CANCELABLE, cancelable);
        chooser.setArguments(args);
        return chooser;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must have been set by createInstance, otherwise getArguments returns null
        // here.
        return getClassSelectionDialog((Classroom) getArguments()
                .getSerializable(CURRENT_CLASSROOM), getArguments().getBoolean(KEY_CANCELABLE));
    }

    private Dialog getClassSelectionDialog(Classroom selectedClassroom, boolean cancelable) {
        final Context context = getActivity();
        final List<Classroom> items = LoginUtils.getAllClassrooms(context);
        if (items != null && selectedClassroom != null) {
            for (int i = 0; i < items.size(); i++) {
                Classroom classroom = items.get(i);
                // Classrooms are matched by classroomId, so a different object with the same id
                // still counts as a match.
                if (classroom.classroomId == selectedClassroom.classroomId) {
                    newSelection = i;
                    initialSelection = newSelection;
                    break;
                }
            }
        }
        // The row layout is select_dialog_singlechoice, and className is the text view that
        // ArrayAdapter fills by default. getView below overwrites that text.
        final ArrayAdapter<Classroom> adapter = new ArrayAdapter<Classroom>(context,
                R.layout.select_dialog_singlechoice, R.id.className, items) {
            @Override
            public long getItemId(int position) {
                Classroom classroom = getItem(position);
                return classroom.classroomId;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView classTypeTv = (TextView) v.findViewById(R.id.classType);
                TextView classNameTv = (TextView) v.findViewById(R.id.className);
                TextView classAssignments = (TextView) v.findViewById(R.id.numAssignments);
                TextView classAssessments = (TextView) v.findViewById(R.id.numAssessments);
                RadioButton radio = (RadioButton) v.findViewById(R.id.radio);
                Classroom classroom = items.get(position);

                classTypeTv.setText(classroom.summerProgram ?
                    context.getString(R.string.fragment_class_switcher_label_summer_class) : context
                    .getString(R.string.fragment_class_switcher_label_regular_class));
                classNameTv.setText(String.format(
                    context.getString(R.string.fragment_class_switcher_label_class_name),
                    classroom.classroomName));
                if (classroom.openWorkStats != null) {
                    int numAssignments = classroom.openWorkStats.numOpenAssignments;
                    int numAssignmentsDue = classroom.openWorkStats.numAssignmentsDueToday;
                    // getQuantityString picks the plural form by count and also formats the count
                    // into the text: 1 gives the singular form, 3 the plural.
                    String numAssignmentsLabel = getResources().getQuantityString(
                        R.plurals.numAssignments, numAssignments, numAssignments);
                    // The due-today suffix is added only when something is due today. For example,
                    // 4 open with 2 due gives the plural label, a space, then the due-today text
                    // with 2.
                    if (numAssignmentsDue > 0) {
                        numAssignmentsLabel += " "
                                + getString(R.string.fragment_class_switcher_label_due_today,
                                        numAssignmentsDue);
                    }
                    classAssignments.setText(numAssignmentsLabel);

                    int numAssessments = classroom.openWorkStats.numOpenAssessments;
                    int numAssessmentsDue = classroom.openWorkStats.numAssessmentsDueToday;
                    String numAssessmentsLabel = getResources().getQuantityString(
                        R.plurals.numAssessments, numAssessments, numAssessments);
                    if (numAssessmentsDue > 0) {
                        numAssessmentsLabel += " "
                                + getString(R.string.fragment_class_switcher_label_due_today,
                                        numAssessmentsDue);
                    }
                    classAssessments.setText(numAssessmentsLabel);

                    classAssignments.setVisibility(View.VISIBLE);
                    classAssessments.setVisibility(View.VISIBLE);
                } else {
                    // Without stats, both count lines are removed from the layout.
                    classAssignments.setVisibility(View.GONE);
                    classAssessments.setVisibility(View.GONE);
                }
                // The radio state comes from newSelection, not from the ListView's checked item,
                // which is why a tap calls notifyDataSetChanged to redraw every row.
                radio.setChecked(position == newSelection);
                return v;
            }
        };

        // This is a plain themed Dialog with a custom layout, so each button is wired by hand
        // below.
        final Dialog builder = new Dialog(context, R.style.ThemeCustomDialog);
        final View view = View.inflate(getActivity(), R.layout.class_switcher, null);
        final ListView lv = (ListView) view.findViewById(R.id.listView);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Pre-checks the current classroom, so getCheckedItemPosition returns it when OK is
        // pressed without a tap.
        lv.setItemChecked(initialSelection, true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                newSelection = position;
                lv.setItemChecked(position, true);
                adapter.notifyDataSetChanged();
            }
        });
        final View btnClose = view.findViewById(R.id.close);
        final View btnOk = view.findViewById(R.id.Ok);
        final View btnCancel = view.findViewById(R.id.cancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no classrooms, OK only closes the dialog.
                if (adapter != null && adapter.isEmpty()) {
                    builder.dismiss();
                } else {
                    final int position = lv.getCheckedItemPosition();
                    // Nothing happens when no row is checked or when the position is past the end
                    // of the list.
                    if (position == ListView.INVALID_POSITION || position >= adapter.getCount())
                        return;

                    final long selectedClassId = adapter.getItemId(position);

                    LoginUtils.changeSelectedClassId(context, selectedClassId);

                    // Handle areas of the application specific to Spanish
                    // language settings.
                    String language = LoginUtils.getSelectedClassroomLanguageName(context, false);
                    // The language name is compared ignoring case. "SPANISH" sets only the Spanish
                    // flag, "QA" sets only the QA flag, and any other name clears both, so at most
                    // one flag is true afterwards.
                    if (language.equalsIgnoreCase("SPANISH")) {
                        LoginUtils.persistSpanishLanguageSelection(getActivity(), true);
                        LoginUtils.persistQALanguageSelection(getActivity(), false);
                    } else if (language.equalsIgnoreCase("QA")) {
                        LoginUtils.persistSpanishLanguageSelection(getActivity(), false);
                        LoginUtils.persistQALanguageSelection(getActivity(), true);
                    } else {
                        LoginUtils.persistSpanishLanguageSelection(getActivity(), false);
                        LoginUtils.persistQALanguageSelection(getActivity(), false);
                    }

                    // The target fragment and request code come from whoever showed the dialog.
                    // The returned Intent carries no data, so the result code alone signals the
                    // change.
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null) {
                        Intent toReturn = new Intent();
                        toReturn.setAction(null);
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                toReturn);
                    } else {
                        // With no target fragment, the app restarts after the new class id has
                        // been stored.
                        ActivityUtils.restartApp(context);
                    }
                    // The dialog is dismissed only after the selection and language flags are
                    // stored and the caller has been told.
                    builder.dismiss();
                }
            }
        });

        if (cancelable) {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
            btnClose.setVisibility(View.VISIBLE);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
            // setCancelable on the fragment controls whether back and outside taps can cancel the
            // dialog it shows.
            setCancelable(true);
        } else {
            btnCancel.setVisibility(View.GONE);
            // Close is set to INVISIBLE rather than GONE, so it keeps its space in the layout.
            btnClose.setVisibility(View.INVISIBLE);
            setCancelable(false);
        }
        builder.setContentView(view);
        return builder;
    }
}
