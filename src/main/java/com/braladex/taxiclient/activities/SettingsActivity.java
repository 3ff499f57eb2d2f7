/*
 * Shows the preference headers in a framework PreferenceActivity while borrowing AppCompat's
 * toolbar through an AppCompatDelegate that getDelegate creates on first use. onCreate applies the
 * theme and runs the delegate's setup before the framework's onCreate, then wraps the preference
 * list in a layout that carries the toolbar. The lifecycle, menu and content-view overrides
 * forward to that same delegate. From onCreate until onDestroy the activity listens to the default
 * shared preferences and recreates itself when the theme changes.
 */
package com.braladex.taxiclient.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.ThemeUtils;
import com.braladex.util.AppLog;

/**
 * Listens to preference changes so that any change to a setting triggers the theme check in
 * onSharedPreferenceChanged.
 */
public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	// Тема
	private int themeId;
	/**
	 * Null until the first getDelegate call, then reused for the life of the activity.
	 */
	private AppCompatDelegate toolbarDelegate;
	private Toolbar toolbar;

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Тема
		themeId = ThemeUtils.applyTheme(this);

		// Тулбар
    getDelegate().installViewFactory();
    // The delegate's onCreate, after installViewFactory, runs before the framework's onCreate, the
    // order AppCompatDelegate needs to inflate its views.
    getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);

LinearLayout layout;
		// Fills the screen from the pref_headers XML, creating the list view that is moved below.
		addPreferencesFromResource(AppResources.XmlIds.pref_headers);
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		View content = root.getChildAt(0);
		layout = (LinearLayout) View.inflate(this,
				AppResources.LayoutIds.settings_title, null);
		// The list view is detached from the content root before it goes into the inflated layout,
		// because a view can have only one parent; the layout then becomes the root's only child.
		root.removeAllViews();
		layout.addView(content);
		root.addView(layout);

		toolbar = (Toolbar) layout.findViewById(AppResources.ViewIds.toolbar);
		toolbar.setTitle(getTitle());
		// -1 is the colour int 0xFFFFFFFF, opaque white.
		toolbar.setTitleTextColor(-1);
		// From here getSupportBar returns this toolbar, which the tint below is applied to.
		setSupportToolbar(toolbar);

		// Покрасить фон
		Drawable toolbarDr = DrawableCache.getTinted(AppResources.DrawableIds.actionbar_background,
						ColorCache.getColor(AppResources.ThemeColorIds.theme_color_400));

		getSupportBar().setBackgroundDrawable(toolbarDr);
		
		// Подписка Preferences и параметры по умолчанию
		PreferenceManager
				.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);

		// Удаляем в зависимости от настроечного параметра категорию appearance.
		hideAppearanceCategory();
	}

	// Удаляем в зависимости от настроечного параметра
	private void hideAppearanceCategory() {
		// The appearance category is removed only when appearanceSettingsEnabled is off. A missing
		// category is tolerated.
		if (!TaxiApp.getSettings().appearanceSettingsEnabled) {
			PreferenceCategory category =
					(PreferenceCategory) findPreference("pref_cat_appearance");
			if(category != null) {
				getPreferenceScreen().removePreference(category);
			}
		}
	}

	/**
	 * Runs for every changed key; the activity is recreated only if the theme differs from
	 * themeId, and a failure is logged instead of thrown.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		try {
			ThemeUtils.recreateIfThemeChanged(this, themeId);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
	
    /*
     * (non-Javadoc)
     * @see android.preference.PreferenceActivity#onOptionsItemSelected(android.view.MenuItem)
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home button acts like the back key; other items get the framework handling
		// and its result.
		boolean processed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
            onBackPressed();
            break;
        default:
            processed =  super.onOptionsItemSelected(item);
		}
		return processed;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onApplyThemeResource(android.content.res.Resources.Theme, int, boolean)
	 */
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
		// Applies each style with force set to true and without calling super, so attributes from
		// a later style replace those already set.
		theme.applyStyle(resid, true);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Accepts every fragment name, so any fragment named in the headers XML can be loaded.
		return true;
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Forwarded after the framework's onPostCreate, so the delegate can finish setting up the
        // toolbar.
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Returns the delegate's action bar, which is the toolbar set in onCreate.
     */
    public ActionBar getSupportBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportToolbar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content views go through the delegate, so its layout and toolbar are applied.
        getDelegate().setContentView(layoutResID);
    }

    // The following methods just delegate to the delegate's methods:

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate, before the framework tears the activity
        // down.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    //
    // AppCompat delegate related code
    //

    private AppCompatDelegate getDelegate() {
        // Created lazily with no callback, so calls made during onCreate already get the same
        // instance.
        if (toolbarDelegate == null) {
            toolbarDelegate = AppCompatDelegate.create(this, null);
        }
        return toolbarDelegate;
    }

}
