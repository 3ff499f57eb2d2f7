package com.braladex.taxiclient.network;

import java.util.ArrayList;

import com.braladex.taxiclient.model.Address2;
import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
Результат команды getBestAddresses
 */
public class ObjectsResponse extends CommandResponse {
    public ArrayList<Address2> objects = new ArrayList<Address2>();

    @Override
    void parseBody(Element body) throws Exception {
        // A missing objects element leaves the list empty. Nested object elements at any depth are
        // collected as well.
        Element objectsEl = XmlReader.findElement(body, "objects");
        if (objectsEl != null) {
            NodeList list = objectsEl.getElementsByTagName("object");
            for (int i = 0; i < list.getLength(); i++) {
                Address2 object = Address2.fromXml((Element) list.item(i));
                objects.add(object);
            }
        }
    }
}
