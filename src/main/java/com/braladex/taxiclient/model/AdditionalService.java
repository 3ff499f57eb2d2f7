/*
 * Holds one additional service read from an XML element, where id, cost and maxAmount come from
 * integer attributes and name from a required attribute, with no defaults applied.
 */
package com.braladex.taxiclient.model;

import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;

public class AdditionalService {
    public String name;
    public int id;
    public int cost;
    public int maxAmount;

    public static AdditionalService fromXml(Element where) throws Exception
    {
        AdditionalService item = new AdditionalService();
        item.id = XmlReader.getIntAttribute(where, "id");
        item.cost = XmlReader.getIntAttribute(where, "cost");
        item.maxAmount = XmlReader.getIntAttribute(where, "maxAmount");
        item.name = XmlReader.getRequiredAttribute(where, "name");
        return item;
    }
}
