/*
 * Keeps the app's user record in Realm, from login details and profile text to counters, the
 * Firebase device token and the server-assigned alias. TokenRefreshListenerService reads the first
 * stored DatabaseUser. It sends getToken as a Bearer credential and uses getAlias to choose
 * between adding and updating a device. After a successful call it writes notification_token and
 * alias back inside a Realm transaction. Each public accessor passes straight to its
 * realmGet$/realmSet$ pair, and each of those reads or writes the matching field.
 */
package ir.obrelin.doqa.Modal;

import io.realm.RealmObject;
import io.realm.DatabaseUserRealmProxyInterface;

/**
 * Stored user record; every public getter and setter goes through the realmGet$/realmSet$
 * accessors so field access stays routed through the DatabaseUserRealmProxyInterface interface.
 */
public class DatabaseUser extends RealmObject implements DatabaseUserRealmProxyInterface {
    private String username;
    private String password;
    /**
     * Sent as "Bearer " + token in the Authorization argument of the device calls in
     * TokenRefreshListenerService.
     */
    private String token;
    private int id;
    private int rate;
    private int questions_count; //questions created by user
    private int answers_count; //answers created by user
    private String type;
    private String avatar;
    private String first_name;
    private String last_name;
    private String education;
    private String about;
    private String email;
    /**
     * Stored as an int rather than a boolean; this class only keeps and returns the number, so
     * what each value means is decided by the code that reads it.
     */
    private int email_is_visible;
    /**
     * Firebase device token, saved only after AddDevice or UpdateDevice returns a non-empty alias.
     */
    private String notification_token;
    /**
     * Null or empty means the device has not been registered, so the next token refresh calls
     * AddDevice; any other value makes it call UpdateDevice with this alias.
     */
    private String alias;

    public String getUsername() {
        return realmGet$username();
    }

    public void setUsername(String username) {
        realmSet$username(username);
    }

    public String getPassword() {
        return realmGet$password();
    }

    public void setPassword(String password) {
        realmSet$password(password);
    }

    public String getToken() {
        return realmGet$token();
    }

    public void setToken(String token) {
        realmSet$token(token);
    }

    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public int getRate() {
        return realmGet$rate();
    }

    public void setRate(int rate) {
        realmSet$rate(rate);
    }

    /**
     * Stored exactly as set; nothing in this class keeps the count in step with the user's actual
     * questions or answers.
     */
    public int getQuestions_count() {
        return realmGet$questions_count();
    }

    public void setQuestions_count(int questions_count) {
        realmSet$questions_count(questions_count);
    }

    /**
     * Same as questions_count: whatever value was last set, with no checks.
     */
    public int getAnswers_count() {
        return realmGet$answers_count();
    }

    public void setAnswers_count(int answers_count) {
        realmSet$answers_count(answers_count);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public String getAvatar() {
        return realmGet$avatar();
    }

    public void setAvatar(String avatar) {
        realmSet$avatar(avatar);
    }

    public String getFirst_name() {
        return realmGet$first_name();
    }

    public void setFirst_name(String first_name) {
        realmSet$first_name(first_name);
    }

    public String getLast_name() {
        return realmGet$last_name();
    }

    public void setLast_name(String last_name) {
        realmSet$last_name(last_name);
    }

    public String getEducation() {
        return realmGet$education();
    }

    public void setEducation(String education) {
        realmSet$education(education);
    }

    public String getAbout() {
        return realmGet$about();
    }

    public void setAbout(String about) {
        realmSet$about(about);
    }

    public String getEmail() {
        return realmGet$email();
    }

    public void setEmail(String email) {
        realmSet$email(email);
    }

    /**
     * Returns the raw int, so callers must compare it with a number rather than test it as a flag.
     */
    public int getEmail_is_visible() {
        return realmGet$email_is_visible();
    }

    public void setEmail_is_visible(int email_is_visible) {
        realmSet$email_is_visible(email_is_visible);
    }

    public String getNotification_token() {
        return realmGet$notification_token();
    }

    public void setNotification_token(String notification_token) {
        realmSet$notification_token(notification_token);
    }

    /**
     * TokenRefreshListenerService checks this with StringUtils.isEmpty to choose between
     * registering and updating the device.
     */
    public String getAlias() {
        return realmGet$alias();
    }

    /**
     * On an object managed by a Realm, call this only inside a transaction, as the token-refresh
     * callbacks do between beginTransaction and commitTransaction.
     */
    public void setAlias(String alias) {
        realmSet$alias(alias);
    }

    /**
     * On a managed object, Realm's proxy subclass supplies its own version of these accessors
     * backed by the database. These bodies, which touch only the fields, then serve unmanaged
     * instances.
     */
    @Override
    public String realmGet$about() {
        return about;
    }

    @Override
    public String realmGet$alias() {
        return alias;
    }

    @Override
    public int realmGet$answers_count() {
        return answers_count;
    }

    @Override
    public String realmGet$avatar() {
        return avatar;
    }

    @Override
    public String realmGet$education() {
        return education;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public int realmGet$email_is_visible() {
        return email_is_visible;
    }

    @Override
    public String realmGet$first_name() {
        return first_name;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$last_name() {
        return last_name;
    }

    @Override
    public String realmGet$notification_token() {
        return notification_token;
    }

    @Override
    public String realmGet$password() {
        return password;
    }

    @Override
    public int realmGet$questions_count() {
        return questions_count;
    }

    @Override
    public int realmGet$rate() {
        return rate;
    }

    @Override
    public String realmGet$token() {
        return token;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$username() {
        return username;
    }

    /**
     * Each realmSet$ stores its argument unchanged, with no validation: null strings, empty
     * strings and any int, negative or zero, are kept as given.
     */
    @Override
    public void realmSet$about(String about) {
        this.about = about;
    }

    @Override
    public void realmSet$alias(String alias) {
        this.alias = alias;
    }

    @Override
    public void realmSet$answers_count(int answers_count) {
        this.answers_count = answers_count;
    }

    @Override
    public void realmSet$avatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public void realmSet$education(String education) {
        this.education = education;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public void realmSet$email_is_visible(int email_is_visible) {
        this.email_is_visible = email_is_visible;
    }

    @Override
    public void realmSet$first_name(String first_name) {
        this.first_name = first_name;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$last_name(String last_name) {
        this.last_name = last_name;
    }

    @Override
    public void realmSet$notification_token(String notification_token) {
        this.notification_token = notification_token;
    }

    @Override
    public void realmSet$password(String password) {
        this.password = password;
    }

    @Override
    public void realmSet$questions_count(int questions_count) {
        this.questions_count = questions_count;
    }

    @Override
    public void realmSet$rate(int rate) {
        this.rate = rate;
    }

    @Override
    public void realmSet$token(String token) {
        this.token = token;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }
}
