package com.android.tenmarks.communication.responses;

/**
 * Generic response whose data is not mapped to a specific type.
 * 
 *
 */
public class TenMarksResponse extends Response {
    /**
     * Left untyped; callers must inspect or convert the value before use.
     */
    public Object data;
}
