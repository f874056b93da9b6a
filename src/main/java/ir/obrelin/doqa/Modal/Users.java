package ir.obrelin.doqa.Modal;

import java.util.List;

/**
 * Wrapper around one page of users.
 */
public class Users {
    /**
     * Stays null when the reply carries no data list.
     */
    private List<User> data;

    public List<User> getData() {
        return data;
    }

    public void setData(List<User> data) {
        this.data = data;
    }
}
