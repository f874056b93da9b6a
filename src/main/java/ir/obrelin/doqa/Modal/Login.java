package ir.obrelin.doqa.Modal;

/**
 * Result of a login: the session token.
 */
public class Login {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
