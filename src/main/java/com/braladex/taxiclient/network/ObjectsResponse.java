/*
 * Turns the object elements of a getBestAddresses result into RoutePoint objects, in document
 * order.
 */
package com.braladex.taxiclient.network;

import java.util.ArrayList;

import com.braladex.taxiclient.model.RoutePoint;
import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
Результат команды getBestAddresses
 */
public class ObjectsResponse extends CommandResponse {
    public ArrayList<RoutePoint> objects = new ArrayList<RoutePoint>();

    @Override
    void parseBody(Element body) throws Exception {
        Element objectsEl = XmlReader.findElement(body, "objects");
        // A missing objects element leaves the list empty, and getElementsByTagName also picks up
        // object elements nested at any depth.
        if (objectsEl != null) {
            NodeList list = objectsEl.getElementsByTagName("object");
            for (int i = 0; i < list.getLength(); i++) {
                RoutePoint object = RoutePoint.fromXml((Element) list.item(i));
                objects.add(object);
            }
        }
    }
}
