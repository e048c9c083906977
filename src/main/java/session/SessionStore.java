package session;

import android.content.Context;

import java.io.PrintStream;

/**
 * The HTTP engine's session: the log its request lines go to, flushed after each line.
 */
public class SessionStore {
    public final PrintStream logger = System.out;

    public SessionStore(Context context) {
    }
}
