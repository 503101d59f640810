/*
 * Response to attaching scratch paper: the shared status and message plus one ScratchPaperData
 * record, with toString methods that print every field for logging.
 */
package com.android.tenmarks.communication.responses;

public class ScratchPaperAttachResponse extends Response{
	public ScratchPaperData data;

	@Override
	public String toString() {
		// Calls data's own toString when data is set; prints null otherwise.
		return "ScratchPaperAttachResponse [status=" + status + ", message="
				+ message + ", data=" + data + "]";
	}

	/**
	 * Record of one attached sheet: its id, url, creation time and sequence number.
	 */
	public static class ScratchPaperData {
		public long scratchPaperId;
		public String url;
		public long createdAt;
		public int seq;
		@Override
		public String toString() {
			return "ScratchPaperData{" +
					"scratchPaperId=" + scratchPaperId +
					", url='" + url + '\'' +
					", createdAt=" + createdAt +
					", seq=" + seq +
					'}';
		}
	}
	
}
