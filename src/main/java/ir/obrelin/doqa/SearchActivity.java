/*
 * Runs a keyword search for questions and lists the hits as tappable rows. Search trims the text,
 * drops blank input and hides the keyboard, then search sends the request with the session token.
 * While the request is in flight the search holder is disabled and the progress bar is shown. On
 * success the old rows are cleared and one row is added per hit, or the empty notice is shown. On
 * failure an expired token is refreshed and the search retried; otherwise the controls are
 * restored and a toast is shown.
 */
package ir.obrelin.doqa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.RelatedQuestion;
import ir.obrelin.doqa.Utility.SessionHelper;
import ir.obrelin.doqa.Utility.StringUtils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Question search from the drawer: the keyword is sent to SearchQuestion and each result becomes a
 * related_question_item row that opens QuestionActivity.
 */
public class SearchActivity extends BaseActivity {

    private Context context;
    private LinearLayout resultsPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        context = this;
        navigationType = 4;
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/BYekan.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        resultsPanel = (LinearLayout) findViewById(R.id.SearchResults);
        ((TextView) findViewById(R.id.NavigationTitle)).setText("جستجو");
        setupToolbar();
    }

    public void Search(View view) {
        String keywords = ((EditText) findViewById(R.id.SearchKeyword)).getText().toString().trim();
        // Blank or whitespace-only input returns here, so no request is sent and the previous
        // results stay on screen.
        if (keywords.isEmpty()) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.SearchKeyword).getWindowToken(), 0);
        search(keywords);
    }

    private void search(final String keywords) {
        // The search holder stays disabled from here until success or a final failure; during a
        // token retry it stays disabled across the delay.
        findViewById(R.id.searchholder).setEnabled(false);
        findViewById(R.id.searchprogressbar).setVisibility(View.VISIBLE);
        findViewById(R.id.NothingFound).setVisibility(View.GONE);
        // Uses the stored session token when no user is signed in, otherwise the user's own token;
        // either way it is sent as a Bearer header.
        String token = currentUser == null ? SessionHelper.getToken() : currentUser.getToken();
        ApiClient.getServices().SearchQuestion("Bearer " + token, keywords, new Callback<List<RelatedQuestion>>() {
            @Override
            public void success(List<RelatedQuestion> questions, Response response) {
                findViewById(R.id.searchholder).setEnabled(true);
                findViewById(R.id.searchprogressbar).setVisibility(View.GONE);
                // Old rows are removed first, so each search shows only its own hits instead of
                // adding them to the previous ones.
                resultsPanel.removeAllViews();
                // A null list and an empty list are treated alike and show the nothing-found
                // notice.
                if (questions != null && questions.size() > 0) {
                    for (RelatedQuestion question : questions) {
                        View view = getLayoutInflater().inflate(R.layout.related_question_item, null);
                        ((TextView) view.findViewById(R.id.item_title)).setText(question.getTitle());
                        // The id is boxed into the tag as an Integer and unboxed by
                        // openQuestionListener with an int cast.
                        view.setTag(question.getId());
                        view.setOnClickListener(openQuestionListener);
                        resultsPanel.addView(view);
                    }
                }
                else {
                    findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // A body that can't be read as Error throws here, and the empty catch below
                    // passes that case on to the generic toast.
                    Error err = (Error) error.getBodyAs(Error.class);
                    if (err != null && !StringUtils.isEmpty(err.getError())
                            && err.getError().trim().equals("token_expired")) {
                        // The search is sent again 2000 ms after the refresh starts, as the list
                        // screens do.
                        refreshToken();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                search(keywords);
                            }
                        }, 2000);
                        return;
                    }
                }
                catch (Exception e) {
                }
                // Any other failure re-enables the controls and shows a toast, leaving the
                // previous rows in place.
                findViewById(R.id.searchholder).setEnabled(true);
                findViewById(R.id.searchprogressbar).setVisibility(View.GONE);
                Toast.makeText(context, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * One listener serves every result row and finds the question to open from the row's tag, so
     * each row must carry an Integer tag.
     */
    private View.OnClickListener openQuestionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int questionId = (int) v.getTag();
            Intent intent = new Intent(context, QuestionActivity.class);
            intent.putExtra("ID", questionId);
            startActivity(intent);
        }
    };
}
