/*
 * Behaves like the started state for navigation and display, reusing its helpers through super,
 * but treats any submit as final and marks the assignable completed directly instead of moving it
 * into review.
 */
package com.android.tenmarks.ui.worksheet.state;

import com.android.tenmarks.communication.responses.AssignableResponse.AssignableData;
import com.android.tenmarks.ui.worksheet.type.ViewingStrategy;

public class ImmediateFeedbackState extends StartedState {

    public ImmediateFeedbackState(ViewingStrategy viewingStrategy) {
        super(viewingStrategy);
    }

    @Override
    public NavigationHelper getNavigationHelper() {
        return super.getNavigationHelper();
    }

    @Override
    public ViewHelper getViewHelper() {
        return super.getViewHelper();
    }

    @Override
    public boolean isFinalSubmit() {
        return true;
    }

    @Override
    public void markNextState(AssignableData assignable) {
        assignable.markCompleted();
    }

}
