package com.lanrevan.pay;

import com.lanrevan.data.PriceNode;

public class ClientHelper
{
    /**
     * The keyword of the price's charge point, or null when the price is none.
     */
    public static String getPreContent(final int price) {
        final PriceNode node = Client.m_hashChargeList == null ? null : (PriceNode) Client.m_hashChargeList.get(String.valueOf(price));
        return node == null ? null : node.getStringPre();
    }
}
