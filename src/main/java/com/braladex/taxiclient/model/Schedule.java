package com.braladex.taxiclient.model;

import java.util.ArrayList;

public class Schedule {

    public int index;
    public long startTime;
    public long endTime;
    public int segmentCount;
    public ArrayList<Segment> segments = new ArrayList<>();

    /**
     * Only the segments list is counted; segmentCount is not consulted.
     */
    public int countActiveSegments() {
        int res = 0;
        for(int i = 0; i < segments.size(); i++) {
            Segment seg = segments.get(i);
            if(seg.state == 2 && !seg.done) res++;
        }
        return res;
    }
}
