/*
 * Data holder for one answer as received from the server and read by the screens. Each getter and
 * setter only reads or writes its field, with no checks or conversion. A field the response leaves
 * out keeps its Java default: 0 for the ints, false for best, and null for the strings and the
 * user.
 */
package ir.obrelin.doqa.Modal;

/**
 * One answer of a question; time is a preformatted "(a - b)" string.
 */
public class Answer {
    private int id;
    private User user;
    private String description;
    private int likesCount;
    /**
     * liked is a number rather than a flag, unlike best below, so an answer without it reads as 0.
     */
    private int liked;
    private boolean best;
    /**
     * reply_to holds an id as an int, so an unset value reads as 0; reply_to_text and
     * reply_to_user carry the quoted text and name as plain strings.
     */
    private int reply_to;
    private String reply_to_text;
    private String reply_to_user;
    private String time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public boolean isBest() {
        return best;
    }

    public void setBest(boolean best) {
        this.best = best;
    }

    public int getReply_to() {
        return reply_to;
    }

    public void setReply_to(int reply_to) {
        this.reply_to = reply_to;
    }

    public String getReply_to_text() {
        return reply_to_text;
    }

    public void setReply_to_text(String reply_to_text) {
        this.reply_to_text = reply_to_text;
    }

    public String getReply_to_user() {
        return reply_to_user;
    }

    public void setReply_to_user(String reply_to_user) {
        this.reply_to_user = reply_to_user;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
