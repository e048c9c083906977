/*
 * Mutable holder for one HTTP exchange's status code, error code, error message and body, filled
 * through its setters.
 */
package response;

public class HttpResponse {
    /**
     * The status is 0 and the message and body are null until set, unlike errorCode, which starts
     * at -1.
     */
    private int statusCode;
    private int errorCode = -1;
    private String errorMessage;
    private String body;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * -1 until a code is known.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
