/*
 * Hosts the app's screens as fragments that take turns in one container, under a toolbar and an
 * optional navigation drawer. onCreate sets up volume, theme, window and toolbar, then picks the
 * first screen from the intent's "action" and "params" extras or from the order session.
 * onNewIntent sends later intents through the same handleIntentAction to showFragment path.
 * onBackPressed weighs the drawer, fragment validation, the back stack with its
 * "SKIP_ON_BACK_PRESSED" entries and an exit question on main screens. animateToggle and
 * setBackArrow share backArrowShown to turn the drawer icon into a back arrow, and the draft order
 * survives recreation through onSaveInstanceState and onRestoreInstanceState.
 */
package com.braladex.taxiclient.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import com.braladex.taxiclient.fragments.AboutFragment;
import com.braladex.taxiclient.fragments.AddressFragment;
import com.braladex.taxiclient.fragments.CommentFragment;
import com.braladex.taxiclient.fragments.CurrentOrderFragment;
import com.braladex.taxiclient.fragments.EntranceFragment;
import com.braladex.taxiclient.fragments.MapFragment;
import com.braladex.taxiclient.fragments.NavigationFragment;
import com.braladex.taxiclient.fragments.OrderDetailFragment;
import com.braladex.taxiclient.fragments.OrderFragment;
import com.braladex.taxiclient.fragments.OrdersListFragment;
import com.braladex.taxiclient.fragments.ProfileFragment;
import com.braladex.taxiclient.fragments.RegisterFragment;
import com.braladex.taxiclient.fragments.RoutesFragment;
import com.braladex.taxiclient.fragments.StartMapFragment;
import com.braladex.taxiclient.fragments.SupportTicketFragment;
import com.braladex.taxiclient.fragments.SupportTicketsFragment;
import com.braladex.taxiclient.fragments.TariffChoiceFragment;
import com.braladex.taxiclient.fragments.TimeChoiceFragment;
import com.braladex.taxiclient.fragments.ToAddressFragment;
import com.braladex.taxiclient.fragments.ToAddressMapFragment;
import com.braladex.taxiclient.fragments.ValidatingFragment;
import com.braladex.taxiclient.model.AppPrefs;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;
import com.braladex.util.AppLog;

/**
 * Implements NavigationFragment.NavigationCallbacks, so picks in the drawer menu arrive in
 * onItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationFragment.NavigationCallbacks {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * True while the toolbar shows the back arrow instead of the drawer icon. It is written only
     * in setBackArrow and compared in animateToggle, so asking for the state already shown does
     * nothing.
     */
    private boolean backArrowShown;
    private Toolbar toolbar;
    /**
     * Read from a boolean resource in onCreate. When it is false, drawerLayout and drawerToggle
     * stay null and animateToggle never touches them.
     */
    private boolean hasNavDrawer;
    /**
     * The theme returned by ThemeUtils.applyTheme in onCreate, passed to
     * ThemeUtils.recreateIfThemeChanged in onResume.
     */
    private int themeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before the content view is set, so this runs first,
        // ahead of super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);//for action bar overlay

        // Phones are held in portrait; tablets keep free rotation.
        if (!TaxiApp.isTablet())
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // TaxiApp is initialised before adjustVolume, which reads TaxiApp.config.
        TaxiApp.init();

        this.adjustVolume();

        // The theme is applied before super.onCreate, so the views created from here on use it;
        // ThemeUtils.resetTheme is called right after super.onCreate.
        themeId = ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        ThemeUtils.resetTheme();

        // Не гасится экран
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Конечно же разметка
        setContentView(AppResources.LayoutIds.activity_main);

        // Тулбар
        toolbar = (Toolbar) this.findViewById(AppResources.ViewIds.toolbar);
        // From here getSupportActionBar returns this toolbar, which the background tint below
        // relies on.
        setSupportActionBar(toolbar);

        // Покрасить фон
        Drawable toolbarDr = DrawableCache.getTinted(AppResources.DrawableIds.actionbar_background,
                ColorCache.getColor(AppResources.ThemeColorIds.theme_color_400));

        getSupportActionBar().setBackgroundDrawable(toolbarDr);

        // Навигация
        hasNavDrawer = getResources().getBoolean(AppResources.BoolIds.has_nav_drawer);
        // Without a drawer in the layout, the toggle and the drawer listener are never created.
        if (hasNavDrawer) {
            // Set up the drawer.
            drawerLayout = (DrawerLayout) this.findViewById(AppResources.ViewIds.drawer_layout);
            // The toggle links the drawer to the toolbar's navigation icon; the two string ids
            // describe the open and close actions.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    toolbar, AppResources.StringIds.navigation_drawer_open, AppResources.StringIds.navigation_drawer_close) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // Every drawer state change, including the start of a drag, hides the soft
                    // keyboard from the focused view; with no focused view nothing is hidden.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };


            // The toggle listens to the drawer so its icon follows the slide; syncState then draws
            // the icon for the drawer's current state.
            drawerLayout.setDrawerListener(drawerToggle);

            drawerToggle.syncState();
        }

        // Выбор фрагмента
        Intent intent;
        // An intent with an "action" must also carry "params". The bundle is read here without a
        // null check, and clear_stack is set so the first screen replaces whatever was on the
        // stack. A recreated activity keeps its restored screens and does not run it again.
        if (savedInstanceState == null && (intent = this.getIntent()).getSerializableExtra("action") != null) {
            this.getIntent().getBundleExtra("params").putBoolean("clear_stack", true);
            handleIntentAction(intent);
        } else if (savedInstanceState == null || !savedInstanceState.containsKey("restartActivity")) {
            // A draft order whose estimate is valid is reopened on the order screen; otherwise the
            // main screen is shown.
            if (TaxiApp.orderSession.hasCreatingOrder() && TaxiApp.orderSession.getEstimate().isValid()) {
                Navigator.openOrder(true);
            } else
                Navigator.navigateToMain(true);
        }
        // Cleared after the first onCreate, so the volume preset in adjustVolume is skipped on
        // later starts for as long as config keeps this flag.
        TaxiApp.config.setFirstStart(false);
    }

    /**
     * Makes the hardware volume keys drive the music stream while this activity is in front. On
     * first start it also sets that stream to 70% of its maximum, rounded: a maximum of 15 gives
     * 10.5, which Math.round makes 11. Flag 0 changes the volume without showing the system volume
     * panel. Any exception is logged and swallowed, so a failing audio service does not stop
     * onCreate.
     */
    private void adjustVolume() {
        try {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            if (TaxiApp.config.isFirstStart()) {
                // Устанавливаем на 70% громкость
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                long sevenMax = Math.round((double) maxVolume * 0.7);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) sevenMax, 0);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the drawer first, then matches the chosen menu title id against the known items. A
     * null or unmatched id only closes the drawer. titleRes is unboxed for each comparison, so
     * values, not object identity, are compared.
     */
    @Override
    public void onItemSelected(Integer titleRes) {
        if (drawerLayout != null)
            drawerLayout.closeDrawers();
        if (titleRes != null) {
            // A new order throws away the draft before the main screen opens.
            if (titleRes == AppResources.StringIds.nav_menu_new_order) {
                // Сбрасываем текущий заказ (выбранные данные)
                TaxiApp.orderSession.resetCreatingOrder();
                Navigator.navigateToMain(true);
            } else if (titleRes == AppResources.StringIds.nav_menu_current_order) {// Для возврата к текущему заказу
                Navigator.openCurrentOrder();
            } else if (titleRes == AppResources.StringIds.nav_my_routes) {
                Navigator.openMyRoutes();
            } else if (titleRes == AppResources.StringIds.nav_my_orders) {
                Navigator.openMyOrders();
            } else if (titleRes == AppResources.StringIds.nav_profile) {
                Navigator.openProfile();
            } else if (titleRes == AppResources.StringIds.nav_about) {
                Navigator.openAbout();
            } else if (titleRes == AppResources.StringIds.nav_register) {
                Navigator.openRegister(false);
            } else if (titleRes == AppResources.StringIds.nav_menu_support_tickets) {
                Navigator.openSupportTickets();
            } else if (titleRes == AppResources.StringIds.nav_menu_settings) {
                Navigator.openSettings();
            } else if (titleRes == AppResources.StringIds.nav_menu_exit) {
                // Exit goes through confirmExit, so the exit question setting applies to the menu
                // item as well as to the back key.
                confirmExit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike the first intent in onCreate, clear_stack is not forced here, so the screen is
        // pushed onto the back stack unless its params ask for a cleared stack.
        handleIntentAction(intent);
    }

    /**
     * Maps the Navigator.Screen in the "action" extra to a fragment class and shows it with the
     * "params" bundle as its arguments. Without "params" nothing is shown. A screen with no case
     * here falls to default and shows nothing.
     */
    private void handleIntentAction(Intent intent) {
        Navigator.Screen screen = (Navigator.Screen) intent.getSerializableExtra("action");

        Bundle args = intent.getBundleExtra("params");
        if (args != null) {
            switch (screen) {
                case FromAddressMap:
                    this.showFragment(MapFragment.class, args);
                    break;
                case StartMap:
                    this.showFragment(StartMapFragment.class, args);
                    break;
                case FromAddress:
                    this.showFragment(AddressFragment.class, args);
                    break;
                case Comment:
                    this.showFragment(CommentFragment.class, args);
                    break;
                case Entrance:
                    this.showFragment(EntranceFragment.class, args);
                    break;
                case ToAddress:
                    this.showFragment(ToAddressFragment.class, args);
                    break;
                case ToAddressMap:
                    this.showFragment(ToAddressMapFragment.class, args);
                    break;
                case Order:
                    this.showFragment(OrderFragment.class, args);
                    break;
                case ChoiceTariff:
                    this.showFragment(TariffChoiceFragment.class, args);
                    break;
                case ChoiceReqTime:
                    this.showFragment(TimeChoiceFragment.class, args);
                    break;
                case Register:
                    this.showFragment(RegisterFragment.class, args);
                    break;
                case MyRoutes:
                    this.showFragment(RoutesFragment.class, args);
                    break;
                case MyOrders:
                    this.showFragment(OrdersListFragment.class, args);
                    break;
                case MyOrdersDetail:
                    this.showFragment(OrderDetailFragment.class, args);
                    break;
                case Profile:
                    this.showFragment(ProfileFragment.class, args);
                    break;
                case About:
                    this.showFragment(AboutFragment.class, args);
                    break;
                case SupportTicket:
                    this.showFragment(SupportTicketFragment.class, args);
                    break;
                case SupportTickets:
                    this.showFragment(SupportTicketsFragment.class, args);
                    break;
                case CurrentOrder:
                    this.showFragment(CurrentOrderFragment.class, args);
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Replaces the fragment in fragment_container with a new instance of fragmentClass.
     * "skip_stack" names the back stack entry SKIP_ON_BACK_PRESSED, which onBackPressed pops past.
     * "clear_stack" empties the stack first and leaves the new screen off it, so the new screen
     * becomes the root. Any failure, such as a fragment class that cannot be created, is printed
     * and leaves the current screen in place.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // The toolbar is moved back to its resting position, so an offset left by the previous
            // screen does not carry over.
            toolbar.setTranslationY(0);

            boolean skipToBack = args != null && args.getBoolean("skip_stack", false);
            boolean clearStack = args != null && args.getBoolean("clear_stack", false);
            // A null name with flag 1 (POP_BACK_STACK_INCLUSIVE) pops every entry on the stack.
            if (clearStack && fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(null, 1);
            }

            // Created by reflection, so each fragment class needs a public no-argument
            // constructor.
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(args);

            FragmentTransaction ft = fm.beginTransaction();
            // The fragment is tagged with its class name.
            ft.replace(AppResources.ViewIds.fragment_container, fragment, fragment.getClass().getName());
            // A cleared stack is not added back to, otherwise the new root screen could be popped
            // and leave the container empty.
            if (!clearStack) {
                ft.addToBackStack(skipToBack ? "SKIP_ON_BACK_PRESSED" : null);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves back in this order: an open drawer is closed; a ValidatingFragment whose
     * validateAndSave returns true keeps the back press; a non-empty back stack is popped; at the
     * task root the screen decides between exiting and navigating; anything else gets the default
     * behaviour. The toolbar is reset after every case except closing the drawer.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment activeFragment = fm.findFragmentById(AppResources.ViewIds.fragment_container);

        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            if (activeFragment instanceof ValidatingFragment
                    && ((ValidatingFragment) activeFragment).validateAndSave()) {
                // Do nothing
            } else if (fm.getBackStackEntryCount() > 0) {
                // Pops to and including the latest entry named SKIP_ON_BACK_PRESSED when one
                // exists, then asks for one more ordinary pop. Both pops are queued, not run at
                // once.
                fm.popBackStack("SKIP_ON_BACK_PRESSED", 1);
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
            // Что делать если единственное активити, (далее идет лоджик с главным фрагментом)
            else if (isTaskRoot()) {
                // On the main screens, back asks to exit. AddressFragment counts as a main screen
                // only when mapMode is off. Any other root screen returns to the current order
                // or the main screen instead of closing.
                if (activeFragment instanceof MapFragment ||
                        activeFragment instanceof StartMapFragment ||
                        activeFragment instanceof CurrentOrderFragment ||
                        (activeFragment instanceof AddressFragment &&
                                !TaxiApp.getSettings().mapMode)) {
                    confirmExit();
                } else {
                    // Off the main screens, back returns to the running order when there is one
                    // and to the main screen otherwise.
                    if (TaxiApp.orderSession.getCurrentOrder() == null) {
                        Navigator.navigateToMain(true);
                    } else {
                        Navigator.openCurrentOrder();
                    }
                }
            }
            else super.onBackPressed();
            toolbar.setTranslationY(0);
        }
    }

    /**
     * Turns the drawer toggle icon into the back arrow (offset 1) or back into the drawer icon
     * (offset 0) over 300 ms by feeding each animated value to onDrawerSlide. When hiding,
     * setBackArrow(false) runs at the start, so the drawer unlocks at once. When showing,
     * setBackArrow(true) runs at the end, after the icon has finished turning. Nothing happens
     * without a drawer or when the requested state is already set.
     */
    public void animateToggle(final boolean shown) {

        if (backArrowShown != shown && hasNavDrawer) {
            ValueAnimator anim;

            if (shown) {
                anim = ValueAnimator.ofFloat(0, 1);
            } else {
                anim = ValueAnimator.ofFloat(1, 0);
            }
            anim.setDuration(300);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float offset = (Float) valueAnimator.getAnimatedValue();
                    // No drawer view is passed; only the offset is needed to draw the icon.
                    drawerToggle.onDrawerSlide(null, offset);
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!shown)
                        setBackArrow(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (shown)
                        setBackArrow(true);
                }
            });
            anim.start();
        }
    }

    /**
     * With shown true, hides the drawer indicator, locks the drawer closed, shows the home-as-up
     * arrow and makes its clicks act as the back key. With shown false, all of this is undone and
     * the navigation click listener is removed. It needs drawerToggle and drawerLayout, which
     * exist only when hasNavDrawer is true, the condition animateToggle checks.
     */
    private void setBackArrow(boolean shown) {
        backArrowShown = shown;
        if (shown) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.onBackPressed();
                }
            });
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener((View.OnClickListener) null);
        }
    }

    @Override
    protected void onResume() {
        // TaxiApp is initialised again on every resume, before super.onResume.
        TaxiApp.init();
        Navigator.hideKeyboard();
        super.onResume();
        // Recreates the activity when the theme now differs from themeId, for example after a
        // change in SettingsActivity.
        ThemeUtils.recreateIfThemeChanged(this, themeId);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Asks before exiting when AppPrefs enables the exit question; "yes" exits and "no" only
     * closes the dialog. With the question turned off, the app exits at once.
     */
    private void confirmExit() {
        if (AppPrefs.isExitQuestionEnabled()) {
            AlertDialog.Builder dialogBuilder;
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder
                    .setTitle(AppResources.StringIds.exit)
                    .setMessage(AppResources.StringIds.exit_question)
                    .setIcon(android.R.drawable.ic_dialog_alert);
            dialogBuilder.setPositiveButton(AppResources.StringIds.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitApp();
                }
            });
            dialogBuilder.setNegativeButton(AppResources.StringIds.no, null).show();
        } else {
            exitApp();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks the bundle so onCreate does not navigate again after recreation.
        outState.putBoolean("restartActivity", true);
        // The estimate is saved only while an order is being created; onRestoreInstanceState puts
        // it back.
        if (TaxiApp.orderSession.hasCreatingOrder())
            outState.putSerializable("creatingOrder", TaxiApp.orderSession.getEstimate());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Восстановление черновика заказа
        Estimate ns = (Estimate) savedInstanceState.getSerializable("creatingOrder");
        // With no saved draft, the current draft in orderSession is left unchanged.
        if (ns != null) {
            TaxiApp.orderSession.setCreatingOrder(ns);
        }
    }

    /**
     * Request code 1 needs both requested permissions granted; it then starts location tracking
     * and reopens the main screen. Request code 2 needs its single permission to call the
     * dispatcher. A denial or an empty result does nothing, and any other code goes to super.
     */
    @Override
    @TargetApi(value = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    TaxiApp.startLocationTracker();
                    Navigator.navigateToMain(true);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TaxiApp.callDispatcher();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void exitApp() {
        // finish does not return early, so TaxiApp.reset still runs while the activity closes.
        finish();
        // Сброс и выход
        TaxiApp.reset();
    }

}
