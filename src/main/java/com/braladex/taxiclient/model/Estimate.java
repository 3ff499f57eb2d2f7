package com.braladex.taxiclient.model;

import android.text.TextUtils;

import com.braladex.util.PluralUtils;
import com.braladex.taxiclient.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * State of the order being prepared: priceResult, services, tariffs with their selection,
 * timestamp and serviceAmounts.
 */
public class Estimate implements Serializable
{
    public Address2 priceResult;
    public PlaceList tariffs;
    public String selectedTariffs = "";
    public long timestamp;
    public String emptyLabel = "";
    public ArrayList<Address2> services = new ArrayList<Address2>();
    public HashMap<Integer, Integer> serviceAmounts = new HashMap<Integer, Integer>();

    public Estimate()
    {

    }

    /**
     * priceResult and services come from copies of routeStart and stops. tariffId becomes the
     * selection and comment becomes emptyLabel. timestamp 0 means no time is set.
     */
    public Estimate(Order order)
    {
        timestamp = 0;
        selectedTariffs = order.tariffId;
        emptyLabel = order.comment;
        priceResult = order.routeStart.copy();

        for (Address2 a : order.stops)
        {
            services.add(a.copy());
        }

        for (Order.AdditionalService s : order.additionalServices)
        {
            serviceAmounts.put(s.serviceId, s.count);
        }
    }

    /**
     * priceResult needs a house number, and every entry in services needs one unless autoLocation
     * is off. canOrder must also hold.
     */
    public boolean isValid()
    {
        return priceResult != null
                && priceResult.hasHouseNumber()
                && (hasAllServices() || !TaxiApp.getSettings().autoLocation)
                && canOrder();
    }

    /**
     * Timestamp of the only selected tariff. Returns 0 when there are no tariffs or when several
     * are selected.
     */
    public long getSingleAmount()
    {
        long singleAmount = 0;
        if (hasTariffs())
        {
            ArrayList<PlaceList.Place> selection = getSelectedTariffs();
            if (selection.size() == 1) singleAmount = selection.get(0).timestamp;
        }
        return singleAmount;
    }

    public void selectTariffs(List<String> names)
    {
        if (hasTariffs())
        {
            HashSet<String> currentSet = new HashSet<String>();

            // Selecting every tariff is stored as "".
            if (names.size() == tariffs.places.size()) {
                selectedTariffs = "";
            } else {
                for (PlaceList.Place pl : tariffs.places)
                {
                    currentSet.add(pl.name);
                }
                selectedTariffs = TextUtils.join(";", names);
            }

            String[] disabledTariffs = TaxiApp.session.getDisabledTariffs();

            for (String x: disabledTariffs)
            {
                currentSet.add(x);
            }

            for (String x : names)
            {
                currentSet.remove(x);
            }

            TaxiApp.session.setDisabledTariffs(new ArrayList<String>(currentSet));
        }
    }

    /**
     * tariffs must be non-null. Names that match no place are dropped, and the result is sorted by
     * ascending timestamp.
     */
    public ArrayList<PlaceList.Place> getSelectedTariffs()
    {
        ArrayList<PlaceList.Place> list = new ArrayList<PlaceList.Place>();

        if (!TextUtils.isEmpty(selectedTariffs))
        {
            String transmitClasses[] = selectedTariffs.split(";");

            for (String className : transmitClasses) {
                for (PlaceList.Place transmit : tariffs.places) {
                    if (TextUtils.equals(className, transmit.name)) {
                        list.add(transmit);
                    }
                }
            }
        }
        else
        {
            for (PlaceList.Place transmit : tariffs.places) {
                list.add(transmit);
            }
        }

        Collections.sort(list, new Comparator<PlaceList.Place>() {
            @Override
            public int compare(PlaceList.Place lhs, PlaceList.Place rhs) {
                return compareByTimestamp(lhs, rhs);
            }

            public int compareByTimestamp(PlaceList.Place lhs, PlaceList.Place rhs) {
                return (Long.valueOf(lhs.timestamp)).compareTo(rhs.timestamp);
            }
        });
        return list;
    }

    /**
     * Returns "" without tariffs, "Любой" for an empty selection, a count for several, and
     * otherwise the address of the single match.
     */
    public String describeTariffs()
    {
        if (!hasTariffs()) return "";

        if (TextUtils.isEmpty(selectedTariffs)) return "Любой";
        ArrayList<PlaceList.Place> list = getSelectedTariffs();
        if (list.size() > 1)
        {
            return String.format("выбрано %d %s", list.size(),
                    PluralUtils.selectPluralForm(list.size(), "тариф", "тарифа", "тарифов"));
        }
        return list.size() == 1 ? list.get(0).address : "";
    }

    public boolean hasTariffs() { return tariffs != null && tariffs.places.size() > 0; }

    public String getFormattedPrice()
    {
        if (priceResult == null) return "";
        if (priceResult.city == null) return "";

        return DateUtils.formatTime(getTimeWithOffset(), priceResult.city.timeZoneOffset);
    }

    /**
     * Returns false for a null or empty list, or if any entry is null or lacks a house number.
     */
    public boolean hasAllServices()
    {
        if (services != null && services.size() != 0)
        {
            for (Address2 a : services)
            {
                if (a == null || !a.hasHouseNumber()) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * priceResult must be non-null here.
     */
    public boolean canOrder()
    {
        return priceResult.hasObjectName() || !TextUtils.isEmpty(priceResult.entrance);
    }

    /**
     * Keeps only selected names that are still in tariffs, then removes names disabled in the
     * session. Whenever the set ends up empty, every tariff is selected.
     */
    public void normalizeSelection()
    {
        if (!hasTariffs())
        {
            selectedTariffs = "";
        }
        else
        {
            HashSet<String> currentSet = new HashSet<String>();

            String[] old = selectedTariffs.split(";");
            for (PlaceList.Place pl : tariffs.places)
            {
                for (String x : old)
                {
                    if (TextUtils.equals(x, pl.name))
                    {
                        currentSet.add(x);
                        break;
                    }
                }
            }
            if (currentSet.size() == 0)
            {
                // если ничего не выбрано, выбираем любой тариф
                for (PlaceList.Place pl : tariffs.places)
                {
                    currentSet.add(pl.name);
                }
            }

            String[] disabledTariffs = TaxiApp.session.getDisabledTariffs();

            for (String x : disabledTariffs)
            {
                currentSet.remove(x);
            }

            if (currentSet.size() == 0)
            {
                // если сняли выбор со всех тарифов, выбираем любой тариф
                for (PlaceList.Place pl : tariffs.places)
                {
                    currentSet.add(pl.name);
                }
            }

            // With mapFollow, the whole set is stored, or "" when it covers every tariff.
            // Otherwise only one name is kept: the last one in tariffs order that is in the set.
            if (TaxiApp.getSettings().mapFollow)
            {
                if (currentSet.size() == tariffs.places.size())
                {
                    selectedTariffs = "";
                }
                else
                {
                    selectedTariffs = TextUtils.join(";", currentSet);
                }
            }
            else
            {
                for (PlaceList.Place pl : tariffs.places) {
                    if (currentSet.contains(pl.name))
                        selectedTariffs = pl.name;
                }
            }
        }
    }

    /**
     * Pads with empty addresses so pos may lie past the end. For example, size 1 and pos 3 adds
     * three, then sets index 3.
     */
    public void setService(Address2 address, int pos)
    {
        while (services.size() <= pos) {
            services.add(new Address2());
        }
        services.set(pos, address);
    }

    /**
     * An out-of-range or null entry gives a new empty address, never null.
     */
    public Address2 getService(int pos)
    {
        Address2 addr = null;
        if (pos < services.size()) addr = services.get(pos);
        if (addr == null) return new Address2();
        return addr.copy();
    }

    public CharSequence formatServices(ArrayList<AdditionalService> services)
    {
        ArrayList<String> names = new ArrayList<String>();

        for (AdditionalService a : services)
        {
            // A service counts as chosen when its id has any entry in serviceAmounts, whatever the
            // amount.
            if (serviceAmounts.containsKey(a.id))
            {
                names.add(a.name);
            }
        }

        return PluralUtils.joinNonEmpty(TextUtils.join(", ", names), emptyLabel, ", ");
    }


    /**
     * Example: a device offset of 10800000 and a city timeZoneOffset of 25200000 move t back by
     * 14400000 ms. priceResult.city must be set whenever timestamp is non-zero.
     */
    public long getTimeWithOffset()
    {
        long t = timestamp;
        if (t != 0)
        {
            // шкала на главном экране это время относительно приложения, но на клиенте нам нужно относительно клиента
            // поэтому добавляем часовой пояс, если клиент в другом городе
            TimeZone timeZone = TimeZone.getDefault();
            int offset = timeZone.getOffset(t);
            t = t + (offset - priceResult.city.timeZoneOffset);
        }
        return t;
    }
}
