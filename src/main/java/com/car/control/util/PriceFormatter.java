/*
 * Keeps one shared DecimalFormat that prints prices with exactly two decimals and a point as
 * separator.
 */
package com.car.control.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats a price for display with two decimals ("30.00", "0.50").
 */
public class PriceFormatter {

    private static PriceFormatter instance;

    /**
     * US symbols keep the separator a point whatever the phone's locale; the pattern has no
     * grouping, so 1234.5 prints as "1234.50".
     */
    private final DecimalFormat format = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));

    private PriceFormatter() {
    }

    public static synchronized PriceFormatter getInstance() {
        if (instance == null) {
            instance = new PriceFormatter();
        }
        return instance;
    }

    /**
     * This is synchronized because DecimalFormat is not thread-safe and the instance is shared.
     */
    public synchronized String format(double price) {
        return format.format(price);
    }
}
