/*
 * Data holder for a question, used by both the list rows and the detail view; each accessor only
 * reads or writes its field. Because one class serves both shapes, fields the current response
 * does not carry keep their defaults. A list row's time is null and answered is false, while a
 * detail view's created_at is null and best_answer is 0. Callers must read the pair that matches
 * where the object came from.
 */
package ir.obrelin.doqa.Modal;

import java.util.List;

/**
 * One question, both as a list row and as the detail view; list rows use created_at and
 * best_answer, the detail view time and answered.
 */
public class Question {
    private int id;
    private String title;
    private String description;
    private User user;
    private Category category;
    /**
     * Nothing here creates an empty list, so tags stays null until it is set; loop over it only
     * after a null check.
     */
    private List<Tag> tags;
    private String created_at;
    /**
     * Time is a static nested class, so Message can hold one without any Question instance.
     */
    private Time time;
    private int views_count;
    private int likes_count;
    private int answers_count;
    /**
     * best_answer is an int while answered is a boolean; they come from different shapes of the
     * question and are not kept in step here.
     */
    private int best_answer;
    private boolean answered;
    /**
     * liked and confirmed are numbers, not flags; when unset they read as 0.
     */
    private int liked;
    private String image;
    private int confirmed;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public int getViews_count() {
        return views_count;
    }

    public void setViews_count(int views_count) {
        this.views_count = views_count;
    }

    public int getLikes_count() {
        return likes_count;
    }

    public void setLikes_count(int likes_count) {
        this.likes_count = likes_count;
    }

    public int getAnswers_count() {
        return answers_count;
    }

    public void setAnswers_count(int answers_count) {
        this.answers_count = answers_count;
    }

    public int getBest_answer() {
        return best_answer;
    }

    public void setBest_answer(int best_answer) {
        this.best_answer = best_answer;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(int confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * Server time object; date is "yyyy-MM-dd HH:mm:ss.ffffff". Message uses it too.
     */
    public static class Time {
        /**
         * date is stored exactly as received; nothing in this class parses it into a date type.
         */
        private String date;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }
}
