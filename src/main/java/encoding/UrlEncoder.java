/*
 * Builds a form-encoded query string from a parameter map in the map's own iteration order, so a
 * ParamMap keeps the order its parameters were put in.
 */
package encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class UrlEncoder {

    /**
     * "a=1&b=x+y" form; null or no parameters give "".
     */
    public static String encode(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        if (params == null) return "";
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The separator goes before every pair except the first, so no "&" is left at the
                // end.
                if (out.length() > 0) out.append('&');
                out.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
