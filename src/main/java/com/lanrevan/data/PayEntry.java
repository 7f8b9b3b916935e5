/*
 * A Serializable value handed to the payment screen inside an Intent. Every field is final except
 * scheme, which can be set after construction. Because it travels as an extra, each field's type
 * must stay Serializable, and serialVersionUID should change when the fields change incompatibly.
 */
package com.lanrevan.data;

import java.io.Serializable;

/**
 * What the payment screen shows and pays: handed to PaymentActivity as the "entry" extra.
 */
public class PayEntry implements Serializable
{
    private static final long serialVersionUID = 1L;
    public final String productId;
    public final int promotionId;
    public final String payProps;
    public final String currency;
    public final String price;
    public final int level;
    public final String promotionInfo;
    public final String cardType;
    public final int operator;
    public String scheme;

    public PayEntry(final String productId, final int promotionId, final String payProps, final String currency, final String price, final int level, final String promotionInfo, final String cardType, final int operator) {
        this.productId = productId;
        this.promotionId = promotionId;
        this.payProps = payProps;
        this.currency = currency;
        this.price = price;
        this.level = level;
        this.promotionInfo = promotionInfo;
        this.cardType = cardType;
        this.operator = operator;
    }
}
