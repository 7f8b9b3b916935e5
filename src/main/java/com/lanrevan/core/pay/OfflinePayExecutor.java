/*
 * Collects an offline payment. doTask resolves the phone number if the order has none, then shows
 * a dialog on the UI thread where the user picks the ATM or counter channel and confirms a phone
 * number. OK hands the order to submitOrder, which posts a signed request from a worker thread.
 * The chosen channel lives in the provider field, which submitOrder reads, so the dialog must set
 * it before submission. Errors, over-limit prices and cancellation go to the listener as
 * Config.SHOW_FINAL_RESULT with a result code, and billing.desc holds the message.
 */
package com.lanrevan.core.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.Messages;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.HttpResponse;
import com.lanrevan.interfaceClass.PayListener;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.sdk.util.Crypto;
import com.lanrevan.sdk.util.HttpRequester;
import com.lanrevan.sdk.util.ParamEncoder;
import com.lanrevan.sdk.log.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflinePayExecutor extends ClientExecutor
{
    PayListener listener;
    /**
     * Price ceilings per channel, compared with billing.getPrice() when a channel is checked: a
     * price of 3,500,000 passes the counter limit of 4,000,000 but is rejected for ATM.
     */
    int atmLimit;
    int otcLimit;
    /**
     * Set to "atm" or "otc" by the channel radio group and sent as the provider parameter; it
     * stays null until a channel is checked.
     */
    String provider;
    List orders;
    
    public OfflinePayExecutor(final PayListener listener) {
        super();
        this.atmLimit = 3000000;
        this.otcLimit = 4000000;
        this.listener = listener;
        this.initList();
    }
    
    private void initList() {
        this.orders = new ArrayList();
    }
    
    @Override
    public void InitSDK(final Billing arg) {
    }
    
    @Override
    public void onMobileActive(final Billing billing) throws SdkException {
        this.doTask(billing);
    }
    
    @Override
    public void onWifiActive(final Billing billing) throws SdkException {
        this.doTask(billing);
    }
    
    private void doTask(final Billing billing) {
        // A number is resolved from the IMSI into Client only when the order carries no
        // destination number; on failure the error is reported, and the dialog below is still
        // shown.
        if (TextUtils.isEmpty(billing.getDesMsisdn())) {
            try {
                Client.setMsNum(CommonUtil.resolveMsNum(Client.getIMSI()));
            }
            catch (SdkException ex) {
                ex.printStackTrace();
                billing.desc = ex.getMessage();
                this.listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.ERROR, 0, billing);
            }
        }
        Trace.i("doTask()");
        CommonUtil.prepare();
        this.showOfflineDialog(billing.getActivity(), billing);
    }
    
    /**
     * Runs on a new thread because Android forbids network calls on the main thread. Every outcome
     * comes back through the listener with what Config.SHOW_FINAL_RESULT.
     */
    final void submitOrder(final Billing billing) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The map carries the order fields; postData is encoded before the encrypt
                    // entry is added, so the digest covers the other fields plus
                    // Client.getEncrypt() and not itself.
                    final Map map = new HashMap();
                    map.put("transactionid", billing.getTransactionId());
                    map.put("productId", billing.getProductId());
                    map.put("promotionId", billing.getPromotionId());
                    map.put("propsName", billing.getPropsName());
                    map.put("msisdn", billing.getDesMsisdn());
                    map.put("provider", OfflinePayExecutor.this.provider);
                    map.put("price", billing.getPrice());
                    map.put("customerId", billing.getCustomId());
                    final String postData = ParamEncoder.encode(map);
                    map.put("encrypt", Crypto.digest(postData + Client.getEncrypt()));
                    // The transaction is recorded with type 8 before the request is posted, so the
                    // record exists even if the post throws.
                    CommonUtil.recordTransaction(billing.getActivity(), billing.getTransactionId(), 8);
                    final HttpResponse response = HttpRequester.post(billing.getActivity(), ApiUrls.getOfflinePayUrl(), postData, map);
                    // Success is reported here only when doLogic returns SUCCESS and the merchant
                    // pay type is "offline"; any other result sends nothing from this method.
                    if (OfflinePayExecutor.this.doLogic(response, billing) == ResultCode.SUCCESS && billing.getCPPayType().equals("offline")) {
                        billing.desc = Messages.get((byte)53);
                        OfflinePayExecutor.this.listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.SUCCESS, 0, billing);
                    }
                }
                catch (Exception ex) {
                    // Any exception from encoding, digest or the post becomes an ERROR result,
                    // with the exception message as desc.
                    ex.printStackTrace();
                    billing.desc = ex.getMessage();
                    OfflinePayExecutor.this.listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.ERROR, 0, billing);
                }
            }
        }).start();
    }
    
    private void showOfflineDialog(final Activity activity, final Billing billing) {
        // Views are built and shown inside runOnUiThread because Android allows view work only on
        // the main thread; any exception while building them is reported as ERROR.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create();
                    dialog.setTitle("Tips");
                    // Neither a touch outside nor the back key closes the dialog, so the user
                    // leaves only through Cancel or OK.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    // The layout and view ids are looked up by resource name at run time, so
                    // resources with these exact names must exist in the activity's package.
                    final View view = LayoutInflater.from(activity).inflate(CommonUtil.getResId(activity, "layout", "bluep_by_offline"), null);
                    final EditText msisdnEditText = (EditText)view.findViewById(CommonUtil.getResId(activity, "id", "et_msisdn"));
                    final TextView tipTextView = (TextView)view.findViewById(CommonUtil.getResId(activity, "id", "tv_tips"));
                    final RadioButton atmRadioButton = (RadioButton)view.findViewById(CommonUtil.getResId(activity, "id", "rbtn_atm"));
                    final RadioButton otcRadioButton = (RadioButton)view.findViewById(CommonUtil.getResId(activity, "id", "rbtn_otc"));
                    ((RadioGroup)view.findViewById(CommonUtil.getResId(activity, "id", "rg_pay_channel"))).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
                            if (checkedId == CommonUtil.getResId(activity, "id", "rbtn_atm")) {
                                OfflinePayExecutor.this.orders.clear();
                                // Switching channel updates the tip text, with a fixed substring
                                // removed, and sets the provider. A price above that channel's
                                // limit reports ERROR with message 51, but the dialog stays open.
                                tipTextView.setText(Messages.get((byte)54).replace("BCA", ""));
                                OfflinePayExecutor.this.provider = "atm";
                                if (billing.getPrice() > OfflinePayExecutor.this.atmLimit) {
                                    billing.desc = Messages.get((byte)51);
                                    OfflinePayExecutor.this.listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.ERROR, 0, billing);
                                    return;
                                }
                            }
                            else if (checkedId == CommonUtil.getResId(activity, "id", "rbtn_otc")) {
                                OfflinePayExecutor.this.orders.clear();
                                OfflinePayExecutor.this.provider = "otc";
                                tipTextView.setText(Messages.get((byte)55).replace("7-Eleven", ""));
                                if (billing.getPrice() > OfflinePayExecutor.this.otcLimit) {
                                    billing.desc = Messages.get((byte)51);
                                    OfflinePayExecutor.this.listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.ERROR, 0, billing);
                                }
                            }
                        }
                    });
                    // Checking the counter button fires the listener above when it changes the
                    // check state, so provider starts as "otc" and the counter limit is checked
                    // before the dialog appears.
                    otcRadioButton.setChecked(true);
                    // Prefills the number known to Client, or leaves the field empty.
                    msisdnEditText.setText(TextUtils.isEmpty(Client.phoneNum()) ? "" : Client.phoneNum());
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            // Cancel reports CANCELED and makes no request.
                            OfflinePayExecutor.this.listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.CANCELED, 0, billing);
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            // A blank or whitespace-only number shows a toast and returns without
                            // submitting. Otherwise the trimmed number replaces the order's
                            // destination number, and then the loading indicator starts and the
                            // order is submitted.
                            if (TextUtils.isEmpty(msisdnEditText.getText().toString().trim())) {
                                CommonUtil.showToast(activity, Messages.get((byte)56));
                                return;
                            }
                            billing.setDesMsisdn(msisdnEditText.getText().toString().trim());
                            CommonUtil.showLoading(activity, "", "");
                            OfflinePayExecutor.this.submitOrder(billing);
                        }
                    });
                    dialog.setView(view);
                    dialog.show();
                    // Window sizing is applied after show(), once the dialog window exists: full
                    // width, the content's height.
                    dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                    final Window window = dialog.getWindow();
                    final WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                    attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(attributes);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    billing.desc = ex.getMessage();
                    OfflinePayExecutor.this.listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.ERROR, 0, billing);
                }
            }
        });
    }
}
