/*
 * Holds one payment in progress: the order fields inherited from Order plus progress state, namely
 * sequence id, process flag, pay type, SMS index, a result flag and the order transaction id. Most
 * constructors start that state at sequence 0, flag 2, pay type 0 and index 0. The copy
 * constructors either derive it from an Order or carry it over from another Billing with a new
 * price.
 */
package com.lanrevan.data;

import android.app.Activity;

import java.io.Serializable;

public class Billing extends Order implements Serializable
{
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -6919461967497580385L;
    private int sequenceId;
    private int processFlag;
    /**
     * No constructor sets priceIndex, so it starts at 0 until setPriceIndex is called.
     */
    private int priceIndex;
    private int payType;
    private int smsIndex;
    private String orderTid;
    private boolean getResult;
    
    public Billing(final Order order) {
        super(order.getActivity(), order.getReference());
        this.customId = order.getCustomId();
        this.productId = order.getProductId();
        this.promotionId = order.getPromotionId();
        this.transactionId = order.getTransactionId();
        this.price = order.getPrice();
        this.smsId = order.getSmsId();
        this.propsName = order.getPropsName();
        this.operator = order.getOperator();
        this.desMsisdn = order.getDesMsisdn();
        this.card = order.getCard();
        this.showUI = order.getShowUI();
        this.currency = order.getCurrency();
        this.checkNum = order.getCheckNum();
        this.scheme = order.getScheme();
        this.serialNo = order.getSerialNo();
        this.cpPayType = order.getCPPayType();
        this.loadingMode = order.loadingMode;
        // Strings are copied with new String. Card, hNo and operatorName become "" when the source
        // is null, while desc stays null. Card is reassigned here from the same source, so the
        // null-guarded value replaces the earlier assignment.
        if (order.desc != null) {
            this.desc = new String(order.desc);
        }
        if (order.card != null) {
            this.card = new String(order.card);
        }
        else {
            this.card = "";
        }
        if (order.hNo != null) {
            this.hNo = new String(order.hNo);
        }
        else {
            this.hNo = "";
        }
        if (order.operatorName != null) {
            this.operatorName = new String(order.operatorName);
        }
        else {
            this.operatorName = "";
        }
        // orderTid starts as the transaction id, and processFlag 2 makes isFinalSms true until the
        // flag changes.
        this.orderTid = order.getTransactionId();
        this.sequenceId = 0;
        this.processFlag = 2;
        this.payType = 0;
        this.smsIndex = 0;
        this.getResult = false;
    }
    
    /**
     * Clone with a different price that keeps all progress state. Unlike the Order constructor,
     * it does not copy scheme, hNo or operatorName, and it does not null-guard card.
     */
    public Billing(final Billing billing, final int price) {
        super(billing.getActivity(), billing.getReference());
        this.customId = billing.getCustomId();
        this.productId = billing.getProductId();
        this.promotionId = billing.getPromotionId();
        this.transactionId = billing.getTransactionId();
        this.price = price;
        this.smsId = billing.getSmsId();
        this.propsName = billing.getPropsName();
        this.operator = billing.getOperator();
        this.desMsisdn = billing.getDesMsisdn();
        this.card = billing.getCard();
        this.showUI = billing.getShowUI();
        this.currency = billing.getCurrency();
        this.checkNum = billing.getCheckNum();
        if (billing.desc != null) {
            this.desc = new String(billing.desc);
        }
        this.sequenceId = billing.getSequenceId();
        this.processFlag = billing.getProcessFlag();
        this.payType = billing.getPayType();
        this.smsIndex = billing.getSMSIndex();
        this.getResult = billing.isGetResult();
        this.orderTid = billing.getOrderTID();
    }
    
    public Billing(final Activity activity, final String currency, final int price, final String transactionId) {
        // This constructor leaves the progress fields at Java defaults, so processFlag is 0 and
        // isFinalSms is false, unlike the constructors below.
        super(activity, currency, price, transactionId);
    }
    
    public Billing(final Activity activity, final String transactionId, final int price, final int smsId, final String propsName) {
        super(activity, transactionId, price, smsId, propsName);
        this.sequenceId = 0;
        this.processFlag = 2;
        this.payType = 0;
        this.smsIndex = 0;
        this.getResult = false;
    }
    
    public Billing(final Activity activity, final String customId, final String productId, final int promotionId, final String transactionId, final String msisdn, final String propsName, final OrderTarget reference, final boolean showUI, final int operator) {
        super(activity, customId, productId, promotionId, transactionId, msisdn, propsName, reference, showUI, operator);
        this.sequenceId = 0;
        this.processFlag = 2;
        this.payType = 0;
        this.smsIndex = 0;
        this.getResult = false;
    }
    
    public Billing(final Activity activity, final OrderTarget reference, final String transactionId) {
        super(activity, reference, transactionId);
        this.sequenceId = 0;
        this.processFlag = 2;
        this.payType = 0;
        this.smsIndex = 0;
        this.getResult = false;
    }
    
    public void setPaytype(final int payType) {
        this.payType = payType;
    }
    
    public int getPayType() {
        return this.payType;
    }
    
    public int getSequenceId() {
        return this.sequenceId;
    }
    
    public void setSequenceId(final int sequenceId) {
        this.sequenceId = sequenceId;
    }
    
    public int getProcessFlag() {
        return this.processFlag;
    }
    
    public void setProcessFlag(final int processFlag) {
        this.processFlag = processFlag;
    }
    
    public int getPriceIndex() {
        return this.priceIndex;
    }
    
    public void setPriceIndex(final int priceIndex) {
        this.priceIndex = priceIndex;
    }
    
    /**
     * Advances the SMS index by one; nothing here bounds it or resets it.
     */
    public void addSMSIndex() {
        ++this.smsIndex;
    }
    
    public int getSMSIndex() {
        return this.smsIndex;
    }
    
    /**
     * new String(orderTid) throws NullPointerException when orderTid is null.
     */
    public void setOrderTID(final String orderTid) {
        this.orderTid = new String(orderTid);
    }
    
    public String getOrderTID() {
        return this.orderTid;
    }
    
    /**
     * True only for process flag 2, the value set by the Order, five-argument, ten-argument and
     * three-argument constructors; the price copy takes the flag from its source.
     */
    public boolean isFinalSms() {
        return this.processFlag == 2;
    }
    
    public void setGetResult(final boolean getResult) {
        this.getResult = getResult;
    }
    
    public boolean isGetResult() {
        return this.getResult;
    }
    
    public void copyOrder(final Order order) {
    }
}
