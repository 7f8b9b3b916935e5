/*
 * Base for the payment tests. Before each test it starts PaymentServer, points the SDK at it,
 * resets the static SDK queues and settings, clears the last SMS sent, and builds a fresh
 * Activity. The helpers init, await and awaitResult poll Robolectric's main looper while the SDK's
 * background threads run, and fail after ten seconds. The callback records every result in arrival
 * order, so awaitResult(n) reads the n-th one.
 */
package com.lanrevan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.SmsManager;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.PayTaskManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.stub.PaymentServer;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: the stand-in server, a cp Activity, and a callback that keeps what it hears.
 */
public abstract class PayTestSupport
{
    protected Activity activity;
    /**
     * JUnit creates a new instance for each test, so both lists start empty, and index n-1 holds
     * the n-th result.
     */
    protected final List<Integer> codes = new ArrayList<Integer>();
    protected final List<Billing> billings = new ArrayList<Billing>();
    protected final IPayCallback callback = new IPayCallback() {
        @Override
        public void onPayResult(final int resultCode, final Billing billing) {
            codes.add(resultCode);
            billings.add(billing);
        }
    };

    @Before
    public void setUpServer() throws Exception {
        // Clears the paid flag, the served config, the last PIN and the request log, so last()
        // only sees this test's requests.
        PaymentServer.start();
        BlueManager.apiUrl = "127.0.0.1";
        Config.setAddressDebug(true);
        // These settings are static and a test may change them, so they are put back before each
        // test.
        Config.setAisVersionToSms();
        BlueManager.setPayCallback(null);
        PayTaskManager.pendingBillings.clear();
        BlueManager.billingQueue.clear();
        // Clears the shadow's last message, so that one sent earlier cannot satisfy a later wait
        // for an SMS.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Inits the Client against the stand-in, serving the config given (null for the file's).
     */
    protected void init(final String config) {
        // Null makes PaymentServer answer init with the config from its file.
        PaymentServer.serveConfig(config);
        Client.init(activity, "1001", 7, "secret");
        // Init completes off the main thread, so this keeps the looper running until isInitOk
        // turns true.
        await(Client::isInitOk);
    }

    /**
     * Runs the main looper until the condition holds; background threads go on meanwhile.
     */
    protected static void await(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main-looper tasks that are due without moving the clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // Gives background threads time to make progress between polls.
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the callback's n-th result, letting the order check run.
     */
    protected int awaitResult(final int n) {
        final long end = System.currentTimeMillis() + 10000;
        while (codes.size() < n) {
            // Advances the looper clock by a fiftieth of the order-check interval each round, so
            // about 50 rounds, roughly one second of real time, bring the next check due. The
            // ten-second deadline allows about ten intervals.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommonUtil.ORDER_CHECK_INTERVAL_MS / 50));
            if (System.currentTimeMillis() > end) {
                fail("no result, heard " + codes);
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // n counts from 1.
        return codes.get(n - 1);
    }
}
