package ir.obrelin.doqa.Modal;

/**
 * Result of a login: the session token, and the alias of the device when a push token was sent.
 */
public class Login {
    private String token;
    /**
     * Has no setter, so only the parsed reply fills it.
     */
    private String alias;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAlias() {
        return alias;
    }
}
