/*
 * Walks the order flow screen by screen inside MainActivity: address search, entrance,
 * destination, comment and services, tariffs, time, the order form and registration. Helpers
 * either go through the search screen with typed text and list picks, or fill the session's
 * estimate directly and open a screen with Navigator. Each test then acts on views and waits for
 * the next fragment or a toast. Outcomes are read from the same Estimate object the screens write,
 * so helper state and screen changes show up in both directions.
 */
package com.braladex.taxiclient;

import static com.braladex.taxiclient.AppHost.screen;
import static com.braladex.taxiclient.AppHost.texts;
import static com.braladex.taxiclient.AppHost.view;
import static com.braladex.taxiclient.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.braladex.taxiclient.adapter.CityAutocompleteAdapter;
import com.braladex.taxiclient.adapter.DateChoiceAdapter;
import com.braladex.taxiclient.fragments.AddressFragment;
import com.braladex.taxiclient.fragments.CommentFragment;
import com.braladex.taxiclient.fragments.CurrentOrderFragment;
import com.braladex.taxiclient.fragments.EntranceFragment;
import com.braladex.taxiclient.fragments.OrderFragment;
import com.braladex.taxiclient.fragments.RegisterFragment;
import com.braladex.taxiclient.fragments.TariffChoiceFragment;
import com.braladex.taxiclient.fragments.TimeChoiceFragment;
import com.braladex.taxiclient.fragments.ToAddressFragment;
import com.braladex.taxiclient.model.RoutePoint;
import com.braladex.taxiclient.model.City;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.R;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.CustomTimePicker;
import com.braladex.taxiclient.utils.Navigator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Calendar;

/** The jobs of the order flow, through the screens as MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {

    /**
     * The full city id given to City. Lists and checks match against the shorter display name.
     */
    static final String KINEL = "Самарская обл., Кинель";

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    static void openAddressSearch() throws Exception {
        AppHost.connect();
        AppHost.start();
        Navigator.openFromAddress(null, true);
        waitFor(() -> screen() instanceof AddressFragment);
        // The first reply picks the first city.
        waitFor(() -> ((EditText) view(R.id.cityEditText)).getText().length() > 0);
        // Types a prefix and picks the matching city from the list, as a user would.
        type(R.id.cityEditText, "Кин");
        pick(R.id.bestAdressesListView, "Кинель");
    }

    /** Connects, starts the app and puts a pickup with an entrance (and the stops) into the estimate. */
    static Estimate estimate(String pickupCity, String... stops) throws Exception {
        AppHost.connect();
        AppHost.start();
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        estimate.fromAddress = address(pickupCity, "Мира", "10", "50.63100 53.22100");
        // Entrance "2" lets tests see whether a screen kept or changed it.
        estimate.fromAddress.entrance = "2";
        for (int i = 0; i < stops.length; i++)
            estimate.setToAddress(address(KINEL, "Мира", stops[i], stops[i].equals("10") ? "50.63100 53.22100" : "50.63300 53.22200"), i);
        // This is the session's own estimate, so later screen actions show up in it.
        return estimate;
    }

    static RoutePoint address(String cityId, String street, String house, String position) {
        RoutePoint address = new RoutePoint();
        address.city = new City(cityId);
        address.streetName = street;
        address.house = house;
        address.position = position;
        return address;
    }

    static void openOrder() {
        Navigator.openOrder(true);
        waitFor(() -> screen() instanceof OrderFragment);
    }

    static void pick(int listId, String text) {
        ListView list = view(listId);
        // Waits until the list has an adapter with a matching row, because search results arrive
        // asynchronously.
        waitFor(() -> list.getAdapter() != null && position(list, text) >= 0);
        // A null view is enough here, because performItemClick only passes it on to the item
        // listener.
        list.performItemClick(null, position(list, text), 0);
    }

    /**
     * Returns the first row whose label contains text, or -1 when none does.
     */
    static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label(list.getAdapter().getItem(i)).contains(text))
                return i;
        return -1;
    }

    static String label(Object item) {
        // Rows are either cities or route points; any other item type would fail the cast.
        return item instanceof City ? ((City) item).name : ((RoutePoint) item).getFullAddress();
    }

    static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    static void click(int id) {
        view(id).performClick();
    }

    @Test
    public void pickupBySearchOpensEntrance() throws Exception {
        openAddressSearch();
        assertTrue(view(R.id.addressEditText).isEnabled());
        type(R.id.addressEditText, "Мира 1");
        pick(R.id.bestAdressesListView, "Мира, 10");
        waitFor(() -> screen() instanceof EntranceFragment);
        assertEquals("Мира", TaxiApp.orderSession.getEstimate().fromAddress.streetName);
    }

    @Test
    public void pickupWithObjectNameSkipsEntrance() throws Exception {
        openAddressSearch();
        type(R.id.addressEditText, "Авто");
        pick(R.id.bestAdressesListView, "Автовокзал");
        waitFor(() -> screen() instanceof ToAddressFragment);
    }

    @Test
    public void imeDoneWithoutHouseOrOnUnknownCityIsRefused() throws Exception {
        openAddressSearch();
        type(R.id.addressEditText, "Мира");
        ListView list = view(R.id.bestAdressesListView);
        // The street must be listed before done is pressed. A street without a house number is
        // refused with a toast.
        waitFor(() -> list.getAdapter() != null && position(list, "Мира") >= 0);
        ((EditText) view(R.id.addressEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Введите номер дома", ShadowToast.getTextOfLatestToast());

        // An unknown city switches the list to city suggestions. Pressing done then gives a
        // not-found toast and stays on the search screen.
        type(R.id.cityEditText, "Москва");
        waitFor(() -> list.getAdapter() instanceof CityAutocompleteAdapter);
        ((EditText) view(R.id.cityEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Адрес не найден", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof AddressFragment);
    }

    @Test
    public void entranceStartsAtOneAndStoresTheRadioChoice() throws Exception {
        Estimate estimate = estimate(KINEL);
        // An empty entrance makes the screen start its field at "1".
        estimate.fromAddress.entrance = "";
        Navigator.openEntrance();
        waitFor(() -> screen() instanceof EntranceFragment);
        assertEquals("1", ((EditText) view(R.id.entranceEditText)).getText().toString());

        click(R.id.myHouseRadioButton);
        click(R.id.nextTextView);
        // The radio choices are stored as the codes "чд" (myHouseRadioButton) and "гл"
        // (mainEntranceRadioButton) instead of a number.
        assertEquals("чд", estimate.fromAddress.entrance);
        waitFor(() -> screen() instanceof ToAddressFragment);

        Navigator.openEntrance();
        waitFor(() -> screen() instanceof EntranceFragment);
        click(R.id.mainEntranceRadioButton);
        click(R.id.nextTextView);
        assertEquals("гл", estimate.fromAddress.entrance);
    }

    @Test
    public void emptiedEntranceIsRefused() throws Exception {
        Estimate estimate = estimate(KINEL);
        Navigator.openEntrance();
        waitFor(() -> screen() instanceof EntranceFragment);
        // Clearing the field and pressing next is refused, and the estimate keeps the "2" set by
        // estimate().
        type(R.id.entranceEditText, "");
        click(R.id.nextTextView);
        assertEquals("Укажите подъезд", ShadowToast.getTextOfLatestToast());
        assertEquals("2", estimate.fromAddress.entrance);
    }

    @Test
    public void destinationSearchStaysInPickupCity() throws Exception {
        Estimate estimate = estimate(KINEL);
        Navigator.openToAddress(0);
        waitFor(() -> screen() instanceof ToAddressFragment);
        // The destination search starts in the pickup city.
        assertEquals("Кинель", ((EditText) view(R.id.cityEditText)).getText().toString());

        type(R.id.cityEditText, "Отр");
        ListView list = view(R.id.bestAdressesListView);
        waitFor(() -> list.getAdapter() instanceof CityAutocompleteAdapter);
        // A prefix of another city finds nothing, so the search stays in the pickup's city.
        assertEquals(0, list.getAdapter().getCount());

        type(R.id.cityEditText, "Ки");
        pick(R.id.bestAdressesListView, "Кинель");
        type(R.id.addressEditText, "Мира 14");
        pick(R.id.bestAdressesListView, "Мира, 14");
        waitFor(() -> screen() instanceof OrderFragment);
        // The chosen address becomes stop 0.
        assertEquals("14", estimate.toAddresses.get(0).house);
    }

    @Test
    public void commentAndServicesShowInTheOrder() throws Exception {
        // With the setting on, the order screen is expected to load two services.
        TaxiApp.getSettings().additionalServicesEnabled = true;
        Estimate estimate = estimate(KINEL, "14");
        openOrder();
        waitFor(() -> TaxiApp.orderSession.getAdditionalServices().size() == 2);
        Navigator.openComment();
        waitFor(() -> screen() instanceof CommentFragment);
        ListView services = view(R.id.addServicesListView);
        assertEquals(2, services.getAdapter().getCount());
        View row = services.getAdapter().getView(1, null, services);
        // Ticks the second service, whose amount is then stored under key 2 in serviceAmounts.
        row.findViewById(R.id.enableCheckbox).performClick();
        type(R.id.commentEditText, "Позвонить");
        click(R.id.nextTextView);

        waitFor(() -> screen() instanceof OrderFragment);
        assertEquals(Integer.valueOf(1), estimate.serviceAmounts.get(2));
        // The order form shows the service name and the comment joined by ", ".
        assertTrue(texts().contains("Перевозка животного, Позвонить|"));
    }

    /** Opens the tariff choice once the order screen has the prices. */
    static Estimate openTariffChoice() throws Exception {
        Estimate estimate = estimate(KINEL, "14");
        openOrder();
        // The chooser needs the prices the order form fetches, so the wait comes before opening
        // it.
        waitFor(() -> estimate.tariffs != null);
        Navigator.openChoiceTariff();
        waitFor(() -> screen() instanceof TariffChoiceFragment);
        return estimate;
    }

    @Test
    public void tariffsFromThePriceAreChosenOnBack() throws Exception {
        Estimate estimate = openTariffChoice();
        ListView list = view(R.id.tariffListView);
        assertEquals(2, list.getAdapter().getCount());
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.useTariffCheckBox)).performClick();
        // After the second row is ticked, going back stores the choice as "1" and returns to the
        // order form.
        AppHost.controller.get().onBackPressed();
        waitFor(() -> screen() instanceof OrderFragment);
        assertEquals("1", estimate.selectedTariffs);
    }

    @Test
    public void emptyTariffChoiceWithoutMapFollowIsRefused() throws Exception {
        // With mapFollow off, leaving the chooser with no tariff ticked is refused.
        TaxiApp.getSettings().mapFollow = false;
        openTariffChoice();
        ListView list = view(R.id.tariffListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.useTariffCheckBox);
            // Only ticked boxes are clicked, so every box ends unticked whatever its starting
            // state.
            if (box.isChecked())
                box.performClick();
        }
        AppHost.controller.get().onBackPressed();
        assertEquals("Вебирите тариф", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof TariffChoiceFragment);
    }

    @Test
    public void pastTimeBecomesNowAndOkStoresIt() throws Exception {
        Estimate estimate = estimate(KINEL, "14");
        Navigator.openChoiceReqTime();
        waitFor(() -> screen() instanceof TimeChoiceFragment);
        DateChoiceAdapter dates = (DateChoiceAdapter) ((Spinner) view(R.id.dateSpinner)).getAdapter();
        // Three dates are offered: today and the next two days.
        assertEquals(3, dates.getCount());
        for (int i = 0; i < 3; i++) {
            LocalDate day = LocalDate.now().plusDays(i);
            Calendar offered = dates.getDate(i);
            // Calendar months count from 0, hence the +1 for LocalDate.
            assertEquals(day, LocalDate.of(offered.get(Calendar.YEAR), offered.get(Calendar.MONTH) + 1, offered.get(Calendar.DAY_OF_MONTH)));
        }

        long before = System.currentTimeMillis();
        CustomTimePicker picker = view(R.id.customTimePicker);
        // Midnight today lies in the past, so OK replaces it with now.
        picker.setCurrentHour(0);
        picker.setCurrentMinute(0);
        click(R.id.okTextView);
        long chosen = estimate.requestedTime;
        // The stored time must be a whole multiple of five minutes, from one minute before the
        // start to five minutes after it. For example, a start at 12:03:20 allows 12:05:00.
        assertTrue(chosen >= before - 60000 && chosen <= before + 5 * 60000);
        assertEquals(0, chosen % (5 * 60000));

        waitFor(() -> screen() instanceof OrderFragment);
        assertTrue(texts().contains(estimate.getFormattedTime()));
    }

    @Test
    public void orderFormShowsPriceAndAsksAgainAfterDeletingAStop() throws Exception {
        // Stops 14 and 10 send the route out to 14 and back to the pickup's own point.
        Estimate estimate = estimate(KINEL, "14", "10");
        estimate.selectedTariffs = "1";
        openOrder();
        waitFor(() -> estimate.tariffs != null);
        // Эконом: 90 roubles and 15 a km, over the route there and back (two legs of 0.17 km).
        waitFor(() -> texts().contains("|95р. 20к.|"));

        LinearLayout rows = view(R.id.orderDetailLayout);
        // Row 0 is the pickup and rows 1 and up are the stops; only the last stop row shows the
        // add button.
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.addBtn).getVisibility());
        // Deleting stop 14 leaves only stop 10, which lies on the pickup. The repriced route has
        // no length and costs just the 90 base.
        rows.getChildAt(1).findViewById(R.id.deleteBtn).performClick();
        assertEquals(1, estimate.toAddresses.size());
        // Deleting a stop drops the old prices at once; the new ones arrive with the next reply.
        assertEquals(null, estimate.tariffs);
        waitFor(() -> estimate.tariffs != null);
        assertTrue(texts().contains("|90р.|"));

        // The add button, now on the only stop, opens the destination search.
        rows.getChildAt(1).findViewById(R.id.addBtn).performClick();
        waitFor(() -> screen() instanceof ToAddressFragment);
    }

    @Test
    public void addButtonHidesAtFourStops() throws Exception {
        // With four stops, no stop row offers to add another.
        estimate(KINEL, "14", "10", "14", "10");
        openOrder();
        LinearLayout rows = view(R.id.orderDetailLayout);
        for (int i = 1; i <= 4; i++)
            assertEquals(View.GONE, rows.getChildAt(i).findViewById(R.id.addBtn).getVisibility());
    }

    @Test
    public void priceErrorLeavesThePriceToTheDispatcher() throws Exception {
        // Pricing fails for this pickup city, so the price is left to the dispatcher.
        estimate("Оренбургская обл., Бузулук", "14");
        openOrder();
        waitFor(() -> texts().contains("Стоимость заказа будет рассчитана диспетчером после подтверждения заказа"));
    }

    @Test
    public void sendOpensRegistrationOrTheCurrentOrder() throws Exception {
        estimate(KINEL, "14");
        openOrder();
        // Unregistered, the send button opens registration.
        click(R.id.nextTextView);
        waitFor(() -> screen() instanceof RegisterFragment);

        AppHost.register();
        // Registering returns to the order form, where the same send button now places the order.
        waitFor(() -> screen() instanceof OrderFragment);
        click(R.id.nextTextView);
        waitFor(() -> screen() instanceof CurrentOrderFragment && TaxiApp.orderSession.getCurrentOrder() != null);
        assertEquals("Мира", TaxiApp.orderSession.getCurrentOrder().routeStart.streetName);
    }

    @Test
    public void registrationSendsThePhoneAndStoresTheUid() throws Exception {
        estimate(KINEL, "14");
        Navigator.openRegister(false);
        waitFor(() -> screen() instanceof RegisterFragment);
        assertEquals(View.GONE, view(R.id.codeEditText).getVisibility());
        // Typed without the leading 8; smsCode is keyed by the full eleven-digit number.
        type(R.id.phoneEditText, "9270000000");
        // Returns the code sent for that number while the click runs.
        String code = AppHost.smsCode("89270000000", () -> click(R.id.sendCodeTextView));
        waitFor(() -> view(R.id.codeEditText).getVisibility() == View.VISIBLE);

        // Chooses a code that is sure to differ from the real one.
        type(R.id.codeEditText, code.equals("0000") ? "0001" : "0000");
        click(R.id.nextTextView);
        waitFor(() -> "Неверный код подтверждения".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TaxiApp.orderSession.isLoggedIn());

        // Asks for a fresh code, which the correct entry below then uses.
        code = AppHost.smsCode("89270000000", () -> click(R.id.sendCodeTextView));
        type(R.id.codeEditText, code);
        click(R.id.nextTextView);
        waitFor(() -> screen() instanceof OrderFragment);
        // 36 characters is the length of a UUID in its canonical text form.
        assertEquals(36, TaxiApp.config.getUid().length());
    }
}
