package ir.obrelin.doqa.Modal;

import java.util.List;

/**
 * Holds the list of one page of a user's answers (see UserAnswers).
 */
public class UserAnswer {
    /**
     * Stays null when the reply carries no data list.
     */
    private List<UserAnswerData> data;

    public List<UserAnswerData> getData() {
        return data;
    }

    public void setData(List<UserAnswerData> data) {
        this.data = data;
    }
}
