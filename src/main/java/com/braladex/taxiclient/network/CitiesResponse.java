/*
 * Turns the city elements of a getBestCities result into City objects, kept in document order.
 */
package com.braladex.taxiclient.network;

import java.util.ArrayList;

import com.braladex.taxiclient.model.City;
import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
Результат команды getBestCities
 */
public class CitiesResponse extends CommandResponse {
    public ArrayList<City> cities = new ArrayList<City>();

    @Override
    void parseBody(Element body) throws Exception {
        Element citiesEl = XmlReader.findElement(body, "cities");
        // A missing cities element leaves the list empty, and city elements are found at any depth
        // below it.
        if (citiesEl != null) {
            NodeList list = citiesEl.getElementsByTagName("city");
            for (int i = 0; i < list.getLength(); i++) {
                City city = City.fromXml((Element) list.item(i));
                cities.add(city);
            }
        }
    }
}
