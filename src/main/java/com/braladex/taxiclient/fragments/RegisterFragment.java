/*
 * Registers the device by phone in two steps. The phone number goes to requestCode through the
 * keyboard Done action or the send button. A smsForRegisterDevice response sets smsSent and
 * reveals the code field and the Next button, and confirmCode then sends the phone and the code.
 * Server step 3 moves on to the order screen, and smsSent starts false on each new instance, so
 * the code field starts hidden.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

public class RegisterFragment extends ActionBarFragment {
    TextView infoTextView;
    TextView sendCodeTextView;
    TextView nextTextView;
    EditText phoneEditText;
    EditText codeEditText;
    /**
     * Set only by the smsForRegisterDevice response and read by updateCodeVisibility.
     */
    boolean smsSent;
    /**
     * Opens the keyboard for the phone field on the first resume only, not each time the screen
     * returns.
     */
    boolean phoneFocusPending = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View resultView) {
        super.initViews(resultView);
        infoTextView = (TextView) resultView.findViewById(AppResources.ViewIds.infoTextView);

        sendCodeTextView = (TextView) resultView.findViewById(AppResources.ViewIds.sendCodeTextView);
        ThemeUtils.applyButtonBackground(sendCodeTextView);

        nextTextView = (TextView) resultView.findViewById(AppResources.ViewIds.nextTextView);
        ThemeUtils.applyButtonBackground(nextTextView);

        phoneEditText = (EditText) resultView.findViewById(AppResources.ViewIds.phoneEditText);
        codeEditText = (EditText) resultView.findViewById(AppResources.ViewIds.codeEditText);

        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled; other actions return false, which leaves them
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    requestCode();
                    return true;
                }
                return false;
            }
        });

        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmCode();
                    return true;
                }
                return false;
            }
        });

        sendCodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });

        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCode();
            }
        });


        // Called here so the initial visibility of the code field matches smsSent.
        updateCodeVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (phoneFocusPending) {
            phoneFocusPending = false;
            showKeyboard(phoneEditText);
        }
    }

    String getFullPhone() {
        // The typed text is prefixed with 8, so typing 9001234567 gives 89001234567.
        return "8" + phoneEditText.getText().toString();
    }

    void confirmCode() {
        String fullPhone = getFullPhone();
        String code = codeEditText.getText().toString();
        // The full phone is rebuilt from the field at confirm time, so an edit to the phone after
        // the SMS changes what is confirmed.
        TaxiApp.server.confirmCode(fullPhone, code);
    }

    void requestCode() {
        String fullPhone = getFullPhone();
        String ref;
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        // ref is the city id of the estimate's fromAddress when both exist, and an empty
        // string otherwise.
        if (estimate.fromAddress == null || estimate.fromAddress.city == null)
            ref = "";
        else
            ref = estimate.fromAddress.city.id;
        TaxiApp.server.requestCode(fullPhone, ref);
    }

    @Override
    protected PageConfig getPageConfig() {
        PageConfig config = new PageConfig();
        config.layoutId = AppResources.LayoutIds.fragment_register;
        config.navItemId = AppResources.StringIds.nav_register;
        config.fullScreen = true;
        return config;
    }

    @Override
    public void onStep(int step) {
        super.onStep(step);

        switch (step) {
            case 3:
                // Step 3 is the only step acted on here, and it leads to the order screen.
                Navigator.openOrder(true);
                break;
        }
    }

    @Override
    public void onMessage(CommandResponse cr) {
        super.onMessage(cr);

        switch (cr.getCommand()) {
            case "smsForRegisterDevice":
                smsSent = true;
                updateCodeVisibility();
                break;
        }
    }

    void updateCodeVisibility() {
        // Show/hide code field
        if (smsSent) {
            nextTextView.setVisibility(View.VISIBLE);
            codeEditText.setVisibility(View.VISIBLE);
            // Focus moves to the code field as soon as it appears.
            codeEditText.requestFocus();
        }
        else {
            nextTextView.setVisibility(View.GONE);
            codeEditText.setVisibility(View.GONE);
        }
    }
}
