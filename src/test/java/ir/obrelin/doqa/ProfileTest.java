/*
 * Drives the app's profile screens under Robolectric against a live API server, checking both what
 * the screens show and what the server then holds. Each test first sets up data over plain HTTP
 * with the static helpers (a fresh member, its questions and answers), then signs in, reaches a
 * screen through the drawer and acts on views and dialogs. Asynchronous loading is handled by
 * polling with await until a view reaches the expected state. The shared helpers newMember, http,
 * pickImage and withText are package-visible; the rest stay private to these tests.
 */
package ir.obrelin.doqa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ir.obrelin.doqa.Modal.Question;
import ir.obrelin.doqa.Modal.UserAnswerData;

/**
 * The profile jobs: a member's own profile and another's, its questions and answers tabs, editing
 * the profile, the avatar and the password, and sending a message; then the checks they rest on.
 * Jobs that change an account run on a new member, so the seeded users stay as they are.
 */
public class ProfileTest extends AppTest {

    /**
     * The password of every member newMember registers; askOnServer also logs in with it.
     */
    static final String PASSWORD = "pass1234";
    /**
     * The message a guest sees in place of a profile tab's list.
     */
    private static final String LOG_IN_FIRST = "برای مشاهده این قسمت لطفا ابتدا وارد شوید و یا ثبت نام کنید.";

    // ------------------------------------------------------------------ jobs

    @Test
    public void profileShowsOwnControlsOrAnothersActions() throws IOException {
        // A fresh member has no score and no questions, so the own-profile counters can be checked
        // against zero.
        String name = newMember();
        MainActivity main = signIn(name, PASSWORD);
        View own = profileShown(fromDrawer(main, 0, ProfileActivity.class));
        List<String> texts = shownTexts(own);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                name, "امتیاز کاربر: 0", "تعداد سوالات: 0", "پیام های دریافتی", "ویرایش پروفایل", "مشاهده لیست سیاه")));
        // The sent-messages entry appears only on another member's profile.
        assertFalse(texts.contains("پیام های ارسالی"));

        // The seeded expert's profile, reached from the users list, must show the visitor's
        // actions and hide the owner's control panel.
        View other = profileShown(expertsProfile(main));
        texts = shownTexts(other);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("سارا احمدی", "expert",
                "دکترای مهندسی نرم افزار", "امتیاز کاربر: 120", "پیام های ارسالی", "افزودن به لیست سیاه")));
        assertEquals(View.VISIBLE, other.findViewById(R.id.proUser).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.sendMessage).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.ControlPanel).getVisibility());
    }

    /**
     * Drawer row 5 opens the signed-in member's profile on pager item 1, the questions tab.
     */
    @Test
    public void questionsTabListsTheMembersQuestions() throws Exception {
        String name = newMember();
        // Twelve questions give more rows than the first load shows, so scrolling has to load the
        // rest.
        askOnServer(name, 12, false);
        ProfileActivity profile = fromDrawer(signIn(name, PASSWORD), 5, ProfileActivity.class);
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.pager)).getCurrentItem());
        final ListView list = (ListView) profile.findViewById(R.id.QuestionList);
        // With 12 questions asked, the first load reports 11 rows; question 11 carries tag index
        // 11 % 4 = 3, the last tag askOnServer cycles through.
        await(() -> list.getAdapter() != null && list.getCount() == 11);
        assertTrue(shownTexts(list).containsAll(Arrays.asList("سوال شماره 11", "دسته عمومی", "گرامر")));
        scrollToEnd(list);
        // After paging the count is 13, and the item at position 11, the twelfth, is question 0,
        // the first one asked, so the list runs newest first.
        await(() -> list.getCount() == 13);
        assertEquals("سوال شماره 0", ((Question) list.getItemAtPosition(11)).getTitle());
        // Tapping the top visible row must open that row's question by its id.
        assertOpensQuestion(profile, list, ((Question) list.getItemAtPosition(list.getFirstVisiblePosition())).getId());
        ListsTest.failedPullLeavesPaging(list);
    }

    /**
     * Drawer row 6 opens the same profile screen on pager item 0, the answers tab.
     */
    @Test
    public void answersTabListsTheMembersAnswersWithTheirTags() throws IOException {
        String name = newMember();
        askOnServer(name, 12, true);
        MainActivity main = signIn(name, PASSWORD);
        ProfileActivity profile = fromDrawer(main, 6, ProfileActivity.class);
        assertEquals(0, ((ViewPager) profile.findViewById(R.id.pager)).getCurrentItem());
        final ListView list = (ListView) profile.findViewById(R.id.AnswerList);
        // As in the questions tab, the first load reports 11 rows and paging brings the count to
        // 13.
        await(() -> list.getAdapter() != null && list.getCount() == 11);
        assertTrue(shownTexts(list).containsAll(Arrays.asList("پاسخ شماره 11", "سوال شماره 11", "دسته عمومی", "گرامر")));
        scrollToEnd(list);
        await(() -> list.getCount() == 13);
        scrollToEnd(list);
        // Only the laid-out children are checked; positions 0 to 11 hold the twelve answers, and
        // position 12 is skipped because it is no answer row.
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            if (position < 12) {
                UserAnswerData row = (UserAnswerData) list.getItemAtPosition(position);
                // Each answer row's tag panel must show exactly one text, the title of the
                // answer's first related tag; the description labels a failure.
                assertEquals(row.getDescription(), Collections.singletonList(row.getRelatedTags().get(0).getTitle()),
                        shownTexts(list.getChildAt(i).findViewById(R.id.tagsPanel)));
            }
        }
        // An answer row opens the question it answers, so the expected id is the row's question
        // id.
        assertOpensQuestion(profile, list, ((UserAnswerData) list.getItemAtPosition(list.getFirstVisiblePosition())).getQuestion_id());
    }

    /**
     * The edit dialog is filled, sent and must close; the result is then checked three ways: the
     * toast, the panel's texts and the server's copy of the user.
     */
    @Test
    public void editProfileSendsTheChanges() throws IOException {
        MainActivity main = signIn(newMember(), PASSWORD);
        ProfileActivity profile = fromDrawer(main, 0, ProfileActivity.class);
        View panel = profileShown(profile);
        withText(panel, "ویرایش پروفایل").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        edit(dialog, R.id.FirstName, "نیما");
        edit(dialog, R.id.LastName, "کاظمی");
        edit(dialog, R.id.Email, "nima@example.com");
        edit(dialog, R.id.About, "دانشجوی فیزیک");
        sendAndAwaitClose(dialog, R.id.sendholder);
        assertEquals("اطلاعات با موفقیت ویرایش شد", ShadowToast.getTextOfLatestToast());
        assertTrue(shownTexts(panel).containsAll(Arrays.asList("نیما کاظمی", "دانشجوی فیزیک")));
        // Reads the user back from the server with the signed-in token, so the change is known to
        // be stored and not only shown.
        String held = http("GET", "api/porsa/resource/user_info/0", null, profile.currentUser.getToken());
        assertTrue(held, held.contains("\"first_name\":\"نیما\"") && held.contains("\"email\":\"nima@example.com\""));
    }

    /**
     * The avatar flow goes through pickImage and then waits for the stored avatar name to differ
     * from the one held before.
     */
    @Test
    public void changeAvatarUploadsTheCroppedImage() throws IOException {
        MainActivity main = signIn(newMember(), PASSWORD);
        final ProfileActivity profile = fromDrawer(main, 0, ProfileActivity.class);
        String before = profile.currentUser.getAvatar();
        pickImage(profile, withText(profileShown(profile), "تغییر تصویر پروفایل"));
        await(() -> !before.equals(profile.currentUser.getAvatar()));
        // The avatar file is fetched by its new name; the check passes only if the body does not
        // contain the server's not-found text.
        String file = http("GET", "images/avatars/" + profile.currentUser.getAvatar(), null, null);
        assertFalse(file.contains("not_found"));
        // The page shows the uploaded 240-pixel image, not the placeholder or default.png.
        final ImageView picture = (ImageView) profileShown(profile).findViewById(R.id.ProfilePicure);
        // The picked PNG is 40 pixels wide, so a 240-pixel bitmap shows that the page loaded the
        // uploaded, cropped image.
        await(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 240);
    }

    @Test
    public void changePasswordIsAcceptedAtTheNextLogin() throws IOException {
        String name = newMember();
        MainActivity main = signIn(name, PASSWORD);
        ProfileActivity profile = fromDrawer(main, 0, ProfileActivity.class);
        Dialog dialog = passwordDialog(profile);
        edit(dialog, R.id.CurrentPassword, PASSWORD);
        edit(dialog, R.id.Password, "newpass99");
        edit(dialog, R.id.PasswordConfirm, "newpass99");
        sendAndAwaitClose(dialog, R.id.sendholder);
        assertEquals("رمز عبور با موفقیت تغییر یافت", ShadowToast.getTextOfLatestToast());
        // The stored user is updated locally as well as on the server.
        assertEquals("newpass99", profile.currentUser.getPassword());
        // Signing in again with the new password must succeed.
        assertNotNull(signIn(name, "newpass99"));
    }

    @Test
    public void sendMessageFromTheProfile() throws IOException {
        MainActivity main = signIn(newMember(), PASSWORD);
        ProfileActivity profile = expertsProfile(main);
        profileShown(profile).findViewById(R.id.sendMessage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prefix is 12 characters; a non-negative nanoTime gives a remainder plus 10000000
        // between 10000000 and 99999999, always 8 digits, so the title is 20 characters, the
        // largest length the dialog accepts, and differs between runs.
        String title = "پرسش از شما " + (System.nanoTime() % 90000000 + 10000000);
        assertEquals(20, title.length());
        edit(dialog, R.id.ReportTitle, title);
        edit(dialog, R.id.ReportContent, "سلام، وقت دارید؟");
        sendAndAwaitClose(dialog, R.id.sendReport);
        assertEquals("پیام با موفقیت ارسال شد", ShadowToast.getTextOfLatestToast());

        // The sent-messages list must then include the new title, proving the message reached the
        // server.
        profile.findViewById(R.id.sendingMessage).performClick();
        final MessageListActivity sent = next(profile, MessageListActivity.class);
        await(() -> shownTexts(sent).contains(title));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void editProfileNeedsValidEmailAndFirstName() throws IOException {
        // Each invalid input must be refused with its own toast before anything is sent.
        MainActivity main = signIn(newMember(), PASSWORD);
        ProfileActivity profile = fromDrawer(main, 0, ProfileActivity.class);
        withText(profileShown(profile), "ویرایش پروفایل").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        edit(dialog, R.id.FirstName, "نیما");
        edit(dialog, R.id.Email, "nima@example");
        dialog.findViewById(R.id.sendholder).performClick();
        assertEquals("ایمیل وارد شده معتبر نمی باشد", ShadowToast.getTextOfLatestToast());
        // A first name of only spaces counts as empty, so the check trims before testing.
        edit(dialog, R.id.FirstName, "  ");
        edit(dialog, R.id.Email, "nima@example.com");
        dialog.findViewById(R.id.sendholder).performClick();
        assertEquals("نام نمی تواند خالی باشد", ShadowToast.getTextOfLatestToast());
        // After refusals the dialog stays open with its send button enabled, so the member can
        // correct and retry.
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.sendholder).isEnabled());
    }

    @Test
    public void changePasswordChecksBeforeSending() throws IOException {
        MainActivity main = signIn(newMember(), PASSWORD);
        ProfileActivity profile = fromDrawer(main, 0, ProfileActivity.class);
        Dialog dialog = passwordDialog(profile);
        // Each row gives current password, new password, confirmation and the expected toast: a
        // wrong current password, 5 characters (under 6), 41 characters (over 40) and a
        // confirmation that differs.
        String[][] cases = {
                {"pass12345", "newpass99", "newpass99", "رمز عبور فعلی درست نمی باشد"},
                {PASSWORD, "short", "short", "رمز عبور باید بین 6 تا 40 کاراکتر باشد"},
                {PASSWORD, "p".repeat(41), "p".repeat(41), "رمز عبور باید بین 6 تا 40 کاراکتر باشد"},
                {PASSWORD, "newpass99", "newpass98", "رمز عبور جدید و تکرار آن برابر نمی باشند"},
        };
        for (String[] c : cases) {
            edit(dialog, R.id.CurrentPassword, c[0]);
            edit(dialog, R.id.Password, c[1]);
            edit(dialog, R.id.PasswordConfirm, c[2]);
            dialog.findViewById(R.id.sendholder).performClick();
            // The new password labels a failure, so the failing case is easy to identify.
            assertEquals(c[1], c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.findViewById(R.id.sendholder).isEnabled());
        }
        assertTrue(dialog.isShowing());
        // No case may change the stored password.
        assertEquals(PASSWORD, profile.currentUser.getPassword());
    }

    @Test
    public void sendMessageNeedsTitleUpTo20AndBody() throws IOException {
        MainActivity main = signIn(newMember(), PASSWORD);
        ProfileActivity profile = expertsProfile(main);
        profileShown(profile).findViewById(R.id.sendMessage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each row gives title, body and the expected toast: a blank title, a 21-character title
        // (one past the limit) and a blank body.
        String[][] cases = {
                {" ", "متن", "لطفا عنوان پیام را پر کنید"},
                {"ع".repeat(21), "متن", "عنوان پیام باید کمتر از 20 کارکتر داشته باشد"},
                {"عنوان", "  ", "لطفا متن پیام را پر کنید"},
        };
        for (String[] c : cases) {
            edit(dialog, R.id.ReportTitle, c[0]);
            edit(dialog, R.id.ReportContent, c[1]);
            dialog.findViewById(R.id.sendReport).performClick();
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            // The sending indicator stays hidden, showing that no send was started.
            assertEquals(View.GONE, dialog.findViewById(R.id.Sending).getVisibility());
        }
        assertTrue(dialog.isShowing());
    }

    @Test
    public void guestSeesProfileWithoutMemberControlsAndTabsAskToLogIn() {
        LoginActivity login = start(LoginActivity.class);
        withText(login.getWindow().getDecorView(), "ورود به عنوان مهمان").performClick();
        MainActivity main = next(login, MainActivity.class);
        ProfileActivity profile = expertsProfile(main);
        View panel = profileShown(profile);
        assertTrue(shownTexts(panel).contains("سارا احمدی"));
        // Every messaging, blocking and control view is hidden for a guest.
        for (int id : new int[] {R.id.sendMessage, R.id.sendingMessage, R.id.recievingMessage, R.id.blockUnblock, R.id.ControlPanel}) {
            assertEquals(View.GONE, panel.findViewById(id).getVisibility());
        }
        List<String> texts = shownTexts(profile);
        // The log-in message must appear exactly twice among the screen's shown texts.
        assertEquals(texts.toString(), 2, Collections.frequency(texts, LOG_IN_FIRST));
    }

    @Test
    public void expiredTokenIsRenewedOnAskAndProfileScreens() throws Exception {
        MainActivity main = signIn("ali", "ali12345");
        long lifetime = server.tokenSeconds;
        server.tokenSeconds = 1;
        String login = http("POST", "api/auth/login", "username=ali&password=ali12345", null);
        server.tokenSeconds = lifetime;
        // The greedy pattern strips everything but the value of the token field in the login
        // response.
        String expired = login.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        // Sleeping 1100 ms passes the one-second lifetime, so the token is surely expired.
        Thread.sleep(1100);

        // With the expired token stored, opening the ask screen must replace it with a new one
        // before its main panel shows.
        storeToken(main, expired);
        final AskQuestionActivity ask = start(AskQuestionActivity.class);
        await(() -> !expired.equals(ask.currentUser.getToken()));
        later(3);
        await(() -> ask.findViewById(R.id.MainPanel).getVisibility() == View.VISIBLE);

        storeToken(main, expired);
        // The profile is opened directly on its own questions tab, with the member's id and tab 1
        // as extras.
        Intent intent = new Intent(main, ProfileActivity.class).putExtra("ID", main.currentUser.getId()).putExtra("Tab", 1);
        final ProfileActivity profile = start(ProfileActivity.class, intent);
        await(() -> !expired.equals(profile.currentUser.getToken()));
        later(3);
        profileShown(profile);
        final ListView questions = (ListView) profile.findViewById(R.id.QuestionList);
        await(() -> questions.getAdapter() != null && questions.getCount() > 1);

        // A profile closed while it waits for a token loads nothing once the token is there.
        String token = main.currentUser.getToken();
        storeToken(main, "");
        ActivityController<ProfileActivity> closed = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        View panel = closed.get().findViewById(R.id.MainPanel);
        closed.destroy();
        storeToken(main, token);
        later(3);
        // The sleep and the second later call give any late work time to run before the panel is
        // checked.
        Thread.sleep(1000);
        later(0);
        assertEquals(View.GONE, panel.getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** Registers and activates a new member on the server; its password is PASSWORD. */
    static String newMember() throws IOException {
        // floorMod keeps n in 0..999999999 even if nanoTime is negative; for n = 42 the name is
        // member42 and the phone is 09 followed by 000000042, eleven digits.
        long n = Math.floorMod(System.nanoTime(), 1000000000L);
        String name = "member" + n;
        http("POST", "api/auth/register", "username_r=" + name + "&phone_r=09" + String.format("%09d", n)
                + "&password_r=" + PASSWORD + "&password_r_confirmation=" + PASSWORD, null);
        // The activation code is read from the test server, so the account is usable at once.
        http("GET", "api/porsa/activation/" + name + "/" + server.lastCode(name), null, null);
        return name;
    }

    /**
     * The member asks n questions on the server ("سوال شماره i", category عمومی, one seeded tag
     * each) and, if answer, answers each ("پاسخ شماره i").
     */
    private static void askOnServer(String member, int n, boolean answer) throws IOException {
        // Splitting the login JSON on quotes puts the first field's value at index 3; for
        // {"token":"abc",...} the pieces are {, token, :, abc, so the token is taken.
        String token = http("POST", "api/auth/login", "username=" + member + "&password=" + PASSWORD, null).split("\"")[3];
        // Keeps only the id of the first category in the returned array.
        String category = http("GET", "api/porsa/resource/category", null, token).replaceAll("^\\[\\{\"id\":(\\d+).*", "$1");
        String[] tags = {"جاوا", "اندروید", "مشتق", "گرامر"};
        // Tags cycle by i % 4, so question 11 gets the fourth tag.
        for (int i = 0; i < n; i++) {
            String asked = http("POST", "api/porsa/resource/question", "question_title=" + encode("سوال شماره " + i)
                    + "&question_category=" + category + "&question_description=&tags_str=" + encode(tags[i % 4]), token);
            if (answer) {
                // The digits of the question response are taken as the new question's id.
                http("POST", "api/porsa/resource/answer", "question_id=" + asked.replaceAll("\\D", "")
                        + "&reply_to=0&description=" + encode("پاسخ شماره " + i), token);
            }
        }
    }

    private static String encode(String text) throws IOException {
        // Form values are UTF-8 percent-encoded, so Persian titles survive the form body.
        return URLEncoder.encode(text, "UTF-8");
    }

    /** A request to the server outside the app, for setting up and for reading what it holds. */
    static String http(String method, String path, String form, String token) throws IOException {
        // The base URL comes from the doqa.api system property, and the path is appended to it.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("doqa.api") + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The form is written as UTF-8, matching the encoding used by encode.
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For codes of 300 and above the error stream is read, so a refused request returns its
        // body instead of throwing.
        try (InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Taps the image button, picks a small PNG in the gallery that the chooser offers and applies
     * the crop dialog.
     */
    static void pickImage(Activity activity, View button) throws IOException {
        // Registers a gallery activity for GET_CONTENT image requests so the app's chooser
        // resolves to something it can start.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        button.performClick();
        // The PNG is written to the cache before the result is delivered, so the returned file URI
        // points to a real image.
        File png = new File(activity.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered to the intent the app started, so it reaches the same request.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Dialog crop = ShadowDialog.getLatestDialog();
        assertTrue(crop.isShowing());
        // Applying the crop dialog is what triggers the upload.
        crop.findViewById(R.id.apply).performClick();
    }

    /** Puts the token in the stored user, as a session restored after its token expired. */
    private static void storeToken(BaseActivity activity, String token) {
        // Changes to the stored user are made inside the session's transaction.
        activity.session.beginTransaction();
        activity.currentUser.setToken(token);
        activity.session.commitTransaction();
    }

    /** Taps the drawer row and returns the screen it opens. */
    private static <T extends Activity> T fromDrawer(BaseActivity from, int row, Class<T> type) {
        // The row is scrolled to and the main looper idled first; otherwise the row may have no
        // view holder and the lookup returns null.
        RecyclerView list = (RecyclerView) from.findViewById(R.id.NavigationList);
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return next(from, type);
    }

    /** Opens the expert's profile from the users list of the drawer. */
    private static ProfileActivity expertsProfile(MainActivity main) {
        final UserListActivity users = fromDrawer(main, 3, UserListActivity.class);
        // The users list loads asynchronously, so the row is awaited before it is searched for.
        await(() -> withText(users.getWindow().getDecorView(), "سارا احمدی") != null);
        View row = withText(users.getWindow().getDecorView(), "سارا احمدی");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return next(users, ProfileActivity.class);
    }

    /** Waits for the profile tab to show the user and returns its panel. */
    private static View profileShown(ProfileActivity profile) {
        final View panel = profile.findViewById(R.id.MainPanel);
        // The panel becomes visible only after the user has loaded, so returning it means its
        // texts are ready.
        await(() -> panel.getVisibility() == View.VISIBLE);
        return panel;
    }

    private static void scrollToEnd(ListView list) {
        // Stops when the last item is visible; the 200-step bound ends the loop even if the list
        // never reaches its end.
        for (int i = 0; i < 200 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(60);
        }
    }

    /** Taps the first row shown and checks that it opens the question with this id. */
    private static void assertOpensQuestion(Activity from, ListView list, int id) {
        list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
        // The default of -1 makes a missing ID extra fail the comparison.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("ID", -1));
    }

    private static Dialog passwordDialog(ProfileActivity profile) {
        // The password dialog is opened by its button's text, since that button has no id.
        withText(profileShown(profile), "تغییر رمز عبور").performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void edit(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void sendAndAwaitClose(final Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Sending is asynchronous; the dialog closing marks that the server accepted it.
        await(() -> !dialog.isShowing());
    }

    /** The shown view whose text this is (the buttons that have no id). */
    static View withText(View root, String text) {
        // Depth-first, in child order: views that are not VISIBLE are skipped with their subtrees,
        // and the first exact full-text match is returned, or null if none.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
