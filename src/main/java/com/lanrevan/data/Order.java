/*
 * Carries one payment request's data through the SDK. Several constructors fill different subsets
 * of fields for different entry points, and the rest arrive later through setters as the payment
 * proceeds. The activity field is transient, so Java serialization leaves it out. getSafePrice
 * turns a cp's price string into an integer only when it matches the price tables Client loaded at
 * init, and the loading mode decides whether a loading dialog appears.
 */
package com.lanrevan.data;

import android.app.Activity;

import com.lanrevan.pay.Client;

/**
 * One payment as the cp asked for it: who pays, for what, at which price and through which
 * channel.
 */
public class Order
{
    private transient Activity activity;
    private OrderTarget reference;
    /**
     * Filled with the server's message or an error text before a result is delivered to the cp.
     */
    public String desc;
    protected String card;
    protected String hNo;
    protected String operatorName;
    protected String customId;
    protected String productId;
    protected String promotionId;
    protected String transactionId;
    protected int price;
    protected int smsId;
    protected String propsName;
    protected int operator;
    protected String desMsisdn;
    protected boolean showUI;
    protected String currency;
    protected byte checkNum;
    protected String scheme;
    protected String serialNo;
    protected String cpPayType;
    protected byte loadingMode;

    /**
     * Every other constructor chains here, so activity and reference are always assigned, possibly
     * to null.
     */
    public Order(final Activity activity, final OrderTarget reference) {
        this.activity = activity;
        this.reference = reference;
    }

    public Order(final Activity activity, final OrderTarget reference, final String transactionId) {
        this(activity, reference);
        this.transactionId = transactionId;
    }

    /**
     * Amount-only orders: reference is null, so getReference returns null for them.
     */
    public Order(final Activity activity, final String currency, final int price, final String transactionId) {
        this(activity, null, transactionId);
        this.currency = currency;
        this.price = price;
    }

    public Order(final Activity activity, final String transactionId, final int price, final int smsId, final String propsName) {
        this(activity, null, transactionId);
        this.price = price;
        this.smsId = smsId;
        this.propsName = propsName;
    }

    /**
     * promotionId is stored as its decimal text (7 becomes "7"), and msisdn goes into desMsisdn.
     */
    public Order(final Activity activity, final String customId, final String productId, final int promotionId, final String transactionId, final String msisdn, final String propsName, final OrderTarget reference, final boolean showUI, final int operator) {
        this(activity, reference, transactionId);
        this.customId = customId;
        this.productId = productId;
        this.promotionId = String.valueOf(promotionId);
        this.desMsisdn = msisdn;
        this.propsName = propsName;
        this.showUI = showUI;
        this.operator = operator;
    }

    /**
     * A TRF price "t<n>" is the n-th price (from 1) of the TRF table, Client.m_hashPriceList; any
     * other price is its number when it is a configured charge point. Anything else gives 0.
     */
    public static int getSafePrice(final String currency, final String price) {
        if (price == null) {
            return 0;
        }
        try {
            // The constant is on the left, so a null currency takes the non-TRF branch.
            if (Config.K_CURRENCY_TRF.equals(currency)) {
                if (!price.startsWith(Config.K_CURRENCY_PRE)) {
                    return 0;
                }
                // substring(1) drops one leading character. For "t3", n is 3 and the list's index
                // 2 is returned; "t0" or an n past the list size gives 0.
                final int n = Integer.parseInt(price.substring(1));
                if (Client.m_hashPriceList == null || n < 1 || n > Client.m_hashPriceList.size()) {
                    return 0;
                }
                // The element is cast to Integer, so the list must hold Integer values; any other
                // type throws ClassCastException, which is not caught here.
                return (Integer) Client.m_hashPriceList.get(n - 1);
            }
            // Outside TRF the string itself must be a key of m_hashChargeList. "500" with key
            // "500" returns 500, while "500.0" returns 0 even if a 500 charge exists.
            if (Client.m_hashChargeList == null || !Client.m_hashChargeList.containsKey(price)) {
                return 0;
            }
            return Integer.parseInt(price);
        }
        catch (NumberFormatException e) {
            // A non-numeric n after the prefix, or a charge key that is not an integer string,
            // ends here as 0.
            return 0;
        }
    }

    public Activity getActivity() {
        return this.activity;
    }

    public OrderTarget getReference() {
        return this.reference;
    }

    public String getCard() {
        return this.card;
    }

    public void setCard(final String card) {
        this.card = card;
    }

    public String getSerialNo() {
        return this.serialNo;
    }

    public void setSerialNo(final String serialNo) {
        this.serialNo = serialNo;
    }

    public String getCustomId() {
        return this.customId;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getPromotionId() {
        return this.promotionId;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public int getPrice() {
        return this.price;
    }

    public void setPrice(final int price) {
        this.price = price;
    }

    public int getSmsId() {
        return this.smsId;
    }

    public void setSmsId(final int smsId) {
        this.smsId = smsId;
    }

    public String getPropsName() {
        return this.propsName;
    }

    public int getOperator() {
        return this.operator;
    }

    public String getDesMsisdn() {
        return this.desMsisdn;
    }

    public void setDesMsisdn(final String desMsisdn) {
        this.desMsisdn = desMsisdn;
    }

    public boolean getShowUI() {
        return this.showUI;
    }

    public void setShowUI(final boolean showUI) {
        this.showUI = showUI;
    }

    public String getCurrency() {
        return this.currency;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public byte getCheckNum() {
        return this.checkNum;
    }

    public void setCheckNum(final byte checkNum) {
        this.checkNum = checkNum;
    }

    public String getScheme() {
        return this.scheme;
    }

    public void setScheme(final String scheme) {
        this.scheme = scheme;
    }

    /**
     * BlueManager.payType reads this and picks bank payment for SMS orders when it is
     * "bankcharge".
     */
    public String getCPPayType() {
        return this.cpPayType;
    }

    public void setCPPayType(final String cpPayType) {
        this.cpPayType = cpPayType;
    }

    /**
     * Set by BlueManager.startOrder from the message's arg2 before the order is queued.
     */
    public void setLoadingMode(final byte loadingMode) {
        this.loadingMode = loadingMode;
    }

    /**
     * Loading mode 1 is the one used where dialogs are forbidden; every other mode shows the
     * loading dialog.
     */
    public boolean isShowLoading2Dialog() {
        // An unset field holds 0, which also returns true.
        return this.loadingMode != 1;
    }
}
