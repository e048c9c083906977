/*
 * Builds a WS-Security UsernameToken header value from a username and a secret. isAvailable tells
 * whether both are set, and buildHeader stamps the token with whatever server time the caller
 * passes, so the caller must supply a synced clock.
 */
package auth;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * WS-Security UsernameToken: the digest is Base64(SHA-1(nonce + created + secret)).
 */
public class WsseProvider implements AuthProvider {
    private final String username;
    private final String secret;

    public WsseProvider(String username, String secret) {
        this.username = username;
        this.secret = secret;
    }

    @Override
    public boolean isAvailable() {
        return username != null && secret != null;
    }

    /**
     * time is the server's clock in milliseconds.
     */
    public String buildHeader(long time) {
        try {
            // A fresh random 16-byte nonce for each header makes two headers built in the same
            // second differ.
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            // Locale.US and UTC give ASCII digits in Zulu form; time 0 gives 1970-01-01T00:00:00Z.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String created = format.format(new Date(time));
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update((created + secret).getBytes("UTF-8"));
            // NO_WRAP keeps each Base64 value on one line, because the header value cannot contain
            // line breaks.
            return "UsernameToken Username=\"" + username + "\", PasswordDigest=\"" + Base64.encodeToString(sha1.digest(), Base64.NO_WRAP)
                    + "\", Nonce=\"" + Base64.encodeToString(nonce, Base64.NO_WRAP) + "\", Created=\"" + created + "\"";
        } catch (Exception e) {
            // Any failure while hashing or encoding gives null instead of a header.
            return null;
        }
    }
}
