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
 * State of the order being prepared: fromAddress, toAddresses, tariffs with their selection,
 * requestedTime and serviceAmounts.
 */
public class Estimate implements Serializable
{
    public RoutePoint fromAddress;
    public TariffList tariffs;
    public String selectedTariffs = "";
    public long requestedTime;
    public String comment = "";
    public ArrayList<RoutePoint> toAddresses = new ArrayList<RoutePoint>();
    public HashMap<Integer, Integer> serviceAmounts = new HashMap<Integer, Integer>();

    public Estimate()
    {

    }

    /**
     * fromAddress and toAddresses come from copies of routeStart and stops. tariffId becomes the
     * selection and the comment is kept. requestedTime 0 means no time is set.
     */
    public Estimate(Order order)
    {
        requestedTime = 0;
        selectedTariffs = order.tariffId;
        comment = order.comment;
        fromAddress = order.routeStart.copy();

        for (RoutePoint a : order.stops)
        {
            toAddresses.add(a.copy());
        }

        for (Order.AdditionalService s : order.additionalServices)
        {
            serviceAmounts.put(s.serviceId, s.count);
        }
    }

    /**
     * fromAddress needs a house number, and every entry in toAddresses needs one unless
     * destinationRequired is off. canOrder must also hold.
     */
    public boolean isValid()
    {
        return fromAddress != null
                && fromAddress.hasHouseNumber()
                && (hasCompleteToAddresses() || !TaxiApp.getSettings().destinationRequired)
                && canOrder();
    }

    /**
     * Price of the only selected tariff. Returns 0 when there are no tariffs or when several
     * are selected.
     */
    public long getSinglePrice()
    {
        long singlePrice = 0;
        if (hasTariffs())
        {
            ArrayList<TariffList.Tariff> selection = getSelectedTariffs();
            if (selection.size() == 1) singlePrice = selection.get(0).price;
        }
        return singlePrice;
    }

    public void selectTariffs(List<String> names)
    {
        if (hasTariffs())
        {
            HashSet<String> currentSet = new HashSet<String>();

            // Selecting every tariff is stored as "".
            if (names.size() == tariffs.items.size()) {
                selectedTariffs = "";
            } else {
                for (TariffList.Tariff tariff : tariffs.items)
                {
                    currentSet.add(tariff.id);
                }
                selectedTariffs = TextUtils.join(";", names);
            }

            String[] disabledTariffs = TaxiApp.config.getDisabledTariffs();

            for (String x: disabledTariffs)
            {
                currentSet.add(x);
            }

            for (String x : names)
            {
                currentSet.remove(x);
            }

            TaxiApp.config.setDisabledTariffs(new ArrayList<String>(currentSet));
        }
    }

    /**
     * tariffs must be non-null. Ids that match no tariff are dropped, and the result is sorted by
     * ascending price.
     */
    public ArrayList<TariffList.Tariff> getSelectedTariffs()
    {
        ArrayList<TariffList.Tariff> list = new ArrayList<TariffList.Tariff>();

        if (!TextUtils.isEmpty(selectedTariffs))
        {
            String tariffIds[] = selectedTariffs.split(";");

            for (String tariffId : tariffIds) {
                for (TariffList.Tariff tariff : tariffs.items) {
                    if (TextUtils.equals(tariffId, tariff.id)) {
                        list.add(tariff);
                    }
                }
            }
        }
        else
        {
            for (TariffList.Tariff tariff : tariffs.items) {
                list.add(tariff);
            }
        }

        Collections.sort(list, new Comparator<TariffList.Tariff>() {
            @Override
            public int compare(TariffList.Tariff lhs, TariffList.Tariff rhs) {
                return compareByPrice(lhs, rhs);
            }

            public int compareByPrice(TariffList.Tariff lhs, TariffList.Tariff rhs) {
                return (Long.valueOf(lhs.price)).compareTo(rhs.price);
            }
        });
        return list;
    }

    /**
     * Returns "" without tariffs, "Любой" for an empty selection, a count for several, and
     * otherwise the name of the single match.
     */
    public String describeTariffs()
    {
        if (!hasTariffs()) return "";

        if (TextUtils.isEmpty(selectedTariffs)) return "Любой";
        ArrayList<TariffList.Tariff> list = getSelectedTariffs();
        if (list.size() > 1)
        {
            return String.format("выбрано %d %s", list.size(),
                    PluralUtils.selectPluralForm(list.size(), "тариф", "тарифа", "тарифов"));
        }
        return list.size() == 1 ? list.get(0).name : "";
    }

    public boolean hasTariffs() { return tariffs != null && tariffs.items.size() > 0; }

    public String getFormattedTime()
    {
        if (fromAddress == null) return "";
        if (fromAddress.city == null) return "";

        return DateUtils.formatTime(getTimeWithOffset(), fromAddress.city.timeZoneOffset);
    }

    /**
     * Returns false for a null or empty list, or if any entry is null or lacks a house number.
     */
    public boolean hasCompleteToAddresses()
    {
        if (toAddresses != null && toAddresses.size() != 0)
        {
            for (RoutePoint a : toAddresses)
            {
                if (a == null || !a.hasHouseNumber()) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * fromAddress must be non-null here.
     */
    public boolean canOrder()
    {
        return fromAddress.hasObjectName() || !TextUtils.isEmpty(fromAddress.entrance);
    }

    /**
     * Keeps only selected names that are still in tariffs, then removes names disabled in the
     * config. Whenever the set ends up empty, every tariff is selected.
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
            for (TariffList.Tariff tariff : tariffs.items)
            {
                for (String x : old)
                {
                    if (TextUtils.equals(x, tariff.id))
                    {
                        currentSet.add(x);
                        break;
                    }
                }
            }
            if (currentSet.size() == 0)
            {
                // если ничего не выбрано, выбираем любой тариф
                for (TariffList.Tariff tariff : tariffs.items)
                {
                    currentSet.add(tariff.id);
                }
            }

            String[] disabledTariffs = TaxiApp.config.getDisabledTariffs();

            for (String x : disabledTariffs)
            {
                currentSet.remove(x);
            }

            if (currentSet.size() == 0)
            {
                // если сняли выбор со всех тарифов, выбираем любой тариф
                for (TariffList.Tariff tariff : tariffs.items)
                {
                    currentSet.add(tariff.id);
                }
            }

            // With mapFollow, the whole set is stored, or "" when it covers every tariff.
            // Otherwise only one name is kept: the last one in tariffs order that is in the set.
            if (TaxiApp.getSettings().mapFollow)
            {
                if (currentSet.size() == tariffs.items.size())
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
                for (TariffList.Tariff tariff : tariffs.items) {
                    if (currentSet.contains(tariff.id))
                        selectedTariffs = tariff.id;
                }
            }
        }
    }

    /**
     * Pads with empty addresses so pos may lie past the end. For example, size 1 and pos 3 adds
     * three, then sets index 3.
     */
    public void setToAddress(RoutePoint address, int pos)
    {
        while (toAddresses.size() <= pos) {
            toAddresses.add(new RoutePoint());
        }
        toAddresses.set(pos, address);
    }

    /**
     * An out-of-range or null entry gives a new empty address, never null.
     */
    public RoutePoint getToAddress(int pos)
    {
        RoutePoint addr = null;
        if (pos < toAddresses.size()) addr = toAddresses.get(pos);
        if (addr == null) return new RoutePoint();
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

        return PluralUtils.joinNonEmpty(TextUtils.join(", ", names), comment, ", ");
    }


    /**
     * Example: a device offset of 10800000 and a city timeZoneOffset of 25200000 move t back by
     * 14400000 ms. fromAddress.city must be set whenever requestedTime is non-zero.
     */
    public long getTimeWithOffset()
    {
        long t = requestedTime;
        if (t != 0)
        {
            // шкала на главном экране это время относительно приложения, но на клиенте нам нужно относительно клиента
            // поэтому добавляем часовой пояс, если клиент в другом городе
            TimeZone timeZone = TimeZone.getDefault();
            int offset = timeZone.getOffset(t);
            t = t + (offset - fromAddress.city.timeZoneOffset);
        }
        return t;
    }
}
