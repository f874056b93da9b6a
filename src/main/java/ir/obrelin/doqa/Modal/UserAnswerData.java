/*
 * Data holder for one row of a user's answer list. It joins the answer's own text and best flag
 * with the parent question's title, category and tags, and the accessors only read and write
 * fields.
 */
package ir.obrelin.doqa.Modal;

import java.util.List;

/**
 * One answer in a user's answer list with its question's title, category and tags; createdAt is a
 * preformatted "(a - b)" string.
 */
public class UserAnswerData {
    /**
     * question_id points to the question the answer belongs to, not to the answer; the class has
     * no id of its own.
     */
    private int question_id;
    private User relatedUser;
    private String description;
    private Category relatedCategory;
    private String title;
    private String createdAt;
    private boolean best;
    /**
     * relatedTags stays null until it is set, because nothing here creates an empty list.
     */
    private List<Tag> relatedTags;

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }

    public User getRelatedUser() {
        return relatedUser;
    }

    public void setRelatedUser(User relatedUser) {
        this.relatedUser = relatedUser;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Category getRelatedCategory() {
        return relatedCategory;
    }

    public void setRelatedCategory(Category relatedCategory) {
        this.relatedCategory = relatedCategory;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isBest() {
        return best;
    }

    public void setBest(boolean best) {
        this.best = best;
    }

    public List<Tag> getRelatedTags() {
        return relatedTags;
    }

    public void setRelatedTags(List<Tag> relatedTags) {
        this.relatedTags = relatedTags;
    }
}
