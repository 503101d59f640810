/*
 * Worksheet state for an assignment that is already finished: questions are shown read-only with
 * their recorded answers and results. The class builds its own viewing strategy in an instance
 * initializer and hands it to each view helper it creates. Each navigation helper steps through
 * the work record list one question at a time. The view helper pushes the question and its stored
 * answers into the page through a JSInvoker, ending with run(). The navigation helper and the
 * strategy both hide submit and save-for-later and show back.
 */
package com.android.tenmarks.ui.worksheet.state;

import android.view.View;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.AssignableResponse.AssignableData;
import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.tenmarks.communication.responses.WorkRecordResponse.WorkRecordData;
import com.android.tenmarks.communication.responses.WorkRecordWithIndex;
import com.android.tenmarks.ui.worksheet.JSInvoker;
import com.android.tenmarks.ui.worksheet.type.ViewingStrategy;
import com.android.tenmarks.utils.CommonUtils;
import com.android.tenmarks.utils.GsonUtils;
import com.android.tenmarks.utils.LogUtils;

public class CompletedState implements WorkSheetState {

    private final ViewingStrategy mViewingStrategy;

    {
        // Shows the hints, videos, explanation and back controls and hides the scratch pad,
        // save-for-later and submit controls; each lookup is null-checked, so a layout lacking any
        // of these ids is skipped.
        mViewingStrategy = new ViewingStrategy() {
            @Override
            public void adjustView(View scratchPad) {
                View view = scratchPad.findViewById(R.id.viewHints);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                view = scratchPad.findViewById(R.id.viewVideos);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                view = scratchPad.findViewById(R.id.viewScratchPad);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                view = scratchPad.findViewById(R.id.viewExplanation);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                view = scratchPad.findViewById(R.id.back);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                view = scratchPad.findViewById(R.id.saveDoLater);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                view = scratchPad.findViewById(R.id.submit);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Returns a new helper on each call; the navigation helper has no fields, so callers may keep
     * or drop it freely.
     */
    @Override
    public NavigationHelper getNavigationHelper() {
        return new CompletedStateNavigationHelper();
    }

    @Override
    public ViewHelper getViewHelper() {
        return new CompletedStateViewHelper(mViewingStrategy);
    }

    /**
     * Throws IllegalStateException, so callers must not ask a completed worksheet whether a submit
     * is final.
     */
    @Override
    public boolean isFinalSubmit() {
        throw new IllegalStateException("isFinalSubmit() should not be called in CompletedState");
    }

    @Override
    public void markNextState(AssignableData assignable) {

    }

    @Override
    public String toString() {
        return "CompletedState{mViewingStrategy=" + mViewingStrategy + "}";
    }

    /**
     * Feeds a finished question into the page with answers and results always displayed.
     */
    private static class CompletedStateViewHelper extends ViewHelper {

        private static final long serialVersionUID = 6335272652087602150L;

        public CompletedStateViewHelper(ViewingStrategy viewingStrategy) {
            super(viewingStrategy);
        }

        /**
         * Sends each setter as a separate JavaScript call and calls run() last, so the page has
         * the question, answers, status, part count, labels and classroom flag before it runs;
         * graded only appears in the log line, since the display and result flags are fixed to
         * true.
         */
        @Override
        public void onQuestionReady(JSInvoker js, String question, WorkRecordData workRecordData,
                                    int index, boolean graded, String answerStatusCaption,
                                    String labelBelowIsCorrectAnswer, String labelPart, boolean lowerGradeClassroom) {
            LogUtils.LOGD("WorksheetState-C>>", "Index " + index + " graded " + graded + " json>> " + question + "<<");
            // question is inserted as-is, so it must already be a JSON literal.
            js.invokeJs(String.format("setQuestionJson(%s)", question));
            js.invokeJs(String.format("setUserAnswers(%s)", GsonUtils.toJson(workRecordData.userAnswers)));
            js.invokeJs(String.format("setAnswerStatus('%s')", workRecordData.answerStatus));
            js.invokeJs(String.format("setPartsCorrect(%s)", GsonUtils.toJson(workRecordData.numCorrectParts)));
            // Both flags are hard-coded true: a completed worksheet always shows answers and
            // results.
            js.invokeJs(String.format("setDisplayAnswers(%s)", true));
            js.invokeJs(String.format("setHasResult(%s)", true));
            js.invokeJs(String.format("setAnswerStatusString('%s')", answerStatusCaption));
            js.invokeJs(String.format("setBelowIsCorrectAnswerString('%s')", labelBelowIsCorrectAnswer));
            js.invokeJs(String.format("setLabelPart('%s')", labelPart));
            // lower grade classroom flag
            js.invokeJs(String.format("setLowerGradeClassroom(%s)", lowerGradeClassroom));

            js.invokeJs("run()");
        }

    }

    /**
     * Walks the questions one by one with no filtering by status.
     */
    private static class CompletedStateNavigationHelper implements NavigationHelper {

        /**
         * Returns the record just before currentIndex, or null if there are no questions or
         * currentIndex is 0, since index -1 fails the lower bound check; for example currentIndex
         * 3 yields record 2.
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

        /**
         * Returns the record just after currentIndex, or null past the end; with 5 questions,
         * currentIndex 3 yields index 4, and currentIndex 4 yields null because 5 is not below the
         * count.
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

        /**
         * Always starts at index 0 when there is at least one question, otherwise returns null.
         */
        @Override
        public WorkRecordWithIndex getFirstWorkRecordData(WorkRecordResponse wr) {
            WorkRecordWithIndex ret = null;
            int numberOfQuestions = CommonUtils.getStudentWorkViewsCount(wr);
            if (numberOfQuestions != 0) {
                int index = 0;
                WorkRecordData workRecordData = wr.data.studentWorkViews.get(index);
                ret = new WorkRecordWithIndex(index, workRecordData);
            }
            return ret;
        }

        /**
         * Advances by exactly one; the nextQuestion candidate is not consulted.
         */
        @Override
        public int increment(int currentQuestion, int nextQuestion) {
            return currentQuestion + 1;
        }

        /**
         * Hides submit and save-for-later and shows back, matching the strategy; a null view is
         * ignored.
         */
        @Override
        public void adjustView(View view, boolean hasNextQuestion, boolean hasPreviousQuestion) {
            if (view != null) {
                View submit = view.findViewById(R.id.submit);
                if (submit != null) {
                    submit.setVisibility(View.GONE);
                }
                View saveLater = view.findViewById(R.id.saveDoLater);
                if (saveLater != null) {
                    saveLater.setVisibility(View.GONE);
                }
                View back = view.findViewById(R.id.back);
                if (back != null) {
                    back.setVisibility(View.VISIBLE);
                }
            }
        }

    }

}
