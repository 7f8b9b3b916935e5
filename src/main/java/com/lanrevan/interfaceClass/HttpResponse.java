/*
 * An immutable pair of HTTP status and body text; Client and ClientExecutor compare the status
 * with ResultCode.SUCCESS before parsing the body.
 */
package com.lanrevan.interfaceClass;

public class HttpResponse
{
    private final int statusCode;
    private final String body;

    public HttpResponse(final int statusCode, final String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getBody() {
        return this.body;
    }
}
