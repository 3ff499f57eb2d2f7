package com.braladex.taxiclient.model;

/**
 * Plain data holder. Schedule counts a segment with state 2 and done false as active.
 */
public class Segment {
    public int state;
    public long duration;
    public int from;
    public String label;
    public boolean done;
}
