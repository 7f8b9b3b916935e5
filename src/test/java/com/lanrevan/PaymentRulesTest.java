/*
 * Checks SDK rules directly rather than through a whole payment. It covers how ResponseParser
 * turns bodies into errors, how PriceNode.getPriceNodeList fills the static price tables, which
 * prices Order.getSafePrice accepts, and how PayTaskManager.findChargeIndex and
 * BlueManager.getChargePrice pick a charge point from chargeArray. It also covers duplicate
 * pending orders, and shows that an order check queries the server only after its transaction has
 * been recorded.
 */
package com.lanrevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.PayTaskManager;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Order;
import com.lanrevan.data.PriceNode;
import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.stub.PaymentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest extends PayTestSupport
{
    /**
     * Returns the code of the SdkException that parseResponse throws. fail throws if no exception
     * comes, so the final return is never reached.
     */
    private static int errorCode(final String body) {
        try {
            ResponseParser.parseResponse(body);
        }
        catch (SdkException e) {
            return e.getCode();
        }
        fail("no error for " + body);
        return 0;
    }

    @Test
    public void responseParserReportsErrorBodies() throws Exception {
        assertEquals(403, errorCode("{\"error\":{\"code\":403,\"message\":\"denied\"}}"));
        // When "error" is a string, the body's own code is ignored and the generic ERROR code is
        // used.
        assertEquals(ResultCode.ERROR, errorCode("{\"error\":\"x\",\"code\":1,\"message\":\"m\"}"));
        assertEquals(ResultCode.ERROR, errorCode("[1,2]"));
        assertEquals(ResultCode.ERROR, errorCode("not json"));
        // The string "none" under "error" does not count as an error.
        assertEquals(200, ResponseParser.parseResponse("{\"status\":200,\"error\":\"none\"}").getInt("status"));
        assertFalse(ResponseParser.parseBoolean(null));
        // Surrounding spaces and letter case do not matter.
        assertTrue(ResponseParser.parseBoolean(" TRUE "));
    }

    @Test
    public void priceNodeListKeepsTheLowestPriceAndFirstSeenOrder() throws Exception {
        final ResponseParser.MapResult result = ResponseParser.parseResponse("{\"chargeList\":["
                + "{\"price\":\"500\",\"shortcode\":\"1\",\"keyword\":\"A\"},{\"price\":\"100\",\"shortcode\":\"2\"},"
                + "{\"price\":\"500\",\"shortcode\":\"3\",\"keyword\":\"C\"},{\"price\":\"300\"}]}");

        // As a side effect, this writes Client.m_hashPriceList, PayTaskManager.lowestPrice and
        // BlueManager.chargeArray.
        final java.util.HashMap list = PriceNode.getPriceNodeList(result);

        // The duplicate 500 appears once in first-seen order, and the entry without a shortcode,
        // 300, is left out.
        assertEquals(Arrays.asList(500, 100), Client.m_hashPriceList);
        assertEquals(100, PayTaskManager.lowestPrice);
        // chargeArray keeps one slot per entry, including the duplicate, with 0 for the entry
        // without a shortcode.
        assertArrayEquals(new int[] { 500, 100, 500, 0 }, BlueManager.chargeArray);
        // The later 500 entry, with shortcode 3, replaces the first one in the map.
        assertEquals("3", ((PriceNode) list.get("500")).getUpNum());
        // An entry with no keyword gets an empty prefix.
        assertEquals("", ((PriceNode) list.get("100")).getStringPre());
        assertEquals(2, list.size());
    }

    @Test
    public void safePriceTakesTrfCodesAndChargePointsOnly() {
        init(null);
        // Under TRF the code must be one from the product list, such as t2, which maps to 500. An
        // unknown code or a bare price gives 0.
        assertEquals(500, Order.getSafePrice("TRF", "t2"));
        assertEquals(0, Order.getSafePrice("TRF", "t9"));
        assertEquals(0, Order.getSafePrice("TRF", "500"));
        // Other currencies need the exact price of a charge point: 700 is not rounded down, and
        // null gives 0.
        assertEquals(1000, Order.getSafePrice("THB", "1000"));
        assertEquals(0, Order.getSafePrice("THB", "700"));
        assertEquals(0, Order.getSafePrice("THB", null));
    }

    @Test
    public void findChargeIndexInBothModes() {
        // The 0 in the first slot is never returned in the cases below.
        BlueManager.chargeArray = new int[] { 0, 100, 500, 1000 };
        assertEquals(2, PayTaskManager.findChargeIndex(500, -100, false));
        assertEquals(2, PayTaskManager.findChargeIndex(700, -100, false));
        assertEquals(-1, PayTaskManager.findChargeIndex(50, -100, false));
        assertEquals(-1, PayTaskManager.findChargeIndex(-1, -100, false));
        assertEquals(2, PayTaskManager.findChargeIndex(700, 0, true));
        // The same price gives different indexes depending on the other two arguments: 700 gives 2
        // with -100 and false, but 1 with 0 and false.
        assertEquals(1, PayTaskManager.findChargeIndex(700, 0, false));
        assertEquals(1, PayTaskManager.findChargeIndex(200, 0, true));
        assertEquals(-1, PayTaskManager.findChargeIndex(2000, 0, true));
        // Takes the charge point at or below the price: 700 gives 500, and 50 gives 0 because no
        // point is that low.
        assertEquals(500, BlueManager.getChargePrice(700));
        assertEquals(0, BlueManager.getChargePrice(50));
    }

    @Test
    public void addPendingOrderRefusesAPendingId() {
        assertTrue(BlueManager.addPendingOrder("dup-1", new Billing(activity, "dup-1", 500, 0, "Gold")));
        // The id decides, so a second billing with another price is still refused.
        assertFalse(BlueManager.addPendingOrder("dup-1", new Billing(activity, "dup-1", 100, 0, "Gold")));
    }

    @Test
    public void orderCheckRunsOnlyWhileTheTransactionIsPending() throws Exception {
        init(null);
        BlueManager.setPayCallback(callback);
        BlueManager.addPendingOrder("check-1", new Billing(activity, "check-1", 500, 0, "Gold"));

        // With no transaction recorded for the id, four intervals of check time pass without a
        // query.
        CommonUtil.startOrderCheck(activity, "check-1", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommonUtil.ORDER_CHECK_INTERVAL_MS * 4));
        // Gives any background request time to reach the server before the log is read.
        Thread.sleep(300);
        assertNull(PaymentServer.last("/sdk/query"));

        // Once the transaction is recorded, the check queries the server, and the unpaid answer
        // reports FAILED.
        CommonUtil.recordTransaction(activity, "check-1", 4);
        CommonUtil.startOrderCheck(activity, "check-1", 3);
        assertEquals(ResultCode.FAILED, awaitResult(1));
        assertEquals("check-1", PaymentServer.last("/sdk/query").get("transactionId"));
        // Each look for the pending record closes its cursor.
        assertFalse(ShadowCloseGuard.getErrors().toString().contains("CursorWindow.close"));
    }
}
