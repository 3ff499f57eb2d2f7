package com.braladex.taxiclient.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PlaceList implements Serializable {

    public ArrayList<Place> places = new ArrayList<>();

    /**
     * Place is an inner class, so each instance holds and serializes its enclosing PlaceList.
     */
    public class Place implements Serializable {
        public String name;
        public String address;
        public String comment;
        public long timestamp;
        public int useCount;
    }

}
