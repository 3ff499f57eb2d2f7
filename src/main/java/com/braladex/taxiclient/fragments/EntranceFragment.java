/*
 * Lets the client choose the pickup entrance of the estimate's from-address, either as a number
 * typed into a field or as one of two radio options that store the codes "чд" and "гл".
 * entranceValue holds the choice: the radio and text listeners write it, and updateView rebuilds
 * every control from it while suppressListeners mutes those listeners. Confirming writes the value
 * back to the estimate and opens either the destination screen or the order screen.
 */
package com.braladex.taxiclient.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.braladex.taxiclient.model.RoutePoint;
import com.braladex.taxiclient.core.R;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

public class EntranceFragment extends ActionBarFragment {

    EditText entranceEditText;
    RadioButton entranceRadio, myHouseRadio, mainEntranceRadio;
    TextView nextButton, fromAddressView;

    /**
     * Seeded in initViews from the estimate; the text field overwrites it on every user edit.
     */
    String entranceValue;
    /**
     * True only inside updateView, so that its own setChecked and setText calls don't write back
     * into entranceValue.
     */
    boolean suppressListeners = false;
    /**
     * Used to defer showing the keyboard until the current editor event has finished.
     */
    Handler handler = new Handler();


    @Override
    protected PageConfig getPageConfig() {
        PageConfig _pageConfig = new PageConfig();
        _pageConfig.layoutId = R.layout.fragment_entrance;
        _pageConfig.navItemId = R.string.nav_entrance;
        _pageConfig.fullScreen = true;
        return _pageConfig;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void initViews(View view) {
        super.initViews(view);
        entranceEditText = (EditText)view.findViewById(R.id.entranceEditText);
        entranceRadio = (RadioButton)view.findViewById(R.id.entranceRadioButton);
        myHouseRadio = (RadioButton)view.findViewById(R.id.myHouseRadioButton);
        mainEntranceRadio = (RadioButton)view.findViewById(R.id.mainEntranceRadioButton);

        nextButton = (TextView)view.findViewById(R.id.nextTextView);
        ThemeUtils.applyButtonBackground(nextButton);
        // Brings up a numeric keyboard for typed entrance numbers.
        entranceEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        fromAddressView = (TextView)view.findViewById(R.id.fromAddressTextView);

        // An empty or missing stored entrance starts as "1".
        entranceValue = TaxiApp.orderSession.getEstimate().fromAddress.entrance;
        if (TextUtils.isEmpty(entranceValue))
            entranceValue = "1";
        // Listeners are bound here, before onStart's updateView, which relies on suppressListeners
        // to mute them.
        bindListeners();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmEntrance();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        updateView();
    }

    /**
     * An empty value shows a toast and keeps the user on this screen.
     */
    private void confirmEntrance() {
        if (TextUtils.isEmpty(entranceValue)) {
            TaxiApp.showToast("Укажите подъезд");
            return;
        }

        TaxiApp.orderSession.getEstimate().fromAddress.entrance = entranceValue;
        // When a destination is required and the to-addresses are incomplete, the editor for the
        // first to-address (index 0) opens; otherwise the order screen opens.
        if (TaxiApp.getSettings().destinationRequired && !(TaxiApp.orderSession.getEstimate().hasCompleteToAddresses()))
            Navigator.openToAddress(0);
        else
            Navigator.openOrder(false);
    }

    private void bindListeners() {
        // Copies every user edit, including an empty one, so clearing the field and confirming
        // triggers the toast.
        entranceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!suppressListeners) {
                    entranceValue = s.toString();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        entranceEditText.setOnEditorActionListener(editorActionListener);

        entranceRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!suppressListeners && isChecked) {
                    // Switching back to the number option resets an empty value or a special code
                    // to "1" and keeps a typed number: "гл" becomes "1", while "3" stays "3".
                    switch (entranceValue.toLowerCase()) {
                        case "":
                        case "чд":
                        case "гл":
                            entranceValue = "1";
                            break;
                    }
                    updateView();
                }
            }
        });

        myHouseRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!suppressListeners && isChecked) {
                    entranceValue = "чд";
                    updateView();
                }
            }
        });

        mainEntranceRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!suppressListeners && isChecked) {
                    entranceValue = "гл";
                    updateView();
                }
            }
        });

    }

    @SuppressLint("DefaultLocale")
    private void updateView() {
        try {
            // The finally block restores the flag even if a view call throws, so the listeners are
            // never left muted.
            suppressListeners = true;

            RoutePoint address = TaxiApp.orderSession.getEstimate().fromAddress;
            fromAddressView.setText(address == null ? "" : address.getFullAddress());

            //все в NONE-состояние
            mainEntranceRadio.setChecked(false);
            myHouseRadio.setChecked(false);
            entranceRadio.setChecked(false);
            entranceEditText.setText("");
            entranceEditText.setEnabled(false);

            // Matching ignores case; any value other than the two codes is treated as a number,
            // put in the field, selected and focused, and the keyboard is shown.
            switch (entranceValue.toLowerCase()) {
                case "чд":
                    myHouseRadio.setChecked(true);
                    break;
                case "гл":
                    mainEntranceRadio.setChecked(true);
                    break;
                default:
                    entranceRadio.setChecked(true);
                    entranceEditText.setText(entranceValue);
                    // Selecting the whole text lets the next keystroke replace it.
                    entranceEditText.setSelection(0, TextUtils.isEmpty(entranceValue) ? 0 : entranceValue.length());
                    entranceEditText.setEnabled(true);
                    entranceEditText.requestFocus();
                    showKeyboard(entranceEditText);
                    break;
            }
        } finally {
            suppressListeners = false;
        }
    }


    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean consumed = false;
            // Done confirms the entrance; any other editor action re-shows the keyboard after the
            // event has been handled and is not consumed.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirmEntrance();
                consumed = true;
            } else {
                handler.post(new Runnable() {@Override public void run() { showKeyboard(entranceEditText); }});
            }
            return consumed;
        }
    };
}
