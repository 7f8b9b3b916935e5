/*
 * Checks that Client.init, served the config from PaymentServer, fills the static price, product,
 * DCB and bank tables that the payment calls read later. It also checks that with no server to
 * reach, init never completes and an SMS payment reports FAILED. Both tests use the static state
 * in Client, BlueManager and SdkConfig, which PayTestSupport resets before each test.
 */
package com.lanrevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.SdkConfig;
import com.lanrevan.data.PriceNode;
import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.stub.PaymentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClientInitTest extends PayTestSupport
{
    @Test
    public void initFillsTheListsFromTheServer() {
        init(null);

        // "1001" is the product id that PayTestSupport.init passes to Client.init, so this shows
        // the id reaches the init request.
        assertEquals("1001", PaymentServer.last("/sdk/init").get("productId"));
        assertEquals(1, Client.m_iOperatorId);
        assertEquals("LV5", ((PriceNode) Client.m_hashChargeList.get("500")).getStringPre());
        assertEquals("4541030", ((PriceNode) Client.m_hashChargeList.get("3000")).getUpNum());
        assertEquals(Arrays.asList(100, 500, 1000, 3000), Client.m_hashPriceList);
        assertArrayEquals(new int[] { 100, 500, 1000, 3000 }, BlueManager.chargeArray);
        assertArrayEquals(new String[] { "100 Gold", "250 Gold", "Gem pack" }, Client.productNameList);
        assertEquals("t4", Client.m_hashProductList.get("Gem pack"));
        assertEquals(1, Client.m_DcbInfo.type);
        assertEquals("4500", Client.m_DcbInfo.smsSender);
        assertTrue(Client.m_BankChargeInfo.bankEnabled);
        assertEquals(3000, SdkConfig.smsConfig.getMaxPrice());
        assertEquals(100, SdkConfig.minPrice);
        assertFalse(BlueManager.g_bIsShowSecondDialog);
        assertTrue(Client.isInitOk());
    }

    @Test
    public void withoutServerInitStaysOffAndPaymentFails() throws Exception {
        BlueManager.apiUrl = "127.0.0.2";
        Client.init(activity, "1001", 7, "secret");
        // A fixed wait stands in for await here, because isInitOk is expected never to turn true
        // and await would time out.
        Thread.sleep(300);
        assertFalse(Client.isInitOk());

        LanreVan.getInstance().payBySMS(activity, "init-off-1", "THB", "500", 0, "Gold", false, callback);

        // The payment fails while init is off and reports through the same callback rather than
        // throwing.
        assertEquals(ResultCode.FAILED, awaitResult(1));
    }
}
