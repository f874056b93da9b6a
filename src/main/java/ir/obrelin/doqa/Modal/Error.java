package ir.obrelin.doqa.Modal;

/**
 * Error body of a failed call, such as {"error": "token_expired"}.
 */
public class Error {
    /**
     * Callers trim this and compare it with "token_expired" to decide whether to refresh the token
     * and retry.
     */
    private String error;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
