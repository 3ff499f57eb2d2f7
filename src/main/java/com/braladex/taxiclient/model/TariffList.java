/*
 * Serializable list of tariffs. Because Tariff is an inner class, each one is created through a
 * list, as list.new Tariff(). items starts empty.
 */
package com.braladex.taxiclient.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TariffList implements Serializable {

    public ArrayList<Tariff> items = new ArrayList<>();

    /**
     * Tariff is an inner class, so each instance holds and serializes its enclosing TariffList.
     */
    public class Tariff implements Serializable {
        public String id;
        public String name;
        public String description;
        public long price;
        public int priceType;
    }

}
