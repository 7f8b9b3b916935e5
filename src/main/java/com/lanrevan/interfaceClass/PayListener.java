package com.lanrevan.interfaceClass;

/**
 * Where executors and API calls send their messages: what 0 starts an order, 12 an ad, and 14
 * (Config.SHOW_FINAL_RESULT) carries a result code in arg1 and the Billing in obj.
 */
public interface PayListener
{
    void sendMessage(int what, int arg1, int arg2, Object obj);
}
