/*
 * Builds a TariffList from the price elements of a getPrice result, one Tariff per element.
 */
package com.braladex.taxiclient.network;

import com.braladex.taxiclient.model.TariffList;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
Результат команды getPrice
 */
public class PricesResponse extends CommandResponse {
    public TariffList prices;

    @Override
    void parseBody(Element body) throws Exception {
        // A new list is created for every parse, so tariffs from an earlier response are not kept.
        prices = new TariffList();

        // The prices container is fetched with requiredElement, unlike the list responses, which
        // accept a missing container through findElement and a null check.
        Element pricesElement = XmlReader.requiredElement(body, "prices");

        // getElementsByTagName returns every descendant named price in document order, not only
        // direct children.
        NodeList list = pricesElement.getElementsByTagName("price");
        for (int i = 0; i < list.getLength(); i++) {
            Element priceElement = (Element) list.item(i);
            // The description defaults to "", the price is kept after toInternalPrice, and the price
            // type defaults to 0.
            TariffList.Tariff tariff = prices.new Tariff();
            tariff.id = XmlReader.getRequiredAttribute(priceElement, "tariffId");
            tariff.name = XmlReader.getRequiredAttribute(priceElement, "tariffName");
            tariff.description = XmlReader.getStringAttributeOrDefault(priceElement, "tariffDesc", "");
            tariff.price = TaxiApp.toInternalPrice(XmlReader.getLongAttribute(priceElement, "price"));
            tariff.priceType = XmlReader.getIntAttributeOrDefault(priceElement, "tariffPriceType", 0);
            prices.items.add(tariff);
        }
    }
}
