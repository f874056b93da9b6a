/*
 * Wraps a single UserAnswer, not a list, behind a plain getter and setter.
 */
package ir.obrelin.doqa.Modal;

public class UserAnswers {

    private UserAnswer answers;

    public UserAnswer getAnswers() {
        return answers;
    }

    public void setAnswers(UserAnswer answers) {
        this.answers = answers;
    }

}
