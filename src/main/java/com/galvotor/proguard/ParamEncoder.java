/*
 * Joins the params in list order as name=value pairs separated by &, each side URL-encoded as
 * UTF-8. A null value becomes empty, so ("a", null), ("b", "x y") gives a=&b=x+y, and an empty
 * list gives "".
 */
package com.galvotor.proguard;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/** Builds a url query string from request params. */
public class ParamEncoder {

    public static String encode(List<RequestParam> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (RequestParam param : params) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.value == null ? "" : param.value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to throw.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
