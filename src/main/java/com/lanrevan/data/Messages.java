/*
 * Maps a byte index to a fixed English text through a switch, returning an empty string for any
 * index not listed. It also wraps MessageFormat for filling placeholders such as the {0} in the
 * payment error text.
 */
package com.lanrevan.data;

import java.text.MessageFormat;

/**
 * The SDK's texts, looked up by index.
 */
public class Messages
{
    /**
     * The indices are sparse. An unlisted index gives "" rather than an exception, so a missing
     * text shows as blank.
     */
    public static String get(final byte index) {
        switch (index) {
            case 0x00: return "Yes";
            case 0x01: return "No";
            case 0x06: return "Please wait...";
            case 0x0b: return "Loading...";
            case 0x10: return "The SDK is not initialized.";
            case 0x12: return "Payment request sent.";
            case 0x14: return "Network error, please check your settings.";
            case 0x19: return "Payment canceled.";
            case 0x1f: return "Payment error: {0}";
            case 0x20: return "Activity, transaction id and callback must not be null.";
            case 0x23: return "Product price error.";
            case 0x24: return "Please choose a product:";
            case 0x27: return "no charge point configured";
            case 0x2e: return "Get code";
            case 0x2f: return "Pay for this item from your mobile balance?";
            case 0x30: return "Pay for this item by SMS? Standard SMS rates apply.";
            case 0x33: return "The price is out of this channel's range.";
            case 0x35: return "Your order is placed, please pay it within 24 hours.";
            case 0x36: return "Pay at any BCA ATM with the code we send you by SMS.";
            case 0x37: return "Pay at any 7-Eleven counter with the code we send you by SMS.";
            case 0x38: return "Please enter your phone number.";
            default: return "";
        }
    }

    /**
     * args fill {0}, {1} and so on, so format(get((byte) 0x1f), new Object[] {"timeout"}) gives
     * "Payment error: timeout". A single quote in the pattern starts quoted text, so a literal
     * apostrophe must be written twice.
     */
    public static String format(final String pattern, final Object[] args) {
        return MessageFormat.format(pattern, args);
    }
}
