/*
 * Collects the additionalService elements of a getAdditionalServices result into a list, one
 * AdditionalService per element.
 */
package com.braladex.taxiclient.network;

import java.util.ArrayList;

import com.braladex.taxiclient.model.AdditionalService;
import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdditionalServicesResponse extends CommandResponse {
    public ArrayList<AdditionalService> additionalServices = new ArrayList<AdditionalService>();

    @Override
    void parseBody(Element body) throws Exception {
        Element obj = XmlReader.findElement(body, "additionalServices");
        // Without an additionalServices element the list stays empty, and getElementsByTagName
        // also finds nested matches at any depth, in document order.
        if (obj != null) {
            NodeList list = obj.getElementsByTagName("additionalService");
            for (int i = 0; i < list.getLength(); i++) {
                AdditionalService service = AdditionalService.fromXml((Element) list.item(i));
                additionalServices.add(service);
            }
        }
    }
}
