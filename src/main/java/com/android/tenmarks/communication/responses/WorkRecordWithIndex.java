/*
 * Pairs one work record with its position in the worksheet and two per-question flags, and passes
 * the whole object through a Bundle as JSON text under the key work_record.
 */
package com.android.tenmarks.communication.responses;

import android.os.Bundle;

import com.android.tenmarks.utils.GsonUtils;

/**
 * A work record together with its index in the work sheet.
 * 
 */
public class WorkRecordWithIndex {
    public int index;
    public WorkRecordResponse.WorkRecordData data;
    public boolean submitAttempted;
    public boolean sameAnswerAlertShown;

    /**
     * Leaves both flags false.
     */
    public WorkRecordWithIndex(int index, WorkRecordResponse.WorkRecordData data) {
    	this.index = index;
    	this.data = data;
    }
    
    public WorkRecordWithIndex(int index, WorkRecordResponse.WorkRecordData data, boolean submitAttempted) {
    	this.index = index;
    	this.data = data;
    	this.submitAttempted = submitAttempted;
    }
    
    public static WorkRecordWithIndex get(Bundle args) {
		// Returns a new object decoded from the JSON rather than the instance that was stored, so
		// later changes to one are not seen in the other.
		return GsonUtils.fromJson(args.getString("work_record"), WorkRecordWithIndex.class);
	}
	
	public void putSelf(Bundle args) {
		args.putString("work_record", GsonUtils.toJson(this));
	}
	
	public boolean isSubmitAttemptedOnce() {
		return submitAttempted;
	}
	
	public void setSubmitAttempted(boolean submitAttempted) {
		this.submitAttempted = submitAttempted;
	}

    public boolean isSameAnswerAlertShown() {
        return sameAnswerAlertShown;
    }

    public void setSameAnswerAlertShown(boolean sameAnswerAlertShown) {
        this.sameAnswerAlertShown = sameAnswerAlertShown;
    }
}
