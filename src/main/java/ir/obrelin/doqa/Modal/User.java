/*
 * Data holder for a user, filled by the profile screen, by user lists and as the object nested in
 * questions, answers and messages. The accessors only read or write their fields, so any field a
 * response does not include stays null, or 0 for the ints. A nested user therefore carries only
 * what that response held.
 */
package ir.obrelin.doqa.Modal;

/**
 * A user profile or list row; also the user object inside questions, answers and messages, of
 * which callers read id, name, avatar and type.
 */
public class User {
    private int id;
    private String username;
    /**
     * name is separate from first_name and last_name; nothing here joins the two parts into it or
     * splits it apart.
     */
    private String name;
    private String avatar;
    private String first_name;
    private String last_name;
    private String education;
    /**
     * type is kept as a free string, and no values for it are checked in this class.
     */
    private String type;
    /**
     * rate and the two counts are plain ints and read as 0 when absent.
     */
    private int rate;
    private int answers_count;
    private int questions_count;
    private String about;
    private String email;
    /**
     * email_is_visible is a number, not a boolean; nothing in this class hides email when it is 0,
     * so screens must check it themselves.
     */
    private int email_is_visible;
    /**
     * blockAction is held as a plain string, and this class gives it no set of allowed values.
     */
    private String blockAction;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getAnswers_count() {
        return answers_count;
    }

    public void setAnswers_count(int answers_count) {
        this.answers_count = answers_count;
    }

    public int getQuestions_count() {
        return questions_count;
    }

    public void setQuestions_count(int questions_count) {
        this.questions_count = questions_count;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getEmail_is_visible() {
        return email_is_visible;
    }

    public void setEmail_is_visible(int email_is_visible) {
        this.email_is_visible = email_is_visible;
    }

    public String getBlockAction() {
        return blockAction;
    }

    public void setBlockAction(String blockAction) {
        this.blockAction = blockAction;
    }
}
