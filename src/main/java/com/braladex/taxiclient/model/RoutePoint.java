/*
 * Holds one address of a route, builds display strings from it through formatAddress, and reads it
 * from an XML element. getFullAddress, getLocalAddress and getAddressFrom differ only in whether
 * the city and the object name are included. The city is also dropped whenever it matches
 * TaxiApp.orderSession.fromCity, and hasHouseNumber reads the TaxiApp settings, so the same point
 * can format differently as that global state changes. getPoint turns the position string into a
 * GeoPoint and never throws.
 */
package com.braladex.taxiclient.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.braladex.util.AppLog;
import com.braladex.xml.XmlReader;
import com.braladex.taxiclient.location.GeoPoint;

/**
 * Route point address. String fields start empty so formatting can append without null checks;
 * position starts null and city may be null.
 */
public class RoutePoint implements Serializable {
    public City city;
    public String streetName = "";
    public String house = "";
    public String houseLetter = "";
    public String objectName = "";
    public String entrance = "";
    public String position;
    /**
     * This is false for a new or cleared point; fromXml sets it to true unless the attribute says
     * otherwise.
     */
    public boolean supportedCity;

    /**
     * Strings are shared, since they are immutable. City is copied through its own copy(), so city
     * must be non-null here.
     */
    public RoutePoint copy() {
        RoutePoint copy = new RoutePoint();
        copy.city = this.city.copy();
        copy.streetName = this.streetName;
        copy.house = this.house;
        copy.houseLetter = houseLetter;
        copy.objectName = this.objectName;
        copy.entrance = this.entrance;
        copy.position = position;
        copy.supportedCity = supportedCity;
        return copy;
    }

    public void clear() {
        streetName = "";
        house = "";
        houseLetter = "";
        objectName = "";
        entrance = "";
        // position becomes empty rather than null. The city is left untouched.
        position = "";
        supportedCity = false;
    }

    public boolean hasObjectName() {
        return !TextUtils.isEmpty(this.objectName);
    }

    /**
     * Any exception from parsing is logged and replaced by a default GeoPoint, so callers never
     * get a parse error.
     */
    public GeoPoint getPoint() {
        GeoPoint p;
        try {
            p = GeoPoint.parse(position);
        } catch (Exception e) {
            AppLog.log(e.getMessage());
            p = new GeoPoint();
        }
        return p;
    }

    /**
     * A house of "0" counts as no house. With mapFollow on, an object name alone also counts, even
     * when house is empty.
     */
    public boolean hasHouseNumber() {
        return (this.house.length() > 0 && !TextUtils.equals(this.house, "0")) ||
                (TaxiApp.getSettings().mapFollow && !TextUtils.isEmpty(this.objectName));
    }

    public String getFullAddress() {
        return formatAddress(true, true);
    }

    public String getLocalAddress() {
        return formatAddress(false, true);
    }

    /**
     * The city is prefixed only when cityId differs from this address's city id. The object
     * name is never included.
     */
    public String getAddressFrom(String cityId) {
        // Two null ids count as equal, so with cityId null and no city set, the city is left out.
        // Example: cityId "a" against getCityId() "b" passes true, but formatAddress still drops
        // the city if it equals the order's fromCity.
        return formatAddress(!TextUtils.equals(cityId, getCityId()), false);
    }

    public static String joinAddresses(ArrayList<RoutePoint> list) {
        // Addresses are joined with "; ", and an empty list gives "". The separator is added only
        // after a non-empty result, so ["", "B"] gives "B" while ["A", ""] gives "A; ".
        String result = "";
        for(RoutePoint addr: list) {
            if(!TextUtils.isEmpty(result)) result += "; ";
            result = result + addr.getFullAddress();
        }
        return result;
    }

    /**
     * Example: city "X" (not fromCity), street "Main", house "5", letter "2", object "Mall" gives
     * "Mall (X, Main, 5/2)". A letter "a" would give "5a". The house needs a street, but the
     * letter is appended regardless.
     */
    private String formatAddress(boolean includeCity, boolean includeObjectName) {
        String result = "";
        // The city is only shown when it differs from the user's departure city
        if(includeCity && city != null && !TextUtils.equals(city.id, TaxiApp.orderSession.fromCity))
            result = city.name;
        // The comma follows only a non-empty city name, so a dropped or unnamed city leaves the
        // street first.
        if(!TextUtils.isEmpty(result)) result = result + ", ";
        result += streetName;
        // Example: street "", house "5" and object "Mall" drop the house and give just "Mall".
        if(hasHouseNumber() && !TextUtils.isEmpty(streetName) && !TextUtils.isEmpty(house)) result += ", " + house;
        if(!TextUtils.isEmpty(houseLetter))
            result += (Character.isDigit(houseLetter.charAt(0)) ? "/" : "") + houseLetter;
        if(includeObjectName && !TextUtils.isEmpty(objectName))
            result = TextUtils.isEmpty(result) ? objectName : objectName + " (" + result + ")";
        return result;
    }

    public static RoutePoint fromXml(Element element) throws Exception {
        // fromXml declares Exception, so any failure from XmlReader or City.fromXml reaches the
        // caller and no partly filled point is returned.
        RoutePoint address = new RoutePoint();
        // Every string attribute defaults to "", so a missing attribute never leaves a null field
        // and formatAddress can test each one with isEmpty.
        address.objectName =  XmlReader.getStringAttributeOrDefault(element, "objectName", "");
        address.streetName = XmlReader.getStringAttributeOrDefault(element, "streetName", "");
        address.house = XmlReader.getStringAttributeOrDefault(element, "house", "");
        address.houseLetter = XmlReader.getStringAttributeOrDefault(element, "houseLetter", "");
        address.position = XmlReader.getStringAttributeOrDefault(element, "position", "");
        address.entrance = XmlReader.getStringAttributeOrDefault(element, "entrance", "");
        // supportedCity defaults to true when the attribute is absent.
        address.supportedCity = XmlReader.getBooleanAttribute(element, "supportedCity", true);
        NodeList cityList = element.getElementsByTagName("city");
        // getElementsByTagName searches all descendants. Without any city element, the city
        // attributes are read from the location element itself.
        element = (Element) (cityList.getLength() > 0 ? cityList.item(0) : element);
        address.city = City.fromXml(element);
        return address;
    }

    public String getCityId() {
        // This is null-safe, so getAddressFrom works on a point whose city was never set.
        return city == null ? null : city.id;
    }
}
