/*
 * Drives QuestionActivity under Robolectric against a live API whose base URL comes from the
 * doqa.api system property, and checks both what the screen shows and what the server stores. Each
 * test first builds its own data with question(), which logs each named account in through token()
 * and posts a question and its answers over plain HTTP. It then opens the screen with open() and
 * works it through header(), row(), send() and awaitToast(). Results are read back from the server
 * with storedQuestion() and storedAnswers(), usually after await() and settle() so the app's own
 * replies have landed first.
 */
package ir.obrelin.doqa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.obrelin.doqa.Adapter.QuestionAdapter;
import ir.obrelin.doqa.Modal.Question;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the question screen (QuestionActivity, opened with the question's ID as the lists
 * open it): read, answer, reply, vote, best answer, edit and delete, report, and the screens it
 * opens; then the rules they rest on. Each test makes its own question on the server.
 */
public class QuestionTest extends AppTest {

    /**
     * Path prefix of the resource API, appended to the doqa.api base by each direct call below.
     */
    private static final String RES = "api/porsa/resource/";
    /**
     * Toast the app shows once a new answer or reply is accepted; both answer tests wait for it
     * before reading the server.
     */
    private static final String SENT = "جواب شما با موفقیت ثبت شد و پس از تایید نمایش داده می شود";
    /**
     * Toast shown after an accepted report; reportTextMustHaveFiveTo512Chars also uses it to tell
     * accepted cases from refused ones.
     */
    private static final String REPORTED = "گزارش با موفقیت ارسال شد";

    // ------------------------------------------------------------------ jobs

    @Test
    public void showsQuestionWithItsAnswers() {
        // q is {question id, first answer id, second answer id}. The owner marks the first answer
        // as best through omniajax before the screen opens, so the best-answer label must already
        // be among the shown texts.
        int[] q = question("ali", "expert", "پاسخ اول متخصص", "admin", "پاسخ دوم مدیر");
        call("POST", "omniajax", token("ali"), "action", "makeBest", "type", "", "id", "" + q[1]);
        // The owner is signed in, which is why the question's delete text is expected in the
        // header.
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        assertEquals(2, answers(a));
        // Texts from the header and both rows go into one list, so each expected string may come
        // from any of the three views.
        List<String> shown = shownTexts(header(a));
        shown.addAll(shownTexts(row(a, 0)));
        shown.addAll(shownTexts(row(a, 1)));
        for (String text : new String[] {title(q[0]), "توضیح سوال", "دسته برنامه نویسی", "جاوا", "اندروید",
                "پاسخ برتر", "علی رضایی", "حذف سوال", "پاسخ اول متخصص", "سارا احمدی", "متخصص",
                "پاسخ دوم مدیر", "مدیر سایت", "مدیر"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // The header's answer count must match the two answers posted above.
        assertEquals("2", text(header(a), R.id.answersCount));
    }

    @Test
    public void answersTheQuestion() {
        // No answers are posted, so the new answer is element 0 of the stored page.
        int[] q = question("expert");
        signIn("ali", "ali12345");
        // The answer guide's reply can't be read: the dialog opens without it, and it isn't asked again.
        server.downPath = "/" + RES + "statistics/answer_user_guide";
        QuestionActivity a = open(q[0]);
        // The answer button shows for a signed-in user; guestOnlyReads checks that it is GONE for
        // a guest.
        assertEquals(View.VISIBLE, a.findViewById(R.id.answerFab).getVisibility());
        a.findViewById(R.id.answerFab).performClick();
        send("پاسخ علی به سوال");
        awaitToast(SENT);
        // reply_to of 0 marks a top-level answer rather than a reply.
        JsonObject stored = storedAnswers(q[0]).get(0).getAsJsonObject();
        assertEquals("پاسخ علی به سوال", stored.get("description").getAsString());
        assertEquals("علی رضایی", stored.getAsJsonObject("user").get("name").getAsString());
        assertEquals(0, stored.get("reply_to").getAsInt());
        // The failed guide path was requested exactly once in the whole test.
        assertEquals(1, server.downHits.get());
    }

    @Test
    public void repliesToAnAnswer() {
        int[] q = question("expert", "admin", "پاسخ مدیر");
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        // Row 0 is the admin's answer; its reply panel opens a dialog whose reply label names that
        // answer's author.
        row(a, 0).findViewById(R.id.replyPanel).performClick();
        assertEquals("در پاسخ به: مدیر سایت", text(ShadowDialog.getLatestDialog().findViewById(R.id.replyLayout), R.id.replyText));
        send("پاسخ علی به مدیر");
        awaitToast(SENT);
        // The reply is stored after the admin's answer, at index 1, and carries the replied
        // answer's id and a copy of its text.
        JsonObject reply = storedAnswers(q[0]).get(1).getAsJsonObject();
        assertEquals(q[1], reply.get("reply_to").getAsInt());
        assertEquals("پاسخ مدیر", reply.get("reply_to_text").getAsString());
    }

    @Test
    public void votesTheQuestionUpAndDown() {
        int[] q = question("expert");
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        View h = header(a);
        // Trace: up from 0 gives 1, a second up keeps 1, down gives 0, down again gives -1, and a
        // third down keeps -1. Repeating a vote in the same direction therefore leaves the count
        // unchanged.
        int[] taps = {R.id.VoteUp, R.id.VoteUp, R.id.VoteDown, R.id.VoteDown, R.id.VoteDown};
        int[] expected = {1, 1, 0, -1, -1};
        for (int i = 0; i < taps.length; i++) {
            h.findViewById(taps[i]).performClick();
            // Checked before the server has answered, so the label changes as soon as the button
            // is tapped.
            assertEquals("" + expected[i], text(h, R.id.likesCount));
            final int likes = expected[i];
            await(() -> storedQuestion(q[0]).get("likes_count").getAsInt() == likes);
            // After the server holds the same value and its reply has been handled, the label must
            // still be unchanged.
            settle();
            assertEquals("" + expected[i], text(h, R.id.likesCount));
        }
    }

    @Test
    public void votesAnAnswerUpAndDown() {
        int[] q = question("expert", "admin", "پاسخ مدیر");
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        // The same sequence runs on an answer, which the server stores under likesCount rather
        // than the question's likes_count.
        int[] taps = {R.id.VoteUp, R.id.VoteUp, R.id.VoteDown, R.id.VoteDown};
        int[] expected = {1, 1, 0, -1};
        for (int i = 0; i < taps.length; i++) {
            row(a, 0).findViewById(taps[i]).performClick();
            final int likes = expected[i];
            await(() -> storedAnswers(q[0]).get(0).getAsJsonObject().get("likesCount").getAsInt() == likes);
            settle();
            // The row is looked up again after settle(), because row() scrolls the list and the
            // earlier view may have been rebound.
            assertEquals("" + likes, text(row(a, 0), R.id.likesCount));
        }
    }

    @Test
    public void choosesAndClearsTheBestAnswer() {
        int[] q = question("ali", "expert", "پاسخ متخصص", "admin", "پاسخ مدیر");
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        // Trace: tapping row 0 makes q[1] best, tapping row 1 moves it to q[2], and tapping row 1
        // again clears it to 0.
        int[] tapped = {0, 1, 1};
        int[] best = {q[1], q[2], 0};
        for (int i = 0; i < tapped.length; i++) {
            row(a, tapped[i]).findViewById(R.id.BestAnswer).performClick();
            final int id = best[i];
            await(() -> storedQuestion(q[0]).get("best_answer").getAsInt() == id);
            settle();
            for (int r = 0; r < 2; r++) {
                ImageView mark = (ImageView) row(a, r).findViewById(R.id.BestAnswerImage);
                // The drawable's resource id is read from its shadow, because an ImageView exposes
                // no resource id of its own.
                int shown = shadowOf(mark.getDrawable()).getCreatedFromResId();
                // Only the row whose answer id equals the current best gets the checked image.
                // Once best is 0, no row matches and both show the grey box.
                assertEquals(q[1 + r] == id ? R.drawable.btn_check_on : R.drawable.ic_checkbox_marked_grey600_24dp, shown);
            }
        }
    }

    @Test
    public void editsOwnAnswer() {
        // The answer belongs to the signed-in user, so its edit and delete panels are offered.
        int[] q = question("expert", "ali", "پاسخ قدیمی علی");
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        row(a, 0).findViewById(R.id.editPanel).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The edit dialog reuses the ReportContent field, prefilled with the current text.
        assertEquals("پاسخ قدیمی علی", ((EditText) d.findViewById(R.id.ReportContent)).getText().toString());
        send("پاسخ ویرایش شده علی");
        awaitToast("جواب با موفقیت ویرایش شد");
        assertEquals("پاسخ ویرایش شده علی", text(row(a, 0), R.id.description));
        assertEquals("پاسخ ویرایش شده علی", storedAnswers(q[0]).get(0).getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void deletesOwnAnswers() {
        // Two of the user's own answers; the loop deletes row 0 twice, leaving 1 and then 0.
        int[] q = question("expert", "ali", "پاسخ اول علی", "ali", "پاسخ دوم علی");
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        for (int left = 1; left >= 0; left--) {
            row(a, 0).findViewById(R.id.deletePanel).performClick();
            // A null text presses the dialog's confirm button without typing anything.
            send(null);
            awaitToast("جواب با موفقیت حذف شد");
            // Both deletions show the same toast, so it is cleared here; otherwise the next
            // awaitToast() would match the old toast at once.
            ShadowToast.reset();
            assertEquals(left, answers(a));
            assertEquals("" + left, text(header(a), R.id.answersCount));
            // Header count, list size and server count must all drop together.
            assertEquals(left, storedAnswers(q[0]).size());
        }
        // The empty-state view appears once the last answer is gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.NoAnswer).getVisibility());
    }

    @Test
    public void deletesOwnQuestion() {
        int[] q = question("ali");
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        header(a).findViewById(R.id.deletePanel).performClick();
        send(null);
        awaitToast("سوال با موفقیت حذف شد");
        // Deleting the question closes the screen, and the server then answers its id with error
        // "not_found".
        assertTrue(a.isFinishing());
        assertEquals("not_found", storedQuestion(q[0]).get("error").getAsString());
    }

    @Test
    public void reportsTheQuestionAndAnAnswer() {
        int[] q = question("expert", "admin", "پاسخ مدیر");
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        // The header's report panel and the first answer's report panel go through the same flow.
        for (View panel : new View[] {header(a).findViewById(R.id.reportPanel), row(a, 0).findViewById(R.id.reportPanel)}) {
            // Both reports show the same toast, so it is cleared before each one.
            ShadowToast.reset();
            panel.performClick();
            Dialog d = send("محتوای نامناسب دارد");
            awaitToast(REPORTED);
            // An accepted report closes its dialog.
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void opensProfilesCategoryAndTag() {
        // No one signs in; author names, categories and tags open their screens for a guest as
        // well.
        int[] q = question("expert", "admin", "پاسخ مدیر");
        JsonObject stored = storedQuestion(q[0]);
        QuestionActivity a = open(q[0]);
        header(a).findViewById(R.id.name).performClick();
        // opened() takes the next started intent off the activity, so each tap is checked against
        // a fresh intent.
        assertEquals(stored.getAsJsonObject("user").get("id").getAsInt(), opened(a, ProfileActivity.class).getIntExtra("ID", 0));
        row(a, 0).findViewById(R.id.name).performClick();
        assertEquals(storedAnswers(q[0]).get(0).getAsJsonObject().getAsJsonObject("user").get("id").getAsInt(),
                opened(a, ProfileActivity.class).getIntExtra("ID", 0));

        header(a).findViewById(R.id.category).performClick();
        Intent category = opened(a, ResultActivity.class);
        assertEquals("category", category.getStringExtra("Sort"));
        assertEquals(stored.getAsJsonObject("category").get("id").getAsInt(), category.getIntExtra("ID", 0));
        // Starting ResultActivity with the captured intent shows that the extras are enough to
        // list the category.
        assertTrue(shownTexts(start(ResultActivity.class, category)).contains("دسته برنامه نویسی"));

        // Child 1 of the tag panel must carry the id of tags[1], so the panel keeps the stored tag
        // order.
        View tag = ((ViewGroup) header(a).findViewById(R.id.tagsPanel)).getChildAt(1);
        tag.performClick();
        Intent tagged = opened(a, ResultActivity.class);
        assertEquals("tag", tagged.getStringExtra("Sort"));
        assertEquals(stored.getAsJsonArray("tags").get(1).getAsJsonObject().get("id").getAsInt(), tagged.getIntExtra("ID", 0));
        assertTrue(shownTexts(start(ResultActivity.class, tagged)).contains("برچسب اندروید"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void emptyAnswerTextIsNotSent() {
        // One existing answer by the signed-in user gives row 0 both a reply panel and an edit
        // panel.
        int[] q = question("expert", "ali", "پاسخ علی");
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        // New answer, reply and edit each open a dialog that shares the same text field and send
        // button.
        View[] buttons = {a.findViewById(R.id.answerFab), row(a, 0).findViewById(R.id.replyPanel),
                row(a, 0).findViewById(R.id.editPanel)};
        for (View button : buttons) {
            ShadowToast.reset();
            button.performClick();
            // Whitespace-only text is refused before sending: the toast appears at once, the
            // dialog stays open and its progress view stays hidden.
            Dialog d = send("   ");
            assertEquals("لطفا متن جواب را پر کنید", ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
            assertEquals(View.GONE, d.findViewById(R.id.Sending).getVisibility());
            // Dismissed by hand so the next button's dialog becomes the latest one send() finds.
            d.dismiss();
        }
        // Any request sent by mistake gets time to arrive before the server is checked for the
        // single, unchanged answer.
        settle();
        assertEquals(1, storedAnswers(q[0]).size());
        assertEquals("پاسخ علی", storedAnswers(q[0]).get(0).getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void reportTextMustHaveFiveTo512Chars() {
        int[] q = question("expert", "admin", "پاسخ مدیر");
        signIn("ali", "ali12345");
        QuestionActivity a = open(q[0]);
        String length = "متن توضیحات باید 5 تا 512 حرف داشته باشد";
        // Trace: "  " is blank; "  abcd  " has 8 characters but only 4 after trimming, so it is
        // refused as too short; 513 characters is one too many; exactly 512 is accepted.
        String[][] cases = {{"  ", "لطفا متن گزارش را پر کنید"}, {"  abcd  ", length},
                {repeat('x', 513), length}, {repeat('x', 512), REPORTED}};
        for (View panel : new View[] {header(a).findViewById(R.id.reportPanel), row(a, 0).findViewById(R.id.reportPanel)}) {
            for (String[] c : cases) {
                ShadowToast.reset();
                panel.performClick();
                Dialog d = send(c[0]);
                awaitToast(c[1]);
                // The dialog stays open on a refusal and closes once the report is accepted.
                assertEquals(!c[1].equals(REPORTED), d.isShowing());
                // Dismissed so the next click's dialog is the latest one send() finds.
                d.dismiss();
            }
        }
    }

    /** A second screen of the same question still shows the old votes; the server refuses its second vote. */
    @Test
    public void refusedVotesAreRolledBack() {
        int[] q = question("expert", "admin", "پاسخ مدیر");
        signIn("ali", "ali12345");
        QuestionActivity first = open(q[0]);
        // Both screens load before any vote, so the second one still shows zero likes.
        QuestionActivity stale = open(q[0]);
        header(first).findViewById(R.id.VoteUp).performClick();
        row(first, 0).findViewById(R.id.VoteUp).performClick();
        // Both votes from the first screen must be stored before the stale screen votes again.
        await(() -> storedQuestion(q[0]).get("likes_count").getAsInt() == 1
                && storedAnswers(q[0]).get(0).getAsJsonObject().get("likesCount").getAsInt() == 1);

        View answer = row(stale, 0);
        header(stale).findViewById(R.id.VoteUp).performClick();
        answer.findViewById(R.id.VoteUp).performClick();
        // The stale screen first shows its own vote optimistically.
        assertEquals("1", text(header(stale), R.id.likesCount));
        // Once the server refuses the repeat votes, both labels fall back to 0, and the stored
        // count stays at 1.
        await(() -> text(header(stale), R.id.likesCount).equals("0") && text(row(stale, 0), R.id.likesCount).equals("0"));
        assertEquals(1, storedQuestion(q[0]).get("likes_count").getAsInt());
    }

    @Test
    public void guestOnlyReads() {
        // The answer by the signed-in user is row 1. Even the row that would be the user's own
        // answer shows no controls to a guest.
        int[] q = question("expert", "admin", "پاسخ مدیر", "ali", "پاسخ علی");
        QuestionActivity a = open(q[0]);
        assertEquals(2, answers(a));
        assertTrue(shownTexts(header(a)).contains(title(q[0])));
        assertEquals(View.GONE, a.findViewById(R.id.answerFab).getVisibility());
        for (int id : new int[] {R.id.VotingPanel, R.id.reportPanel, R.id.deletePanel}) {
            assertEquals(View.GONE, header(a).findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.VotingPanel, R.id.ControlPanel, R.id.BestAnswer}) {
            assertEquals(View.GONE, row(a, 1).findViewById(id).getVisibility());
        }
        assertTrue(shownTexts(row(a, 1)).contains("پاسخ علی"));
    }

    /**
     * The only answer is deleted between the question's reply and the answers' request, so the first
     * page comes empty. (The server, held while the screen starts, serves the question afterwards.)
     */
    @Test
    public void emptyFirstAnswerPageStillShowsTheQuestion() throws Exception {
        int[] q = question("admin", "expert", "پاسخ حذف شدنی");
        // The intent is built here rather than through open(), because open() waits for the
        // adapter, which cannot happen while the server is held.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class).putExtra("ID", q[0]);
        QuestionActivity a;
        synchronized (server) {
            a = start(QuestionActivity.class, intent);
        }
        long end = System.currentTimeMillis() + 15000;
        // The main looper stays idle until the question's reply has been posted to it; the
        // 15-second limit fails the test if no reply comes.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no reply", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // The answer is deleted before the looper runs that reply, so the answers request the app
        // sends next finds an empty page.
        call("DELETE", RES + "answer/" + q[1], token("expert"));
        await(() -> a.findViewById(R.id.NoAnswer).getVisibility() == View.VISIBLE);
        settle();
        assertTrue(shownTexts(a).contains(title(q[0])));
    }

    @Test
    public void answersPagingStopsAtTheLastAnswer() {
        // Eleven (user, text) pairs fill 22 slots, passed to question() as its varargs.
        String[] eleven = new String[22];
        for (int i = 0; i < 11; i++) {
            eleven[2 * i] = "expert";
            eleven[2 * i + 1] = "پاسخ شماره " + (i + 1);
        }
        int[] q = question("admin", eleven);
        QuestionActivity a = open(q[0]);
        // The first page holds 10 answers, and the footer stays visible while more may follow.
        assertEquals(10, answers(a));
        assertEquals(View.VISIBLE, footer(a).getVisibility());
        // Scrolling to the tenth loaded row asks for the next page; it brings the single remaining
        // answer, after which the footer hides.
        row(a, 9);
        await(() -> answers(a) == 11);
        assertEquals(View.GONE, footer(a).getVisibility());
        assertTrue(shownTexts(row(a, 10)).contains("پاسخ شماره 11"));
        // Further scrolls to the last row must not load anything more or add duplicate rows.
        for (int i = 0; i < 3; i++) {
            row(a, 10);
            settle();
        }
        assertEquals(11, answers(a));
    }

    @Test
    public void datesAreJalaliAsTheAnswersShowThem() {
        int[] q = question("ali", "expert", "پاسخ همان روز");
        QuestionActivity a = open(q[0]);
        // The datetime text has the form "date - time"; the date part must be a Jalali year
        // starting with 14.
        String date = text(header(a), R.id.datetime).split(" - ")[0];
        assertTrue(date, date.matches("14\\d\\d/\\d\\d/\\d\\d"));
        // The answer was posted the same day, so its row shows the same date.
        assertTrue(text(row(a, 0), R.id.datetime).contains(date));
        // List rows either side of the new years 1404 (a leap year's Esfand 30) and 1405.
        String[][] cases = {{"2025-03-20 12:30:00", "1403/12/30 - 12:30"}, {"2025-03-21 08:00:00", "1404/01/01 - 08:00"},
                {"2026-03-20 23:59:59", "1404/12/29 - 23:59"}, {"2026-03-21 00:00:00.000000", "1405/01/01 - 00:00"}};
        ListView list = new ListView(a);
        for (String[] c : cases) {
            // A minimal Question is built from JSON with empty user and category and no tags, and
            // rendered by QuestionAdapter without the server. The last case's microsecond fraction
            // must parse too, and the output keeps hours and minutes only.
            Question row = new Gson().fromJson("{\"user\":{},\"category\":{},\"tags\":[],\"created_at\":\"" + c[0] + "\"}", Question.class);
            View shown = new QuestionAdapter(a, new ArrayList<>(Collections.singletonList(row))).getView(0, null, list);
            assertEquals(c[1], text(shown, R.id.datetime));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static QuestionActivity open(int id) {
        // The screen reads the question's id from the "ID" extra, as the lists pass it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class).putExtra("ID", id);
        QuestionActivity a = start(QuestionActivity.class, intent);
        ListView list = (ListView) a.findViewById(R.id.AnswerList);
        // The list gets its adapter only after the question has loaded, so tests can use header()
        // and row() once this returns.
        await(() -> list.getAdapter() != null);
        return a;
    }

    private static int answers(QuestionActivity a) {
        // The list's adapter wraps the answers with a header and a footer; the wrapped adapter's
        // count is the number of answers only.
        return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.AnswerList)).getAdapter()).getWrappedAdapter().getCount();
    }

    private static View header(QuestionActivity a) {
        ListView list = (ListView) a.findViewById(R.id.AnswerList);
        // Position 0 is the question header.
        return list.getAdapter().getView(0, null, list);
    }

    private static View footer(QuestionActivity a) {
        ListView list = (ListView) a.findViewById(R.id.AnswerList);
        // The last position is the paging footer.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Scrolls the answer at this index to the top of the list, the way a person does, and returns its row. */
    private static View row(QuestionActivity a, int index) {
        ListView list = (ListView) a.findViewById(R.id.AnswerList);
        // Position 0 is the header, so answer i sits at list position i + 1.
        list.setSelection(index + 1);
        // Running the looper for 100 ms lets the list lay out after the selection change and fires
        // any paging the scroll triggers.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Children are indexed from the first visible position, so the position is made relative
        // to it.
        return list.getChildAt(index + 1 - list.getFirstVisiblePosition());
    }

    /** Types into the latest dialog (unless text is null) and presses its send button. */
    private static Dialog send(String text) {
        // Works on whichever dialog opened last, so each caller opens its dialog just before
        // calling.
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) d.findViewById(R.id.ReportContent)).setText(text);
        }
        d.findViewById(R.id.sendReport).performClick();
        return d;
    }

    private static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets replies already on their way arrive. */
    private static void settle() {
        // Runs the main looper again and again for 300 ms, so callbacks posted by network threads
        // during that window are handled.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent opened(QuestionActivity a, Class<?> type) {
        // getNextStartedActivity() removes the intent it returns, so each call checks a different
        // start.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String repeat(char c, int n) {
        // A char array of n NUL characters, each replaced by c.
        return new String(new char[n]).replace('\0', c);
    }

    // ------------------------------------------------------------------ the server, called directly

    private static String call(String method, String path, String token, String... form) {
        // form holds name/value pairs; only the values are URL-encoded. Any failure, including a
        // bad connection, becomes an AssertionError that fails the test.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("doqa.api") + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (form.length > 0) {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < form.length; i += 2) {
                    body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                }
                c.setDoOutput(true);
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Status 400 and above is read from the error stream, so error bodies such as
            // "not_found" are returned rather than thrown.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JsonElement json(String method, String path, String token, String... form) {
        return new JsonParser().parse(call(method, path, token, form));
    }

    private static String token(String user) {
        // Test accounts follow one password rule: "ali12345" for ali and the user name plus "123"
        // for the others.
        String password = user.equals("ali") ? "ali12345" : user + "123";
        return json("POST", "api/auth/login", null, "username", user, "password", password).getAsJsonObject().get("token").getAsString();
    }

    /**
     * Makes a question of owner in برنامه نویسی with the tags جاوا and اندروید, then the answers given
     * as (user, text) pairs. Returns the question's id, then the answers' ids.
     */
    private static int[] question(String owner, String... answers) {
        // The category is looked up by title; if none matches, the id stays 0, and if several
        // match, the last one wins.
        int category = 0;
        for (JsonElement c : json("GET", RES + "category", null).getAsJsonArray()) {
            if (c.getAsJsonObject().get("title").getAsString().equals("برنامه نویسی")) {
                category = c.getAsJsonObject().get("id").getAsInt();
            }
        }
        // answers must come in (user, text) pairs; an odd count makes answers[i + 1] run past the
        // end.
        int[] ids = new int[1 + answers.length / 2];
        // System.nanoTime() in the title keeps each test's question distinct from earlier ones on
        // the same server.
        ids[0] = json("POST", RES + "question", token(owner), "question_title", "سوال آزمایشی " + System.nanoTime(),
                "question_category", "" + category, "question_description", "توضیح سوال",
                "tags_str", "[\"جاوا\",\"اندروید\"]").getAsJsonObject().get("question_id").getAsInt();
        for (int i = 0; i < answers.length; i += 2) {
            // Each answer is posted with its author's own token, as a top-level answer (reply_to
            // 0).
            ids[1 + i / 2] = json("POST", RES + "answer", token(answers[i]), "question_id", "" + ids[0],
                    "description", answers[i + 1], "reply_to", "0").getAsJsonObject().get("answer_id").getAsInt();
        }
        return ids;
    }

    private static JsonObject storedQuestion(int id) {
        return json("GET", RES + "question/" + id, null).getAsJsonObject();
    }

    private static String title(int id) {
        return storedQuestion(id).get("title").getAsString();
    }

    private static JsonArray storedAnswers(int questionId) {
        // Only page 1 is read, so this sees at most one page of answers.
        return json("GET", RES + "answer?question_id=" + questionId + "&page=1", null).getAsJsonObject().getAsJsonArray("tableContent");
    }
}
