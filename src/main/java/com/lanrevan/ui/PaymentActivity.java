/*
 * Builds its layout in code from the PayEntry carried in the intent's entry extra, showing the
 * promotion text and the price with its currency. Pay hands the entry's fields to payBySMS along
 * with this activity and BlueManager's pay callback, and the screen stays open. Cancel reports
 * CANCELED through BlueManager's callback handler and then closes the screen.
 */
package com.lanrevan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.PayEntry;
import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.LanreVan;

/**
 * The payment screen payByUI opens: the entry's props and price, with Pay and Cancel.
 */
public class PaymentActivity extends Activity
{
    PayEntry entry;
    TextView propsView;
    TextView priceView;
    Button payButton;
    Button cancelButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry the PayEntry as a Serializable under the key entry.
        this.entry = (PayEntry) getIntent().getSerializableExtra("entry");
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        this.propsView = new TextView(this);
        this.propsView.setText(entry.promotionInfo);
        this.priceView = new TextView(this);
        // Shows, for example, "500 THB" for price 500 and currency THB.
        this.priceView.setText(entry.price + " " + entry.currency);
        this.payButton = new Button(this);
        this.payButton.setText("Pay");
        this.cancelButton = new Button(this);
        this.cancelButton.setText("Cancel");
        layout.addView(this.propsView);
        layout.addView(this.priceView);
        layout.addView(this.payButton);
        layout.addView(this.cancelButton);
        setContentView(layout);

        this.payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The 0 and the true are passed to payBySMS as they stand.
                LanreVan.getInstance().payBySMS(PaymentActivity.this, entry.payProps, entry.cardType, entry.price, 0,
                        entry.promotionInfo, true, BlueManager.getPayCallback());
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Cancel builds its own Billing from the entry's props and promotion text, so the
                // cp can tell which order was cancelled.
                final Billing billing = new Billing(PaymentActivity.this, entry.payProps, 0, 0, entry.promotionInfo);
                billing.desc = ResultCode.getDesc(ResultCode.CANCELED);
                BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.CANCELED, 0, billing);
                // finish comes only after the CANCELED result has been sent.
                finish();
            }
        });
    }
}
