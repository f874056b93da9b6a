/*
 * Drives the ask-a-question form as a signed-in user, opening it from the home screen's button and
 * waiting until its startup loads have shown the main panel. The first test fills every part of
 * the form and checks that the posted question's screen shows its title, category, tags and image.
 * The second test checks the title-length rules, the confirm dialog and removing tag chips. The
 * third makes the server fail the category request and expects an error toast, a closed form, and
 * a single request for both kinds of failed reply.
 */
package ir.obrelin.doqa;

import static ir.obrelin.doqa.ProfileTest.pickImage;
import static ir.obrelin.doqa.ProfileTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

import ir.obrelin.doqa.Modal.Category;
import ir.obrelin.doqa.Modal.Tag;

/**
 * Asking a question from the home screen's button: the form that appears after its loaders,
 * related questions while the title is typed, category, tags and image, the success panel that
 * opens the question; then the form's checks.
 */
public class AskQuestionTest extends AppTest {

    @Test
    public void askQuestionWithCategoryTagsAndImage() throws IOException {
        final AskQuestionActivity ask = openForm();
        // The nanoTime suffix makes the title unique, so the question screen's check finds this
        // question and not one posted earlier on the same server.
        String title = "مشتق سینوس به توان سه چه می شود " + System.nanoTime() % 100000;
        type(ask, R.id.title, title);
        final ViewGroup related = (ViewGroup) ask.findViewById(R.id.relatedQuestions);
        // Related questions appear only after the server answers the typed title; the expected
        // entry is one of the server's own questions.
        await(() -> related.getVisibility() == View.VISIBLE);
        assertTrue(shownTexts(related).contains("مشتق تابع سینوس x به توان دو چه می شود؟"));
        assertTrue(related.getChildCount() <= 5);
        related.getChildAt(0).performClick();
        // getNextStartedActivity also removes this intent, so the later next(ask, ...) sees only
        // the screen opened by the success panel.
        assertEquals(QuestionActivity.class.getName(), shadowOf(ask).getNextStartedActivity().getComponent().getClassName());

        type(ask, R.id.description, "با قاعده زنجیره ای");
        Spinner categories = (Spinner) ask.findViewById(R.id.categorySpinner);
        // Picks the category by its title, because the spinner's order comes from the server's
        // list.
        for (int i = 0; i < categories.getCount(); i++) {
            if (((Category) categories.getItemAtPosition(i)).getTitle().equals("ریاضی")) categories.setSelection(i);
        }
        final AutoCompleteTextView tag = (AutoCompleteTextView) ask.findViewById(R.id.tag);
        tag.setText("مش");
        // A partial word asks the server for tag suggestions; the wait holds until exactly one
        // suggestion is in the adapter.
        await(() -> tag.getAdapter().getCount() == 1);
        assertEquals("مشتق", ((Tag) tag.getAdapter().getItem(0)).getTitle());
        // Calls the listener directly, as picking row 0 would; the null views mean the listener
        // must work from the position alone.
        tag.getOnItemClickListener().onItemClick(null, null, 0, 0);
        addTag(ask, "مثلثات");
        pickImage(ask, withText(ask.findViewById(R.id.MainPanel), "افزودن تصویر"));
        assertTrue(((ImageView) ask.findViewById(R.id.ImageView)).getDrawable() != null);

        withText(ask.findViewById(R.id.MainPanel), "ثبت سوال").performClick();
        // The confirm dialog's send button uses the sendReport id.
        ShadowDialog.getLatestDialog().findViewById(R.id.sendReport).performClick();
        final View success = ask.findViewById(R.id.SuccessButton);
        await(() -> success.getVisibility() == View.VISIBLE);
        success.performClick();
        final QuestionActivity question = next(ask, QuestionActivity.class);
        await(() -> shownTexts(question).contains(title));
        // The question screen must show the chosen category's label and both tags, one picked from
        // suggestions and one typed.
        assertTrue(shownTexts(question).toString(), shownTexts(question).containsAll(Arrays.asList("دسته ریاضی", "مشتق", "مثلثات")));
        assertEquals(View.VISIBLE, question.findViewById(R.id.imageHolder).getVisibility());
    }

    @Test
    public void askFormChecksTitleLengthAndEditsTags() {
        AskQuestionActivity ask = openForm();
        // With no choice made, the form starts on this default category.
        assertEquals("عمومی", ((Category) ((Spinner) ask.findViewById(R.id.categorySpinner)).getSelectedItem()).getTitle());
        View send = withText(ask.findViewById(R.id.MainPanel), "ثبت سوال");
        // The expected toast means the title is trimmed before counting: of 17 characters only 9
        // remain, one short of the minimum.
        type(ask, R.id.title, "   کوتاه است    ");
        send.performClick();
        assertEquals("صورت سوال باید حداقل 10 کارکتر باشد", ShadowToast.getTextOfLatestToast());
        // 121 characters is one over the maximum of 120.
        type(ask, R.id.title, "س".repeat(121));
        send.performClick();
        assertEquals("صورت سوال باید حداکثر 120 کارکتر باشد", ShadowToast.getTextOfLatestToast());
        // Neither rejected title opens the confirm dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // Exactly 10 characters, the minimum, so the check passes and the confirm dialog opens.
        type(ask, R.id.title, "کوتاه است؟");
        send.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.cancel).performClick();
        assertFalse(confirm.isShowing());

        ViewGroup tags = (ViewGroup) ask.findViewById(R.id.tagsPanel);
        addTag(ask, "جاوا");
        addTag(ask, "اندروید");
        // Tapping a chip removes it, so the second tag moves to index 0; removing that one too
        // leaves the panel empty and hidden.
        tags.getChildAt(0).performClick();
        assertEquals("اندروید", ((TextView) tags.getChildAt(0).findViewById(R.id.TagText)).getText().toString());
        tags.getChildAt(0).performClick();
        assertEquals(View.GONE, tags.getVisibility());
    }

    @Test
    public void failedStartupRequestIsToldAndClosesTheForm() {
        MainActivity main = signIn("ali", "ali12345");
        // The server fails only this path, so sign-in and the other startup requests still
        // succeed.
        server.downPath = "/api/porsa/resource/category";
        // The first pass sends a reply that is not JSON and the second a readable JSON error; both
        // must lead to the same toast.
        for (boolean readable : new boolean[] {false, true}) {
            server.downJson = readable;
            server.downHits.set(0);
            main.findViewById(R.id.askFab).performClick();
            final AskQuestionActivity ask = next(main, AskQuestionActivity.class);
            await(ask::isFinishing);
            assertEquals("خطا در برقراری ارتباط !!!", ShadowToast.getTextOfLatestToast());
            // Exactly one hit means the failed request is reported at once and not retried.
            assertEquals(1, server.downHits.get());
        }
    }

    private static AskQuestionActivity openForm() {
        MainActivity main = signIn("ali", "ali12345");
        main.findViewById(R.id.askFab).performClick();
        final AskQuestionActivity ask = next(main, AskQuestionActivity.class);
        // MainPanel shows only after the form's startup requests have answered.
        await(() -> ask.findViewById(R.id.MainPanel).getVisibility() == View.VISIBLE);
        return ask;
    }

    /** Types a tag and presses Enter, which makes it a chip. */
    private static void addTag(AskQuestionActivity ask, String tag) {
        AutoCompleteTextView input = (AutoCompleteTextView) ask.findViewById(R.id.tag);
        input.setText(tag);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The empty field shows that Enter took the text as a chip.
        assertEquals("", input.getText().toString());
    }
}
