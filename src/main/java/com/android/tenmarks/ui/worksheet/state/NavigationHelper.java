/*
 * Per-state navigation contract: the shown implementations return the previous, next or first
 * record paired with its index, or null when none fits; increment picks the following question
 * number, and adjustView toggles state-specific buttons.
 */
package com.android.tenmarks.ui.worksheet.state;

import android.view.View;

import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.tenmarks.communication.responses.WorkRecordWithIndex;

public interface NavigationHelper {

    public WorkRecordWithIndex getPreviousWorkRecordData(WorkRecordResponse wr, int currentIndex);

    public WorkRecordWithIndex getNextWorkRecordData(WorkRecordResponse wr, int currentIndex);

    public WorkRecordWithIndex getFirstWorkRecordData(WorkRecordResponse wr);

    public int increment(int currentQuestion, int nextQuestion);

    public void adjustView(View view, boolean hasNextQuestion, boolean hasPreviousQuestion);

}
