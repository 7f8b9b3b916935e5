/*
 * Static holders for the SMS limits and dialog flag that Client's init reads from the server's sms
 * object. SmsConfig is immutable once built, so a new init replaces it whole rather than changing
 * it.
 */
package com.lanrevan.core.pay;

/**
 * The SMS settings the server sends at init.
 */
public class SdkConfig
{
    public static SmsConfig smsConfig;
    public static int minPrice;

    public static class SmsConfig
    {
        private final int maxPrice;
        private final int sdkList;
        private final boolean showDialog;

        public SmsConfig(final int maxPrice, final int sdkList, final boolean showDialog) {
            this.maxPrice = maxPrice;
            this.sdkList = sdkList;
            this.showDialog = showDialog;
        }

        public int getMaxPrice() {
            return this.maxPrice;
        }

        public int getSdkList() {
            return this.sdkList;
        }

        public boolean canShowDialog() {
            return this.showDialog;
        }
    }
}
