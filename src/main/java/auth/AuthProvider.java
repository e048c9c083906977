package auth;

/**
 * Signs requests that ask for authentication.
 */
public interface AuthProvider {
    boolean isAvailable();
}
