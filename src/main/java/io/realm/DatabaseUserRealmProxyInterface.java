/*
 * Declares a getter and a setter for each stored field of the app's user record. The fields hold
 * the login credentials and token, the profile text, the id, the rate and the question and answer
 * counts, the email and its visibility, and the push token with its alias. BaseActivity and
 * LoginActivity reach them through the record's own setters.
 */
package io.realm;

/**
 * Accessors of the stored fields of DatabaseUser, one realmGet$/realmSet$ pair per field.
 */
public interface DatabaseUserRealmProxyInterface {
    String realmGet$username();
    void realmSet$username(String value);

    String realmGet$password();
    void realmSet$password(String value);

    String realmGet$token();
    void realmSet$token(String value);

    int realmGet$id();
    void realmSet$id(int value);

    int realmGet$rate();
    void realmSet$rate(int value);

    int realmGet$questions_count();
    void realmSet$questions_count(int value);

    int realmGet$answers_count();
    void realmSet$answers_count(int value);

    String realmGet$type();
    void realmSet$type(String value);

    String realmGet$avatar();
    void realmSet$avatar(String value);

    String realmGet$first_name();
    void realmSet$first_name(String value);

    String realmGet$last_name();
    void realmSet$last_name(String value);

    String realmGet$education();
    void realmSet$education(String value);

    String realmGet$about();
    void realmSet$about(String value);

    String realmGet$email();
    void realmSet$email(String value);

    /**
     * Email visibility is held as an int, not a boolean.
     */
    int realmGet$email_is_visible();
    void realmSet$email_is_visible(int value);

    /**
     * Holds the device push token. LoginActivity sets it only together with a non-empty alias.
     */
    String realmGet$notification_token();
    void realmSet$notification_token(String value);

    String realmGet$alias();
    void realmSet$alias(String value);
}
