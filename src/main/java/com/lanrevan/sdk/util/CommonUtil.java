/*
 * Static helpers of the SDK: device and package lookups, UI feedback, transaction recording, and
 * server requests for a phone number and a transaction's status. The order check is the main flow:
 * startOrderCheck waits on the main-looper handler, then checkOrder runs on a new thread, asks the
 * server through query, and either hands a final status to BlueManager's callback handler or
 * schedules itself again with one try fewer. The shared loading dialog is read and written only
 * inside runnables run on the main thread, so showLoading replaces any dialog already open and
 * dismissLoading clears the reference.
 */
package com.lanrevan.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.PayTaskManager;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.core.storage.TransRecordDao;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.Order;
import com.lanrevan.data.ResultCode;
import com.lanrevan.data.TransRecord;
import com.lanrevan.interfaceClass.CompletionCallback;
import com.lanrevan.interfaceClass.HttpResponse;
import com.lanrevan.pay.IPayCallback;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.log.Trace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers of the SDK. The dialog, toast and loading helpers post to the UI thread themselves, so
 * executors may call them from background threads.
 */
public class CommonUtil
{
    /**
     * The wait between two questions of the order check.
     */
    public static final long ORDER_CHECK_INTERVAL_MS = 10000;
    /**
     * Package name that isLineInstalled looks up; the wallet test installs a package with this
     * name to make that check succeed.
     */
    private static final String LINE_PACKAGE = "jp.naver.line.android";
    /**
     * Handler bound to the main looper when the class loads, so dismissLoading and the order
     * check's delay run on the UI thread whichever thread calls them.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * The single loading dialog; null when none is shown.
     */
    private static ProgressDialog loading;

    /**
     * Trims, then parses: " 42 " gives 42, while "lots" or a null text (trim throws) gives
     * defaultValue.
     */
    public static int parseInt(final String text, final int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getImei(final Context context) {
        try {
            // Without the phone-state permission a SecurityException is thrown, which is a
            // RuntimeException and so ends in the empty string, as a null IMEI does.
            final String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return imei == null ? "" : imei;
        }
        catch (RuntimeException e) {
            return "";
        }
    }

    public static int getResId(final Context context, final String type, final String name) {
        // Looks the resource up by name in the app's own package at run time; getIdentifier
        // answers 0 when there is no such resource.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static boolean isLineInstalled(final Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, and
            // that is the false answer.
            context.getPackageManager().getPackageInfo(LINE_PACKAGE, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Prepares a Looper on a thread that has none.
     */
    public static void prepare() {
        // Looper.prepare throws on a thread that already has a Looper, so it is only called when
        // there is none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }

    /**
     * Writes the transaction as pending (not yet reported) in transRecord.
     */
    public static void recordTransaction(final Context context, final String transactionId, final int type) {
        // Locale.US keeps the fourteen digits in ASCII whatever the device locale.
        final String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // checkOrder keeps asking only while queryPendingRecords still returns this transaction's
        // row.
        new TransRecordDao(context).insertRecord(transactionId, timestamp, type);
    }

    public static void showToast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showLoading(final Activity activity, final CharSequence title, final CharSequence message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Dismissing the previous dialog first keeps just one open; otherwise it would
                // stay on screen with no reference left to close it.
                if (loading != null) {
                    loading.dismiss();
                }
                loading = ProgressDialog.show(activity, title, message);
            }
        });
    }

    public static void dismissLoading() {
        // Posted through the main-looper handler rather than an Activity, so no activity is needed
        // and any thread may call this.
        UI.post(new Runnable() {
            public void run() {
                if (loading != null) {
                    loading.dismiss();
                    loading = null;
                }
            }
        });
    }

    public static void showDialog(final Activity activity, final String title, final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Not cancelable, so the dialog closes only through its OK or Cancel button.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                        .setPositiveButton("OK", okListener).setNegativeButton("Cancel", cancelListener).show();
            }
        });
    }

    /**
     * Asks for the phone number: OK answers 1 with the number entered, Cancel answers 2.
     */
    public static void showMsisdnDialog(final Activity activity, final String message, final CompletionCallback callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final EditText input = new EditText(activity);
                input.setHint("phone number");
                new AlertDialog.Builder(activity).setMessage(message).setView(input).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Trimmed, so surrounding spaces never reach the callback and an
                                // all-blank entry arrives as an empty string.
                                callback.onComplete(1, input.getText().toString().trim());
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                callback.onComplete(2, "");
                            }
                        }).show();
            }
        });
    }

    /**
     * Asks the server for the phone number of the IMSI.
     */
    public static String resolveMsNum(final String imsi) throws SdkException {
        // LinkedHashMap keeps insertion order, so imsi comes before encrypt in the posted form.
        final Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("imsi", imsi);
        // The signature covers only the IMSI plus the cp's key.
        params.put("encrypt", ParamEncoder.buildEncrypt(imsi));
        // HttpRequester posts params when they are not null, so this body string only goes to the
        // log.
        final HttpResponse response = HttpRequester.post(null, ApiUrls.getMsisdnUrl(), "imsi=" + imsi, params);
        final ResponseParser.MapResult result = ResponseParser.parseResponse(response.getBody());
        final int status = result.getInt("status");
        // Any status but SUCCESS is thrown with the server's own code and message, so callers can
        // report it as it came.
        if (status != ResultCode.SUCCESS) {
            throw new SdkException(status, result.optString("message"));
        }
        return result.getString("msisdn");
    }

    private static ResponseParser.MapResult query(final Context context, final Map<String, Object> params) throws SdkException {
        // Encoded before encrypt is added, so the logged text lacks the signature while the posted
        // params carry it.
        final String body = ParamEncoder.encode(params);
        // The signature covers only the transaction ID, even when params also carry queryTrans's
        // token and record ID.
        params.put("encrypt", ParamEncoder.buildEncrypt(String.valueOf(params.get("transactionId"))));
        return ResponseParser.parseResponse(HttpRequester.post(context, ApiUrls.getQueryUrl(), body, params).getBody());
    }

    /**
     * While the transaction has a pending transRecord row and tries remain, asks the server for its
     * status every ORDER_CHECK_INTERVAL_MS; a final status goes to the pending order's callback.
     */
    public static void startOrderCheck(final Activity activity, final String transactionId, final int times) {
        // times counts the tries left; with times 3 and every answer still in progress, checks run
        // about 10, 20 and 30 seconds after the first call, then the chain stops.
        if (times <= 0) {
            return;
        }
        // The delay runs on the main looper, but the request runs on a new thread, since Android
        // forbids network calls on the main thread.
        UI.postDelayed(new Runnable() {
            public void run() {
                new Thread() {
                    public void run() {
                        checkOrder(activity, transactionId, times);
                    }
                }.start();
            }
        }, ORDER_CHECK_INTERVAL_MS);
    }

    private static void checkOrder(final Activity activity, final String transactionId, final int times) {
        final Order order = BlueManager.findPendingOrder(transactionId);
        // The check ends quietly once BlueManager no longer holds the order as pending or its
        // transRecord row is no longer pending.
        if (order == null || !hasPendingRecord(activity, transactionId)) {
            return;
        }
        try {
            final Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("transactionId", transactionId);
            final ResponseParser.MapResult result = query(activity, params);
            final int status = result.getInt("status");
            // IN_PROGRESS and PENDING mean ask again; every other status, failures included, is
            // final.
            if (status != ResultCode.IN_PROGRESS && status != ResultCode.PENDING) {
                // Claims the order: payBySteps' own check of the same transaction then reports nothing.
                if (!PayTaskManager.pendingBillings.remove(order)) {
                    return;
                }
                // The callback takes a Billing, so a plain Order is wrapped.
                final Billing billing = order instanceof Billing ? (Billing) order : new Billing(order);
                billing.desc = result.optString("message");
                BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, status, 0, billing);
                return;
            }
        }
        catch (Exception e) {
            // A failed request or parse is only logged; it still uses up one try and falls through
            // to the rescheduling below.
            Trace.e("order check: " + e.getMessage());
        }
        // Reached both for a status still in progress and after an exception.
        startOrderCheck(activity, transactionId, times - 1);
    }

    private static boolean hasPendingRecord(final Context context, final String transactionId) {
        final List records = new TransRecordDao(context).queryPendingRecords();
        if (records != null) {
            for (final Object record : records) {
                // The DAO's list is raw, so each element is cast to TransRecord for the ID
                // comparison.
                if (transactionId.equals(((TransRecord) record).transactionId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The cp's query: asks the server for the transaction's status and hands it to the callback on
     * the UI thread.
     */
    public static void queryTrans(final Activity activity, final IPayCallback callback, final String transID, final String token, final int recordID) {
        // Its own thread carries the network request; the result is handed back on the UI thread
        // below.
        new Thread() {
            public void run() {
                // This Billing carries the queried transaction ID back to the cp; its desc is
                // filled from the server's message or the exception.
                final Billing billing = new Billing(activity, transID, 0, 0, "");
                int status;
                try {
                    final Map<String, Object> params = new LinkedHashMap<String, Object>();
                    params.put("transactionId", transID);
                    params.put("token", token);
                    params.put("recordId", recordID);
                    final ResponseParser.MapResult result = query(activity, params);
                    status = result.getInt("status");
                    billing.desc = result.optString("message");
                }
                catch (Exception e) {
                    // Any exception, whatever code an SdkException carried, reaches the cp as
                    // REQUEST_ERROR with the exception's message.
                    status = ResultCode.REQUEST_ERROR;
                    billing.desc = e.getMessage();
                }
                // status is assigned on two paths, so it is copied into a final local the runnable
                // can capture.
                final int code = status;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onPayResult(code, billing);
                    }
                });
            }
        }.start();
    }
}
