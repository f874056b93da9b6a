/*
 * Drives the session screens (login, register and activate, forgotten password, the launcher
 * NoInternetActivity, the drawer and the screens it opens) and the two Firebase services under
 * Robolectric against the API at doqa.api. Results are checked on screen, in the DatabaseUser row
 * the app keeps in Realm, and on the server. Helpers call the server directly as another device
 * would (call, token, newUser), read or change the stored user (stored, update), and lay out the
 * navigation RecyclerView so drawer() can tap a row and take the intent it starts. Token tests use
 * logInExpired() to make the server issue already expired tokens for a single login.
 */
package ir.obrelin.doqa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Notification.NotificationListenerService;
import ir.obrelin.doqa.Notification.TokenRefreshListenerService;
import ir.obrelin.doqa.Utility.SessionHelper;

/**
 * The session jobs: start and restore, login, guest entry, register and activate, forgotten
 * password, logout, the drawer and its screens (search, terms, about), the new-message badge, push
 * handling and device registration, and the token rules (renewal, invalid credentials, guest).
 */
public class SessionTest extends AppTest {

    /**
     * Added to the clock in newUser() and unique() so two values made within the same microsecond
     * still differ; shared by all tests in the class.
     */
    private static int made;

    // ------------------------------------------------------------------ helpers

    /** Calls the server as another device would; returns the body (error bodies too). */
    private static String call(String method, String path, String token, String... form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("doqa.api") + path).openConnection();
            c.setRequestMethod(method);
            // The token goes in a Bearer Authorization header; null sends the request as a guest.
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (form.length > 0) {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < form.length; i += 2) {
                    body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                }
                c.setDoOutput(true);
                // The output stream is closed before the response is read.
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            // The "\A" delimiter makes the Scanner return the whole body as one token; an empty
            // body yields "".
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String token(String username, String password) {
        String reply = call("POST", "api/auth/login", null, "username", username, "password", password);
        return new JsonParser().parse(reply).getAsJsonObject().get("token").getAsString();
    }

    /** A new active account (password "secret12"); returns its phone number with the leading 0. */
    private static String newUser(String username) {
        // Phone is "0935" plus 7 digits, 11 characters in all. Example: a value of 42 pads to
        // "0000042", giving "09350000042".
        String phone = "0935" + String.format("%07d", (System.nanoTime() / 1000 + made++) % 10000000);
        call("POST", "api/auth/register", null, "username_r", username, "phone_r", phone,
                "password_r", "secret12", "password_r_confirmation", "secret12");
        // The account is activated with the code the test server last recorded for this user name.
        call("GET", "api/porsa/activation/" + username + "/" + server.lastCode(username), null);
        return phone;
    }

    private static String unique(String prefix) {
        // Eight digits after the prefix; registerAndActivateWithResentCode takes the last seven of
        // them for a phone number.
        return prefix + String.format("%08d", (System.nanoTime() / 1000 + made++) % 100000000);
    }

    /** The stored user of the app (null when signed out). */
    private static DatabaseUser stored() {
        // findFirst() returns null when no user is stored, which is how signed-out states are
        // asserted.
        return realm().where(DatabaseUser.class).findFirst();
    }

    private static Realm realm() {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the same default configuration the app builds from its application context, so the
        // test sees the app's stored user.
        return Realm.getInstance(new RealmConfiguration.Builder(app).deleteRealmIfMigrationNeeded().build());
    }

    /** Changes the stored user, as another device or an older profile would have left it. */
    private static void update(Runnable change) {
        // Realm objects can only be changed inside a write transaction, so the change runs between
        // begin and commit.
        realm().beginTransaction();
        change.run();
        realm().commitTransaction();
    }

    /** Logs in through LoginActivity, leaving the screen it opens unstarted. */
    private static void logIn(String username, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.Username, username);
        type(login, R.id.Password, password);
        login.findViewById(R.id.loginholder).performClick();
        // Waits until login has started its next screen, then removes that intent so later checks
        // on the login activity start clean.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        shadowOf(login).getNextStartedActivity();
    }

    /** Taps the clickable view that shows this text. */
    private static void tap(View view, String text) {
        View found = find(view, text);
        assertNotNull(text, found);
        found.performClick();
    }

    /**
     * Depth-first search that skips views that are not VISIBLE and returns the first clickable
     * TextView whose text matches exactly.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.NavigationList);
        // Scrolls first so the row for this position is among those laid out.
        list.scrollToPosition(position);
        // The list is measured and laid out at a fixed 600 by 4000 pixels, so it binds rows
        // without a real window; the view holder exists only if that layout reached the position.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a drawer row and returns the intent of the screen it starts (null for none). */
    private static Intent drawer(Activity activity, int position) {
        row(activity, position).performClick();
        // Null when the row started nothing, for example the row of the current screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void launcherRestoresStoredUserAfterRetry() {
        // The stored first name is changed so the launcher's refresh from the server can be seen.
        logIn("ali", "ali12345");
        update(() -> stored().setFirst_name("نام قدیمی"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the launcher shows its error view and starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        NoInternetActivity launcher = start(NoInternetActivity.class);
        assertTrue(shown(launcher, R.id.Error));
        assertNull(shadowOf(launcher).peekNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is restored and the error view tapped to retry, which then leads to
        // MainActivity.
        launcher.findViewById(R.id.Error).performClick();
        next(launcher, MainActivity.class);
        // The stored profile is overwritten with the server's values.
        assertEquals("علی", stored().getFirst_name());
        assertEquals("ali@qa-host.example", stored().getEmail());
        // The device alias is set by device registration, which finishes after the screen change,
        // hence the wait.
        await(() -> stored().getAlias() != null);
        assertTrue(stored().getAlias().startsWith("device"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stored().getNotification_token());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.Username, "ali");
        // Only a user name is filled, so the login is refused locally with a toast and no progress
        // bar.
        login.findViewById(R.id.loginholder).performClick();
        assertEquals("نام کاربری و رمز عبور را وارد کنید", toast());
        assertFalse(shown(login, R.id.loginprogressbar));

        type(login, R.id.Password, "wrong-password");
        login.findViewById(R.id.loginholder).performClick();
        // The login button is disabled while the request is out.
        assertFalse(login.findViewById(R.id.loginholder).isEnabled());
        await(() -> "نام کاربری یا رمز عبور اشتباه است".equals(toast()));
        // After the server refuses, the button is enabled again with its label restored, nothing
        // is stored, and no screen starts.
        assertTrue(login.findViewById(R.id.loginholder).isEnabled());
        assertEquals("ورود", ((TextView) login.findViewById(R.id.loginbutton)).getText().toString());
        assertNull(stored());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void guestEntersAndReadsWithoutUser() {
        LoginActivity login = start(LoginActivity.class);
        tap(login.getWindow().getDecorView(), "ورود به عنوان مهمان");
        MainActivity main = next(login, MainActivity.class);
        // A guest has no current user and nothing is stored, yet the question list still loads.
        assertNull(main.currentUser);
        assertNull(stored());
        final ListView blog = (ListView) main.findViewById(R.id.QuestionList);
        await(() -> blog.getAdapter() != null && blog.getAdapter().getCount() > 2);
        // The guest drawer has 7 rows, and row 0 invites the user to log in.
        assertEquals(7, ((RecyclerView) main.findViewById(R.id.NavigationList)).getAdapter().getItemCount());
        assertTrue(shownTexts(row(main, 0)).contains("ورود به حساب کاربری"));
    }

    @Test
    public void registerAndActivateWithResentCode() {
        String username = unique("reg");
        LoginActivity login = start(LoginActivity.class);
        tap(login.getWindow().getDecorView(), "ثبت نام");
        type(login, R.id.RegisterUsername, username);
        // The phone is "0936" plus the last seven digits of the unique user name, so reruns do not
        // clash.
        type(login, R.id.RegisterPhone, "0936" + username.substring(username.length() - 7));
        type(login, R.id.RegisterPassword, "secret12");
        type(login, R.id.RegisterPasswordConfirm, "secret12");
        login.findViewById(R.id.registerholder).performClick();
        // A successful registration swaps the register panel for the activation panel.
        await(() -> shown(login, R.id.ActivateHolder));
        assertFalse(shown(login, R.id.RegisterHolder));
        assertNotNull(server.lastCode(username));

        tap(login.getWindow().getDecorView(), "ارسال مجدد کد");
        await(() -> "کد فعال سازی دوباره ارسال شد".equals(toast()));
        // A wrong code is refused with a toast, and the activate button is enabled again.
        type(login, R.id.ActivateCode, "1");
        login.findViewById(R.id.activateholder).performClick();
        await(() -> "کد فعال سازی درست نمی باشد".equals(toast()));
        assertTrue(login.findViewById(R.id.activateholder).isEnabled());

        // The latest code the server recorded, after the resend, is the one that activates the
        // account.
        type(login, R.id.ActivateCode, server.lastCode(username));
        login.findViewById(R.id.activateholder).performClick();
        next(login, MainActivity.class);
        // After activation the new account is stored and can log in on the server.
        assertEquals(username, stored().getUsername());
        assertEquals("secret12", stored().getPassword());
        assertNotNull(token(username, "secret12"));
    }

    @Test
    public void registerChecksFieldsAndShowsServerFieldErrors() {
        LoginActivity login = start(LoginActivity.class);
        tap(login.getWindow().getDecorView(), "ثبت نام");
        // With every field empty, the form is refused locally.
        login.findViewById(R.id.registerholder).performClick();
        assertEquals("لطفا همه موارد را وارد کنید", toast());
        type(login, R.id.RegisterUsername, "ali");
        type(login, R.id.RegisterPhone, "123");
        type(login, R.id.RegisterPassword, "secret12");
        type(login, R.id.RegisterPasswordConfirm, "secret13");
        login.findViewById(R.id.registerholder).performClick();
        // Mismatched passwords are refused before anything is sent.
        assertEquals("رمز عبور و تکرار آن برابر نمی باشند", toast());
        type(login, R.id.RegisterPassword, "abc");
        type(login, R.id.RegisterPasswordConfirm, "abc");
        login.findViewById(R.id.registerholder).performClick();
        // Three characters fail the 6 to 40 length rule, still before any request, so the progress
        // bar stays hidden.
        assertEquals("رمز عبور باید بین 6 تا 40 کاراکتر باشد", toast());
        assertFalse(shown(login, R.id.registerprogressbar));

        type(login, R.id.RegisterPassword, "secret12");
        type(login, R.id.RegisterPasswordConfirm, "secret12");
        // The form now passes the local checks; the server rejects both the short phone and the
        // taken user name, and each error is shown on its own field.
        login.findViewById(R.id.registerholder).performClick();
        final EditText phone = (EditText) login.findViewById(R.id.RegisterPhone);
        await(() -> phone.getError() != null);
        assertEquals("شماره موبایل معتبر نیست", phone.getError().toString());
        assertEquals("این نام کاربری قبلا ثبت شده است",
                ((EditText) login.findViewById(R.id.RegisterUsername)).getError().toString());
        // After the server's refusal the register panel stays open and its button is enabled
        // again.
        assertTrue(shown(login, R.id.RegisterHolder));
        assertTrue(login.findViewById(R.id.registerholder).isEnabled());
    }

    @Test
    public void forgottenPasswordByPhoneResetsIt() {
        String username = unique("fp");
        String phone = newUser(username);
        LoginActivity login = start(LoginActivity.class);
        tap(login.getWindow().getDecorView(), "رمز عبور خود را فراموش کرده اید؟");
        ForgetPassActivity forget = next(login, ForgetPassActivity.class);
        type(forget, R.id.EmailPhone, phone);
        forget.findViewById(R.id.sendholder).performClick();
        await(() -> shown(forget, R.id.ChangeHolder));

        // A wrong code is refused by the server with the same toast used at activation.
        type(forget, R.id.ActivateCode, "1");
        type(forget, R.id.Password, "newpass1");
        type(forget, R.id.PasswordConfirm, "newpass1");
        forget.findViewById(R.id.changeholder).performClick();
        await(() -> "کد فعال سازی درست نمی باشد".equals(toast()));
        // The reset code is recorded under the phone number rather than the user name.
        type(forget, R.id.ActivateCode, server.lastCode(phone));
        forget.findViewById(R.id.changeholder).performClick();
        await(() -> shown(forget, R.id.FinishHolder2));
        // The back-to-login text closes the forgotten-password screen.
        tap(forget.getWindow().getDecorView(), "بازگشت به صفحه ورود");
        assertTrue(forget.isFinishing());

        // Signing in with the new password shows the reset took effect, and the stored password is
        // the new one.
        signIn(username, "newpass1");
        assertEquals("newpass1", stored().getPassword());
    }

    @Test
    public void forgottenPasswordByEmail() {
        ForgetPassActivity forget = start(ForgetPassActivity.class);
        // An unknown address is refused by the server, and the send button is enabled again.
        type(forget, R.id.EmailPhone, "nobody@qa-host.example");
        forget.findViewById(R.id.sendholder).performClick();
        await(() -> "ایمیل وارد شده ثبت نشده است".equals(toast()));
        assertTrue(forget.findViewById(R.id.sendholder).isEnabled());

        // A registered address in different letter case is accepted, so the address is matched
        // regardless of case; email resets end on their own finish panel.
        type(forget, R.id.EmailPhone, "Expert@QA-host.example");
        forget.findViewById(R.id.sendholder).performClick();
        await(() -> shown(forget, R.id.FinishHolder));
        assertFalse(shown(forget, R.id.DetailsHolder));
    }

    @Test
    public void forgottenPasswordChecksInputBeforeSending() {
        String username = unique("fc");
        String phone = newUser(username);
        ForgetPassActivity forget = start(ForgetPassActivity.class);
        // Five digits are neither an address nor a phone number, so the input is refused locally.
        type(forget, R.id.EmailPhone, "12345");
        forget.findViewById(R.id.sendholder).performClick();
        assertEquals("ورودی وارد شده معتبر نمی باشد", toast());
        // A well-formed phone number with no account is refused by the server.
        type(forget, R.id.EmailPhone, "09000000000");
        forget.findViewById(R.id.sendholder).performClick();
        await(() -> "شماره تلفن وارد شده وجود ندارد".equals(toast()));
        assertTrue(forget.findViewById(R.id.sendholder).isEnabled());

        type(forget, R.id.EmailPhone, phone);
        forget.findViewById(R.id.sendholder).performClick();
        await(() -> shown(forget, R.id.ChangeHolder));
        // Empty code, empty password, 5 characters, 41 characters, then two different passwords:
        // each is refused locally with its own toast.
        String[][] cases = {
                {"", "newpass1", "newpass1", "کد فعال سازی وارد شده معتبر نمی باشد"},
                {"1", "", "", "رمز عبور جدید وارد نشده است"},
                {"1", "12345", "12345", "رمز عبور باید بین 6 تا 40 کاراکتر باشد"},
                {"1", "12345678901234567890123456789012345678901", "12345678901234567890123456789012345678901", "رمز عبور باید بین 6 تا 40 کاراکتر باشد"},
                {"1", "newpass1", "newpass2", "رمز عبور و تکرار آن برابر نمی باشند"}};
        for (String[] c : cases) {
            type(forget, R.id.ActivateCode, c[0]);
            type(forget, R.id.Password, c[1]);
            type(forget, R.id.PasswordConfirm, c[2]);
            ShadowToast.reset();
            forget.findViewById(R.id.changeholder).performClick();
            // The toast is read right after the click, without waiting, so these checks happen
            // before any request is sent.
            assertEquals(c[3], toast());
            assertFalse(shown(forget, R.id.changeprogressbar));
        }
        // The original password still works, so none of the refused cases changed it.
        assertNotNull(token(username, "secret12"));
    }

    @Test
    public void logoutFromDrawerEndsSessionAndDisablesTheDevice() {
        String username = unique("out");
        newUser(username);
        logIn(username, "secret12");
        // Logging in registered exactly one enabled device for the account on the server.
        assertEquals(1, server.enabledDevices(username));
        // The launcher's device reply is awaited through the push token that it stores.
        update(() -> stored().setNotification_token(null));
        MainActivity main = next(start(NoInternetActivity.class), MainActivity.class);
        await(() -> stored().getNotification_token() != null);
        String token = stored().getToken();
        // Drawer row 11 of the member drawer is logout.
        Intent intent = drawer(main, 11);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(stored());
        assertTrue(main.isFinishing());
        // The old token is refused by the server once logout has reached it.
        await(() -> call("GET", "api/porsa/resource/user_info/0", token).contains("token_not_provided"));
        // Logout also disables the device that login registered.
        assertEquals(0, server.enabledDevices(username));
    }

    @Test
    public void searchFromDrawerListsQuestionsAndOpensOne() {
        MainActivity main = signIn("ali", "ali12345");
        // Drawer row 4 opens search.
        Intent intent = drawer(main, 4);
        SearchActivity search = start(SearchActivity.class, intent);
        type(search, R.id.SearchKeyword, "جاوا اندروید");
        search.findViewById(R.id.searchholder).performClick();
        final ViewGroup results = (ViewGroup) search.findViewById(R.id.SearchResults);
        await(() -> results.getChildCount() > 0);
        List<String> titles = shownTexts(results);
        assertTrue(titles.toString(), titles.contains("تفاوت ArrayList و LinkedList در جاوا چیست؟"));
        assertTrue(titles.contains("چطور در اندروید یک لیست طولانی را صفحه به صفحه بارگذاری کنیم؟"));

        // The second result row is opened, and the question it starts must contain that row's
        // first shown text.
        View second = results.getChildAt(1);
        second.performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), open.getComponent().getClassName());
        String question = call("GET", "api/porsa/resource/question/" + open.getIntExtra("ID", 0), null);
        assertTrue(question.contains(shownTexts(second).get(0)));
    }

    @Test
    public void searchSendsNothingForEmptyFieldAndShowsNothingFound() {
        SearchActivity search = start(SearchActivity.class);
        // A blank keyword sends nothing: no progress bar shows and the button stays enabled.
        type(search, R.id.SearchKeyword, "   ");
        search.findViewById(R.id.searchholder).performClick();
        assertFalse(shown(search, R.id.searchprogressbar));
        assertTrue(search.findViewById(R.id.searchholder).isEnabled());

        // A word matching nothing shows the progress bar and then the empty view, with no result
        // rows.
        type(search, R.id.SearchKeyword, "زززقققوووو");
        search.findViewById(R.id.searchholder).performClick();
        assertTrue(shown(search, R.id.searchprogressbar));
        await(() -> shown(search, R.id.NothingFound));
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.SearchResults)).getChildCount());
    }

    @Test
    public void termsFromGuestDrawer() {
        MainActivity main = start(MainActivity.class);
        // Row 5 of the guest drawer is terms.
        TermsActivity terms = start(TermsActivity.class, drawer(main, 5));
        final TextView body = (TextView) terms.findViewById(R.id.ContentBody);
        await(() -> body.getText().toString().contains("انتشار مطالب توهین آمیز ممنوع است."));
        // The body is checked to carry no "<p>" tags, so the HTML is rendered as text.
        assertFalse(body.getText().toString().contains("<p>"));
        assertEquals("شرایط و قوانین", ((TextView) terms.findViewById(R.id.NavigationTitle)).getText().toString());
    }

    @Test
    public void aboutFromMemberDrawer() {
        MainActivity main = signIn("ali", "ali12345");
        // Row 10 of the member drawer is about.
        AboutActivity about = start(AboutActivity.class, drawer(main, 10));
        String body = ((TextView) about.findViewById(R.id.ContentBody)).getText().toString();
        assertTrue(body, body.startsWith("پرسا جایی برای پرسیدن و پاسخ دادن است."));
        assertTrue(shown(about, R.id.VersionHolder));
        // The about screen's own drawer row starts nothing, while row 1 leads back to
        // MainActivity.
        assertNull(drawer(about, 10));
        assertEquals(MainActivity.class.getName(), drawer(about, 1).getComponent().getClassName());
    }

    @Test
    public void guestDrawerRowsOpenTheirScreens() {
        MainActivity main = start(MainActivity.class);
        // Row 1 is the current main screen and starts nothing; null entries in screens mark that
        // row.
        assertNull(drawer(main, 1));
        Class<?>[] screens = {LoginActivity.class, null, CategriesActivity.class, UserListActivity.class,
                SearchActivity.class, TermsActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) continue;
            assertEquals(screens[i].getName(), drawer(main, i).getComponent().getClassName());
        }
    }

    @Test
    public void memberDrawerRowsOpenTheirScreens() {
        MainActivity main = signIn("ali", "ali12345");
        // The stored user's id is read so the expected profile intents can include it.
        int id = stored().getId();
        assertTrue(id > 0);
        // Row 0 of the member drawer shows the full name and the user name.
        assertEquals(Arrays.asList("علی رضایی", "ali"), shownTexts(row(main, 0)));
        // Each expected entry is a short class name plus its ID and Tab extras. Tab=-1 means no
        // Tab extra or a Tab of -1, so rows 0 and 8 open the profile without a chosen tab. Rows 10
        // and 11 (about and logout) are left out.
        String[] expected = {"ProfileActivity ID=" + id + " Tab=-1", null, "CategriesActivity", "UserListActivity",
                "SearchActivity", "ProfileActivity ID=" + id + " Tab=1", "ProfileActivity ID=" + id + " Tab=0",
                "MessageListActivity ID=0", "ProfileActivity ID=" + id + " Tab=-1", "TermsActivity"};
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] == null) continue;
            Intent intent = drawer(main, i);
            // The short class name starts with a dot, which is stripped here.
            String name = intent.getComponent().getShortClassName().replace(".", "");
            if (intent.hasExtra("ID")) name += " ID=" + intent.getIntExtra("ID", -1);
            if (name.startsWith("Profile")) name += " Tab=" + intent.getIntExtra("Tab", -1);
            assertEquals(expected[i], name);
        }
    }

    /** A screen tall enough for the whole drawer, so that no row is redrawn for want of room. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void newMessageBadgeCountsUnreadAndDropsOnVisit() {
        String username = unique("bd");
        newUser(username);
        // The new account's user id is read from user_info, which the expert needs in order to
        // address messages to it.
        String id = new JsonParser().parse(call("GET", "api/porsa/resource/user_info/0", token(username, "secret12")))
                .getAsJsonObject().get("id").getAsString();
        String expert = token("expert", "expert123");
        call("POST", "api/porsa/resource/message", expert, "user_id", id, "title", "سلام", "message", "پیام اول");
        call("POST", "api/porsa/resource/message", expert, "user_id", id, "title", "سلام دوباره", "message", "پیام دوم");

        logIn(username, "secret12");
        // The main screen is kept in a controller so its lifecycle can be driven later.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // Drawer row 7 shows the unread count, 2 after the expert's two messages.
        await(() -> shownTexts(row(main, 7)).contains("2 جدید"));
        MessageListActivity inbox = start(MessageListActivity.class, drawer(main, 7));
        final ListView list = (ListView) inbox.findViewById(R.id.MessageList);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // Opening the first message lowers the badge in the inbox's own drawer to 1 and starts
        // MessageActivity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(shownTexts(row(inbox, 7)).contains("1 جدید"));
        assertEquals(MessageActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        // Taking the main screen through pause, stop, restart and resume shows the lower count
        // there too.
        home.pause().stop().restart().resume();
        assertTrue(shownTexts(row(main, 7)).contains("1 جدید"));
    }

    @Test
    public void pushesShowNotificationsThatOpenTheirScreensAndClearRemovesThem() {
        NotificationListenerService service = Robolectric.setupService(NotificationListenerService.class);
        // Titles that are keys ("new_answer_title", "new_message_title") are shown as the app's
        // own text, while the second push's plain title is kept as sent.
        service.onMessageReceived(push("answer", "question_id", 11, "new_answer_title", "new_answer_body", "100"));
        service.onMessageReceived(push("answer", "question_id", 12, "پاسخ تازه", "متن", "101"));
        service.onMessageReceived(push("message", "message_id", 5, "new_message_title", "new_message_body", "102"));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> shown = new HashSet<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            // Each notification is reduced to the started screen, the ID extra, the Time extra
            // taken from the push's time and its title, and collected in a set so order does not
            // matter.
            shown.add(intent.getComponent().getShortClassName() + " " + intent.getIntExtra("ID", 0) + " "
                    + intent.getStringExtra("Time") + " " + n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertEquals(new HashSet<>(Arrays.asList(".QuestionActivity 11 100 پاسخ جدید",
                ".QuestionActivity 12 101 پاسخ تازه", ".MessageActivity 5 102 پیام جدید")), shown);

        Map<String, String> clear = new HashMap<>();
        clear.put("type", "clear");
        // A push of type "clear" removes every notification shown so far.
        service.onMessageReceived(new RemoteMessage(clear));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    private static RemoteMessage push(String type, String idKey, int id, String title, String body, String time) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "notification");
        // The push's data field holds a nested JSON string giving the target type and its id under
        // idKey.
        data.put("data", "{\"type\":\"" + type + "\",\"" + idKey + "\":" + id + "}");
        data.put("title", title);
        data.put("body", body);
        data.put("time", time);
        return new RemoteMessage(data);
    }

    @Test
    public void tokenRefreshRegistersThenUpdatesDevice() {
        logIn("ali", "ali12345");
        TokenRefreshListenerService service = Robolectric.setupService(TokenRefreshListenerService.class);
        // The first refresh registers the device, which sets the stored alias.
        service.onTokenRefresh();
        await(() -> stored().getAlias() != null);
        String alias = stored().getAlias();
        // A stale stored token makes the second refresh send an update; the alias stays the same,
        // so the existing device is updated rather than a new one registered.
        update(() -> stored().setNotification_token("old"));
        service.onTokenRefresh();
        await(() -> FirebaseInstanceId.getInstance().getToken().equals(stored().getNotification_token()));
        assertEquals(alias, stored().getAlias());
    }

    // ------------------------------------------------------------------ token rules

    /** Logs in with a token that the server already holds as expired. */
    private static void logInExpired(String username, String password) {
        // A tokenSeconds of -1 makes the server issue tokens that are already expired; the old
        // value is restored in finally, even if the login fails.
        long seconds = server.tokenSeconds;
        server.tokenSeconds = -1;
        try {
            logIn(username, password);
        } finally {
            server.tokenSeconds = seconds;
        }
    }

    @Test
    public void expiredTokenIsRenewedOrRejectedCredentialsSignOut() {
        logInExpired("ali", "ali12345");
        final String expired = stored().getToken();
        TermsActivity terms = start(TermsActivity.class);
        // The terms request finds the token expired and renews it, so the stored token changes
        // while the user stays signed in.
        await(() -> !expired.equals(stored().getToken()));
        later(3);
        final TextView body = (TextView) terms.findViewById(R.id.ContentBody);
        await(() -> body.getText().length() > 0);
        assertEquals("ali", stored().getUsername());

        logInExpired("ali", "ali12345");
        // The stored password no longer matches, so renewal fails, the user is signed out and the
        // app returns to LoginActivity.
        update(() -> stored().setPassword("changed-elsewhere"));
        SearchActivity search = start(SearchActivity.class);
        type(search, R.id.SearchKeyword, "جاوا");
        search.findViewById(R.id.searchholder).performClick();
        next(search, LoginActivity.class);
        assertNull(stored());
        assertTrue(search.isFinishing());
    }

    @Test
    public void launcherRenewsExpiredTokenOrSignsOut() {
        logInExpired("ali", "ali12345");
        final String expired = stored().getToken();
        // The launcher renews the expired token itself and refreshes the stored profile before
        // opening MainActivity.
        next(start(NoInternetActivity.class), MainActivity.class);
        assertNotEquals(expired, stored().getToken());
        assertEquals("علی", stored().getFirst_name());

        logInExpired("ali", "ali12345");
        // With a stored password that no longer matches, the launcher clears the user and opens
        // login.
        update(() -> stored().setPassword("changed-elsewhere"));
        next(start(NoInternetActivity.class), LoginActivity.class);
        assertNull(stored());
    }

    @Test
    public void guestTokenIsRenewedWithoutLogin() {
        TermsActivity terms = start(TermsActivity.class);
        final TextView body = (TextView) terms.findViewById(R.id.ContentBody);
        await(() -> body.getText().length() > 0);
        // A guest also holds a token, kept by SessionHelper.
        String before = SessionHelper.getToken();
        // Renewing the guest token gives a new one without starting login or storing a user, and
        // search still works with it.
        terms.refreshToken();
        assertNotEquals(before, SessionHelper.getToken());
        assertNull(shadowOf(terms).getNextStartedActivity());
        assertNull(stored());
        SearchActivity search = start(SearchActivity.class);
        type(search, R.id.SearchKeyword, "جاوا");
        search.findViewById(R.id.searchholder).performClick();
        await(() -> ((ViewGroup) search.findViewById(R.id.SearchResults)).getChildCount() > 0);
    }
}
