package com.lanrevan.sdk.exception;

/**
 * A failure with the result code it is reported under.
 */
public class SdkException extends Exception
{
    private static final long serialVersionUID = 1L;
    private final int code;

    public SdkException(final int code, final String msg) {
        this(code, msg, null);
    }

    public SdkException(final int code, final String msg, final Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
