/*
 * Worksheet state for reviewing a submitted worksheet: navigation visits only questions that are
 * still unviewed or not marked correct, skipping those already answered correctly and viewed. The
 * view helper sends the question to the page through a JSInvoker, deriving a status from the part
 * counts when the record is not graded, and keeps answers and results hidden. isFinalSubmit
 * returns true, and markNextState marks the assignable completed. Because navigation jumps over
 * correct questions, increment returns the found index instead of adding one.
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
import com.android.tenmarks.utils.LogUtils;

import java.util.List;

/**
 * review state
 */
public class ReviewState implements WorkSheetState {
    private static final long serialVersionUID = 5878298299163641919L;
    private final ViewingStrategy mViewingStrategy;

    public ReviewState(ViewingStrategy viewingStrategy) {
        mViewingStrategy = viewingStrategy;
    }

    @Override
    public NavigationHelper getNavigationHelper() {
        return new ReviewStateNavigationHelper();
    }

    @Override
    public ViewHelper getViewHelper() {
        return new ReviewStateViewHelper(mViewingStrategy);
    }

    @Override
    public boolean isFinalSubmit() {
        return true;
    }

    @Override
    public void markNextState(AssignableData assignable) {
        assignable.markCompleted();
    }

    @Override
    public String toString() {
        return "ReviewState{mViewingStrategy=" + mViewingStrategy + "}";
    }

    private static class ReviewStateViewHelper extends ViewHelper {

        private static final long serialVersionUID = -7643194375229216721L;

        public ReviewStateViewHelper(ViewingStrategy viewingStrategy) {
            super(viewingStrategy);
        }

        /**
         * Works out the status string before the setters, then calls run() last; graded is used
         * only in the log line.
         */
        @Override
        public void onQuestionReady(JSInvoker js, String question, WorkRecordData workRecordData,
                                    int index, boolean graded, String answerStatusCaption,
                                    String labelBelowIsCorrectAnswer, String labelPart, boolean lowerGradeClassroom) {
            LogUtils.LOGD("WorksheetState-R>>", "Index " + index + " graded " + graded + " json>> " + question + "<<");
            // Starts from the stored status and replaces it only for NOT_GRADED records, using
            // part counts: 0 correct gives INCORRECT, all parts correct gives CORRECT, anything
            // else gives PARTIALLY_CORRECT; for example 2 of 3 parts correct gives
            // PARTIALLY_CORRECT.
            String as = workRecordData.answerStatus;
            if (UserAnswerStatus.NOT_GRADED == workRecordData.getUserAnswerStatus()) {
                if (workRecordData.numCorrectParts == 0) {
                    as = "INCORRECT";
                } else {
                    if (workRecordData.numCorrectParts != workRecordData.numParts) {
                        as = "PARTIALLY_CORRECT";
                    } else {
                        as = "CORRECT";
                    }
                }
            }
            js.invokeJs(String.format("setQuestionJson(%s)", question));
            // An INCORRECT record with null answers is sent as an array holding one space string;
            // every other case sends the Gson serialization of userAnswers.
            js.invokeJs(String.format("setUserAnswers(%s)", UserAnswerStatus.INCORRECT == workRecordData.getUserAnswerStatus() && workRecordData.userAnswers == null ? "[\" \"]" : GsonUtils.toJson(workRecordData.userAnswers)));
            js.invokeJs(String.format("setAnswerStatus('%s')", as));
            // Review keeps answers and results hidden, the opposite of the completed state.
            js.invokeJs(String.format("setDisplayAnswers(%s)", false));
            js.invokeJs(String.format("setHasResult(%s)", false));
            js.invokeJs(String.format("setAnswerStatusString('%s')", answerStatusCaption));
            js.invokeJs(String.format("setBelowIsCorrectAnswerString('%s')", labelBelowIsCorrectAnswer));
            js.invokeJs(String.format("setLabelPart('%s')", labelPart));
            // lower grade classroom flag
            js.invokeJs(String.format("setLowerGradeClassroom(%s)", lowerGradeClassroom));

            js.invokeJs("run()");
        }

    }

    /**
     * Navigates only among questions that are unviewed or whose answer status is anything but
     * CORRECT.
     */
    private static class ReviewStateNavigationHelper implements NavigationHelper {

        /**
         * Steps back one, then searches backward for the nearest unviewed or non-correct record;
         * returns null when currentIndex is 0 or no earlier match exists, since the search then
         * yields -1. For example, from index 4, with record 3 correct and viewed and record 2
         * incorrect, it returns index 2.
         */
        @Override
        public WorkRecordWithIndex getPreviousWorkRecordData(WorkRecordResponse wr, int currentIndex) {
            WorkRecordWithIndex ret = null;
            int numberOfQuestions = CommonUtils.getStudentWorkViewsCount(wr);
            if (numberOfQuestions != 0) {
                int index = currentIndex - 1;
                if (index >= 0 && index < numberOfQuestions) {
                    index = getPreviousIncorrectOrUnviewedIndex(wr.data.studentWorkViews, index);
                    if (index >= 0 && index <= numberOfQuestions) {
                        WorkRecordData workRecordData = wr.data.studentWorkViews.get(index);
                        ret = new WorkRecordWithIndex(index, workRecordData);
                    }
                }
            }
            return ret;
        }

        /**
         * Returns the first index at or after index whose record is unviewed or not CORRECT, or -1
         * when none qualifies; each record checked is logged.
         */
        private int getNextIncorrectOrUnviewedIndex(List<WorkRecordData> list, int index) {
            int ret = -1;
            for (int i = index; i < list.size(); i++) {
                WorkRecordData workRecordData = list.get(i);
                LogUtils.LOGD("ReviewState", " userAnswerStatus " + workRecordData.answerStatus + " and workStatus " + workRecordData.studentWorkStatus);
                // A correct answer is skipped only when the question was also viewed.
                if (UserWorkStatus.UNVIEWED == workRecordData.getUserWorkStatus() ||
                        (UserAnswerStatus.CORRECT != workRecordData.getUserAnswerStatus())) {
                    ret = i;
                    break;
                }
            }
            return ret;
        }

        /**
         * Backward counterpart of the forward search: scans from index down to 0 and returns -1
         * when nothing qualifies.
         */
        private int getPreviousIncorrectOrUnviewedIndex(List<WorkRecordData> list, int index) {
            int ret = -1;
            for (int i = index; i >= 0; i--) {
                WorkRecordData workRecordData = list.get(i);
                if (UserWorkStatus.UNVIEWED == workRecordData.getUserWorkStatus() ||
                        (UserAnswerStatus.CORRECT != workRecordData.getUserAnswerStatus())) {
                    ret = i;
                    break;
                }
            }
            return ret;
        }

        /**
         * Checks wr for null directly, then searches forward from currentIndex + 1; a -1 result
         * from the search fails the lower bound and gives null.
         */
        @Override
        public WorkRecordWithIndex getNextWorkRecordData(WorkRecordResponse wr, int currentIndex) {
            WorkRecordWithIndex ret = null;
            if (wr != null && wr.data.studentWorkViews.size() != 0) {
                int index = currentIndex + 1;
                if (index >= 0 && index < wr.data.studentWorkViews.size()) {
                    index = getNextIncorrectOrUnviewedIndex(wr.data.studentWorkViews, index);
                    if (index >= 0 && index <= wr.data.studentWorkViews.size()) {
                        WorkRecordData workRecordData = wr.data.studentWorkViews.get(index);
                        ret = new WorkRecordWithIndex(index, workRecordData);
                    }
                }
            }
            return ret;
        }

        /**
         * Starting from -1 makes the forward search begin at index 0, so the first question shown
         * is the first unviewed or non-correct one. For example, with record 0 correct and viewed
         * and record 1 incorrect, it opens index 1; if every record is correct and viewed, it
         * returns null.
         */
        @Override
        public WorkRecordWithIndex getFirstWorkRecordData(WorkRecordResponse wr) {
            WorkRecordWithIndex ret = getNextWorkRecordData(wr, -1);
            return ret;
        }

        /**
         * Returns the index the search found, so question numbering jumps over skipped correct
         * questions.
         */
        @Override
        public int increment(int currentQuestion, int nextQuestion) {
            return nextQuestion;
        }

        /**
         * Only shows save-for-later; no other control's visibility is changed here.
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
