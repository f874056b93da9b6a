/*
 * Screen shown while offline. TryAgain checks connectivity and then fetches the stored user's
 * profile with the saved bearer token. On success it saves the profile, registers or updates the
 * Firebase device token and opens MainActivity. If the server reports token_expired or
 * token_not_provided, it logs in again with the stored username and password, saves the new token
 * and calls TryAgain again. If that login fails with invalid_credentials, the stored user is
 * deleted and LoginActivity opens. Every other failure hides the Loading view and shows the Error
 * view again.
 */
package ir.obrelin.doqa;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.Login;
import ir.obrelin.doqa.Modal.User;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NoInternetActivity extends AppCompatActivity {

    /**
     * The first stored DatabaseUser, loaded once in onCreate and null when no account is saved.
     * Every callback below writes to this same managed object, so each change sits inside a
     * begin/commit pair on a Realm.
     */
    private DatabaseUser user;
    private Context context;
    /**
     * Opened in onCreate. The re-login callbacks use it to save the new token or delete the user,
     * while the profile-success path opens its own local instance.
     */
    private Realm realm;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to every view inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nointernet);

        context = this;

        // With deleteRealmIfMigrationNeeded, a schema change wipes the stored data rather than
        // migrating it. The query then finds no user, and TryAgain sends the user to
        // LoginActivity.
        realm = Realm.getInstance(new RealmConfiguration.Builder(this).deleteRealmIfMigrationNeeded().build());
        user = realm.where(DatabaseUser.class).findFirst();

        // Taps the Error view in code as soon as the screen is created, so its click handler runs
        // without waiting for the user.
        findViewById(R.id.Error).performClick();
    }

    /**
     * Its public signature with a View argument is the form a layout onClick attribute needs. It
     * shows Loading and hides Error at the start, and each path that ends in failure reverses
     * those two views.
     */
    public void TryAgain(View view){
        findViewById(R.id.Loading).setVisibility(View.VISIBLE);
        findViewById(R.id.Error).setVisibility(View.GONE);
        // Checks only local connectivity, so an unreachable server still goes through the failure
        // callback rather than this else branch.
        if (isNetworkAvailable()){
            if(user != null){
                ApiClient.getServices().UserProfile("Bearer " + user.getToken(), new Callback<User>() {
                    @Override
                    public void success(User profile, Response response) {
                        if(profile != null){
                            // A second Realm instance built with the same configuration. The
                            // device callbacks capture it, and copyProfile runs inside its
                            // transaction so any writes to the managed user are allowed.
                            final Realm realm = Realm.getInstance(new RealmConfiguration.Builder(context).deleteRealmIfMigrationNeeded().build());
                            realm.beginTransaction();
                            BaseActivity.copyProfile(profile, user);
                            realm.commitTransaction();

                            // If no Firebase token is available yet, the device step is skipped,
                            // but the code still goes on to MainActivity.
                            String token = FirebaseInstanceId.getInstance().getToken();
                            if (!StringUtils.isEmpty(token)){
                                // With no saved alias the device is registered through AddDevice.
                                // Otherwise UpdateDevice sends the existing alias, and the alias
                                // returned replaces the saved one.
                                if (StringUtils.isEmpty(user.getAlias())){
                                    ApiClient.getServices().AddDevice("Bearer " + user.getToken(), token, new Callback<String>() {
                                        @Override
                                        public void success(String alias, Response response) {
                                            // The Firebase token and alias are saved together, and
                                            // only when the server returns a non-empty alias. An
                                            // empty reply leaves both fields unchanged.
                                            if (!StringUtils.isEmpty(alias)){
                                                realm.beginTransaction();
                                                user.setNotification_token(token);
                                                user.setAlias(alias);
                                                realm.commitTransaction();
                                            }
                                        }

                                        // Device registration errors are ignored, and navigation
                                        // does not depend on them.
                                        @Override
                                        public void failure(RetrofitError error) {

                                        }
                                    });
                                } else {
                                    ApiClient.getServices().UpdateDevice("Bearer " + user.getToken(), token, user.getAlias(), new Callback<String>() {
                                        @Override
                                        public void success(String alias, Response response) {
                                            if (!StringUtils.isEmpty(alias)){
                                                realm.beginTransaction();
                                                user.setNotification_token(token);
                                                user.setAlias(alias);
                                                realm.commitTransaction();
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {

                                        }
                                    });
                                }
                            }
                            // Opens MainActivity at once, without waiting for the device request.
                            // That request's callback may run after this activity has finished.
                            Intent intent = new Intent(context, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        else{
                            // A successful response with no profile body is treated as a failure.
                            findViewById(R.id.Loading).setVisibility(View.GONE);
                            findViewById(R.id.Error).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            // getBodyAs can throw when the body is missing or not JSON of the
                            // Error shape. The catch below turns that into the Error view.
                            Error er = (Error) error.getBodyAs(Error.class);
                            if(er != null){
                                if(!StringUtils.isEmpty(er.getError())){
                                    // Trims the message first, so surrounding whitespace in the
                                    // server text still matches.
                                    if(er.getError().trim().equals("token_expired") || er.getError().trim().equals("token_not_provided")){
                                        // Logs in again with the credentials kept in the local
                                        // user record to get a new token.
                                        ApiClient.getServices().UserLogin(user.getUsername(), user.getPassword(), new Callback<Login>() {
                                            @Override
                                            public void success(Login log, Response response) {
                                                if(log != null){
                                                    if(!StringUtils.isEmpty(log.getToken())){
                                                        realm.beginTransaction();
                                                        user.setToken(log.getToken());
                                                        realm.commitTransaction();

                                                        // Starts the whole flow again with the new token, so
                                                        // Loading is shown once more and the profile request
                                                        // repeats.
                                                        TryAgain(view);
                                                    }
                                                    else{
                                                        findViewById(R.id.Loading).setVisibility(View.GONE);
                                                        findViewById(R.id.Error).setVisibility(View.VISIBLE);
                                                    }
                                                }
                                                else{
                                                    findViewById(R.id.Loading).setVisibility(View.GONE);
                                                    findViewById(R.id.Error).setVisibility(View.VISIBLE);
                                                }
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                // The login error body is parsed the same way as the
                                                // profile error body.
                                                Error er = (Error) error.getBodyAs(Error.class);
                                                if(er != null){
                                                    if(!StringUtils.isEmpty(er.getError())){
                                                        // Only invalid_credentials removes the account. Any
                                                        // other login error keeps the stored user so the
                                                        // next retry can try again.
                                                        if(er.getError().trim().equals("invalid_credentials")){
                                                            realm.beginTransaction();
                                                            // Once the user is deleted, the next onCreate finds
                                                            // no user, and TryAgain goes straight to
                                                            // LoginActivity.
                                                            user.deleteFromRealm();
                                                            realm.commitTransaction();

                                                            Intent intent = new Intent(context, LoginActivity.class);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                        else{
                                                            findViewById(R.id.Loading).setVisibility(View.GONE);
                                                            findViewById(R.id.Error).setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                    else{
                                                        findViewById(R.id.Loading).setVisibility(View.GONE);
                                                        findViewById(R.id.Error).setVisibility(View.VISIBLE);
                                                    }
                                                }
                                                else{
                                                    findViewById(R.id.Loading).setVisibility(View.GONE);
                                                    findViewById(R.id.Error).setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        findViewById(R.id.Loading).setVisibility(View.GONE);
                                        findViewById(R.id.Error).setVisibility(View.VISIBLE);
                                    }
                                }
                                else{
                                    findViewById(R.id.Loading).setVisibility(View.GONE);
                                    findViewById(R.id.Error).setVisibility(View.VISIBLE);
                                }
                            }
                            else{
                                findViewById(R.id.Loading).setVisibility(View.GONE);
                                findViewById(R.id.Error).setVisibility(View.VISIBLE);
                            }
                        }
                        catch (Exception e){
                            findViewById(R.id.Loading).setVisibility(View.GONE);
                            findViewById(R.id.Error).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            else{
                // With no stored account the profile cannot be fetched, so the user is sent to log
                // in.
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
        else {
            findViewById(R.id.Loading).setVisibility(View.GONE);
            findViewById(R.id.Error).setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when there is an active network that reports itself as connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
