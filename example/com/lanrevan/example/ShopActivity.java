/*
 * A minimal cp screen that starts SDK init when it is created and offers one SMS purchase. It is
 * also the payment callback, printing each result and keeping the latest code in lastResult so a
 * waiting test can see it.
 */
package com.lanrevan.example;

import android.app.Activity;
import android.os.Bundle;

import com.lanrevan.data.Billing;
import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;
import com.lanrevan.pay.LanreVan;

/**
 * A cp's shop screen: it inits the SDK when it opens and buys one product by SMS.
 */
public class ShopActivity extends Activity implements IPayCallback
{
    /**
     * Null until the first callback arrives; ExampleRun polls it.
     */
    public Integer lastResult;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Client.init(this, "1001", 7, "cp-secret");
    }

    public void buyGold() {
        // The order id embeds the current time in milliseconds, so purchases made at different
        // moments get distinct ids.
        LanreVan.getInstance().payBySMS(this, "order-" + System.currentTimeMillis(), "THB", "500", 0, "100 Gold", false, this);
    }

    @Override
    public void onPayResult(final int resultCode, final Billing billing) {
        System.out.println("callback: result code " + resultCode + " (" + ResultCode.getDesc(resultCode) + ") for "
                + billing.getTransactionId() + ", server says: " + billing.desc);
        lastResult = resultCode;
    }
}
