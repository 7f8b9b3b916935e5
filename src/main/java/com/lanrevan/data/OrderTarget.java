package com.lanrevan.data;

/**
 * What an order pays for; it names the reference the server files the transaction under.
 */
public interface OrderTarget
{
    String getReferenceId(String transactionId);
}
