package ir.obrelin.doqa.Modal;

/**
 * Result of storing a question or an answer.
 */
public class AddResult {
    /**
     * The only value read from the reply, for either kind of store.
     */
    private int question_id;

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }
}
