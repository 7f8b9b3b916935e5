package com.lanrevan.sdk.util;

import com.lanrevan.pay.Client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ParamEncoder
{
    /**
     * The map as a form body, "k=v&...", each key and value URL-encoded; a null value is "".
     */
    public static String encode(final Map params) {
        final StringBuilder body = new StringBuilder();
        for (final Object o : params.entrySet()) {
            final Map.Entry entry = (Map.Entry) o;
            if (body.length() > 0) {
                body.append('&');
            }
            final Object value = entry.getValue();
            body.append(URLEncoder.encode(String.valueOf(entry.getKey()), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8));
        }
        return body.toString();
    }

    /**
     * The signature of the values: the digest of them joined, with the cp's key at the end.
     */
    public static String buildEncrypt(final String... values) {
        final StringBuilder joined = new StringBuilder();
        for (final String value : values) {
            joined.append(value);
        }
        return Crypto.digest(joined.append(Client.getEncrypt()).toString());
    }
}
