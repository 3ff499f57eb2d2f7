package com.braladex.taxiclient.model;

import android.text.TextUtils;

import com.braladex.taxiclient.location.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Address implements Serializable
{
    public String city;
    public String street;
    public String building;
    public String label;
    public GeoPoint point;

    /**
     * Joins label, building and street in that order with ", ", skipping empty ones. city and
     * point are not used. For example, building "5" and street "Main" give "5, Main".
     */
    public String formatAddress()
    {
        List<String> values = new ArrayList<String>();
        if (!TextUtils.isEmpty(label)) values.add(label);
        if (!TextUtils.isEmpty(building)) values.add(building);
        if (!TextUtils.isEmpty(street)) values.add(street);
        return TextUtils.join(", ", values);
    }
}
