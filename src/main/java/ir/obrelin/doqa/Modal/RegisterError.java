/*
 * Holds the registration error messages returned for each field, as lists of strings for username,
 * email and phone. username_r is reached through two getter/setter pairs, getUsername/setUsername
 * and getUsername_r/setUsername_r, and both read and write the same field.
 */
package ir.obrelin.doqa.Modal;

import java.util.List;

public class RegisterError{

    private List<String> username_r;
    private List<String> email_r;
    private List<String> phone_r;


    /**
     * Same field as getUsername_r, so a value set through either pair is returned by both getters.
     */
    public List<String> getUsername() {
        return username_r;
    }

    public void setUsername(List<String> username_r) {
        this.username_r = username_r;
    }

    public List<String> getEmail_r() {
        return email_r;
    }

    public void setEmail_r(List<String> email_r) {
        this.email_r = email_r;
    }

    public List<String> getUsername_r() {
        return username_r;
    }

    public void setUsername_r(List<String> username_r) {
        this.username_r = username_r;
    }

    public List<String> getPhone_r() {
        return phone_r;
    }

    public void setPhone_r(List<String> phone_r) {
        this.phone_r = phone_r;
    }
}
