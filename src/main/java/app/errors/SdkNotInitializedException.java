/*
 * Unchecked error for use before setup, as in NetworkClient.getInstance.
 */
package app.errors;

public class SdkNotInitializedException extends RuntimeException {
    public SdkNotInitializedException(String message) {
        super(message);
    }
}
