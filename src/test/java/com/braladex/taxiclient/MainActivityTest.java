/*
 * Starts MainActivity under Robolectric and checks its first screen and drawer. It then checks
 * that a recreated activity keeps the screen it had instead of obeying its launch intent again.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.adapter.NavigationAdapter;
import com.braladex.taxiclient.fragments.AboutFragment;
import com.braladex.taxiclient.fragments.CommentFragment;
import com.braladex.taxiclient.fragments.MapFragment;
import com.braladex.taxiclient.model.AppConfig;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.utils.Navigator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void startShowsPickupMapAndDrawerMenu() {
        MainActivity activity = AppHost.start().get();

        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(AppResources.ViewIds.fragment_container) instanceof MapFragment);
        assertEquals("Новый заказ", activity.getSupportActionBar().getTitle().toString());
        // The manifest does not make the app debuggable.
        assertFalse(AppConfig.isDebuggable());

        ListView list = (ListView) activity.findViewById(AppResources.ViewIds.navigation_list);
        NavigationAdapter adapter = (NavigationAdapter) list.getAdapter();
        // Zeros stand for drawer rows without a navigation item, which the loop reads as 0. Before
        // any order exists there is no current-order row.
        int[] rows = {AppResources.StringIds.nav_menu_new_order, 0, AppResources.StringIds.nav_menu_settings,
                AppResources.StringIds.nav_about, 0, AppResources.StringIds.nav_menu_exit};
        assertEquals(rows.length, adapter.getCount());
        for (int i = 0; i < rows.length; i++) {
            NavigationAdapter.NavigationItem item = adapter.getNavigationItem(i);
            assertEquals(rows[i], item == null ? 0 : item.titleRes);
        }
    }

    @Test
    public void aRecreatedActivityKeepsItsScreenInsteadOfRunningTheLaunchActionAgain() {
        // The launch intent asks for the about screen through the "action" and "params" extras.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("action", Navigator.Screen.About).putExtra("params", new Bundle());
        // Built directly rather than through AppHost.start, so that the activity starts with this
        // intent.
        AppHost.controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertTrue(AppHost.screen() instanceof AboutFragment);
        Navigator.openComment();
        AppHost.waitFor(() -> AppHost.screen() instanceof CommentFragment);

        // Recreating replays the lifecycle with the same intent. The comment screen must stay, and
        // the about action must not run again.
        AppHost.controller.recreate();
        AppHost.waitFor(() -> true);
        assertTrue(AppHost.screen() instanceof CommentFragment);
    }
}
