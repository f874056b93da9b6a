package ir.obrelin.doqa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Adapter.NavigationAdapter;
import ir.obrelin.doqa.Adapter.UserDrawerAdapter;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.Login;
import ir.obrelin.doqa.Modal.User;
import ir.obrelin.doqa.Utility.SessionHelper;
import ir.obrelin.doqa.Utility.StringUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the screens with a toolbar and the navigation drawer. Opens the Realm with the stored
 * user (null for a guest), puts the subclass layout under the toolbar of activity_base, opens the
 * screen of a tapped drawer row, and renews the session token.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Background of the drawer row of the current screen.
     */
    private static final int SELECTED_ROW_COLOR = 0xFFE0E0E0;

    /**
     * Ignores the reply of calls whose result nothing reads.
     */
    private static final Callback<Response> IGNORE_REPLY = new Callback<Response>() {
        // Static, so it holds no reference to any activity and may outlive the screen that sent
        // the call.
        @Override
        public void success(Response response, Response response2) {
        }

        @Override
        public void failure(RetrofitError error) {
        }
    };

    /**
     * The stored user, a managed object of session; null for a guest.
     */
    public DatabaseUser currentUser;
    public Realm session;

    /**
     * The drawer row of the current screen, set by the subclass; -1 for none.
     */
    public int navigationType = -1;

    private DrawerLayout drawerLayout;
    private RecyclerView navigationList;
    private RecyclerView.Adapter<?> drawerAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Must wrap here, before any view is inflated, for the Calligraphy fonts to apply.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A schema change deletes the file instead of migrating it, so the stored user is lost and
        // the app starts as a guest.
        session = Realm.getInstance(new RealmConfiguration.Builder(this).deleteRealmIfMigrationNeeded().build());
        // Null when nothing is stored. LoginActivity reuses an existing user, so there is at most
        // one row to pick.
        currentUser = session.where(DatabaseUser.class).findFirst();
    }

    /**
     * Sets activity_base as the content and inflates the given layout into its contentFrame.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base);
        // Attaching to contentFrame at once lets subclasses call findViewById on their own views
        // right after setContentView.
        getLayoutInflater().inflate(layoutResID, (FrameLayout) findViewById(R.id.contentFrame), true);
    }

    /**
     * Sets the drawer up for screens whose onCreate did not.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A set adapter means the subclass already called setupToolbar; a missing NavigationList
        // means the layout has no drawer.
        if (drawerAdapter == null && findViewById(R.id.NavigationList) != null) {
            setupToolbar();
        }
    }

    /**
     * Redraws the drawer of a screen that comes back to the front, as another screen may have
     * lowered the new-message count.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Null when the drawer was never set up. The count is static, so any screen may have
        // changed it.
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the toolbar button that opens the drawer and the drawer list: NavigationAdapter for
     * a guest, UserDrawerAdapter with the new-message count for a member. Call it after the
     * selected row is set.
     */
    public void setupToolbar() {
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        navigationList = (RecyclerView) findViewById(R.id.NavigationList);
        navigationList.setLayoutManager(new LinearLayoutManager(this));
        if (currentUser == null) {
            drawerAdapter = new NavigationAdapter();
        } else {
            drawerAdapter = new UserDrawerAdapter(this, currentUser);
            // Only members have a token to ask with; the guest drawer shows no count.
            loadNewMessageCount();
        }
        navigationList.setAdapter(drawerAdapter);
        navigationList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Rows are recycled, so the listener and background are set on every attach, not
                // once per row.
                view.setOnClickListener(drawerRowListener);
                int position = navigationList.getChildLayoutPosition(view);
                // Row 0 is the header and keeps its own background. A recycled row is reset to
                // transparent or it would stay grey; -1 matches no row.
                if (position > 0) {
                    view.setBackgroundColor(position == navigationType ? SELECTED_ROW_COLOR : Color.TRANSPARENT);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Renews the token after a token_expired reply. A member logs in again with the stored
     * username and password and the new token is stored in the user; if the server rejects them,
     * the user is deleted and LoginActivity opens. A guest gets a new guest token.
     */
    public void refreshToken() {
        if (currentUser == null) {
            SessionHelper.refreshToken();
            return;
        }
        ApiClient.getServices().UserLogin(currentUser.getUsername(), currentUser.getPassword(), new Callback<Login>() {
            @Override
            public void success(Login login, Response response) {
                // The user may have been deleted by a logout while the call was pending; an empty
                // token keeps the old one.
                if (currentUser != null && login != null && !StringUtils.isEmpty(login.getToken())) {
                    session.beginTransaction();
                    currentUser.setToken(login.getToken());
                    session.commitTransaction();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // getBodyAs throws on a body that is not an Error; the catch then leaves the
                    // user in place.
                    Error er = (Error) error.getBodyAs(Error.class);
                    // Only rejected credentials end the session. Network errors and other replies
                    // keep the stored user and token.
                    if (er != null && !StringUtils.isEmpty(er.getError())
                            && er.getError().trim().equals("invalid_credentials")) {
                        deleteUserAndOpenLogin();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Tells the server that the notification sent at the given time was seen. Nothing for a guest.
     */
    public void clearNotification(String time) {
        if (currentUser == null) return;
        ApiClient.getServices().ClearNotification("Bearer " + currentUser.getToken(), time, IGNORE_REPLY);
    }

    /**
     * Fetches the member's own profile into the stored user and redraws the drawer header.
     */
    public void reloadProfile() {
        if (currentUser == null) return;
        ApiClient.getServices().UserProfile("Bearer " + currentUser.getToken(), new Callback<User>() {
            @Override
            public void success(User profile, Response response) {
                // A logout during the request leaves currentUser null; the reply is then dropped.
                if (profile == null || currentUser == null) return;
                session.beginTransaction();
                copyProfile(profile, currentUser);
                session.commitTransaction();
                if (drawerAdapter != null) {
                    // Row 0 is the header that shows the profile.
                    drawerAdapter.notifyItemChanged(0);
                }
                // Runs after the commit, so an override reads the new values from currentUser.
                onProfileReloaded();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Called after reloadProfile stored the fetched profile; ProfileActivity redraws its page.
     */
    protected void onProfileReloaded() {
    }

    /**
     * Copies the profile fields of the server's user into the stored user (for NoInternetActivity,
     * LoginActivity and reloadProfile); call it inside a transaction.
     */
    static void copyProfile(User profile, DatabaseUser user) {
        // Username, password, token, notification_token and alias are left as they are; only
        // profile fields are overwritten.
        user.setId(profile.getId());
        user.setAbout(profile.getAbout());
        user.setAnswers_count(profile.getAnswers_count());
        user.setEducation(profile.getEducation());
        user.setEmail(profile.getEmail());
        user.setEmail_is_visible(profile.getEmail_is_visible());
        user.setFirst_name(profile.getFirst_name());
        user.setLast_name(profile.getLast_name());
        user.setQuestions_count(profile.getQuestions_count());
        user.setRate(profile.getRate());
        user.setType(profile.getType());
        user.setAvatar(profile.getAvatar());
    }

    /**
     * Lowers the new-message count of the drawer after an unread message was opened.
     */
    public void onMessageVisited() {
        if (drawerAdapter instanceof UserDrawerAdapter) {
            ((UserDrawerAdapter) drawerAdapter).decrementNewMessages();
        }
    }

    private void loadNewMessageCount() {
        // Called only from the member branch of setupToolbar, so currentUser is not null here.
        ApiClient.getServices().GetNewMessageCount("Bearer " + currentUser.getToken(), new Callback<Integer>() {
            @Override
            public void success(Integer count, Response response) {
                if (count != null) {
                    // Static, so every drawer adapter reads this value; onRestart redraws screens
                    // behind this one.
                    UserDrawerAdapter.newMessageCount = count;
                    drawerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    private View.OnClickListener drawerRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Adapter position, not layout position; NO_POSITION when the view no longer matches
            // an item, such as during removal.
            int position = navigationList.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) return;
            drawerLayout.closeDrawer(GravityCompat.START);
            // Tapping the current screen's row does nothing more; the header row 0 always opens
            // its screen.
            if (position != 0 && position == navigationType) return;
            openDrawerRow(position);
        }
    };

    /**
     * Opens the screen of a drawer row. The guest drawer has no rows 5 to 8 of the member drawer
     * (my questions, my answers, my messages, profile), so its terms and about rows (5, 6) are
     * mapped to the member rows 9 and 10.
     */
    private void openDrawerRow(int position) {
        if (currentUser == null && position >= 5) {
            // Guest row 5 becomes 9 (terms) and 6 becomes 10 (about).
            position += 4;
        }
        Intent intent = null;
        switch (position) {
            case 0:
                if (currentUser == null) {
                    intent = new Intent(this, LoginActivity.class);
                } else {
                    intent = new Intent(this, ProfileActivity.class);
                    intent.putExtra("ID", currentUser.getId());
                }
                break;
            case 1:
                intent = new Intent(this, MainActivity.class);
                break;
            case 2:
                intent = new Intent(this, CategriesActivity.class);
                break;
            case 3:
                intent = new Intent(this, UserListActivity.class);
                break;
            case 4:
                intent = new Intent(this, SearchActivity.class);
                break;
            case 5:
                intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("ID", currentUser.getId());
                // Row 5 (my questions) opens tab 1 and row 6 (my answers) tab 0 of the same
                // profile.
                intent.putExtra("Tab", 1);
                break;
            case 6:
                intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("ID", currentUser.getId());
                intent.putExtra("Tab", 0);
                break;
            case 7:
                intent = new Intent(this, MessageListActivity.class);
                intent.putExtra("ID", 0);
                break;
            case 8:
                intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("ID", currentUser.getId());
                break;
            case 9:
                intent = new Intent(this, TermsActivity.class);
                break;
            case 10:
                intent = new Intent(this, AboutActivity.class);
                break;
            case 11:
                logout();
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Ends the session on the server (disabling the stored device alias first, when there is one),
     * deletes the stored user and opens LoginActivity without waiting for the replies.
     */
    private void logout() {
        // Token and alias are copied first because deleteUserAndOpenLogin below deletes the user
        // before these replies arrive.
        final String token = "Bearer " + currentUser.getToken();
        final String alias = currentUser.getAlias();
        // Without an alias there is no device to disable, so logout is sent at once.
        if (StringUtils.isEmpty(alias)) {
            ApiClient.getServices().Logout(token, alias, IGNORE_REPLY);
        } else {
            ArrayList<String> aliases = new ArrayList<>();
            aliases.add(alias);
            ApiClient.getServices().DisableNotification(token, aliases, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    ApiClient.getServices().Logout(token, alias, IGNORE_REPLY);
                }

                @Override
                public void failure(RetrofitError error) {
                    ApiClient.getServices().Logout(token, alias, IGNORE_REPLY);
                }
            });
        }
        deleteUserAndOpenLogin();
    }

    /**
     * Deletes the stored user and opens LoginActivity as the only screen of the task.
     */
    private void deleteUserAndOpenLogin() {
        // Null when another path already deleted the user, such as a logout before a pending
        // refreshToken reply.
        if (currentUser != null) {
            session.beginTransaction();
            currentUser.deleteFromRealm();
            session.commitTransaction();
            currentUser = null;
        }
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every earlier screen, so back cannot return to a member
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
