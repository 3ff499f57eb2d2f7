package com.braladex.taxiclient.network;

import com.braladex.taxiclient.model.PlaceList;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
Результат команды getPrice
 */
public class PricesResponse extends CommandResponse {
    public PlaceList prices;

    @Override
    void parseBody(Element body) throws Exception {
        prices = new PlaceList();

        Element pricesElement = XmlReader.requiredElement(body, "prices");

        NodeList list = pricesElement.getElementsByTagName("price");
        for (int i = 0; i < list.getLength(); i++) {
            Element priceElement = (Element) list.item(i);
            // Tariffs reuse Place fields. name holds tariffId, address holds tariffName, and
            // comment holds the description or "". timestamp holds the price after
            // toInternalPrice, and useCount holds the price type, defaulting to 0.
            PlaceList.Place place = prices.new Place();
            place.name = XmlReader.getRequiredAttribute(priceElement, "tariffId");
            place.address = XmlReader.getRequiredAttribute(priceElement, "tariffName");
            place.comment = XmlReader.getStringAttributeOrDefault(priceElement, "tariffDesc", "");
            place.timestamp = TaxiApp.toInternalPrice(XmlReader.getLongAttribute(priceElement, "price"));
            place.useCount = XmlReader.getIntAttributeOrDefault(priceElement, "tariffPriceType", 0);
            prices.places.add(place);
        }
    }
}
