/*
 * Serializable contract for worksheet state: it exposes a navigation helper, a view helper and a
 * final-submit flag, plus a hook that takes assignable data.
 */
package com.android.tenmarks.ui.worksheet.state;

import com.android.tenmarks.communication.responses.AssignableResponse;

import java.io.Serializable;

public interface WorkSheetState extends Serializable {
    void markNextState(AssignableResponse.AssignableData assignableData);
    NavigationHelper getNavigationHelper();
    ViewHelper getViewHelper();
    boolean isFinalSubmit();
}
