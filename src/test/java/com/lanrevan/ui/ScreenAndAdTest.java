/*
 * Covers the payment screen and the ad route. payByUI starts PaymentActivity, which shows the
 * product and its price and then pays by SMS or cancels with CANCELED. paybyAd asks the server for
 * an offer, opens its URL with ACTION_VIEW, and leaves the result to the order check.
 */
package com.lanrevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import com.lanrevan.PayTestSupport;
import com.lanrevan.data.Config;
import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.stub.PaymentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenAndAdTest extends PayTestSupport
{
    private PaymentActivity openScreen(final String tid) {
        // TRF code t2 resolves to 500 THB, the price the screen shows.
        LanreVan.getInstance().payByUI(activity, tid, "TRF", "THB", "t2", "100 Gold", 1, (byte) 0, "", callback);
        // Robolectric records the started intent without launching it, so the test builds the
        // screen from that intent.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    @Test
    public void paymentScreenShowsTheEntryAndPaysBySms() {
        init(null);

        final PaymentActivity screen = openScreen("ui-1");
        assertEquals("100 Gold", screen.propsView.getText().toString());
        assertEquals("500 THB", screen.priceView.getText().toString());
        screen.payButton.performClick();

        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The SMS is sent in the background after the click, so the test waits for it.
        await(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("4541005", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("LV5 ui-1", sms.getLastSentTextMessageParams().getText());

        final PaymentActivity cancelled = openScreen("ui-2");
        cancelled.cancelButton.performClick();
        assertEquals(ResultCode.CANCELED, awaitResult(1));
        // Cancelling reports CANCELED and closes the screen.
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void adOpensTheOfferAndTheOrderCheckReports() {
        init(null);
        PaymentServer.setPaid(true);

        LanreVan.getInstance().paybyAd(activity, "ad-1", "Coins", "Gold", "THB", "500", true, callback);

        // The offer intent is started only after the background request to the server returns.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        // The URL and info are the ones the server returned for this transaction id.
        assertEquals("http://127.0.0.1:9999/offer/ad-1", offer.getDataString());
        assertEquals("ad-1", offer.getStringExtra(Config.EXTRA_AD_TID));
        assertEquals("offer for ad-1", offer.getStringExtra(Config.EXTRA_AD_INFO));
        assertEquals(ResultCode.SUCCESS, awaitResult(1));
        assertEquals("ad-1", PaymentServer.last("/sdk/query").get("transactionId"));
    }

    @Test
    public void adRefusesNoDataAndABadPrice() {
        init(null);

        LanreVan.getInstance().paybyAd(activity, "ad-2", "Coins", "Gold", "THB", "500", false, callback);
        // With the flag false the payment reports NETWORK_ERROR.
        assertEquals(ResultCode.NETWORK_ERROR, awaitResult(1));

        LanreVan.getInstance().paybyAd(activity, "ad-3", "Coins", "Gold", "THB", "7", true, callback);
        // A price that is not a charge point fails.
        assertEquals(ResultCode.FAILED, awaitResult(2));
    }
}
