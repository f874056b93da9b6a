/*
 * Tests the list screens and the message screen through their views, with accounts, messages and
 * blocks that a test needs created directly over HTTP. Each message or block test makes its own
 * members with newMember, so its data is separate from that of other tests on the shared server.
 * Row texts are read through the list adapters by rows, and paging is pushed by selecting the last
 * row until the list's finish footer shows. Pull-to-refresh is started by sending touch events and
 * then calling the spinner's animation-end callback. failedPullLeavesPaging, run at the end of
 * several tests, checks that a failed refresh still leaves paging working.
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
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import ir.obrelin.doqa.Adapter.UserDrawerAdapter;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Question;


/**
 * The list screens (home tabs, categories, results, users, messages, blocked users) and the
 * message screen, driven as a person does; messages and blocks that set a test up go straight to
 * the server.
 */
public class ListsTest extends AppTest {

    /**
     * A seeded question outside the current week, so it must be in the latest list but not in the
     * popular one.
     */
    private static final String OLD_QUESTION = "کاربرد زمان حال کامل در زبان انگلیسی چیست؟";
    private static final String JAVA_QUESTION = "تفاوت ArrayList و LinkedList در جاوا چیست؟";
    private static final String ANDROID_QUESTION = "چطور در اندروید یک لیست طولانی را صفحه به صفحه بارگذاری کنیم؟";
    /**
     * Every account made by newMember uses this password.
     */
    private static final String PASSWORD = "secret123";
    /**
     * Added to the clock in newMember so two accounts made within the same microsecond still get
     * different names.
     */
    private static int serial;

    /** An account made for one test, so that its messages and blocks are its own. */
    static class Member {
        /**
         * The login username; token is the bearer token from /api/auth/login and id comes from the
         * user's own user_info.
         */
        String name;
        String token;
        int id;
        /** The name that screens show: first and last name. */
        String shown;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void homeTabsAndAskButtonForGuestAndMember() {
        LoginActivity login = start(LoginActivity.class);
        // Entering as a guest means the ask button later leads to login instead of the form.
        tap(login, "ورود به عنوان مهمان");
        MainActivity guest = next(login, MainActivity.class);
        List<String> texts = shownTexts(guest.findViewById(R.id.tabHost));
        // The three tab labels, in the order they appear.
        assertEquals("[پرسانامه, محبوب ترین ها, جدیدترین ها]", texts.toString());
        tap(guest, "جدیدترین ها");
        // Tapping the third label must move the pager to index 2.
        assertEquals(2, ((ViewPager) guest.findViewById(R.id.pager)).getCurrentItem());
        guest.findViewById(R.id.askFab).performClick();
        assertEquals(LoginActivity.class.getName(), opened(guest).getComponent().getClassName());

        MainActivity member = signIn("ali", "ali12345");
        member.findViewById(R.id.askFab).performClick();
        assertEquals(AskQuestionActivity.class.getName(), opened(member).getComponent().getClassName());
    }

    @Test
    public void blogListPagesToItsEnd() throws Exception {
        // Started without signing in, so the home lists are read as a guest.
        MainActivity main = start(MainActivity.class);
        ListView blog = list(main, BlogListFragment.class);
        View finish = blog.findViewById(R.id.FinishHolder);
        // The finish footer shows once the server has no more pages.
        await(() -> finish.getVisibility() == View.VISIBLE);
        assertEquals("[به سایت پرسش و پاسخ خوش آمدید, چطور سوال خوب بپرسیم, کاربران متخصص]",
                rows(blog, R.id.title).toString());
        // Scrolling past the end must not add rows or load the list again.
        scrollToEnd(blog);
        assertEquals(3, rows(blog, R.id.title).size());
        failedPullLeavesPaging(blog);
    }

    @Test
    public void popularListsThisWeeksQuestionsAndOpensOne() throws Exception {
        MainActivity main = start(MainActivity.class);
        ListView popular = list(main, QuestionListFragment.class);
        // Pages until the end, so the membership checks below see every row.
        scrollUntilFinished(popular);
        List<String> titles = rows(popular, R.id.title);
        assertTrue(titles.contains(JAVA_QUESTION) && titles.contains(ANDROID_QUESTION));
        assertFalse(titles.contains(OLD_QUESTION));
        // The row is looked up by title, because the list's order depends on the server.
        assertOpensQuestion(main, popular, titles.indexOf(ANDROID_QUESTION));
        failedPullLeavesPaging(popular);
    }

    @Test
    public void latestListsNewestFirstAndOpensOne() throws Exception {
        MainActivity main = start(MainActivity.class);
        ListView latest = list(main, QuestionListFragment2.class);
        scrollUntilFinished(latest);
        List<String> titles = rows(latest, R.id.title);
        assertTrue(titles.contains(OLD_QUESTION));
        List<String> dates = rows(latest, R.id.datetime);
        // Shown date texts are compared as strings; each must be greater than or equal to the
        // next, meaning newest first, which works for zero-padded dates of equal length.
        for (int i = 1; i < dates.size(); i++) {
            assertTrue(dates.get(i - 1).compareTo(dates.get(i)) >= 0);
        }
        assertOpensQuestion(main, latest, titles.indexOf(OLD_QUESTION));
        failedPullLeavesPaging(latest);
    }

    @Test
    public void categoryOpensResultsOfThatCategory() throws Exception {
        CategriesActivity categories = start(CategriesActivity.class);
        ListView list = (ListView) categories.findViewById(R.id.CategoryList);
        await(() -> list.getAdapter() != null);
        List<String> titles = rows(list, R.id.spinnerItem);
        assertEquals("[برنامه نویسی, ریاضی, زبان انگلیسی, عمومی]", titles.toString());
        // The category row starts ResultActivity directly; opened removes the intent so the test
        // can check its Sort extra and start the screen with it.
        click(list, titles.indexOf("برنامه نویسی"));
        Intent intent = opened(categories);
        assertEquals("category", intent.getStringExtra("Sort"));
        ResultActivity result = start(ResultActivity.class, intent);
        assertTrue(shownTexts(result).contains("دسته برنامه نویسی"));
        ListView questions = listIn(result);
        scrollUntilFinished(questions);
        List<String> found = rows(questions, R.id.title);
        assertTrue(found.contains(JAVA_QUESTION) && found.contains(ANDROID_QUESTION));
        assertFalse(found.contains(OLD_QUESTION));
        // Each row's category label must name the chosen category.
        for (String category : rows(questions, R.id.category)) {
            assertEquals("دسته برنامه نویسی", category);
        }
        failedPullLeavesPaging(questions);
    }

    @Test
    public void tagOfAQuestionOpensItsResults() {
        MainActivity main = start(MainActivity.class);
        ListView latest = list(main, QuestionListFragment2.class);
        scrollUntilFinished(latest);
        click(latest, rows(latest, R.id.title).indexOf(ANDROID_QUESTION));
        QuestionActivity question = next(main, QuestionActivity.class);
        // The tag chip appears only after the question has loaded.
        await(() -> find(question.getWindow().getDecorView(), "جاوا") != null);
        tap(question, "جاوا");
        ResultActivity result = next(question, ResultActivity.class);
        assertTrue(shownTexts(result).contains("برچسب جاوا"));
        ListView questions = listIn(result);
        scrollUntilFinished(questions);
        List<String> found = rows(questions, R.id.title);
        assertTrue(found.contains(JAVA_QUESTION) && found.contains(ANDROID_QUESTION));
        // A question without this tag must be missing from the results.
        assertFalse(found.contains("مشتق تابع سینوس x به توان دو چه می شود؟"));
    }

    @Test
    public void usersListShowsAdminsAndExpertsAndOpensProfile() throws Exception {
        UserListActivity users = start(UserListActivity.class);
        ListView admins = list(users, UserListFragment.class);
        ListView experts = list(users, UserListFragment2.class);
        // Both tabs load at the same time, so the wait covers both adapters.
        await(() -> admins.getAdapter() != null && experts.getAdapter() != null);
        assertTrue(rows(admins, R.id.name).contains("مدیر سایت"));
        // As a set, the role labels must come down to exactly one label per list.
        assertEquals("[مدیر]", new HashSet<>(rows(admins, R.id.pro)).toString());
        failedPullLeavesPaging(admins);
        assertTrue(rows(experts, R.id.name).contains("سارا احمدی"));
        assertEquals("[متخصص]", new HashSet<>(rows(experts, R.id.pro)).toString());
        // The experts tab is selected first, as a person would before tapping one of its rows.
        tap(users, "کاربران متخصص");
        click(experts, rows(experts, R.id.name).indexOf("سارا احمدی"));
        ProfileActivity profile = next(users, ProfileActivity.class);
        // The profile is loaded once it shows the user's username.
        await(() -> shownTexts(profile).contains("expert"));
    }

    @Test
    public void inboxAndSentListsShowLabelsAndOpenMessage() throws Exception {
        Member me = newMember();
        Member other = newMember();
        // The first sender's message is older; send returns its id for the intent check below.
        String first = send(other, me.id, "سلام اول");
        send(newMember(), me.id, "سلام دوم");
        signIn(me.name, PASSWORD);
        MessageListActivity inbox = inbox(me);
        ListView list = listIn(inbox);
        await(() -> rows(list, R.id.reply).size() == 2);
        // Newest first: the second message is on top.
        assertEquals("[سلام دوم, سلام اول]", rows(list, R.id.reply).toString());
        assertEquals("[جدید, جدید]", rows(list, R.id.New).toString());
        // The drawer's unread counter is filled by a server reply, so it is waited for.
        await(() -> UserDrawerAdapter.newMessageCount == 2);
        // Opening the older row marks it read: its label goes away and the counter drops from 2 to
        // 1 at once.
        click(list, 1);
        assertEquals("[جدید]", rows(list, R.id.New).toString());
        assertEquals(1, UserDrawerAdapter.newMessageCount);
        assertEquals(Integer.parseInt(first), opened(inbox).getIntExtra("ID", 0));

        // The sent list is opened from the other member's profile, so it holds only what this
        // member sent to them.
        send(me, other.id, "پیام من");
        ProfileActivity profile = profile(other.id);
        profile.findViewById(R.id.sendingMessage).performClick();
        MessageListActivity sent = next(profile, MessageListActivity.class);
        ListView sentList = listIn(sent);
        await(() -> rows(sentList, R.id.reply).size() == 1);
        // A sent message shows as unread by the recipient, along with the recipient's shown name.
        assertEquals("[خوانده نشده]", rows(sentList, R.id.New).toString());
        assertEquals("[" + other.shown + "]", rows(sentList, R.id.name).toString());
        click(sentList, 0);
        // Opening one's own sent message does not mark it read.
        assertEquals("[خوانده نشده]", rows(sentList, R.id.New).toString());
        MessageActivity message = next(sent, MessageActivity.class);
        await(() -> shownTexts(message).contains("پیام من"));
        // The reply, report and delete controls are hidden for a message one sent.
        assertEquals(View.GONE, message.findViewById(R.id.ControlPanel).getVisibility());
    }

    @Test
    public void messageIsReadRepliedReportedAndDeleted() throws Exception {
        Member me = newMember();
        Member sender = newMember();
        send(sender, me.id, "سوال درباره جاوا");
        signIn(me.name, PASSWORD);
        MessageListActivity inbox = inbox(me);
        ListView list = listIn(inbox);
        await(() -> rows(list, R.id.reply).size() == 1);
        click(list, 0);
        MessageActivity message = next(inbox, MessageActivity.class);
        await(() -> message.findViewById(R.id.contentHolder).getVisibility() == View.VISIBLE);
        List<String> texts = shownTexts(message);
        // The screen shows the title, the body that send made from it, and both members' shown
        // names.
        assertTrue(texts.containsAll(List.of("سوال درباره جاوا", "متن سوال درباره جاوا", sender.shown, me.shown)));

        String title = "پاسخ " + me.id;
        reply(message, title, "بله حتما");
        await(() -> "پیام با موفقیت ارسال شد".equals(ShadowToast.getTextOfLatestToast()));
        // The reply must be in the list the server gives the sender for user_id=0.
        assertTrue(http("GET", "/api/porsa/resource/message?user_id=0", sender.token, null).contains(title));

        tap(message, "گزارش");
        type(ShadowDialog.getLatestDialog(), R.id.ReportContent, "پیام تبلیغاتی است");
        ShadowDialog.getLatestDialog().findViewById(R.id.sendReport).performClick();
        await(() -> "گزارش با موفقیت ارسال شد".equals(ShadowToast.getTextOfLatestToast()));

        tap(message, "حذف");
        // The delete confirm dialog also uses the sendReport id for its button.
        ShadowDialog.getLatestDialog().findViewById(R.id.sendReport).performClick();
        await(message::isFinishing);
        assertEquals("پیام با موفقیت حذف شد", ShadowToast.getTextOfLatestToast());
        // After the delete, the server returns an empty list to this member for user_id=0.
        assertEquals("{\"data\":[]}", http("GET", "/api/porsa/resource/message?user_id=0", me.token, null));
    }

    @Test
    public void blockingFromProfileStopsTheSendersReply() throws Exception {
        Member me = newMember();
        Member sender = newMember();
        // A message from me gives the sender something to reply to later; its id opens it on the
        // sender's side.
        String id = send(me, sender.id, "سلام");
        signIn(me.name, PASSWORD);
        ProfileActivity profile = profile(sender.id);
        TextView block = (TextView) profile.findViewById(R.id.blockUnblock);
        assertEquals("افزودن به لیست سیاه", block.getText().toString());
        block.performClick();
        // The label changes on the click itself, before the server confirms; the wait below checks
        // that the block reached the server.
        assertEquals("حذف از لیست سیاه", block.getText().toString());
        await(() -> http("GET", "/api/porsa/resource/blocked_user", me.token, null).contains(sender.name));

        signIn(sender.name, PASSWORD);
        MessageActivity message = openMessage(Integer.parseInt(id));
        reply(message, "جواب", "سلام دوباره");
        // The server refuses the blocked sender's reply and the screen shows the refusal as a
        // toast.
        await(() -> "شما اجازه ارسال پیام به این کاربر را ندارید.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(http("GET", "/api/porsa/resource/message?user_id=0", me.token, null).contains("جواب"));
    }

    @Test
    public void blockedListOpensProfileToUnblock() throws Exception {
        Member me = newMember();
        Member first = newMember();
        Member second = newMember();
        // Both blocks are made directly on the server, so the list screen has two rows from the
        // start.
        http("POST", "/api/porsa/resource/blocked_user", me.token, "user_id=" + first.id);
        http("POST", "/api/porsa/resource/blocked_user", me.token, "user_id=" + second.id);
        signIn(me.name, PASSWORD);
        ProfileActivity own = profile(me.id);
        TextView button = (TextView) own.findViewById(R.id.blockUnblock);
        // On one's own profile the same button opens the blocked list instead of blocking.
        assertEquals("مشاهده لیست سیاه", button.getText().toString());
        button.performClick();
        BlockUserListActivity blocked = next(own, BlockUserListActivity.class);
        ListView list = listIn(blocked);
        await(() -> rows(list, R.id.name).size() == 2);
        // Compared as sets, since the list's order is not checked.
        assertEquals(new HashSet<>(List.of(first.shown, second.shown)), new HashSet<>(rows(list, R.id.name)));
        failedPullLeavesPaging(list);

        click(list, rows(list, R.id.name).indexOf(first.shown));
        ProfileActivity profile = next(blocked, ProfileActivity.class);
        await(() -> shownTexts(profile).contains(first.name));
        TextView unblock = (TextView) profile.findViewById(R.id.blockUnblock);
        assertEquals("حذف از لیست سیاه", unblock.getText().toString());
        unblock.performClick();
        assertEquals("افزودن به لیست سیاه", unblock.getText().toString());
        await(() -> !http("GET", "/api/porsa/resource/blocked_user", me.token, null).contains(first.name));
    }

    @Test
    public void pullToRefreshShowsNewRows() throws Exception {
        Member me = newMember();
        Member sender = newMember();
        send(sender, me.id, "قدیمی");
        signIn(me.name, PASSWORD);
        ListView list = listIn(inbox(me));
        await(() -> rows(list, R.id.reply).size() == 1);
        // The new message is sent after the first load, so only a refresh can show it.
        send(sender, me.id, "تازه");
        pull(list);
        await(() -> rows(list, R.id.reply).size() == 2);
        assertEquals("[تازه, قدیمی]", rows(list, R.id.reply).toString());
        // The spinner must stop once the refreshed rows are in.
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void emptyPageEndsListWithoutDuplicates() throws Exception {
        Member me = newMember();
        Member sender = newMember();
        // Eleven messages fill one page of 10 (the first wait) with one message left for the
        // second page.
        for (int i = 1; i <= 11; i++) {
            send(sender, me.id, "پیام " + i);
        }
        signIn(me.name, PASSWORD);
        ListView list = listIn(inbox(me));
        await(() -> rows(list, R.id.reply).size() == 10);
        scrollToEnd(list);
        await(() -> rows(list, R.id.reply).size() == 11);
        View spinner = list.findViewById(R.id.LoadingMore);
        // This scroll asks for a page after the last, which comes back empty; the loading spinner
        // must then hide for good.
        scrollToEnd(list);
        await(() -> spinner.getVisibility() == View.GONE);
        // A further scroll must not load the pages again, so the count stays 11 with no repeated
        // title and the oldest message last.
        scrollToEnd(list);
        List<String> titles = rows(list, R.id.reply);
        assertEquals(11, titles.size());
        assertEquals(11, new HashSet<>(titles).size());
        assertEquals("پیام 1", titles.get(10));
    }

    @Test
    public void emptyListsShowNothingFound() throws Exception {
        Member me = newMember();
        signIn(me.name, PASSWORD);
        // A new member has no messages, so the inbox shows its empty-list text.
        View root = inbox(me).getWindow().getDecorView();
        await(() -> root.findViewById(R.id.NothingFound).getVisibility() == View.VISIBLE);
        assertTrue(shownTexts(root).contains("پیامی برای نمایش وجود ندارد."));

        BlockUserListActivity blocked = start(BlockUserListActivity.class);
        await(() -> shownTexts(blocked).contains("کاربری برای نمایش وجود ندارد."));

        // A tag id with no questions; ID, Sort and Title are the extras the category screen also
        // sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("ID", 999999).putExtra("Sort", "tag").putExtra("Title", "برچسب");
        ResultActivity result = start(ResultActivity.class, intent);
        await(() -> result.findViewById(R.id.NothingFound).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, result.findViewById(R.id.contentHolder).getVisibility());
    }

    @Test
    public void replyChecksTitleAndBodyBeforeSending() throws Exception {
        Member me = newMember();
        Member sender = newMember();
        String id = send(sender, me.id, "سلام");
        signIn(me.name, PASSWORD);
        MessageActivity message = openMessage(Integer.parseInt(id));
        // Each case holds title, body and the expected toast: an empty title, a 21-character
        // title, and a body of spaces. Each leaves the dialog open for a fix.
        String[][] cases = {
                {"", "متن", "لطفا عنوان پیام را پر کنید"},
                {"123456789012345678901", "متن", "عنوان پیام باید کمتر از 20 کارکتر داشته باشد"},
                {"عنوان", "  ", "لطفا متن پیام را پر کنید"},
        };
        for (String[] c : cases) {
            reply(message, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // A 20-character title is accepted, so the limit is 20 inclusive.
        reply(message, "12345678901234567890", "متن");
        await(() -> "پیام با موفقیت ارسال شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, count(http("GET", "/api/porsa/resource/message?user_id=" + sender.id, me.token, null), "\"id\""));
    }

    /** The job tests above read the home, category, result and user lists as a guest. */
    @Test
    public void guestIsAskedToLogInForMessages() {
        // ID 0 is the inbox of the signed-in user; with no user signed in, the screen asks for
        // login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class).putExtra("ID", 0);
        MessageListActivity inbox = start(MessageListActivity.class, intent);
        await(() -> shownTexts(inbox).contains("برای مشاهده این قسمت لطفا ابتدا وارد شوید و یا ثبت نام کنید."));
        assertEquals(View.GONE, inbox.findViewById(R.id.contentHolder).getVisibility());
    }

    @Test
    public void expiredTokenIsRenewedAndInboxLoads() throws Exception {
        Member me = newMember();
        send(newMember(), me.id, "سلام");
        long lifetime = server.tokenSeconds;
        // Login tokens issued during the next steps live for 2 seconds; the finally block puts the
        // lifetime back so later logins get normal tokens.
        server.tokenSeconds = 2;
        LoginActivity login = start(LoginActivity.class);
        try {
            type(login, R.id.Username, me.name);
            type(login, R.id.Password, PASSWORD);
            login.findViewById(R.id.loginholder).performClick();
            await(() -> shadowOf(login).peekNextStartedActivity() != null);
        } finally {
            server.tokenSeconds = lifetime;
        }
        // The stored user's token is read so that its renewal can be seen.
        DatabaseUser user = Realm.getInstance(new RealmConfiguration.Builder(login).build()).where(DatabaseUser.class).findFirst();
        String old = user.getToken();
        // Sleeping past the 2-second lifetime makes the inbox's first request use an expired
        // token.
        Thread.sleep(2500);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class).putExtra("ID", 0);
        ListView list = listIn(start(MessageListActivity.class, intent));
        await(() -> !old.equals(user.getToken()));
        // Runs the screen's delayed retry (2 seconds) after the renewal, which then loads the
        // message.
        later(3);
        await(() -> rows(list, R.id.reply).size() == 1);
    }

    // ------------------------------------------------------------------ helpers

    private static void assertOpensQuestion(Activity host, ListView list, int row) {
        // indexOf gives -1 for a missing title, so this fails clearly instead of clicking a wrong
        // row.
        assertTrue(row >= 0);
        int id = ((Question) list.getAdapter().getItem(row)).getId();
        click(list, row);
        Intent intent = opened(host);
        assertEquals(QuestionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("ID", 0));
    }

    /** The list of the given fragment of a pager screen. */
    private static ListView list(AppCompatActivity activity, Class<? extends Fragment> type) {
        // Returns the list of the first fragment of the given type; the test fails if the pager
        // has none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return listIn(fragment.getView());
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The list of a screen that holds one fragment. */
    private static ListView listIn(Activity activity) {
        return listIn(activity.findViewById(R.id.fragmentHolder));
    }

    /**
     * Searches depth-first and returns the first ListView, or null if there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of the given view in each data row of the list, as the adapter draws it. */
    private static List<String> rows(ListView list, int id) {
        // Each row is drawn fresh with getView and no recycled view, so the text matches the
        // current data.
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) return texts;
        // Footer rows (loading, finish, error) are left out, since they are not data.
        for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            TextView text = (TextView) adapter.getView(i, null, list).findViewById(id);
            // Hidden views are skipped, so a read message's hidden label adds nothing; the inbox
            // checks rely on this.
            if (text.getVisibility() == View.VISIBLE) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static void click(ListView list, int row) {
        assertTrue(row >= 0);
        shadowOf(list).performItemClick(row);
    }

    private static void scrollToEnd(ListView list) {
        // Selecting the last row makes the list ask for its next page; later(0) then runs the
        // main-looper tasks already due.
        list.setSelection(list.getCount() - 1);
        later(0);
        await(() -> true);
    }

    private static void scrollUntilFinished(ListView list) {
        View finish = list.findViewById(R.id.FinishHolder);
        // Each round scrolls and then checks the finish footer; between rounds await runs the
        // looper and sleeps, so server replies arrive, and it gives up after 15 seconds.
        await(() -> {
            scrollToEnd(list);
            return finish.getVisibility() == View.VISIBLE;
        });
    }

    /**
     * A pull-to-refresh gesture on the list's SwipeLayout. The layout calls its listener when the
     * spinner's animation ends, which Robolectric's animation runner doesn't report to the view.
     */
    private static void pull(ListView list) throws Exception {
        ViewGroup swipe = (ViewGroup) list.getParent();
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // A downward drag from y=10 to y=800 in steps of 40, far enough for the layout to start
        // refreshing when the finger lifts.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 800; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        // The spinner is whichever of the layout's two children is not the list.
        View spinner = swipe.getChildAt(swipe.getChildAt(0) == list ? 1 : 0);
        // Calling the spinner's public onAnimationEnd by reflection makes the layout call its
        // refresh listener.
        spinner.getClass().getMethod("onAnimationEnd").invoke(spinner);
    }

    /** A pull while the server is down stops the spinner, and scrolling asks for the next page again. */
    static void failedPullLeavesPaging(ListView list) throws Exception {
        // A pull starts only while the list is scrolled to the top.
        list.setSelection(0);
        later(0);
        // The server fails requests under /api/, so both the refresh and the next-page request
        // fail.
        server.downPath = "/api/";
        pull(list);
        await(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        scrollToEnd(list);
        // The failed page request leaves a tap-to-retry row instead of ending the list.
        await(() -> shownTexts(list).contains("خطا در برقراری ارتباط. برای تلاش دوباره لمس کنید."));
        // Setting this back lets the rest of the calling test reach the server again.
        server.downPath = null;
    }

    /** The TextView showing the text, or null. */
    private static TextView find(View view, String text) {
        // Hidden subtrees are skipped, and the match is on the whole text, depth-first.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view that shows the text (or its nearest clickable parent). */
    private static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static Intent opened(Activity activity) {
        // Also removes the intent, so each started screen can be checked only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void reply(MessageActivity message, String title, String text) {
        // The reply dialog uses the same ids as the report dialog: ReportTitle, ReportContent and
        // sendReport.
        tap(message, "پاسخ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.ReportTitle, title);
        type(dialog, R.id.ReportContent, text);
        dialog.findViewById(R.id.sendReport).performClick();
    }

    private static ProfileActivity profile(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("ID", id);
        ProfileActivity profile = start(ProfileActivity.class, intent);
        // MainPanel shows once the profile's data has loaded.
        await(() -> profile.findViewById(R.id.MainPanel).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** The member's inbox, opened from the own profile. */
    private static MessageListActivity inbox(Member me) {
        ProfileActivity own = profile(me.id);
        // The own profile's receiving button opens the inbox list.
        own.findViewById(R.id.recievingMessage).performClick();
        return next(own, MessageListActivity.class);
    }

    private static MessageActivity openMessage(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("ID", id);
        MessageActivity message = start(MessageActivity.class, intent);
        await(() -> message.findViewById(R.id.contentHolder).getVisibility() == View.VISIBLE);
        return message;
    }

    private static int count(String text, String part) {
        // The limit -1 keeps empty pieces at the end, so the number of pieces minus one counts
        // every match: two matches give three pieces, so 2. The part is used as a regex.
        return text.split(part, -1).length - 1;
    }

    // ------------------------------------------------------------------ setup through the server

    private static String http(String method, String path, String token, String form) throws Exception {
        // The trailing slash is removed because every path passed in starts with one.
        String base = System.getProperty("doqa.api").replaceAll("/$", "");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The form body is written as UTF-8 so that Persian titles and texts arrive intact.
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // For a status of 400 or above the body is read from the error stream, so callers see the
        // server's refusal text.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String form(String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs alternate name and value, and only values are URL-encoded: form("a", "x y")
            // gives "a=x+y".
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return body.toString();
    }

    private static Member login(String name, String password) throws Exception {
        Member member = new Member();
        member.name = name;
        JsonObject login = new JsonParser().parse(http("POST", "/api/auth/login", null,
                form("username", name, "password", password))).getAsJsonObject();
        member.token = login.get("token").getAsString();
        // user_info/0 returns the signed-in user's own record, which gives the member's id.
        member.id = new JsonParser().parse(http("GET", "/api/porsa/resource/user_info/0", member.token, null))
                .getAsJsonObject().get("id").getAsInt();
        return member;
    }

    private static Member newMember() throws Exception {
        // Microseconds plus serial, kept to 9 digits and zero-padded: 123456789012 µs with serial
        // 3 gives "456789015".
        String digits = String.format("%09d", (System.nanoTime() / 1000 + serial++) % 1000000000L);
        String name = "u" + digits;
        // The same digits make an 11-digit phone starting with 09, so phones are as unique as
        // names.
        http("POST", "/api/auth/register", null, form("username_r", name, "phone_r", "09" + digits,
                "password_r", PASSWORD, "password_r_confirmation", PASSWORD));
        // The test server hands out the activation code the app would get by SMS, so the account
        // can be activated at once.
        http("GET", "/api/porsa/activation/" + name + "/" + server.lastCode(name), null, null);
        Member member = login(name, PASSWORD);
        // This matches the first and last name set just below, which is how screens show the
        // member.
        member.shown = name + " تست";
        http("POST", "/api/porsa/resource/user_info", member.token, form("first_name", name, "last_name", "تست",
                "education", "", "email", "", "about", ""));
        return member;
    }

    /** Sends a message (its text is "متن " + title) and returns the new message's id. */
    private static String send(Member from, int to, String title) throws Exception {
        // The server answers the post without the new id, so it is read back from what the sender
        // sees for that recipient.
        http("POST", "/api/porsa/resource/message", from.token, form("user_id", "" + to, "title", title, "message", "متن " + title));
        String sent = http("GET", "/api/porsa/resource/message?user_id=" + to, from.token, null);
        // The first entry is taken as the new message, as the server lists messages newest first.
        return new JsonParser().parse(sent).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString();
    }
}
