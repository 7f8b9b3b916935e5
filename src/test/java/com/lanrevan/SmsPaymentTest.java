/*
 * Runs SMS-family payments through LanreVan against PaymentServer and the shadow SmsManager. A
 * payment sends the charge point's prefix, a space and the transaction id to that point's
 * shortcode. The result then comes from the order check's /sdk/query: FAILED while the server is
 * unpaid, and SUCCESS after setPaid(true). The tests also cover the price-list and confirmation
 * dialogs, payBySteps, the permission path below KitKat, bank charging, the AIS AOC route,
 * queryTrans and the refusals of the environment check.
 */
package com.lanrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.widget.Button;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Config;
import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.stub.PaymentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmsPaymentTest extends PayTestSupport
{
    private final LanreVan lanreVan = LanreVan.getInstance();

    private ShadowSmsManager.TextSmsParams awaitSms(final String text) {
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Matching the exact text keeps an earlier message from satisfying this wait.
        await(() -> sms.getLastSentTextMessageParams() != null && text.equals(sms.getLastSentTextMessageParams().getText()));
        return sms.getLastSentTextMessageParams();
    }

    private String config(final String key, final Object value) throws Exception {
        // The file's config with one top-level key replaced.
        return new JSONObject(PaymentServer.defaultConfig()).put(key, value).toString();
    }

    @Test
    public void payBySmsSendsToTheChargePointAndTheOrderCheckReports() {
        init(null);

        lanreVan.payBySMS(activity, "sms-1", "THB", "500", 0, "100 Gold", false, callback);

        // A price of 500 uses the 500 node, which has prefix LV5 and shortcode 4541005.
        assertEquals("4541005", awaitSms("LV5 sms-1").getDestinationAddress());
        assertEquals(ResultCode.FAILED, awaitResult(1));
        assertEquals("sms-1", PaymentServer.last("/sdk/query").get("transactionId"));

        PaymentServer.setPaid(true);
        // Under TRF, t3 resolves to the 1000 charge point, hence LV10.
        lanreVan.payBySMS(activity, "sms-2", "TRF", "t3", 0, "250 Gold", false, callback);
        assertEquals("4541010", awaitSms("LV10 sms-2").getDestinationAddress());
        assertEquals(ResultCode.SUCCESS, awaitResult(2));
    }

    @Test
    public void priceListDialogPaysTheChosenProduct() {
        init(null);

        // 7 is not a charge point, and the true flag opens the price-list dialog instead of
        // failing.
        lanreVan.payBySMS(activity, "list-1", "THB", "7", 0, "Gold", true, callback);

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final Button product = dialog.getWindow().findViewById(CommonUtil.getResId(activity, "id", "Bluep_payList"));
        product.performClick();
        // Picks the second product. The payment that follows goes at the 1000 point, LV10.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("250 Gold", product.getText().toString());
        dialog.getWindow().findViewById(CommonUtil.getResId(activity, "id", "Bluep_paybyYes")).performClick();

        assertEquals("4541010", awaitSms("LV10 list-1").getDestinationAddress());
        assertFalse(dialog.isShowing());

        lanreVan.payBySMS(activity, "list-2", "THB", "7", 0, "Gold", true, callback);
        final AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // The No button closes the dialog and sends nothing.
        second.getWindow().findViewById(CommonUtil.getResId(activity, "id", "Bluep_paybyNo")).performClick();
        assertFalse(second.isShowing());

        lanreVan.payBySMS(activity, "list-3", "THB", "7", 0, "Gold", false, callback);
        // With the list off, a price that is not a charge point fails.
        assertEquals(ResultCode.FAILED, awaitResult(1));
    }

    @Test
    public void confirmationDialogStartsOrCancelsThePayment() throws Exception {
        init(config("showSecondDialog", true));

        lanreVan.payBySMS(activity, "confirm-1", "THB", "500", 0, "Gold", false, callback);
        // Runs the main looper so the confirmation dialog appears. No SMS goes out before it is
        // confirmed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSms("LV5 confirm-1");

        lanreVan.payBySMS(activity, "confirm-2", "THB", "500", 0, "Gold", false, callback);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(ResultCode.CANCELED, awaitResult(1));
        // The cancellation is the first result the callback hears.
        assertEquals("confirm-2", billings.get(0).getTransactionId());
    }

    @Test
    public void payByStepsTakesTheChargePointBelowThePrice() {
        init(null);

        lanreVan.payBySteps(activity, "steps-1", "THB", 700, 0, "Gold", (byte) 0, false, callback);

        // 700 is not a charge point, so the 500 point just below it is paid.
        assertEquals("4541005", awaitSms("LV5 steps-1").getDestinationAddress());
    }

    @Test
    public void payByStepsBelowKitKatSendsToTheChargePointAndTheOrderCheckReports() {
        init(null);
        final int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and persists, so it is restored in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            lanreVan.payBySteps(activity, "old-1", "THB", 500, 0, "Gold", (byte) 0, false, callback);
            // Below KitKat the SMS permissions are needed, and without them the payment reports
            // NO_PERMISSION.
            assertEquals(ResultCode.NO_PERMISSION, awaitResult(1));

            shadowOf(activity.getApplication()).grantPermissions("android.permission.RECEIVE_SMS", "android.permission.READ_SMS");
            lanreVan.payBySteps(activity, "old-2", "THB", 500, 0, "Gold", (byte) 0, false, callback);
            assertEquals("4541005", awaitSms("LV5 old-2").getDestinationAddress());
            assertEquals(ResultCode.FAILED, awaitResult(2));

            PaymentServer.setPaid(true);
            // 700 again falls to the 500 point on this path.
            lanreVan.payBySteps(activity, "old-3", "THB", 700, 0, "Gold", (byte) 0, false, callback);
            assertEquals("4541005", awaitSms("LV5 old-3").getDestinationAddress());
            assertEquals(ResultCode.SUCCESS, awaitResult(3));
        }
        finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void payByBankSendsWhenBankChargingIsOn() throws Exception {
        init(null);
        lanreVan.payByBank(activity, "bank-1", "THB", "1000", "Gold", false, callback);
        assertEquals("4541010", awaitSms("LV10 bank-1").getDestinationAddress());
        assertEquals(ResultCode.FAILED, awaitResult(1));
        // The bank payment still goes by SMS and is tagged "bankcharge".
        assertEquals("bankcharge", billings.get(0).getCPPayType());

        // Serves a config with bank charging off, then inits again.
        init(new JSONObject(PaymentServer.defaultConfig()).put("bank", new JSONObject("{bankEnabled:false,offlineEnabled:true}")).toString());
        lanreVan.payByBank(activity, "bank-2", "THB", "1000", "Gold", false, callback);
        assertEquals(ResultCode.FAILED, awaitResult(2));
        assertEquals("Bank charge not support", billings.get(1).desc);
    }

    @Test
    public void aisOrderRunsAocAndTheOrderCheckBringsTheAnswer() throws Exception {
        init(config("operatorId", Config.OPERATOR_AIS));
        // Switches AIS to the DCB route, which the setup resets to SMS before the next test.
        Config.setAisVersionToDcb();
        PaymentServer.setPaid(true);

        lanreVan.payBySMS(activity, "aoc-1", "THB", "500", 0, "Gold", false, callback);

        // The AOC request first reports IN_PROGRESS, and BlueManager stays paying until the order
        // check brings SUCCESS.
        assertEquals(ResultCode.IN_PROGRESS, awaitResult(1));
        assertEquals("4541005", PaymentServer.last("/charge/aoc").get("dest"));
        assertTrue(BlueManager.isPaying());
        assertEquals(ResultCode.SUCCESS, awaitResult(2));
        assertFalse(BlueManager.isPaying());
    }

    @Test
    public void queryTransAsksTheServer() {
        init(null);
        PaymentServer.setPaid(true);

        lanreVan.queryTrans(activity, callback, "query-1", "token-1", 3);

        assertEquals(ResultCode.SUCCESS, awaitResult(1));
        assertEquals("token-1", PaymentServer.last("/sdk/query").get("token"));
    }

    @Test
    public void checkPayEnvironmentRefusals() {
        init(null);
        final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the environment check report NETWORK_ERROR.
        shadowOf(cm).setActiveNetworkInfo(null);
        lanreVan.payBySMS(activity, "env-1", "THB", "500", 0, "Gold", false, callback);
        assertEquals(ResultCode.NETWORK_ERROR, awaitResult(1));

        // A null activity, an empty id and a null callback are each expected to throw
        // NullPointerException.
        for (final Runnable call : new Runnable[] {
                () -> lanreVan.payBySteps(null, "env-2", "THB", 500, 0, "Gold", (byte) 0, false, callback),
                () -> lanreVan.payBySteps(activity, "", "THB", 500, 0, "Gold", (byte) 0, false, callback),
                () -> lanreVan.payBySteps(activity, "env-3", "THB", 500, 0, "Gold", (byte) 0, false, null) }) {
            try {
                call.run();
                // An AssertionError is not caught by the catch below, so a call that does not
                // throw fails the test.
                throw new AssertionError("no exception");
            }
            catch (NullPointerException expected) {
            }
        }
    }
}
