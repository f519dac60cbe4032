package com.fenrebex.Helpers;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public class NumberFormatter {

    /**
     * Formats a phone number for display, or returns it as it is when it can't be formatted.
     */
    public static String formatNumber(String number) {
        if (number == null) {
            return null;
        }
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }
}
