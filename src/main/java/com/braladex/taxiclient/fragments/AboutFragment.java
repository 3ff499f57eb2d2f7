/*
 * Fills the two text views of the about page according to a settings flag and supplies the page's
 * layout and navigation item through a PageConfig.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;

public class AboutFragment extends ActionBarFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        TextView aboutTextView= (TextView)root.findViewById(AppResources.ViewIds.aboutTextView);
        TextView aboutTextView2= (TextView)root.findViewById(AppResources.ViewIds.aboutTextView2);

        // With the flag set, the first view shows the application name from string resources
        // inside a quoted label and the second view is emptied; otherwise both views get fixed
        // text, the second holding a bold hyperlink.
        if(TaxiApp.getSettings().aboutShowsAppName) {
            aboutTextView.setText(Html.fromHtml(String.format("Программа \"%s\"", TaxiApp.getInstance().getString(AppResources.StringIds.app_name))));
            aboutTextView2.setText("");
        }else {
            aboutTextView.setText(Html.fromHtml("Программа \"Экспресс-Вызов\""));
            aboutTextView2.setText(Html.fromHtml("<b><a href=\"https://vendor-site.example/\">https://vendor-site.example/</a></b>"));
        }
        // Without a LinkMovementMethod the anchor from Html.fromHtml is drawn but does not respond
        // to taps.
        aboutTextView2.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected PageConfig getPageConfig() {
        // The layout id chooses what gets inflated, and the navigation item id ties this page to
        // its menu entry.
        PageConfig pc= new PageConfig();
        pc.layoutId= AppResources.LayoutIds.fragment_about;
        pc.navItemId= AppResources.StringIds.nav_about;
        return pc;
    }

}
