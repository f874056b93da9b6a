/*
 * A plain bean that holds a list of Answer items and a flag saying whether the current user owns
 * the question those answers belong to.
 */
package ir.obrelin.doqa.Modal;

import java.util.List;

public class Answers {
    private boolean is_question_owner;
    private List<Answer> tableContent;

    public boolean is_question_owner() {
        return is_question_owner;
    }

    public void setIs_question_owner(boolean is_question_owner) {
        this.is_question_owner = is_question_owner;
    }

    public List<Answer> getTableContent() {
        return tableContent;
    }

    public void setTableContent(List<Answer> tableContent) {
        this.tableContent = tableContent;
    }
}
