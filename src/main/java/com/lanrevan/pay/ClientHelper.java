package com.lanrevan.pay;

import com.lanrevan.data.PriceNode;
import com.lanrevan.sdk.util.ContentChecker;

public class ClientHelper
{
    /**
     * The keyword of the price's charge point, or null when the price is none.
     */
    public static String getPreContent(final int price) {
        final PriceNode node = ContentChecker.chargePoint(price);
        return node == null ? null : node.getStringPre();
    }
}
