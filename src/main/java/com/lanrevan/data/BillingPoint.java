/*
 * An immutable charge point whose only behaviour is building the reference id an order is filed
 * under.
 */
package com.lanrevan.data;

import java.io.Serializable;

/**
 * A product's charge point: the operator, product, charge type, price and promotion it is sold
 * under.
 */
public class BillingPoint implements OrderTarget, Serializable
{
    private static final long serialVersionUID = 1L;
    private final int operator;
    private final String productId;
    private final int type;
    private final int price;
    private final int promotionId;

    public BillingPoint(final int operator, final String productId, final int type, final int price, final int promotionId) {
        this.operator = operator;
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.promotionId = promotionId;
    }

    @Override
    public String getReferenceId(final String transactionId) {
        // Joins operator, product, promotion, type, price and the transaction id with hyphens. For
        // example, 1, "1001", 7, 2, 500 and "T1" give 1-1001-7-2-500-T1.
        return operator + "-" + productId + "-" + promotionId + "-" + type + "-" + price + "-" + transactionId;
    }
}
