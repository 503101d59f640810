/*
 * Response listing scratch papers, each reduced to an id and a url.
 */
package com.android.tenmarks.communication.responses;

import java.util.List;

public class ScratchPaperFetch extends Response{
    public List<ScratchPaperData> data;

    public static class ScratchPaperData{
        public long scratchPaperId;
        public String url;
    }
}
