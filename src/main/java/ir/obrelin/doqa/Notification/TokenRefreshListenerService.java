/*
 * Sends a refreshed Firebase device token to the server for the first stored DatabaseUser.
 * onTokenRefresh fetches the current token and hands it to registerDeviceToken. That method calls
 * AddDevice when the user has no alias yet, and UpdateDevice with the stored alias otherwise. When
 * the response is a non-empty alias, the callback saves the token and that alias on the user
 * inside a Realm transaction. Failures are ignored, and nothing is sent when no user is stored.
 */
package ir.obrelin.doqa.Notification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TokenRefreshListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        registerDeviceToken(refreshedToken);
    }

    private void registerDeviceToken(final String token) {
        // This thread's Realm instance is closed once the request is sent; the callbacks, which
        // arrive on the main thread, open and close their own.
        final RealmConfiguration realmConfig = new RealmConfiguration.Builder(this).deleteRealmIfMigrationNeeded().build();
        final Realm realm = Realm.getInstance(realmConfig);
        // Only the first DatabaseUser is read; when none exists, no request is made and the realm
        // is simply closed.
        final DatabaseUser user = realm.where(DatabaseUser.class).findFirst();
        if (user != null) {
            // no alias yet: register the device, otherwise update the existing registration
            if (StringUtils.isEmpty(user.getAlias())) {
                // The untyped Callback hands back the response body as an Object, which is cast to
                // String and treated as the new alias.
                ApiClient.getServices().AddDevice(
                        "Bearer " + user.getToken(),
                        token,
                        new Callback() {
                            @Override
                            public void success(Object alias, Response response) {
                                handleAddDeviceResult((String) alias, response);
                            }

                            public void handleAddDeviceResult(String alias, Response response) {
                                // A null or empty alias leaves the stored user unchanged, so the
                                // alias stays empty and the next refresh tries AddDevice again.
                                if (!StringUtils.isEmpty(alias)) {
                                    Realm realm = Realm.getInstance(realmConfig);
                                    // Re-queried in this callback's own Realm because the outer
                                    // user belongs to an instance that has been closed by the time
                                    // the callback runs.
                                    DatabaseUser user = realm.where(DatabaseUser.class).findFirst();
                                    // Setters on a managed DatabaseUser must run between
                                    // beginTransaction and commitTransaction, and close follows
                                    // the commit so this instance is released.
                                    realm.beginTransaction();
                                    user.setNotification_token(token);
                                    user.setAlias(alias);
                                    realm.commitTransaction();
                                    realm.close();
                                }
                            }

                            // Failure is ignored: there is no retry, and the stored token and
                            // alias keep their old values until the next refresh.
                            @Override
                            public void failure(RetrofitError error) {

                            }
                        }
                );
            } else {
                // Sends the stored alias together with the new token so the server updates the
                // existing registration instead of creating another.
                ApiClient.getServices().UpdateDevice(
                        "Bearer " + user.getToken(),
                        token,
                        user.getAlias(),
                        new Callback() {
                            @Override
                            public void success(Object alias, Response response) {
                                handleUpdateDeviceResult((String) alias, response);
                            }

                            public void handleUpdateDeviceResult(String alias, Response response) {
                                // The alias returned by the server replaces the stored one, and
                                // the new token is saved with it.
                                if (!StringUtils.isEmpty(alias)) {
                                    Realm realm = Realm.getInstance(realmConfig);
                                    DatabaseUser user = realm.where(DatabaseUser.class).findFirst();
                                    realm.beginTransaction();
                                    user.setNotification_token(token);
                                    user.setAlias(alias);
                                    realm.commitTransaction();
                                    realm.close();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {

                            }
                        }
                );
            }

        }
        // Runs whether or not a user was found; the callbacks never use this instance, since each
        // opens its own.
        realm.close();
    }
}
