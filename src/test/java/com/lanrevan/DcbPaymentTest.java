/*
 * Drives direct carrier billing through payBySMS. The SDK asks for the phone number in a dialog,
 * adds the operator's country prefix, and charges at /charge/dcb/<type>. For type 5 it first asks
 * PaymentServer for a PIN, shows a verify dialog and fills the PIN in from an incoming SMS
 * broadcast that matches the configured sender and text. The number is asked for again on each
 * payment, and a negative button gives USER_CANCEL.
 */
package com.lanrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.stub.PaymentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DcbPaymentTest extends PayTestSupport
{
    /**
     * Copies the file's config and sets dcb.type and payWay to the same value. Type 2 charges
     * straight away once it has a number, while type 5 requests a PIN first.
     */
    private void initDcb(final int type, final int operatorId) throws Exception {
        final JSONObject config = new JSONObject(PaymentServer.defaultConfig()).put("operatorId", operatorId);
        config.getJSONObject("dcb").put("type", type).put("payWay", type);
        init(config.toString());
    }

    private AlertDialog awaitDialog(final AlertDialog before) {
        // The latest dialog stays the same object until a new one is shown. Passing the previous
        // dialog therefore waits for the next one, and null accepts whatever dialog is showing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void enterNumber(final AlertDialog dialog, final String number, final int button) {
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(button).performClick();
    }

    /**
     * An SMS-DELIVER PDU from the sender, its text in UCS-2.
     */
    private static Intent smsReceived(final String sender, final String text) {
        final StringBuilder pdu = new StringBuilder("0004");
        // The address length is the number of digits, followed by type 81. For example, sender
        // "4501" gives "0481".
        pdu.append(String.format("%02X81", sender.length()));
        // Digits go in swapped pairs, padded with F when the count is odd. For example, "4501"
        // becomes "5410" and "450" becomes "54F0".
        final String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        pdu.append("000862112161000000");
        final byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The byte count is written as two hex digits, so the text must be at most 127 characters.
        pdu.append(String.format("%02X", body.length));
        for (final byte b : body) {
            pdu.append(String.format("%02X", b));
        }
        // Turns each pair of hex characters into one byte of the PDU.
        final byte[] bytes = new byte[pdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        // The broadcast carries one PDU under "pdus", which is the form the SDK's SMS receiver
        // reads.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { bytes });
    }

    @Test
    public void dcbAsksForTheNumberAndResendsWithIt() throws Exception {
        initDcb(2, 9);
        // Makes every charge answer paid, so the first payment reports SUCCESS.
        PaymentServer.setPaid(true);

        LanreVan.getInstance().payBySMS(activity, "dcb-1", "THB", "500", 0, "Gold", false, callback);
        enterNumber(awaitDialog(null), "13800000000", DialogInterface.BUTTON_POSITIVE);

        assertEquals(ResultCode.SUCCESS, awaitResult(1));
        // The SDK added 86 in front of the number typed. For operator 20 below it adds 92, so the
        // prefix depends on the operator.
        assertEquals("8613800000000", PaymentServer.last("/charge/dcb/2").get("msisdn"));
        assertEquals("dcb", billings.get(0).getCPPayType());

        LanreVan.getInstance().payBySMS(activity, "dcb-2", "THB", "500", 0, "Gold", false, callback);
        // A number that already starts with 86 is sent unchanged.
        enterNumber(awaitDialog(null), "8613900000000", DialogInterface.BUTTON_POSITIVE);
        awaitResult(2);
        assertEquals("8613900000000", PaymentServer.last("/charge/dcb/2").get("msisdn"));

        // The previous payment's dialog is still the latest one, so it is kept to wait for a new
        // dialog.
        final AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        LanreVan.getInstance().payBySMS(activity, "dcb-3", "THB", "500", 0, "Gold", false, callback);
        // Cancelling with an empty number reports USER_CANCEL and sends no charge.
        enterNumber(awaitDialog(previous), "", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ResultCode.USER_CANCEL, awaitResult(3));
    }

    @Test
    public void telenorVerifiesThePinCodeFromTheSms() throws Exception {
        initDcb(5, 20);
        PaymentServer.setPaid(true);

        LanreVan.getInstance().payBySMS(activity, "telenor-1", "THB", "500", 0, "Gold", false, callback);
        final AlertDialog numberDialog = awaitDialog(null);
        enterNumber(numberDialog, "3001234567", DialogInterface.BUTTON_POSITIVE);
        final AlertDialog verify = awaitDialog(numberDialog);
        // The PIN request carries the number with the 92 prefix added.
        assertEquals("923001234567", PaymentServer.last("/charge/pincode/5").get("msisdn"));
        // The verify dialog's layout holds an image at child 1 and the code field at child 3.
        assertNotNull(((ImageView) ((LinearLayout) shadowOf(verify).getView()).getChildAt(1)).getDrawable());

        final String pin = PaymentServer.lastPinCode();
        // The first message has the right text but the wrong sender, and the second has the right
        // sender but the wrong wording, so the field must stay empty after both.
        activity.sendBroadcast(smsReceived("4501", "Your PIN code:" + pin + ", valid 5 minutes"));
        activity.sendBroadcast(smsReceived("4500", "Your PIN code is " + pin));
        // Delivers the broadcasts, which run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        final EditText code = (EditText) ((LinearLayout) shadowOf(verify).getView()).getChildAt(3);
        assertEquals("", code.getText().toString());
        activity.sendBroadcast(smsReceived("4500", "Your PIN code:" + pin + ", valid 5 minutes"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pin, code.getText().toString());

        verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ResultCode.SUCCESS, awaitResult(1));
        // The PIN goes to the charge as "pingcode", and PaymentServer refuses any value that
        // differs from the last PIN it issued.
        assertEquals(pin, PaymentServer.last("/charge/dcb/5").get("pingcode"));

        LanreVan.getInstance().payBySMS(activity, "telenor-2", "THB", "500", 0, "Gold", false, callback);
        // The verify dialog is still the latest one, so this waits for the new number dialog.
        final AlertDialog second = awaitDialog(verify);
        enterNumber(second, "923001234567", DialogInterface.BUTTON_POSITIVE);
        // Cancelling at the verify step also ends in USER_CANCEL.
        awaitDialog(second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(ResultCode.USER_CANCEL, awaitResult(2));
    }
}
