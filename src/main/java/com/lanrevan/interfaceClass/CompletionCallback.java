package com.lanrevan.interfaceClass;

/**
 * The answer of a dialog: code 1 for OK (msg holds what was entered), 2 for cancel.
 */
public interface CompletionCallback
{
    void onComplete(int code, String msg);
}
