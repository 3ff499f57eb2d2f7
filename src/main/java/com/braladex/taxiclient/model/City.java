/*
 * Represents a city whose id is a comma-separated string: the last part is the short name and the
 * earlier parts form the region. fromXml builds it either from a cityId attribute, split by the
 * one-argument constructor, or from separate id and name attributes. It then sets fullName,
 * defaulting to the id, and the time zone offset in milliseconds. copy duplicates all four fields
 * into a new instance.
 */
package com.braladex.taxiclient.model;

import android.text.TextUtils;

import com.braladex.xml.XmlReader;

import java.io.Serializable;
import java.util.Arrays;

import org.w3c.dom.Element;

public class City implements Serializable
{
    public String id;
    public String name;
    public String fullName;
    public long timeZoneOffset;

    public City(){}

    /**
     * Example: "X,Y,Z" gives name "Z" and a fullName equal to the whole id; an id without commas
     * becomes its own trimmed name.
     */
    public City(String cityId)
    {
        id = cityId;
        fullName = cityId;
        String[] parts = cityId.split(",");
        name = parts[parts.length - 1].trim();
    }

    public City copy()
    {
        City c = new City();
        c.id = id;
        c.name = name;
        c.fullName = fullName;
        c.timeZoneOffset = timeZoneOffset;
        return c;
    }

    public String getRegion()
    {
        return extractRegion(id);
    }

    /**
     * Needs at least three parts. "X,Y,Z" yields "X, Y", while ids with one or two parts yield "".
     */
    public static String extractRegion(String cityId)
    {
        String[] parts = cityId.split(",");
        return parts.length > 2 ? TextUtils.join(", ", Arrays.copyOf(parts, parts.length - 1)) : "";
    }

    public static City fromXml(Element where) throws Exception
    {
        City city;

        String cityId = XmlReader.getStringAttributeOrDefault(where, "cityId", "");
        if (TextUtils.isEmpty(cityId))
        {
            city = new City();
            city.id = XmlReader.getRequiredAttribute(where, "id");
            city.name = XmlReader.getRequiredAttribute(where, "name");
        }
        else
        {
            city = new City(cityId);
        }
        city.fullName = XmlReader.getStringAttributeOrDefault(where, "fullName", city.id);
        // Defaults to 25200000 ms when the timeZone attribute is absent.
        city.timeZoneOffset = XmlReader.getLongAttributeOrDefault(where, "timeZone", 25200000);
        return city;
    }
}
