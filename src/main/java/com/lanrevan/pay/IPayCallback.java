package com.lanrevan.pay;

import com.lanrevan.data.Billing;

/**
 * The cp's callback: each outcome of a payment, with the order it belongs to.
 */
public interface IPayCallback
{
    void onPayResult(int resultCode, Billing billing);
}
