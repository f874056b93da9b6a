package ir.obrelin.doqa.Modal;

import java.util.List;

/**
 * Wrapper around one page of questions.
 */
public class Questions {
    /**
     * Stays null when the reply carries no data list.
     */
    private List<Question> data;

    public List<Question> getData() {
        return data;
    }

    public void setData(List<Question> data) {
        this.data = data;
    }
}
