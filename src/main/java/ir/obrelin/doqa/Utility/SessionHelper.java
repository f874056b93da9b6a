package ir.obrelin.doqa.Utility;

import java.util.UUID;

/**
 * The guest's token, sent by callers when no user is signed in. No endpoint issues guest tokens,
 * so one random token is made on first use and kept for the run; the server answers a token it
 * did not issue at login as a guest's (reads only).
 */
public class SessionHelper {

    private static String token;

    /**
     * Synchronized so that two first callers cannot each make and return a different token.
     */
    public static synchronized String getToken() {
        if (token == null) {
            refreshToken();
        }
        return token;
    }

    /**
     * Replaces the guest token with a new random one.
     */
    public static synchronized String refreshToken() {
        // 32 hex characters: the UUID with its dashes taken out.
        token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }
}
