// Stand-in for the country code picker view (served only for AndroidX): shows the selected
// country's calling code (GB, +44, unless set otherwise; a tap offers the list of countries),
// joins it with the registered number field into a full number with "+", and judges the number
// with libphonenumber, telling its listener the current validity once the listener and the number
// field are both in place, then each time the validity changes as the number is typed.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library's picker, this stub reads none of its XML attributes, since attrs only goes
 * to LinearLayout. It shows the calling code as plain text with no flag. It offers countries in a
 * plain, unsearchable AlertDialog list, built from libphonenumber's supported regions sorted by
 * ISO code.
 */
public class CountryCodePicker extends LinearLayout {

    public interface PhoneNumberValidityChangeListener {
        void onValidityChanged(boolean isValidNumber);
    }

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    private final TextView codeView;

    private String nameCode = "GB";

    private EditText carrierNumberEditText;

    private PhoneNumberValidityChangeListener validityChangeListener;

    private boolean valid;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        codeView = new TextView(context);
        addView(codeView);
        showCountry();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCountry();
            }
        });
    }

    public void registerCarrierNumberEditText(EditText editText) {
        carrierNumberEditText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValidity();
            }
        });
        reportValidity();
    }

    /** Selects the country with this ISO name code (such as "GB"); an unknown code is ignored. */
    public void setDefaultCountryUsingNameCode(String defaultNameCode) {
        selectCountry(defaultNameCode);
    }

    /** With detect true, the SIM's country, when the device reports one, replaces the selection. */
    public void detectSIMCountry(boolean detect) {
        if (detect) {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                selectCountry(telephonyManager.getSimCountryIso());
            }
        }
    }

    public void setPhoneNumberValidityChangeListener(PhoneNumberValidityChangeListener listener) {
        validityChangeListener = listener;
        reportValidity();
    }

    /** Splits a full number into its country, which is selected, and the number field's text. */
    public void setFullNumber(String fullNumber) {
        if (fullNumber == null) {
            return;
        }
        try {
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(fullNumber, nameCode);
            String region = phoneNumberUtil.getRegionCodeForNumber(number);
            selectCountry(region != null ? region : phoneNumberUtil.getRegionCodeForCountryCode(number.getCountryCode()));
            carrierNumberEditText.setText(phoneNumberUtil.getNationalSignificantNumber(number));
        } catch (NumberParseException e) {
            carrierNumberEditText.setText(fullNumber);
        }
    }

    public String getFullNumberWithPlus() {
        Phonenumber.PhoneNumber number = parse();
        if (number != null) {
            return phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        return "+" + phoneNumberUtil.getCountryCodeForRegion(nameCode) + carrierNumber().replaceAll("\\D", "");
    }

    public boolean isValidFullNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && phoneNumberUtil.isValidNumber(number);
    }

    private Phonenumber.PhoneNumber parse() {
        try {
            return phoneNumberUtil.parse(carrierNumber(), nameCode);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private String carrierNumber() {
        return carrierNumberEditText == null ? "" : carrierNumberEditText.getText().toString();
    }

    private void checkValidity() {
        boolean nowValid = isValidFullNumber();
        if (nowValid != valid) {
            valid = nowValid;
            if (validityChangeListener != null) {
                validityChangeListener.onValidityChanged(nowValid);
            }
        }
    }

    private void reportValidity() {
        valid = isValidFullNumber();
        if (validityChangeListener != null && carrierNumberEditText != null) {
            validityChangeListener.onValidityChanged(valid);
        }
    }

    private void selectCountry(String code) {
        if (code == null) {
            return;
        }
        String region = code.toUpperCase(Locale.ROOT);
        if (phoneNumberUtil.getSupportedRegions().contains(region)) {
            nameCode = region;
            showCountry();
            checkValidity();
        }
    }

    private void showCountry() {
        codeView.setText("+" + phoneNumberUtil.getCountryCodeForRegion(nameCode));
    }

    private void chooseCountry() {
        final List<String> regions = new ArrayList<>(phoneNumberUtil.getSupportedRegions());
        Collections.sort(regions);
        String[] names = new String[regions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new Locale("", regions.get(i)).getDisplayCountry()
                    + " (+" + phoneNumberUtil.getCountryCodeForRegion(regions.get(i)) + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectCountry(regions.get(which));
                    }
                })
                .show();
    }
}
