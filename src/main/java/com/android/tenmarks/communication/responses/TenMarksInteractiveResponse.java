/*
 * Holds the list of interactive items carried by one response; each item is a flat record of
 * public fields with no behaviour of its own, mixing long and string identifiers.
 */
package com.android.tenmarks.communication.responses;

import java.util.List;

/**
 * This class maps to the JSON returned for interactive (amplifier) items.
 * 
 */
public class TenMarksInteractiveResponse extends Response {
	public List<AmplifierData> data;

	public static class AmplifierData {
        public long id;
        public long trackId;
        public String trackCode;
        public String title;
        public String iconUrl;

        public String assignmentId;
        public String userAssignmentId;
        public String dueDate;
        public String standard;

        /**
         * Typed as Object, so no particular shape is imposed on the completion value; callers must
         * check its type before using it.
         */
        public Object userAssignmentCompletedAt;

        public long dueDateTimestamp;

        public String userAssignmentStatus;
        public String status;
        public String type;

        public String source;
        public String assignableId;

        public String tiTitle;

        public String worksheetType;

        public long albumId;

        public int numQuestions;

        public int numMessages;
    }
}
