/*
 * Lets a visitor without a stored user log in, register, activate the account by code, continue as
 * a guest or reach password recovery, and then opens MainActivity. Register keeps the entered
 * username and password in fields. Activate and ResendCode read those fields, and a successful
 * activation runs the same login path as the login button, so Register must succeed before
 * Activate can work. login writes the token and an optional push alias into the single
 * DatabaseUser record, then fetches the profile and opens MainActivity whether that fetch succeeds
 * or fails. Each network action disables its panel and shows a progress bar, and the button is
 * restored on failure.
 */
package ir.obrelin.doqa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.Login;
import ir.obrelin.doqa.Modal.RegisterError;
import ir.obrelin.doqa.Modal.User;
import ir.obrelin.doqa.Utility.StringUtils;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Entry screen for a visitor without a stored user: log in, go on as a guest, register and
 * activate the account with the SMS code, or open ForgetPassActivity. The three panels
 * (LoginHolder, RegisterHolder, ActivateHolder) are shown in turn.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The activity itself, kept for callbacks in which this would refer to the anonymous class.
     */
    private Activity activity;
    /**
     * Credentials entered at registration, kept for the activation calls and the login after
     * activation.
     */
    private String registerUsername;
    private String registerPassword;

    /**
     * Wraps the base context so Calligraphy can apply the configured fonts to inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;
        // Registers the default font path and the attribute that overrides it per view.
        // MainActivity registers the same settings again.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/BYekan.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    /**
     * Bound to the login button. It trims both inputs, rejects an empty one with a toast, then
     * disables the panel and shows the waiting state before calling login. That state stays until
     * login opens MainActivity or resetLoginButton restores it.
     */
    public void Login(View view) {
        hideKeyboard();
        String username = ((EditText) findViewById(R.id.Username)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.Password)).getText().toString().trim();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(activity, "نام کاربری و رمز عبور را وارد کنید", Toast.LENGTH_LONG).show();
            return;
        }
        findViewById(R.id.loginholder).setEnabled(false);
        ((TextView) findViewById(R.id.loginbutton)).setText("لطفا صبر کنید...");
        findViewById(R.id.loginprogressbar).setVisibility(View.VISIBLE);
        login(username, password);
    }

    /**
     * Logs in with the push token when there is one, stores the user, fills its profile and
     * opens MainActivity. Used by the login panel and after activation.
     */
    private void login(final String username, final String password) {
        // Read before the call. A token that StringUtils.isEmpty reports empty selects the plain
        // login; any other value selects the login that also sends the push token.
        final String pushToken = FirebaseInstanceId.getInstance().getToken();
        Callback<Login> callback = new Callback<Login>() {
            @Override
            public void success(Login log, Response response) {
                // A successful reply without a token is handled like a connection error.
                if (log == null || StringUtils.isEmpty(log.getToken())) {
                    Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
                    resetLoginButton();
                    return;
                }
                // Uses the same configuration as BaseActivity, which deletes the database when a
                // migration is needed, so stored data can be dropped after a schema change.
                final Realm realm = Realm.getInstance(new RealmConfiguration.Builder(activity).deleteRealmIfMigrationNeeded().build());
                // A user left by an earlier attempt is reused, so there is never more than one.
                DatabaseUser found = realm.where(DatabaseUser.class).findFirst();
                realm.beginTransaction();
                final DatabaseUser user = found != null ? found : realm.createObject(DatabaseUser.class);
                // The password is stored as entered, so BaseActivity.refreshToken can log in again
                // after the token expires.
                user.setUsername(username);
                user.setPassword(password);
                user.setToken(log.getToken());
                // The login registered the device, so the launcher updates it and logout disables it.
                if (!StringUtils.isEmpty(log.getAlias())) {
                    user.setNotification_token(pushToken);
                    user.setAlias(log.getAlias());
                }
                realm.commitTransaction();

                // The profile is fetched with the new token as a Bearer header. The realm stays
                // open for this nested callback, which writes into the same managed user.
                ApiClient.getServices().UserProfile("Bearer " + log.getToken(), new Callback<User>() {
                    @Override
                    public void success(User profile, Response response) {
                        // A null profile leaves the user with only its credentials, token and
                        // alias.
                        if (profile != null) {
                            realm.beginTransaction();
                            BaseActivity.copyProfile(profile, user);
                            realm.commitTransaction();
                        }
                        openMain();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The login itself succeeded; NoInternetActivity fills the profile on the
                        // next start.
                        openMain();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // Default message for any failure without a readable error body.
                String message = "خطا در برقراری ارتباط !!!";
                try {
                    // A body that cannot be read as Error lands in the catch below, and the
                    // default message is kept.
                    Error er = (Error) error.getBodyAs(Error.class);
                    if (er != null && !StringUtils.isEmpty(er.getError())) {
                        // Only invalid_credentials is replaced by a fixed text. Any other
                        // non-empty error string is shown as the server sent it.
                        if (er.getError().trim().equals("invalid_credentials"))
                            message = "نام کاربری یا رمز عبور اشتباه است";
                        else
                            message = er.getError();
                    }
                }
                catch (Exception e) {
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                resetLoginButton();
            }
        };
        if (StringUtils.isEmpty(pushToken))
            ApiClient.getServices().UserLogin(username, password, callback);
        else
            ApiClient.getServices().UserLoginWithNotif(username, password, pushToken, callback);
    }

    /**
     * Finishing this screen means Back in MainActivity does not return to the login panels.
     */
    private void openMain() {
        Intent intent = new Intent(activity, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * No user is stored, so MainActivity and BaseActivity see a null currentUser and treat the
     * visitor as a guest.
     */
    public void Guest(View view) {
        openMain();
    }

    public void ForgetPass(View view) {
        // Not finished: ForgetPassActivity's Login(View) comes back here.
        Intent intent = new Intent(activity, ForgetPassActivity.class);
        startActivity(intent);
    }

    /**
     * Switches panels only by visibility, so the text typed in the hidden panels is kept.
     */
    public void ShowRegister(View view) {
        hideKeyboard();
        findViewById(R.id.LoginHolder).setVisibility(View.GONE);
        findViewById(R.id.ActivateHolder).setVisibility(View.GONE);
        findViewById(R.id.RegisterHolder).setVisibility(View.VISIBLE);
    }

    public void ShowLogin(View view) {
        hideKeyboard();
        findViewById(R.id.RegisterHolder).setVisibility(View.GONE);
        findViewById(R.id.ActivateHolder).setVisibility(View.GONE);
        findViewById(R.id.LoginHolder).setVisibility(View.VISIBLE);
    }

    /**
     * The checks run in order: an empty field, then a mismatched confirmation, then the length. A
     * short password with a wrong confirmation reports the mismatch first. An empty confirmation
     * fails the match against the non-empty password.
     */
    public void Register(View view) {
        hideKeyboard();
        final EditText usernameInput = (EditText) findViewById(R.id.RegisterUsername);
        final EditText phoneInput = (EditText) findViewById(R.id.RegisterPhone);
        final String username = usernameInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.RegisterPassword)).getText().toString().trim();
        String passwordConfirm = ((EditText) findViewById(R.id.RegisterPasswordConfirm)).getText().toString().trim();
        if (username.isEmpty() || phone.isEmpty() || password.isEmpty()) {
            Toast.makeText(activity, "لطفا همه موارد را وارد کنید", Toast.LENGTH_LONG).show();
            return;
        }
        if (!passwordConfirm.equals(password)) {
            Toast.makeText(activity, "رمز عبور و تکرار آن برابر نمی باشند", Toast.LENGTH_LONG).show();
            return;
        }
        // The server's password error has no field here, so the length is checked first.
        if (password.length() < 6 || password.length() > 40) {
            Toast.makeText(activity, "رمز عبور باید بین 6 تا 40 کاراکتر باشد", Toast.LENGTH_LONG).show();
            return;
        }
        findViewById(R.id.registerholder).setEnabled(false);
        ((TextView) findViewById(R.id.registerbutton)).setText("لطفا صبر کنید...");
        findViewById(R.id.registerprogressbar).setVisibility(View.VISIBLE);

        // The reply body is unused; only success or failure matters.
        ApiClient.getServices().UserRegister(username, phone, password, passwordConfirm, new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {
                // The credentials are saved only on success, so Activate and ResendCode use the
                // last account that registered.
                registerUsername = username;
                registerPassword = password;
                resetRegisterButton();
                findViewById(R.id.RegisterHolder).setVisibility(View.GONE);
                findViewById(R.id.ActivateHolder).setVisibility(View.VISIBLE);
            }

            @Override
            public void failure(RetrofitError error) {
                resetRegisterButton();
                boolean shown = false;
                try {
                    // Each field's first message is shown beside that field.
                    RegisterError er = (RegisterError) error.getBodyAs(RegisterError.class);
                    if (er != null) {
                        // Both fields are checked, so a username error and a phone error can show
                        // at once. A reply with neither, or an unreadable body, falls back to the
                        // toast.
                        if (er.getUsername_r() != null && er.getUsername_r().size() > 0) {
                            usernameInput.setError(er.getUsername_r().get(0));
                            shown = true;
                        }
                        if (er.getPhone_r() != null && er.getPhone_r().size() > 0) {
                            phoneInput.setError(er.getPhone_r().get(0));
                            shown = true;
                        }
                    }
                }
                catch (Exception e) {
                }
                if (!shown)
                    Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void Activate(View view) {
        hideKeyboard();
        String code = ((EditText) findViewById(R.id.ActivateCode)).getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(activity, "کد فعال سازی وارد نشده است", Toast.LENGTH_LONG).show();
            return;
        }
        findViewById(R.id.activateholder).setEnabled(false);
        ((TextView) findViewById(R.id.activatebutton)).setText("لطفا صبر کنید...");
        findViewById(R.id.activateprogressbar).setVisibility(View.VISIBLE);

        // Uses registerUsername from the last successful Register. Activation sends no password;
        // the password is kept for the login that follows.
        ApiClient.getServices().UserActivate(registerUsername, code, new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {
                // Reuses the login path. The activation panel keeps its waiting state until
                // MainActivity opens or resetLoginButton restores both buttons.
                login(registerUsername, registerPassword);
            }

            @Override
            public void failure(RetrofitError error) {
                // With a response the server refused the code; without one the connection failed.
                if (error.getResponse() != null)
                    Toast.makeText(activity, "کد فعال سازی درست نمی باشد", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
                resetActivateButton();
            }
        });
    }

    /**
     * The panel is not disabled here, and the result is shown only as a toast.
     */
    public void ResendCode(View view) {
        ApiClient.getServices().ResendCode(registerUsername, new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {
                Toast.makeText(activity, "کد فعال سازی دوباره ارسال شد", Toast.LENGTH_LONG).show();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A failed login after activation lands here too, so the activation button is restored as
     * well.
     */
    private void resetLoginButton() {
        findViewById(R.id.loginholder).setEnabled(true);
        ((TextView) findViewById(R.id.loginbutton)).setText("ورود");
        findViewById(R.id.loginprogressbar).setVisibility(View.GONE);
        resetActivateButton();
    }

    private void resetRegisterButton() {
        findViewById(R.id.registerholder).setEnabled(true);
        ((TextView) findViewById(R.id.registerbutton)).setText("ثبت نام");
        findViewById(R.id.registerprogressbar).setVisibility(View.GONE);
    }

    private void resetActivateButton() {
        findViewById(R.id.activateholder).setEnabled(true);
        ((TextView) findViewById(R.id.activatebutton)).setText("تایید");
        findViewById(R.id.activateprogressbar).setVisibility(View.GONE);
    }

    /**
     * Does nothing when no view holds focus, as there is then no window token to hide the keyboard
     * from.
     */
    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
