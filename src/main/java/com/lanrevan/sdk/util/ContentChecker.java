package com.lanrevan.sdk.util;

import android.telephony.SmsManager;
import android.text.TextUtils;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.PayTaskManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.PriceNode;
import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.log.Trace;

/**
 * Checks an SMS payment's content against the charge list and sends it.
 */
public class ContentChecker
{
    /**
     * The configured charge point of the price, or null when the price is none.
     */
    public static PriceNode chargePoint(final int price) {
        return Client.m_hashChargeList == null ? null : (PriceNode) Client.m_hashChargeList.get(String.valueOf(price));
    }

    /**
     * True when there is content and the order's price is a configured charge point.
     */
    public static boolean check(final Billing billing, final String content) {
        return !TextUtils.isEmpty(content) && chargePoint(billing.getPrice()) != null;
    }

    public static boolean sendSms(final Billing billing, final String content) throws SdkException {
        if (!check(billing, content)) {
            return false;
        }
        send(chargePoint(billing.getPrice()), content, billing);
        return true;
    }

    /**
     * Sends the keyword of the charge point that findChargeIndex picks for the order's price to that
     * point (content, the price's own keyword, is that point's when the price is one) and records
     * the SMS as StandardPayExecutor does, so that the order check asks for it.
     */
    public static boolean sendStepsSms(final Billing billing, final String content) throws SdkException {
        final int index = PayTaskManager.findChargeIndex(billing.getPrice(), -100, false);
        final PriceNode node = index < 0 ? null : chargePoint(BlueManager.chargeArray[index]);
        if (node == null || TextUtils.isEmpty(node.getStringPre())) {
            return false;
        }
        send(node, node.getStringPre(), billing);
        CommonUtil.recordTransaction(billing.getActivity(), billing.getTransactionId(), 4);
        return true;
    }

    private static void send(final PriceNode node, final String content, final Billing billing) throws SdkException {
        final String text = content + " " + billing.getTransactionId();
        Trace.i("sms to " + node.getUpNum() + ": " + text);
        try {
            SmsManager.getDefault().sendTextMessage(node.getUpNum(), null, text, null, null);
        }
        catch (RuntimeException e) {
            throw new SdkException(ResultCode.SMS_SEND_FAILED, e.getMessage(), e);
        }
    }
}
