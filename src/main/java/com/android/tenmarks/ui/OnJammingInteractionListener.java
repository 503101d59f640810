/*
 * Callbacks for showing a jam summary at a position, or for starting a skill by partition id.
 */
package com.android.tenmarks.ui;

import com.android.tenmarks.communication.responses.JamSummaryResponse;

public interface OnJammingInteractionListener {
	void onShowSummary(JamSummaryResponse jamSummaryResponse, int position);
	void onJamSkill(long partitionId, String title);
}
