package com.braladex.taxiclient.model;

import android.text.TextUtils;

import com.braladex.xml.XmlReader;

import java.io.Serializable;
import java.util.Arrays;

import org.w3c.dom.Element;

public class City implements Serializable
{
    public String path;
    public String name;
    public String fullName;
    public long timeZoneOffset;

    public City(){}

    /**
     * The name is the last comma-separated part, trimmed. For example, "A, B" gives name "B".
     */
    public City(String cityId)
    {
        path = cityId;
        fullName = cityId;
        String[] parts = cityId.split(",");
        name = parts[parts.length - 1].trim();
    }

    public City copy()
    {
        City c = new City();
        c.path = path;
        c.name = name;
        c.fullName = fullName;
        c.timeZoneOffset = timeZoneOffset;
        return c;
    }

    public String getRegion()
    {
        return extractRegion(path);
    }

    /**
     * Keeps every part except the last, joined with ", ", but only when there are three or more
     * parts; otherwise returns "". For example, "A,B,C" gives "A, B".
     */
    public static String extractRegion(String cityId)
    {
        String[] parts = cityId.split(",");
        return parts.length > 2 ? TextUtils.join(", ", Arrays.copyOf(parts, parts.length - 1)) : "";
    }

    public static City fromXml(Element where) throws Exception
    {
        City city;

        // Without cityId, the id and name attributes are both required.
        String path = XmlReader.getStringAttributeOrDefault(where, "cityId", "");
        if (TextUtils.isEmpty(path))
        {
            city = new City();
            city.path = XmlReader.getRequiredAttribute(where, "id");
            city.name = XmlReader.getRequiredAttribute(where, "name");
        }
        else
        {
            city = new City(path);
        }
        city.fullName = XmlReader.getStringAttributeOrDefault(where, "fullName", city.path);
        // Milliseconds, the same unit Estimate subtracts from TimeZone.getOffset.
        city.timeZoneOffset = XmlReader.getLongAttributeOrDefault(where, "timeZone", 25200000);
        return city;
    }
}
