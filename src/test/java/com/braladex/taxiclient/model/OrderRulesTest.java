/*
 * Exercises the model rules behind ordering: when an Estimate is complete, how its tariff choice
 * is stored as a semicolon-separated id string and normalized against the tariffs it has, how a
 * RoutePoint formats itself and how Order renders its price. The tests change shared state through
 * TaxiApp.orderSession and TaxiApp.getSettings(), so tearDown resets TaxiApp after each one to
 * keep settings such as destinationRequired and mapFollow from leaking into the next test.
 */
package com.braladex.taxiclient.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules that the order flow rests on: Estimate, RoutePoint and Order. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    @After
    public void tearDown() {
        TaxiApp.reset();
    }

    static RoutePoint address(String street, String house) {
        RoutePoint address = new RoutePoint();
        address.city = new City("Самарская обл., Кинель");
        address.streetName = street;
        address.house = house;
        return address;
    }

    /**
     * Fills the session's own Estimate rather than a new one. It gives that Estimate bare tariffs
     * that carry only ids. Tariff is an inner class of TariffList, hence the outer-instance
     * creation.
     */
    static Estimate withTariffs(String... ids) {
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        estimate.tariffs = new TariffList();
        for (String id : ids) {
            TariffList.Tariff tariff = estimate.tariffs.new Tariff();
            tariff.id = id;
            estimate.tariffs.items.add(tariff);
        }
        return estimate;
    }

    @Test
    public void estimateIsValidWithHousedPickupEntranceAndStops() {
        Estimate estimate = new Estimate();
        assertFalse(estimate.isValid());
        // A pickup with an entrance but an empty house is still not enough.
        estimate.fromAddress = address("Мира", "");
        estimate.fromAddress.entrance = "1";
        assertFalse(estimate.isValid());
        estimate.fromAddress.house = "10";
        // Program sets destinationRequired, so a stop is needed.
        assertFalse(estimate.isValid());
        estimate.toAddresses.add(address("Мира", "14"));
        assertTrue(estimate.isValid());

        // Dropping the entrance makes the pickup invalid again until it names an object, so an
        // objectName makes up for the missing entrance.
        estimate.fromAddress.entrance = "";
        assertFalse(estimate.isValid());
        estimate.fromAddress.objectName = "Вокзал";
        assertTrue(estimate.isValid());

        // With destinationRequired turned off, an empty stop list is accepted.
        TaxiApp.getSettings().destinationRequired = false;
        estimate.toAddresses.clear();
        assertTrue(estimate.isValid());
    }

    @Test
    public void hasAllServicesNeedsAHouseInEveryStop() {
        Estimate estimate = new Estimate();
        // With no stops at all the check fails.
        assertFalse(estimate.hasCompleteToAddresses());
        estimate.toAddresses.add(address("Мира", "14"));
        assertTrue(estimate.hasCompleteToAddresses());
        // With one stop in the list, setToAddress at index 1 adds a second one, which the set(1,
        // null) below relies on; that stop has no house, so the set becomes incomplete.
        estimate.setToAddress(address("Мира", ""), 1);
        assertFalse(estimate.hasCompleteToAddresses());
        // A null stop counts as incomplete too.
        estimate.toAddresses.set(1, null);
        assertFalse(estimate.hasCompleteToAddresses());
    }

    @Test
    public void tariffChoiceSurvivesTheNextPrice() {
        Estimate estimate = withTariffs("1", "2", "3");
        estimate.selectTariffs(Arrays.asList("1", "3"));
        assertEquals("1;3", estimate.selectedTariffs);
        estimate.normalizeSelection();
        assertEquals("1;3", estimate.selectedTariffs);

        // Choosing every tariff is stored as the empty string, which getSelectedTariffs reads as
        // all tariffs, as the next test shows.
        estimate.selectTariffs(Arrays.asList("1", "2", "3"));
        assertEquals("", estimate.selectedTariffs);
        estimate.normalizeSelection();
        assertEquals("", estimate.selectedTariffs);
    }

    @Test
    public void anEstimateListsItsOwnSelectedTariffs() {
        Estimate current = withTariffs("1", "2");
        Estimate other = new Estimate();
        other.tariffs = current.tariffs;
        other.selectedTariffs = "2";
        // The id "2" resolves against the shared list to its second item; current's own selection
        // plays no part.
        assertEquals(Arrays.asList(current.tariffs.items.get(1)), other.getSelectedTariffs());
        // The assertion after this shows that other reads its own empty selection as all items,
        // whatever current holds.
        current.selectedTariffs = "1";
        other.selectedTariffs = "";
        assertEquals(current.tariffs.items, other.getSelectedTariffs());
    }

    @Test
    public void normalizeSelectionDropsUnknownTariffsAndKeepsOneWithoutMapFollow() {
        Estimate estimate = withTariffs("1", "2");
        // Unknown id 9 is dropped, and "2" is kept; when nothing known is left, the selection
        // becomes "", all tariffs.
        estimate.selectedTariffs = "9;2";
        estimate.normalizeSelection();
        assertEquals("2", estimate.selectedTariffs);
        estimate.selectedTariffs = "9";
        estimate.normalizeSelection();
        assertEquals("", estimate.selectedTariffs);

        // With mapFollow off, an empty selection is narrowed to a single tariff, "2" here; with no
        // tariff list at all it becomes "" again.
        TaxiApp.getSettings().mapFollow = false;
        estimate.normalizeSelection();
        assertEquals("2", estimate.selectedTariffs);
        estimate.tariffs = null;
        estimate.normalizeSelection();
        assertEquals("", estimate.selectedTariffs);
    }

    @Test
    public void addressFormattingAndHouseNumber() {
        RoutePoint address = address("Мира", "5");
        // The city part is what follows the last comma of the city id. Once the session's fromCity
        // equals that city, the prefix is left out.
        assertEquals("Кинель, Мира, 5", address.getFullAddress());
        TaxiApp.orderSession.fromCity = address.city.id;
        assertEquals("Мира, 5", address.getFullAddress());
        // A digit houseLetter is joined with a slash (5/2), while a letter is joined directly
        // (5а). An objectName puts the street address in parentheses, and getAddressFrom leaves
        // the object name out.
        address.houseLetter = "2";
        assertEquals("Мира, 5/2", address.getFullAddress());
        address.houseLetter = "а";
        address.objectName = "Рынок";
        assertEquals("Рынок (Мира, 5а)", address.getFullAddress());
        assertEquals("Мира, 5а", address.getAddressFrom(address.city.id));

        assertTrue(address.hasHouseNumber());
        // House "0" still counts as a number, but with mapFollow off the same address no longer
        // has one.
        address.house = "0";
        assertTrue(address.hasHouseNumber());
        TaxiApp.getSettings().mapFollow = false;
        assertFalse(address.hasHouseNumber());
    }

    @Test
    public void priceTextForOnePriceARangeAndNoPrice() {
        // Prices are in kopecks: "15000" is 150 roubles. tariffPriceType 2 adds the taximeter
        // note.
        Order order = new Order();
        order.price = "15000";
        assertEquals("150 рублей", order.getPriceText());
        order.tariffPriceType = 2;
        assertEquals("150 рублей (по таксометру)", order.getPriceText());
        // Two semicolon-separated values make a range, and 25050 kopecks shows as 250 roubles and
        // 50 kopecks. A lower bound of 0 is left out, which leaves the leading space.
        order.price = "10000;25050";
        assertEquals("от 100 руб. до 250 руб.  50 коп.", order.getPriceText());
        order.price = "0;30000";
        assertEquals(" до 300 руб.", order.getPriceText());
        // An empty pair or an empty string gives the "price is being clarified" text.
        order.price = ";";
        assertEquals("Стоимость уточняется", order.getPriceText());
        order.price = "";
        assertEquals("Стоимость уточняется", order.getPriceText());
    }
}
