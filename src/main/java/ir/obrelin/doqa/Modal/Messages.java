package ir.obrelin.doqa.Modal;

import java.util.List;

/**
 * Wrapper around one page of messages.
 */
public class Messages {
    /**
     * Stays null when the reply carries no data list.
     */
    private List<Message> data;

    public List<Message> getData() {
        return data;
    }

    public void setData(List<Message> data) {
        this.data = data;
    }
}
