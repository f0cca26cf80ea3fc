/*
 * Both lists start empty rather than null, so a new sequence can be appended to at once; each
 * Track holds its own list of DataItem.
 */
package com.tencent.turing;

import java.util.ArrayList;

/**
 * One sample: its touch points, and the data lists sent during it (tracks).
 */
public class TouchSequence extends ResponseBase {
    public ArrayList<TouchEvent> rawPoints = new ArrayList<>();
    public ArrayList<Track> tracks = new ArrayList<>();

    public static class Track extends ResponseBase {
        public ArrayList<DataItem> items = new ArrayList<>();
    }
}
