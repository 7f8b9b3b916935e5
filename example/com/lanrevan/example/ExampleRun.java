/*
 * Runs one SMS purchase end to end under Robolectric. It starts PaymentServer and builds
 * ShopActivity, whose onCreate starts SDK init, then pumps the main looper until init succeeds. It
 * then buys, pumps until the shadow SmsManager records a sent text, and finally pumps until the
 * activity's callback stores a result. Each wait depends on state the step before it produced, so
 * the steps cannot be reordered.
 */
package com.lanrevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.SmsManager;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Config;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.stub.PaymentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: runs ShopActivity under Robolectric against the stand-in server in stubs/, and
 * prints the SMS the SDK sent and the result code the cp's callback heard.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
    /**
     * Each round advances the main looper by step, then sleeps 20 ms so background threads can
     * post their messages. It stops when done holds or after 500 rounds (about 10 s of sleep), and
     * does not report which. A zero step runs only tasks already due.
     */
    private static void runUntil(final BooleanSupplier done, final Duration step) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
    }

    @Test
    public void payOneProductBySms() throws Exception {
        PaymentServer.start();
        BlueManager.apiUrl = "127.0.0.1";
        Config.setAddressDebug(true);

        final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        runUntil(Client::isInitOk, Duration.ZERO);
        System.out.println("init ok: " + Client.isInitOk() + ", products: " + String.join(", ", Client.productNameList));

        shop.buyGold();
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        runUntil(() -> sms.getLastSentTextMessageParams() != null, Duration.ZERO);
        System.out.println("SMS sent to " + sms.getLastSentTextMessageParams().getDestinationAddress() + ": "
                + sms.getLastSentTextMessageParams().getText());

        // Each round moves the looper clock by a fiftieth of the order check interval, so 500
        // rounds cover ten intervals in total.
        runUntil(() -> shop.lastResult != null, Duration.ofMillis(CommonUtil.ORDER_CHECK_INTERVAL_MS / 50));
    }
}
