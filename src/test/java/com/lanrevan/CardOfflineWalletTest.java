/*
 * Robolectric tests of cashcard, offline and LINE wallet payments against the PaymentServer stub.
 * Each test starts with init and reads results from the codes and billings lists kept by
 * PayTestSupport. It checks both what the stub received under each path and what reached the
 * callback, in order. awaitResult is given the running count of results expected so far.
 */
package com.lanrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Messages;
import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.stub.PaymentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CardOfflineWalletTest extends PayTestSupport
{
    private final LanreVan lanreVan = LanreVan.getInstance();

    /**
     * The dialog appears asynchronously, so the helper notes the latest dialog first and waits
     * until a different one is shown.
     */
    private AlertDialog payOffline(final String tid, final String price) {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        lanreVan.payByOffline(activity, tid, "ATM", "IDR", price, "Gold", false, callback);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void initWithSubscriber() {
        // Grants the phone-state permission and sets a subscriber ID so the SDK can read an IMSI;
        // the offline test then expects the number field to be filled in already.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("520031234567890");
        init(null);
    }

    private <T extends View> T view(final AlertDialog dialog, final String id) {
        // Finds widgets by resource name through getResId, the same lookup the SDK uses for its
        // layouts.
        return shadowOf(dialog).getView().findViewById(CommonUtil.getResId(activity, "id", id));
    }

    @Test
    public void cashcardPostsTheCardAndReportsTheServersStatus() {
        init(null);
        PaymentServer.setPaid(true);

        lanreVan.payByCashcard(activity, "flag", "card-1", "Gold", "happy", "1234567890", "SER123", callback);

        assertEquals(ResultCode.SUCCESS, awaitResult(1));
        final Map<String, String> sent = PaymentServer.last("/charge/service/cashcard");
        assertEquals("1234567890", sent.get("cardNo"));
        assertEquals("SER123", sent.get("serialNo"));
        // The cp passed happy as the card type, yet the test expects dtac for both cardType and
        // provider.
        assertEquals("dtac", sent.get("cardType"));
        assertEquals("dtac", sent.get("provider"));
        // 32 characters is the length of a hex MD5 digest.
        assertEquals(32, sent.get("encrypt").length());

        // After apiUrl is pointed elsewhere, the second payment is expected to end in
        // REQUEST_ERROR.
        BlueManager.apiUrl = "127.0.0.2";
        lanreVan.payByCashcard(activity, "flag", "card-2", "Gold", "truemoney", "1234567890", "SER123", callback);
        assertEquals(ResultCode.REQUEST_ERROR, awaitResult(2));
    }

    @Test
    public void offlineDialogSubmitsTheOrderWithTheNumber() {
        initWithSubscriber();
        PaymentServer.setPaid(true);

        final AlertDialog empty = payOffline("offline-1", "60000");
        final RadioButton otc = view(empty, "rbtn_otc");
        // OTC is checked by default, and its tip is message 55 with one name removed.
        assertTrue(otc.isChecked());
        assertEquals(Messages.get((byte) 55).replace("7-Eleven", ""), ((TextView) view(empty, "tv_tips")).getText().toString());
        final EditText number = view(empty, "et_msisdn");
        assertEquals("66812345678", number.getText().toString());
        number.setText("  ");
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the toast posted to the main looper before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A blank number is rejected on the device: message 56 is shown and nothing reaches
        // /charge/offline.
        assertEquals(Messages.get((byte) 56), ShadowToast.getTextOfLatestToast());
        assertNull(PaymentServer.last("/charge/offline"));

        final AlertDialog dialog = payOffline("offline-2", "60000");
        ((RadioButton) view(dialog, "rbtn_atm")).setChecked(true);
        ((EditText) view(dialog, "et_msisdn")).setText("0812000000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitResult(2);
        // After awaitResult(2), index 1 holds the second payment's result.
        assertEquals(ResultCode.SUCCESS, (int) codes.get(1));
        assertEquals(Messages.get((byte) 53), billings.get(1).desc);
        // Choosing ATM sends provider atm along with the number typed in.
        assertEquals("atm", PaymentServer.last("/charge/offline").get("provider"));
        assertEquals("0812000000", PaymentServer.last("/charge/offline").get("msisdn"));

        // Cancel on the dialog reports CANCELED.
        payOffline("offline-3", "60000").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(ResultCode.CANCELED, awaitResult(3));
    }

    @Test
    public void offlineCeilingsAndMinimumPrice() throws Exception {
        initWithSubscriber();

        final AlertDialog overAtm = payOffline("ceiling-1", "3500000");
        // At 3500000 the default OTC choice leaves no result yet.
        assertTrue(codes.isEmpty());
        ((RadioButton) view(overAtm, "rbtn_atm")).setChecked(true);
        // Switching to ATM at that price alone is expected to give ERROR.
        assertEquals(ResultCode.ERROR, awaitResult(1));

        // At 4500000 the error is expected with no choice made.
        payOffline("ceiling-2", "4500000");
        assertEquals(ResultCode.ERROR, awaitResult(2));

        lanreVan.payByOffline(activity, "min-1", "ATM", "IDR", "49999", "Gold", false, callback);
        // 49999 fails with message 0x33; a non-number price fails the same way.
        assertEquals(ResultCode.FAILED, awaitResult(3));
        assertEquals(Messages.get((byte) 0x33), billings.get(2).desc);
        lanreVan.payByOffline(activity, "min-2", "ATM", "IDR", "lots", "Gold", false, callback);
        assertEquals(ResultCode.FAILED, awaitResult(4));

        // Re-initialising with offlineEnabled false makes an otherwise valid offline payment fail
        // with the server's text.
        init(new JSONObject(PaymentServer.defaultConfig()).put("bank", new JSONObject("{bankEnabled:true,offlineEnabled:false}")).toString());
        lanreVan.payByOffline(activity, "min-3", "ATM", "IDR", "60000", "Gold", false, callback);
        assertEquals(ResultCode.FAILED, awaitResult(5));
        assertEquals("offline charge not support", billings.get(4).desc);
    }

    @Test
    public void lineWalletOpensThePaymentUrl() {
        init(null);

        lanreVan.payByWallet(activity, "LINE", "line-1", "THB", "500", "Gold", "line", "cp://back", false, callback);
        // With no LINE package installed, the test expects the install toast and FAILED, yet the
        // request was still posted.
        await(() -> "Please install Line and Line Pay then try agai。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("cp://back", PaymentServer.last("/charge/line").get("schema"));
        // A THB price of 500 is expected to reach the server as 5.
        assertEquals("5", PaymentServer.last("/charge/line").get("price"));
        assertEquals(ResultCode.FAILED, awaitResult(1));

        final PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Installing a package under CommonUtil's LINE name makes isLineInstalled true, so the
        // payment URL opens as an activity for result.
        shadowOf(activity.getPackageManager()).installPackage(line);
        PaymentServer.setPaid(true);
        lanreVan.payByWallet(activity, "LINE", "line-2", "THB", "500", "Gold", "line", "cp://back", false, callback);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        final Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The opened URL ends with the transaction ID.
        assertEquals("line://pay/payment/line-2", opened.getDataString());
        assertEquals(ResultCode.SUCCESS, awaitResult(2));
        assertEquals("line-2", billings.get(1).getTransactionId());

        // A THB price of 50 fails where 500 succeeded.
        lanreVan.payByWallet(activity, "LINE", "line-3", "THB", "50", "Gold", "line", "cp://back", false, callback);
        assertEquals(ResultCode.FAILED, awaitResult(3));
        assertEquals("line-3", billings.get(2).getTransactionId());

        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // With the last flag true and a non-number price, the test expects a new dialog holding
        // the Bluep_payList view rather than a result.
        lanreVan.payByWallet(activity, "LINE", "line-4", "THB", "lots", "Gold", "line", "cp://back", true, callback);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() == before);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(CommonUtil.getResId(activity, "id", "Bluep_payList")) != null);
    }
}
