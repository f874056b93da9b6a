/*
 * Data holder for a message that carries two shapes in one class. List rows fill the flat sender
 * fields and created_at, while the detail view fills from, to and time. The accessors only read
 * and write fields, so the shape that was not received leaves its fields null, or 0 for id and
 * visited.
 */
package ir.obrelin.doqa.Modal;

/**
 * One message, both as a list row (flat sender fields, created_at) and as the detail view (from,
 * to, time).
 */
public class Message {
    private int id;
    private String title;
    private String description;
    /**
     * Flat sender fields used by list rows; in the detail view the sender comes as the from user
     * instead.
     */
    private String avatar;
    private String first_name;
    private String last_name;
    private String created_at;
    /**
     * visited is kept as a number, so a row that came without it reads as 0.
     */
    private int visited;
    private User from;
    private User to;
    /**
     * Typed as Question's nested Time, so the date string has the same shape as a question's, and
     * this class does not parse it.
     */
    private Question.Time time;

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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public int getVisited() {
        return visited;
    }

    public void setVisited(int visited) {
        this.visited = visited;
    }

    public User getFrom() {
        return from;
    }

    public void setFrom(User from) {
        this.from = from;
    }

    public User getTo() {
        return to;
    }

    public void setTo(User to) {
        this.to = to;
    }

    public Question.Time getTime() {
        return time;
    }

    public void setTime(Question.Time time) {
        this.time = time;
    }
}
