/*
 * Sends one form-encoded POST and returns the HTTP status with the response text. I/O failures
 * become an SdkException carrying REQUEST_ERROR, and the connection is disconnected in finally on
 * every path.
 */
package com.lanrevan.sdk.util;

import android.content.Context;

import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.HttpResponse;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.log.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpRequester
{
    /**
     * Applies separately to connecting and to reading, so a silent server fails after about 15
     * seconds in either phase.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Posts the params, signature included, as a form; body is the signed text, logged with the
     * url. A request that cannot be made throws REQUEST_ERROR with the cause.
     */
    public static HttpResponse post(final Context context, final String url, final String body, final Map params) throws SdkException {
        Trace.i("post " + url + " " + body);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // The params map, encoded, is what goes on the wire; body is written only when
                // params is null.
                out.write((params == null ? body : ParamEncoder.encode(params)).getBytes(StandardCharsets.UTF_8));
            }
            final int code = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so an error page becomes
            // the body instead of an exception; a null error stream leaves the body empty.
            final InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    input.transferTo(text);
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new HttpResponse(code, text.toString(StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            // A malformed URL, a timeout or an unknown host are all IOExceptions and end here.
            throw new SdkException(ResultCode.REQUEST_ERROR, e.getMessage(), e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
