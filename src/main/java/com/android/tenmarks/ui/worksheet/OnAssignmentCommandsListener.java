/*
 * Callbacks through which a worksheet screen asks its host to show or hide hints, the video list,
 * single video hints, the scratch pad and explanations, to save or skip saving a work record, to
 * show or hide the keyboard and to close pop-ups; it also inherits the touch commands of
 * OnTouchCommandListener.
 */
package com.android.tenmarks.ui.worksheet;

import android.graphics.Rect;
import android.view.View;

import com.android.tenmarks.OnTouchCommandListener;
import com.android.tenmarks.communication.responses.AssignableResponse.AssignableData;
import com.android.tenmarks.communication.responses.DetailResultResponse.DetailResultData.StudentWorkResult;
import com.android.tenmarks.communication.responses.VideoHint;
import com.android.tenmarks.communication.responses.WorkRecordResponse.WorkRecordData;
import com.android.tenmarks.communication.responses.WorkRecordWithIndex;
import com.android.tenmarks.ui.PendingInvoke;

public interface OnAssignmentCommandsListener extends OnTouchCommandListener {

    public void onShowHints(View view, String partKey, int index, boolean reviewMode);

    public boolean onHideHints();

    public boolean onHideVideosList();

    public void onShowVideosList(View view);

    public void onShowVideoHint(View view, VideoHint hint);

    public void onSetHintsUsed(int qIndex, boolean iPadReported);

    public void onShowScratchPad(View view, AssignableData assignable, WorkRecordData workRecordData);

    /**
     * Scratch pad overload taking ids, a part key and the previous question's position instead of
     * the assignable and work record objects.
     */
    public void onShowScratchPad(View view, Rect previousQuestionPosition, long assignmentId, long sourceId, String partKey);

    public void onShowExplanation(View view, StudentWorkResult studentWorkResult, WorkRecordData workRecordData);

    public void onSaveWorkRecord(PendingInvoke pendingInvoke, WorkRecordWithIndex wr, int flags);

    public void onSkipSaveWorkRecord(PendingInvoke pendingInvoke);

    public void showKeyboard(View hideBottomBar, int keyboardType);

    public void hideKeyboard(View showBottomBar);

    public void onHideAllPopUps(int skipHint);
}
