package util;

import org.json.JSONObject;

/**
 * Reads an API error body: {"error": {"code": 1104, "message": "..."}}.
 */
public final class ErrorParser {

    /**
     * -1 when the body carries no error code.
     */
    public static int parseCode(String body) {
        JSONObject error = error(body);
        return error == null ? -1 : error.optInt("code", -1);
    }

    public static String parseMessage(String body) {
        JSONObject error = error(body);
        return error == null ? null : error.optString("message", null);
    }

    private static JSONObject error(String body) {
        try {
            return new JSONObject(body).optJSONObject("error");
        } catch (Exception e) {
            return null;
        }
    }
}
