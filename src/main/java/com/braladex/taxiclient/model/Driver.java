/*
 * Serializable record of a driver's car details and map position; describe() turns three of the
 * text fields into one display line.
 */
package com.braladex.taxiclient.model;

import android.text.TextUtils;

import com.braladex.taxiclient.location.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Driver implements Serializable
{
    public String model;
    public String color;
    public String licencePlate;
    public String name;
    /**
     * Java serialization of a Driver whose position is non-null needs GeoPoint to be Serializable
     * as well, or writeObject throws NotSerializableException.
     */
    public GeoPoint position;

    /**
     * Joins name, licence plate and colour in that order with ", ", skipping empty ones. model and
     * position are not used. For example, licence plate "5" and colour "white" give "5, white".
     */
    public String describe()
    {
        List<String> values = new ArrayList<String>();
        if (!TextUtils.isEmpty(name)) values.add(name);
        if (!TextUtils.isEmpty(licencePlate)) values.add(licencePlate);
        if (!TextUtils.isEmpty(color)) values.add(color);
        return TextUtils.join(", ", values);
    }
}
