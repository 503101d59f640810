package com.android.tenmarks.utils;

import java.util.TreeMap;

/**
 * Parsed captions keyed by start time in ms, so they iterate in time order.
 */
public class TimedTextObject {
    public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
}
