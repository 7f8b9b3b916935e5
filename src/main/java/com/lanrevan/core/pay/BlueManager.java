/*
 * Funnels payment events through one main-thread Handler. mExecuteCallback turns any sendMessage
 * call into a Message, and the handler starts an order (what 0), requests an ad offer
 * (Config.GET_URL) or delivers a result (Config.SHOW_FINAL_RESULT). Starting an order fills in the
 * pay type, queues the Billing, asks PayTaskManager to run the next pending task and starts the
 * order check. Delivering passes the code to the registered IPayCallback. For a final code it also
 * removes the pending order, deletes its stored record and clears the paying flag. Pending orders
 * live in PayTaskManager.pendingBillings and are looked up by transaction id.
 */
package com.lanrevan.core.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanrevan.core.storage.TransRecordDao;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.BillingQueue;
import com.lanrevan.data.Config;
import com.lanrevan.data.Order;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.HttpResponse;
import com.lanrevan.interfaceClass.PayListener;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;
import com.lanrevan.sdk.log.Trace;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.sdk.util.HttpRequester;
import com.lanrevan.sdk.util.ParamEncoder;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dispatches every payment message on the main thread: what 0 starts an order, 12 an ad offer and
 * 14 hands a result to the cp's callback.
 */
public class BlueManager
{
    /**
     * How many times the order check asks the server before it gives up.
     */
    public static final int ORDER_CHECK_TIMES = 10;
    public static String apiUrl;
    public static Activity cpActivity;
    public static boolean g_bIsShowSecondDialog;
    public static boolean isPayByUI;
    public static int succefulNum;
    public static int[] chargeArray;
    public static BillingQueue billingQueue = new BillingQueue();
    private static IPayCallback payCallback;
    /**
     * Set when an order starts and cleared only by a final result in deliver, so isPaying stays
     * true through IN_PROGRESS and PENDING results.
     */
    private static boolean paying;

    /**
     * Bound to the main looper, so every case below runs on the UI thread whichever thread sent
     * the message.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    // arg1 is the order type and arg2 the loading mode narrowed to a byte; obj may
                    // be an Order or a Billing.
                    startOrder(msg.arg1, (byte) msg.arg2, toBilling(msg.obj));
                    break;
                case Config.GET_URL:
                    requestAd(msg.arg1 == 1, toBilling(msg.obj));
                    break;
                case Config.SHOW_FINAL_RESULT:
                    deliver(msg.arg1, toBilling(msg.obj));
                    break;
                default:
                    break;
            }
        }
    };

    public static PayListener mExecuteCallback = new PayListener() {
        @Override
        public void sendMessage(final int what, final int arg1, final int arg2, final Object obj) {
            // obtainMessage plus sendToTarget only queues the message. That lets the background
            // threads of requestAd and the executors call it, with handling happening later on the
            // main thread.
            handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    };

    private static Billing toBilling(final Object obj) {
        // A Billing is used as is; any other object is cast to Order and wrapped in a new Billing.
        // An obj that is neither throws ClassCastException, and a null obj reaches the Billing
        // constructor as a null Order.
        return obj instanceof Billing ? (Billing) obj : new Billing((Order) obj);
    }

    private static void startOrder(final int orderType, final byte loadingMode, final Billing billing) {
        billing.setLoadingMode(loadingMode);
        billing.setPaytype(payType(orderType, billing));
        // paying goes true before the task runs; only a final code passing through deliver clears
        // it.
        paying = true;
        billingQueue.add(billing);
        PayTaskManager.executeNextPending(mExecuteCallback);
        CommonUtil.startOrderCheck(billing.getActivity(), billing.getTransactionId(), ORDER_CHECK_TIMES);
    }

    /**
     * For SMS orders a cp pay type of "bankcharge" wins over the operator. AIS subscribers get AOC
     * only when Config.isAisVersionDcb() is true, and everything else gets standard SMS. For
     * example, ORDER_SMS with "bankcharge" on AIS still gives PAY_BANK. The literal is on the
     * left, so a null cp pay type is just no match. An unknown order type gives -1.
     */
    private static int payType(final int orderType, final Billing billing) {
        switch (orderType) {
            case Config.ORDER_SMS:
                if ("bankcharge".equals(billing.getCPPayType())) {
                    return Config.PAY_BANK;
                }
                if (billing.getOperator() == Config.OPERATOR_AIS && Config.isAisVersionDcb()) {
                    return Config.PAY_AOC;
                }
                return Config.PAY_STANDARD;
            case Config.ORDER_CASHCARD:
                return Config.PAY_CARD;
            case Config.ORDER_DISMANTLE_SMS:
                return Config.PAY_STEPS_ACTIVE;
            case Config.ORDER_DCB:
                return Config.PAY_DCB;
            case Config.ORDER_WALLET:
                return Config.PAY_WALLET;
            case Config.ORDER_OFFLINE:
                return Config.PAY_OFFLINE;
            default:
                return -1;
        }
    }

    /**
     * Asks the server for an offer for the transaction and opens it; the order check brings the
     * result.
     */
    private static void requestAd(final boolean hasData, final Billing billing) {
        // Unless arg1 was 1, the order fails at once with NETWORK_ERROR and that code's text. It
        // is delivered directly because this already runs on the main thread.
        if (!hasData) {
            billing.desc = ResultCode.getDesc(ResultCode.NETWORK_ERROR);
            deliver(ResultCode.NETWORK_ERROR, billing);
            return;
        }
        // The HTTP call runs on a new thread because the handler lives on the main thread. Success
        // returns to the UI through runOnUiThread; failure returns as a SHOW_FINAL_RESULT message.
        new Thread() {
            public void run() {
                final Activity activity = billing.getActivity();
                final Map<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("transactionId", billing.getTransactionId());
                params.put("productId", Client.getProductId());
                params.put("promotionId", Client.getPromotionId());
                params.put("currency", billing.getCurrency());
                params.put("price", billing.getPrice());
                // The body is encoded before "encrypt" is added, so the body lacks it and it
                // reaches HttpRequester.post only through params.
                final String body = ParamEncoder.encode(params);
                params.put("encrypt", ParamEncoder.buildEncrypt(billing.getTransactionId(), String.valueOf(billing.getPrice())));
                try {
                    final HttpResponse response = HttpRequester.post(activity, ApiUrls.getAdUrl(), body, params);
                    final ResponseParser.MapResult result = ResponseParser.parseResponse(response.getBody());
                    // The offer opens as a VIEW intent on the returned url, carrying the
                    // transaction id and the optional info as extras.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getString("url")));
                    intent.putExtra(Config.EXTRA_AD_TID, billing.getTransactionId());
                    intent.putExtra(Config.EXTRA_AD_INFO, result.optString("info"));
                    // The transaction is recorded and registered as pending before the offer
                    // opens, so deliver can later find and remove it by transaction id.
                    CommonUtil.recordTransaction(activity, billing.getTransactionId(), Config.GET_URL);
                    addPendingOrder(billing.getTransactionId(), billing);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.startActivity(intent);
                            // The ad path never passes through startOrder, so the order check is
                            // started here once the offer is open.
                            CommonUtil.startOrderCheck(activity, billing.getTransactionId(), ORDER_CHECK_TIMES);
                        }
                    });
                }
                catch (Exception e) {
                    Trace.e("ad request failed: " + e.getMessage());
                    // Any exception in the request or parsing ends the order with FAILED and the
                    // exception message as desc. It goes through the handler because this is not
                    // the main thread.
                    billing.desc = e.getMessage();
                    mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billing);
                }
            }
        }.start();
    }

    /**
     * Hands the result to the cp; a final one also ends the order.
     */
    private static void deliver(final int code, final Billing billing) {
        // The callback hears every code, including in-progress ones. A null callback only skips
        // the notice; the cleanup below still runs for final codes.
        if (payCallback != null) {
            payCallback.onPayResult(code, billing);
        }
        // IN_PROGRESS (201) and PENDING (202) keep the order alive: the pending entry, stored
        // record and paying flag stay as they are.
        if (code == ResultCode.IN_PROGRESS || code == ResultCode.PENDING) {
            return;
        }
        // Matched by transaction id rather than identity, so the Billing delivered need not be the
        // object that was registered.
        final Order pending = findPendingOrder(billing.getTransactionId());
        if (pending != null) {
            PayTaskManager.pendingBillings.remove(pending);
        }
        if (billing.getActivity() != null && billing.getTransactionId() != null) {
            new TransRecordDao(billing.getActivity()).deleteRecord(billing.getTransactionId());
        }
        paying = false;
        CommonUtil.dismissLoading();
    }

    public static void setPayCallback(final IPayCallback callback) {
        payCallback = callback;
    }

    public static IPayCallback getPayCallback() {
        return payCallback;
    }

    public static boolean isPaying() {
        return paying;
    }

    /**
     * Scans pendingBillings and returns the first order whose id equals transactionId. Orders
     * without an id are skipped, and a null transactionId matches nothing. It locks
     * BlueManager.class, the same lock as addPendingOrder.
     */
    public static synchronized Order findPendingOrder(final String transactionId) {
        for (final Iterator it = PayTaskManager.pendingBillings.iterator(); it.hasNext();) {
            final Order order = (Order) it.next();
            if (order.getTransactionId() != null && order.getTransactionId().equals(transactionId)) {
                return order;
            }
        }
        return null;
    }

    /**
     * Registers the order under its id; an id that is already pending is refused.
     */
    public static synchronized boolean addPendingOrder(final String id, final Order order) {
        // The lock is reentrant, so this nested lookup and the add below happen as one step under
        // the class lock. A duplicate id returns false and leaves the existing entry in place.
        if (findPendingOrder(id) != null) {
            return false;
        }
        PayTaskManager.pendingBillings.add(order);
        return true;
    }

    /**
     * Returns the chargeArray slot at the index findChargeIndex gives for price, or 0 when it
     * gives -1. chargeArray must be set before any index is found.
     */
    public static int getChargePrice(final int price) {
        final int index = PayTaskManager.findChargeIndex(price, -100, false);
        return index == -1 ? 0 : chargeArray[index];
    }
}
