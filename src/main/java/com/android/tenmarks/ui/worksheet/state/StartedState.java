/*
 * Worksheet state for an assignment in progress: the student moves through every question in
 * order, and a submit from here is not final. The view helper sends the question and any saved
 * answers to the page through a JSInvoker, tolerating a null work record, with answer and result
 * display following the graded flag. Navigation opens on the question before the first unviewed
 * one and then steps by one in either direction. markNextState moves the assignable into review.
 */
package com.android.tenmarks.ui.worksheet.state;

import android.view.View;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.AssignableResponse.AssignableData;
import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.tenmarks.communication.responses.WorkRecordResponse.WorkRecordData;
import com.android.tenmarks.communication.responses.WorkRecordResponse.WorkRecordData.UserAnswerStatus;
import com.android.tenmarks.communication.responses.WorkRecordResponse.WorkRecordData.UserWorkStatus;
import com.android.tenmarks.communication.responses.WorkRecordWithIndex;
import com.android.tenmarks.ui.worksheet.JSInvoker;
import com.android.tenmarks.ui.worksheet.type.ViewingStrategy;
import com.android.tenmarks.utils.CommonUtils;
import com.android.tenmarks.utils.GsonUtils;

import java.util.List;

public class StartedState implements WorkSheetState {

    /**
     * Strategy passed to each view helper; ImmediateFeedbackState supplies it through this class's
     * constructor.
     */
    private final ViewingStrategy mViewingStrategy;
    private static final long serialVersionUID = 4838797375242802715L;

    public StartedState(ViewingStrategy viewingStrategy) {
        mViewingStrategy = viewingStrategy;
    }

    @Override
    public NavigationHelper getNavigationHelper() {
        return new StartedStateNavigationHelper();
    }

    @Override
    public ViewHelper getViewHelper() {
        return new StartedStateViewHelper(mViewingStrategy);
    }

    /**
     * A submit from this state is not final; markNextState sends the assignable to review instead.
     */
    @Override
    public boolean isFinalSubmit() {
        return false;
    }

    @Override
    public void markNextState(AssignableData assignable) {
        assignable.markInReview();
    }

    @Override
    public String toString() {
        return "StartedState{mViewingStrategy=" + mViewingStrategy + "}";
    }

    private static class StartedStateViewHelper extends ViewHelper {

        private static final long serialVersionUID = 6335272652087602150L;

        public StartedStateViewHelper(ViewingStrategy viewingStrategy) {
            super(viewingStrategy);
        }

        /**
         * workRecordData may be null here; then empty strings are substituted, producing calls
         * such as setUserAnswers() and setAnswerStatus(''). Answers and results are shown only
         * when graded is true, and run() is always sent last.
         */
        @Override
        public void onQuestionReady(JSInvoker js, String question, WorkRecordData workRecordData,
                                    int index, boolean graded, String answerStatusCaption,
                                    String labelBelowIsCorrectAnswer, String labelPart, boolean lowerGradeClassroom) {
            js.invokeJs(String.format("setQuestionJson(%s)", question));
            js.invokeJs(String.format("setUserAnswers(%s)", workRecordData != null ? GsonUtils.toJson(workRecordData.userAnswers) : ""));
            js.invokeJs(String.format("setAnswerStatus('%s')", workRecordData != null ? workRecordData.answerStatus : ""));
            js.invokeJs(String.format("setDisplayAnswers(%s)", graded));
            js.invokeJs(String.format("setHasResult(%s)", graded));
            // Sends partsCorrect, where the completed state sends numCorrectParts.
            js.invokeJs(String.format("setPartsCorrect(%s)", workRecordData != null ? GsonUtils.toJson(workRecordData.partsCorrect) : ""));
            js.invokeJs(String.format("setAnswerStatusString('%s')", answerStatusCaption));
            js.invokeJs(String.format("setBelowIsCorrectAnswerString('%s')", labelBelowIsCorrectAnswer));
            js.invokeJs(String.format("setLabelPart('%s')", labelPart));
            // lower grade classroom flag
            js.invokeJs(String.format("setLowerGradeClassroom(%s)", lowerGradeClassroom));

            js.invokeJs("run()");
        }

    }

    /**
     * Plain sequential navigation over all questions; increment always adds one.
     */
    private static class StartedStateNavigationHelper implements NavigationHelper {

        /**
         * Returns the record before currentIndex, or null when currentIndex is 0 or there are no
         * questions.
         */
        @Override
        public WorkRecordWithIndex getPreviousWorkRecordData(WorkRecordResponse wr, int currentIndex) {
            WorkRecordWithIndex ret = null;
            int numberOfQuestions = CommonUtils.getStudentWorkViewsCount(wr);
            if (numberOfQuestions != 0) {
                int index = currentIndex - 1;
                if (index >= 0 && index <= numberOfQuestions) {
                    WorkRecordData workRecordData = wr.data.studentWorkViews.get(index);
                    ret = new WorkRecordWithIndex(index, workRecordData);
                }
            }
            return ret;
        }

        private int getPreviousUnAnsweredIndex(List<WorkRecordData> list, int index) {
            int ret = -1;
            for (int i = index; i >= 0; i--) {
                WorkRecordData workRecordData = list.get(i);
                if (UserAnswerStatus.NOT_ANSWERED == workRecordData.getUserAnswerStatus()) {
                    ret = i;
                    break;
                }
            }
            return ret;
        }

        /**
         * Returns the record after currentIndex, or null at the end; with 4 questions,
         * currentIndex 3 gives null.
         */
        @Override
        public WorkRecordWithIndex getNextWorkRecordData(WorkRecordResponse wr, int currentIndex) {
            WorkRecordWithIndex ret = null;
            int numberOfQuestions = CommonUtils.getStudentWorkViewsCount(wr);
            if (numberOfQuestions != 0) {
                int index = currentIndex + 1;
                if (index >= 0 && index < numberOfQuestions) {
                    WorkRecordData workRecordData = wr.data.studentWorkViews.get(index);
                    ret = new WorkRecordWithIndex(index, workRecordData);
                }
            }
            return ret;
        }

        private int getNextUnAnsweredIndex(List<WorkRecordData> list, int index) {
            int ret = -1;
            for (int i = index; i < list.size(); i++) {
                WorkRecordData workRecordData = list.get(i);
                if (UserAnswerStatus.NOT_ANSWERED == workRecordData.getUserAnswerStatus()) {
                    ret = i;
                    break;
                }
            }
            return ret;
        }

        /**
         * Returns the first index at or after index whose work status is UNVIEWED, or -1 when
         * every record has been viewed.
         */
        private int getLastUnseenIndex(List<WorkRecordData> list, int index) {
            int ret = -1;
            for (int i = index; i < list.size(); i++) {
                WorkRecordData workRecordData = list.get(i);
                if (UserWorkStatus.UNVIEWED == workRecordData.getUserWorkStatus()) {
                    ret = i;
                    break;
                }
            }
            return ret;
        }

        /**
         * Reopens the worksheet one question before the first unviewed one, clamped to 0. If the
         * first unviewed record is 4, it opens 3. If it is 0, or none is unviewed so the search
         * gives -1, the max with 0 opens index 0. Returns null when there are no questions.
         */
        @Override
        public WorkRecordWithIndex getFirstWorkRecordData(WorkRecordResponse wr) {
            WorkRecordWithIndex ret = null;
            int numberOfQuestions = CommonUtils.getStudentWorkViewsCount(wr);
            if (numberOfQuestions != 0) {
                int index = Math.max(getLastUnseenIndex(wr.data.studentWorkViews, 0) - 1, 0);
                if (index >= 0 && index < numberOfQuestions) {
                    WorkRecordData workRecordData = wr.data.studentWorkViews.get(index);
                    ret = new WorkRecordWithIndex(index, workRecordData);
                }
            }
            return ret;
        }

        /**
         * Always moves to the following question; nextQuestion is not consulted.
         */
        @Override
        public int increment(int currentQuestion, int nextQuestion) {
            return currentQuestion + 1;
        }

        /**
         * Shows the save-for-later control; a null view is ignored.
         */
        @Override
        public void adjustView(View view, boolean hasNextQuestion, boolean hasPreviousQuestion) {
            if (view != null) {
                View sl = view.findViewById(R.id.saveDoLater);
                if (sl != null) {
                    sl.setVisibility(View.VISIBLE);
                }
            }
        }

    }

}
