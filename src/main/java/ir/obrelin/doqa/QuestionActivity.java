/*
 * Shows one question with its answers and lets a signed-in user vote, answer, reply, edit, delete
 * and report. onCreate reads the question id from the launching Intent, sets up the list, footer
 * and listeners, then calls loadHelp and loadQuestion. A successful question load stores the
 * question and, when it reports answers, starts loadAnswers, which fetches pages, advances page
 * and uses loadingMore to hold off the scroll trigger. The question, answer and help loads retry 2
 * seconds later on the shared handler after a token_expired error, and the question and answer
 * loads also retry on an empty token; onDestroy clears that handler. Votes and the best-answer
 * toggle change local state first and undo it when the server reply is empty or the call fails.
 */
package ir.obrelin.doqa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Adapter.AnswerAdapter;
import ir.obrelin.doqa.Modal.AddResult;
import ir.obrelin.doqa.Modal.Answer;
import ir.obrelin.doqa.Modal.Answers;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.Question;
import ir.obrelin.doqa.Modal.Tag;
import ir.obrelin.doqa.Utility.SessionHelper;
import ir.obrelin.doqa.Utility.StringUtils;
import ir.obrelin.doqa.Utility.TouchImageView;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Builds on BaseActivity for currentUser, refreshToken(), clearNotification(), setupToolbar() and
 * navigationType. A null currentUser marks a guest: the vote, answer, reply, edit, delete, report
 * and best-answer handlers return without doing anything for guests, while the profile, category,
 * scroll and image handlers work for everyone. The public methods that take a View have the
 * signature Android uses for click handlers, and most read their target from that view's tag.
 */
public class QuestionActivity extends BaseActivity {


    /**
     * Holds questionView as its header row and footerView as its footer row, so the positions and
     * item counts its scroll listener receives include those two rows as well as the answers.
     */
    private ListView answerList;
    /**
     * Stays null until the first answer page, or an empty result, is bound. bindAnswers, the
     * answer-load failure path and the no-answer branch of bindQuestion test it for null to tell
     * whether a list is already on screen.
     */
    private AnswerAdapter adapter;
    private Context context;
    /**
     * Read once from the "ID" Intent extra and sent with the question and answers requests; the
     * action handlers use question.getId() from the loaded question instead.
     */
    private int questionId;
    /**
     * Stops the scroll listener from starting another page request. It is set true when a load
     * begins and stays true after the last page, after an empty page and after a failure. Only a
     * page that leaves more answers to fetch sets it back to false.
     */
    private boolean loadingMore = false;
    /**
     * One-based number of the next page to request. It advances only after a non-empty page that
     * still leaves answers unloaded, so a failed request is retried with the same page number.
     */
    private int page;
    /**
     * Full-screen state that holds a LoadingMore spinner and a NoInternet retry view. It is hidden
     * once content is bound, and shown again with NoInternet when loading fails before any answer
     * list exists.
     */
    private LinearLayout loadingLayout;
    private LinearLayout answerHolder;
    /**
     * Header row built from the question layout. bindQuestion fills it, and its report, voting and
     * delete panels are shown or hidden according to login state and ownership.
     */
    private View questionView;
    /**
     * Footer row with its own LoadingMore and NoInternet children. It shows progress while a page
     * loads and offers a retry after a page fails.
     */
    private View footerView;
    /**
     * First visible position from the previous scroll callback. It is compared with the new value
     * to tell the scroll direction for the floating answer button.
     */
    private int lastFirstVisibleItem;
    /**
     * Null until the first successful GetQuestion. The scroll listener waits for it, and
     * loadAnswers, the vote, profile, category, delete, report and best-answer handlers all
     * dereference it.
     */
    private Question question;
    private FloatingActionButton answerFab;
    /**
     * Help text returned by GetHelps and shown in the new-answer and reply dialogs when their text
     * field gains focus. While it is empty, the focus listeners leave the help view as the layout
     * set it.
     */
    private String helpText;
    /** Posts the delayed retries; what it still holds is dropped when the screen is destroyed. */
    private Handler handler = new Handler();

    /**
     * Shared by every tag chip that bindQuestion adds. It opens ResultActivity with Sort set to
     * "tag", which matches the extras Category sends with "category".
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Each chip's view tag must hold the tag id as an Integer, as bindQuestion stores it.
            // A chip without that tag would fail on the cast.
            int tagId = (Integer) v.getTag();
            // The name comes from the chip's own TagText child rather than from the Tag object, so
            // the title matches what the user tapped.
            String tagName = ((TextView) v.findViewById(R.id.TagText)).getText().toString();
            Intent i = new Intent(context, ResultActivity.class);
            i.putExtra("ID", tagId);
            i.putExtra("Sort", "tag");
            // The title is a fixed Persian label followed by the tag name.
            i.putExtra("Title", "برچسب " + tagName);
            startActivity(i);


        }
    };

    /**
     * Adds the header and footer before anything else, because the listeners and visibility
     * changes that follow look up children inside questionView and footerView. It then registers
     * the retry, scroll and button listeners, sets the login-dependent panels and calls
     * setupToolbar. loadHelp and loadQuestion run last, once every view they touch is ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        answerList = (ListView) findViewById(R.id.AnswerList);
        loadingLayout = (LinearLayout) findViewById(R.id.Loading);
        answerHolder = (LinearLayout) findViewById(R.id.AnswerHolder);
        // Both rows are inflated without a parent view; the ListView supplies their row layout
        // params when they are added below.
        footerView = getLayoutInflater().inflate(R.layout.loading, null);
        questionView = getLayoutInflater().inflate(R.layout.question,null);
        // Header and footer are added before any adapter is set. The adapter is assigned later in
        // the load callbacks, and older ListView versions accept a header only before setAdapter.
        answerList.addHeaderView(questionView);
        answerList.addFooterView(footerView);
        answerFab = (FloatingActionButton) findViewById(R.id.answerFab);
        context = this;
        // Inherited field, set here before setupToolbar() runs near the end of this method.
        navigationType = -1;

        // A fresh screen starts at page 1 with no question and scroll position 0, so the scroll
        // listener cannot trigger a load yet.
        page = 1;
        question = null;
        lastFirstVisibleItem = 0;
        // The launching Intent must carry an Integer under "ID". Missing extras or a missing key
        // make this line throw, and a value of another type fails the cast.
        questionId = (Integer) getIntent().getExtras().get("ID");

        // When the screen is opened with a "Time" extra, its String value goes to
        // clearNotification before anything loads.
        if (getIntent().getExtras().containsKey("Time")) {
            clearNotification((String) getIntent().getExtras().get("Time"));

        }
        // The Calligraphy setup after this line replaces the library's global default
        // configuration, with BYekan from the assets folder and the fontPath attribute.
        answerList.setSmoothScrollbarEnabled(true);
        //for font

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/BYekan.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        //loading first question and answers
        loadingLayout.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the retry view for the spinner and reruns the whole question load. That
                // load also restarts the answers when the question reports any.
                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadQuestion();
            }
        });
        // This footer retry only re-requests answers, keeping the header and the answers already
        // listed.
        footerView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the same page, because a failure never advances page. loadingMore is
                // still true from the failed attempt, so the scroll listener stays quiet while
                // this retry runs.
                footerView.setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadAnswers();

            }
        });
        // Drives two things: the floating button's direction-based hiding and the paging trigger
        // when the footer comes into view.
        answerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A larger first position means the list moved toward later rows, so the button
                // hides; a smaller one shows it again. Equal positions, such as small scrolls
                // within one row, leave it as it is.
                if (firstVisibleItem > lastFirstVisibleItem) {
                    answerFab.hide(true);
                } else if (firstVisibleItem < lastFirstVisibleItem) {
                    answerFab.show(true);
                }
                lastFirstVisibleItem = firstVisibleItem;


                // Fires when the last row, the footer, is on screen. For example, with 12 rows in
                // total and rows 4 to 11 visible, 4 + 8 equals 12. The loadingMore check stops
                // repeat calls while a page is in flight, and the question check keeps loadAnswers
                // from running before bindQuestion has stored a question.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && question != null) {

                    // The spinner replaces any earlier NoInternet view in the footer before the
                    // request starts.
                    footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                    footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                    loadingMore = true;
                    loadAnswers();
                }
            }
        });
        // The button only opens the dialog; showAnswerDialog does its own login check as well.
        answerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnswerDialog();

            }
        });
        // Guests get no answer button and no report or voting panel. bindQuestion applies the
        // report-panel rule again and adds the owner-only delete panel.
        if (currentUser != null) {
            answerFab.setVisibility(View.VISIBLE);
            questionView.findViewById(R.id.reportPanel).setVisibility(View.VISIBLE);
            questionView.findViewById(R.id.VotingPanel).setVisibility(View.VISIBLE);
        } else {
            answerFab.setVisibility(View.GONE);
            questionView.findViewById(R.id.reportPanel).setVisibility(View.GONE);
            questionView.findViewById(R.id.VotingPanel).setVisibility(View.GONE);
        }
        setupToolbar();
        // loadHelp only fills helpText, for signed-in users; loadQuestion drives everything else
        // shown on this screen.
        loadHelp();
        loadQuestion();
    }

    /**
     * Requests the question and, on success, fills the header and hands off to the answer load. It
     * can run again from the full-screen NoInternet view, from a delayed retry, or from itself, so
     * binding has to cope with a header that was already filled once.
     */
    private void loadQuestion() {
        String token = "";
        // Guests send SessionHelper's session token; a signed-in user always sends their own
        // token.
        if (currentUser == null) {
            token = SessionHelper.getToken();
        } else {
            token = currentUser.getToken();
        }

        // The token can be empty, for example before a guest token exists, so the load is retried
        // every 2 seconds until one is available or the screen is destroyed.
        if (StringUtils.isEmpty(token)) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadQuestion();
                }
            }, 2000);
        } else {
            // The token is sent as a "Bearer" Authorization value. Retrofit delivers success or
            // failure through the callback.
            ApiClient.getServices().GetQuestion("Bearer " + token, questionId, new Callback<Question>() {

                @Override
                public void success(Question question_result, Response response) {

                    bindQuestion(question_result, response);
                }

                // Fills every header field from the reply, stores the question, and then decides
                // whether answers need loading. The parameter shadows the field, which is why the
                // field is read and written through QuestionActivity.this.
                public void bindQuestion(Question question, Response response) {
                    ((TextView) questionView.findViewById(R.id.title)).setText(question.getTitle());
                    CircleImageView profileImage = (CircleImageView) questionView.findViewById(R.id.avatar);
                    // Picasso shows the loading drawable until the avatar arrives, then puts it
                    // into the round image view.
                    Picasso.with(context)
                            .load(question.getUser().getAvatar())
                            .placeholder(R.drawable.loading)
                            .into(profileImage);
                    ((TextView) questionView.findViewById(R.id.name)).setText(question.getUser().getName());
                    ((TextView) questionView.findViewById(R.id.category)).setText("دسته " + question.getCategory().getTitle());
                    // Expects the date text to contain a space followed by a time with at least
                    // one colon. A time part of 14:30:12 becomes 14:30 by cutting at the last
                    // colon. With no space, the index 1 lookup throws; with no colon, substring
                    // throws.
                    String time = question.getTime().getDate().split(" ")[1];
                    time = time.substring(0, time.lastIndexOf(":"));
                    ((TextView) questionView.findViewById(R.id.datetime)).setText(StringUtils.formatDate(question.getTime().getDate()) + " - " + time);
                    // The BestAnswer badge follows the question's answered flag each time the
                    // header is bound.
                    if (question.isAnswered()) {
                        questionView.findViewById(R.id.BestAnswer).setVisibility(View.VISIBLE);
                    } else {
                        questionView.findViewById(R.id.BestAnswer).setVisibility(View.GONE);
                    }
                    // An empty description clears the text as well as hiding its holder, so a
                    // second bind cannot leave older text behind.
                    if (StringUtils.isEmpty(question.getDescription())) {
                        ((TextView) questionView.findViewById(R.id.description)).setText("");
                        questionView.findViewById(R.id.descriptionHolder).setVisibility(View.GONE);
                    } else {
                        ((TextView) questionView.findViewById(R.id.description)).setText(question.getDescription());
                        questionView.findViewById(R.id.descriptionHolder).setVisibility(View.VISIBLE);
                    }
                    ((TextView) questionView.findViewById(R.id.likesCount)).setText("" + question.getLikes_count());
                    ((TextView) questionView.findViewById(R.id.viewsCount)).setText("" + question.getViews_count());
                    ((TextView) questionView.findViewById(R.id.answersCount)).setText("" + question.getAnswers_count());
                    // liked is 1 for the user's up vote and -1 for a down vote; any other value is
                    // drawn as no vote. updateVoteViews uses the same mapping when a vote changes
                    // locally.
                    if (question.getLiked() == 1) {
                        ((ImageView) questionView.findViewById(R.id.VoteUp)).setImageResource(R.drawable.ic_plus_circle_outline_green600_24dp);
                        ((ImageView) questionView.findViewById(R.id.VoteDown)).setImageResource(R.drawable.ic_minus_circle_outline_grey600_24dp);
                    } else if (question.getLiked() == -1) {
                        ((ImageView) questionView.findViewById(R.id.VoteUp)).setImageResource(R.drawable.ic_plus_circle_outline_grey600_24dp);
                        ((ImageView) questionView.findViewById(R.id.VoteDown)).setImageResource(R.drawable.ic_minus_circle_outline_red600_24dp);
                    } else {
                        ((ImageView) questionView.findViewById(R.id.VoteUp)).setImageResource(R.drawable.ic_plus_circle_outline_grey600_24dp);
                        ((ImageView) questionView.findViewById(R.id.VoteDown)).setImageResource(R.drawable.ic_minus_circle_outline_grey600_24dp);
                    }
                    // With no image the holder is hidden. Otherwise Picasso loads the image with
                    // the loading placeholder, and FullScreenImage later loads the same address
                    // for the preview.
                    if (StringUtils.isEmpty(question.getImage())) {
                        questionView.findViewById(R.id.imageHolder).setVisibility(View.GONE);
                    } else {
                        questionView.findViewById(R.id.imageHolder).setVisibility(View.VISIBLE);
                        ImageView questionImage = (ImageView) questionView.findViewById(R.id.image);
                        Picasso.with(context)
                                .load(question.getImage())
                                .placeholder(R.drawable.loading)
                                .into(questionImage);

                    }
                    FlowLayout tagsPanel = ((FlowLayout) questionView.findViewById(R.id.tagsPanel));
                    // A question with no tags hides the panel instead of showing an empty strip.
                    if (question.getTags().size() > 0) {


                        // Chips are added only to an empty panel. A second bind, for example when
                        // the NoInternet view reruns loadQuestion after the first answer page
                        // failed, therefore adds no duplicates, and the chips from the first bind
                        // stay in place.
                        if (tagsPanel.getChildCount() == 0) {
                            for (Tag tag : question.getTags()) {

                                View view = getLayoutInflater().inflate(R.layout.tag_item, null);
                                ((TextView) view.findViewById(R.id.TagText)).setText(tag.getTitle());
                                // The tag id is kept on the chip view so tagClickListener can read
                                // it back with a cast to Integer.
                                view.setTag(tag.getId());
                                view.setOnClickListener(tagClickListener);
                                tagsPanel.addView(view);
                            }
                        }
                        tagsPanel.setVisibility(View.VISIBLE);

                    } else {
                        tagsPanel.setVisibility(View.GONE);
                    }

                    // The question is stored only after the header is filled. From this point the
                    // scroll listener may start page loads and the action handlers can use it.
                    QuestionActivity.this.question = question;
                    if (currentUser == null) {
                        questionView.findViewById(R.id.reportPanel).setVisibility(View.GONE);
                    } else {
                        questionView.findViewById(R.id.reportPanel).setVisibility(View.VISIBLE);
                    }

                    // The delete panel appears only when a signed-in user's id equals the question
                    // author's id.
                    if (currentUser != null && (QuestionActivity.this.question.getUser().getId() == currentUser.getId())) {
                        questionView.findViewById(R.id.deletePanel).setVisibility(View.VISIBLE);
                    } else {
                        questionView.findViewById(R.id.deletePanel).setVisibility(View.GONE);
                    }
                    // When answers are reported, loadingMore is set first so the scroll listener
                    // cannot start a second request for the same page while this one runs. When
                    // there are none, an empty adapter still has to be set, because a ListView
                    // without an adapter shows no header row; the NoAnswer view then replaces the
                    // spinner.
                    if (QuestionActivity.this.question.getAnswers_count() > 0) {
                        loadingMore = true;
                        loadAnswers();
                    } else {
                        adapter = new AnswerAdapter(context, new ArrayList<Answer>(), QuestionActivity.this.question,currentUser);
                        answerList.setAdapter(adapter);
                        questionView.setVisibility(View.VISIBLE);
                        answerHolder.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        footerView.setVisibility(View.GONE);
                        findViewById(R.id.NoAnswer).setVisibility(View.VISIBLE);
                    }
                }

                // On token_expired it calls refreshToken() and tries again 2 seconds later. Any
                // other error, or an error body that cannot be converted to Error, hides the
                // header and answers and shows the full-screen NoInternet view, whose click
                // handler calls loadQuestion again.
                @Override
                public void failure(RetrofitError error) {
                    try {
                        // getBodyAs converts the error response body; the catch below gives a
                        // failed conversion the same handling as any other error.
                        Error err = ((Error) error.getBodyAs(Error.class));
                        if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                            refreshToken();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadQuestion();
                                }
                            }, 2000);
                        } else {
                            answerHolder.setVisibility(View.GONE);
                            questionView.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.VISIBLE);
                            loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);


                        }
                    } catch (Exception ex) {
                        answerHolder.setVisibility(View.GONE);
                        questionView.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                        loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);


                    }
                }
            });
        }
    }

    /**
     * Fetches the page numbered by page for questionId, then either starts the list or adds to it.
     * It does nothing when the question reports no answers, and because it dereferences question,
     * a question must already be stored. An empty token leads to another attempt every 2 seconds,
     * as in loadQuestion.
     */
    private void loadAnswers() {

        if (question.getAnswers_count() > 0) {
            String token = "";
            if (currentUser == null) {
                token = SessionHelper.getToken();
            } else {
                token = currentUser.getToken();
            }
            if (StringUtils.isEmpty(token)) {

                // The retry calls loadAnswers as a whole, so the token is looked up again each
                // time.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAnswers();
                    }
                }, 2000);
            } else {
                // page is read when the request is built; it changes only in bindAnswers after a
                // successful page.
                ApiClient.getServices().GetAnswers("Bearer " + token, questionId, page, new Callback<Answers>() {

                    @Override
                    public void success(Answers answers, Response response) {
                        bindAnswers(answers, response);
                    }

                    // A non-empty page either creates the adapter, which shows the header and list
                    // for the first time, or adds to the existing one. Comparing the question's
                    // answer count with adapter.getCount() decides whether more pages follow. With
                    // 25 answers and 10 in the adapter, the footer spinner stays, page moves on
                    // and loadingMore is cleared. At 25 of 25 the footer is hidden and loadingMore
                    // stays true, so scrolling starts no more loads.
                    public void bindAnswers(Answers answers, Response response) {
                        if (answers != null && answers.getTableContent() != null && answers.getTableContent().size() > 0) {
                            if (adapter == null) {

                                // The header is made visible here too, because a full-screen
                                // failure may have hidden it before this page arrived.
                                questionView.setVisibility(View.VISIBLE);
                                answerHolder.setVisibility(View.VISIBLE);
                                adapter = new AnswerAdapter(context, answers.getTableContent(), question,currentUser);
                                answerList.setAdapter(adapter);


                            } else {
                                // Later pages are added to the adapter's existing list; the
                                // adapter is not rebuilt, so the scroll position is kept.
                                adapter.addAnswers(answers.getTableContent());
                            }
                            loadingLayout.setVisibility(View.GONE);
                            // Redraws the rows already on screen after the adapter's data changed.
                            answerList.invalidateViews();
                            if (question.getAnswers_count() > adapter.getCount()) {
                                footerView.setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                                footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                                page++;
                                loadingMore = false;
                            } else {
                                footerView.setVisibility(View.GONE);
                                loadingMore = true;

                            }
                        } else {
                            // An empty or missing page shows the no-answer state when nothing has
                            // been listed yet; otherwise only the spinner and footer are hidden.
                            // loadingMore is left true from this load, so the scroll listener
                            // starts no further requests.
                            if (adapter == null) {
                                adapter = new AnswerAdapter(context, new ArrayList<Answer>(), question, currentUser);
                                answerList.setAdapter(adapter);
                                questionView.setVisibility(View.VISIBLE);
                                answerHolder.setVisibility(View.VISIBLE);
                                loadingLayout.setVisibility(View.GONE);
                                footerView.setVisibility(View.GONE);
                                findViewById(R.id.NoAnswer).setVisibility(View.VISIBLE);
                            } else {
                                loadingLayout.setVisibility(View.GONE);
                                footerView.setVisibility(View.GONE);
                            }
                        }
                    }

                    // As with the question load, token_expired refreshes and retries after 2
                    // seconds. Any other failure is shown where it can be retried: in the footer
                    // when a list already exists, which keeps the loaded answers visible, or full
                    // screen when none exists, where the retry reloads the question first.
                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            Error err = ((Error) error.getBodyAs(Error.class));
                            if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                refreshToken();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadAnswers();
                                    }
                                }, 2000);
                            } else {
                                if (adapter != null) {
                                    loadingLayout.setVisibility(View.GONE);
                                    footerView.setVisibility(View.VISIBLE);
                                    footerView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                    footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                                } else {
                                    answerHolder.setVisibility(View.GONE);
                                    questionView.setVisibility(View.GONE);
                                    loadingLayout.setVisibility(View.VISIBLE);
                                    loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                    loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                                }
                                answerList.invalidateViews();

                            }
                        } catch (Exception ex) {
                            // When the error body cannot be converted, the same choice between
                            // footer and full-screen retry applies.
                            if (adapter != null) {
                                loadingLayout.setVisibility(View.GONE);
                                footerView.setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            } else {
                                answerHolder.setVisibility(View.GONE);
                                questionView.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            }
                            answerList.invalidateViews();
                        }
                    }
                });
            }
        }
    }


    /**
     * Optimistic up vote on the answer whose adapter position is stored in the view's tag. Only
     * liked 0 or -1 qualify: 0 becomes 1, -1 becomes 0 (the down vote is removed), and in both
     * cases the count rises by one, so 4 becomes 5. The request uses the "like" action with the
     * "ap" type. An empty reply, an exception while handling it, or a failure restores the earlier
     * state and takes the one back.
     */
    public void AnswerVoteUp(View v) {
        if (currentUser != null) {
            int pos = (Integer) v.getTag();
            // The tag is used directly as an adapter index, so it must count answers only, not the
            // ListView's header row.
            final Answer answer = (Answer) adapter.getItem(pos);
            final int previousState = answer.getLiked();
            if (previousState < 1) {
                answer.setLiked((answer.getLiked() > -1) ? 1 : 0);
                answer.setLikesCount(answer.getLikesCount() + 1);
                // The change is drawn before the request goes out, so the user sees it at once.
                adapter.notifyDataSetChanged();
                ApiClient.getServices().Vote("Bearer " + currentUser.getToken(), "like", "ap", answer.getId(), new Callback<String>() {
                    @Override
                    public void success(String result, Response response) {


                        handleAnswerVoteResponse(result, response);
                    }

                    // Any non-empty reply counts as accepted; its content is not examined.
                    public void handleAnswerVoteResponse(String result, Response response) {
                        try {
                            if (StringUtils.isEmpty(result)) {
                                answer.setLiked(previousState);
                                answer.setLikesCount(answer.getLikesCount() - 1);
                                adapter.notifyDataSetChanged();


                            }
                        } catch (Exception ex) {
                            answer.setLiked(previousState);
                            answer.setLikesCount(answer.getLikesCount() - 1);
                            adapter.notifyDataSetChanged();


                        }
                    }

                    // token_expired only triggers refreshToken(). The vote is not sent again, and
                    // the local change is undone in every failure case.
                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            Error err = ((Error) error.getBodyAs(Error.class));
                            if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                refreshToken();
                            }

                            answer.setLiked(previousState);
                            answer.setLikesCount(answer.getLikesCount() - 1);
                            adapter.notifyDataSetChanged();


                        } catch (Exception ex) {
                            answer.setLiked(previousState);
                            answer.setLikesCount(answer.getLikesCount() - 1);
                            adapter.notifyDataSetChanged();

                        }
                    }
                });
            }
        }
    }

    /**
     * Mirror of AnswerVoteUp for down votes, using the "an" type. Only liked 1 or 0 qualify: 0
     * becomes -1 and 1 becomes 0, and the count drops by one, so 5 becomes 4. A rejection restores
     * the state and adds the one back.
     */
    public void AnswerVoteDown(View v) {
        if (currentUser != null) {
            int pos = (Integer) v.getTag();
            final Answer answer = (Answer) adapter.getItem(pos);
            final int previousState = answer.getLiked();
            if (previousState > -1) {
                // For 0 this gives -1, and for 1 it gives 0, which removes the earlier up vote.
                answer.setLiked((answer.getLiked() < 1) ? -1 : 0);
                answer.setLikesCount(answer.getLikesCount() - 1);
                adapter.notifyDataSetChanged();
                ApiClient.getServices().Vote("Bearer " + currentUser.getToken(), "like", "an", answer.getId(), new Callback<String>() {
                    @Override
                    public void success(String result, Response response) {


                        handleAnswerVoteResponse(result, response);
                    }

                    public void handleAnswerVoteResponse(String result, Response response) {
                        try {
                            if (StringUtils.isEmpty(result)) {
                                answer.setLiked(previousState);
                                answer.setLikesCount(answer.getLikesCount() + 1);
                                adapter.notifyDataSetChanged();


                            }
                        } catch (Exception ex) {
                            answer.setLiked(previousState);
                            answer.setLikesCount(answer.getLikesCount() + 1);
                            adapter.notifyDataSetChanged();


                        }
                    }

                    // The failure path matches AnswerVoteUp, but the rollback adds one back
                    // instead of taking one away.
                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            Error err = ((Error) error.getBodyAs(Error.class));
                            if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                refreshToken();
                            }

                            answer.setLiked(previousState);
                            answer.setLikesCount(answer.getLikesCount() + 1);
                            adapter.notifyDataSetChanged();


                        } catch (Exception ex) {
                            answer.setLiked(previousState);
                            answer.setLikesCount(answer.getLikesCount() + 1);
                            adapter.notifyDataSetChanged();

                        }
                    }
                });
            }
        }
    }

    /**
     * The same optimistic scheme as AnswerVoteUp, applied to the question with the "qp" type; the
     * header is redrawn through updateVoteViews instead of the adapter. For example, liked -1 with
     * 7 likes becomes liked 0 with 8, and a rejected reply returns it to -1 with 7.
     */
    public void VoteUp(View v) {
        if (currentUser != null) {


            // The earlier state is captured before the change so every rollback path can restore
            // it exactly.
            final int previousState = question.getLiked();
            if (previousState < 1) {
                question.setLiked((question.getLiked() > -1) ? 1 : 0);
                question.setLikes_count(question.getLikes_count() + 1);
                updateVoteViews();
                ApiClient.getServices().Vote("Bearer " + currentUser.getToken(), "like", "qp", question.getId(), new Callback<String>() {
                    @Override
                    public void success(String result, Response response) {


                        handleQuestionVoteResponse(result, response);
                    }

                    // As with the answers, only an empty reply counts as a rejection here.
                    public void handleQuestionVoteResponse(String result, Response response) {
                        try {
                            if (StringUtils.isEmpty(result)) {
                                question.setLiked(previousState);
                                question.setLikes_count(question.getLikes_count() - 1);
                                updateVoteViews();


                            }
                        } catch (Exception ex) {
                            question.setLiked(previousState);
                            question.setLikes_count(question.getLikes_count() - 1);
                            updateVoteViews();


                        }
                    }

                    // token_expired only triggers refreshToken(); the vote itself is always undone
                    // on this path.
                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            Error err = ((Error) error.getBodyAs(Error.class));
                            if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                refreshToken();
                            }
                            question.setLiked(previousState);
                            question.setLikes_count(question.getLikes_count() - 1);
                            updateVoteViews();


                        } catch (Exception ex) {
                            question.setLiked(previousState);
                            question.setLikes_count(question.getLikes_count() - 1);
                            updateVoteViews();
                        }
                    }
                });
            }
        }
    }

    /**
     * Down vote on the question with the "qn" type, allowed from liked 0 or 1: 1 becomes 0 and 0
     * becomes -1, each lowering the count by one. A rejection restores both the state and the
     * count.
     */
    public void VoteDown(View v) {
        if (currentUser != null) {


            final int previousState = question.getLiked();
            if (previousState > -1) {
                // For the two values that pass the check above, this gives the same result as the
                // test in AnswerVoteDown.
                question.setLiked((question.getLiked() >= 1) ? 0 : -1);
                question.setLikes_count(question.getLikes_count() - 1);
                updateVoteViews();
                ApiClient.getServices().Vote("Bearer " + currentUser.getToken(), "like", "qn", question.getId(), new Callback<String>() {
                    @Override
                    public void success(String result, Response response) {


                        handleQuestionVoteResponse(result, response);
                    }

                    public void handleQuestionVoteResponse(String result, Response response) {
                        try {
                            if (StringUtils.isEmpty(result)) {
                                question.setLiked(previousState);
                                question.setLikes_count(question.getLikes_count() + 1);
                                updateVoteViews();


                            }
                        } catch (Exception ex) {
                            question.setLiked(previousState);
                            question.setLikes_count(question.getLikes_count() + 1);
                            updateVoteViews();


                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            Error err = ((Error) error.getBodyAs(Error.class));
                            if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                refreshToken();
                            }


                            question.setLiked(previousState);
                            question.setLikes_count(question.getLikes_count() + 1);
                            updateVoteViews();


                        } catch (Exception ex) {
                            question.setLiked(previousState);
                            question.setLikes_count(question.getLikes_count() + 1);
                            updateVoteViews();

                        }
                    }
                });
            }
        }
    }

    /**
     * The view's tag must hold the user id as an Integer, which ProfileActivity receives under
     * "ID". Unlike most answer handlers, it has no login check.
     */
    public void AnswerUserProfile(View v) {
        int userId = (Integer) v.getTag();
        Intent i = new Intent(this, ProfileActivity.class);
        i.putExtra("ID", userId);
        startActivity(i);
    }

    /**
     * Opens the question author's profile. It needs question to be loaded, or the dereference
     * throws.
     */
    public void UserProfile(View v) {
        Intent i = new Intent(this, ProfileActivity.class);
        i.putExtra("ID", question.getUser().getId());
        startActivity(i);
    }

    /**
     * Opens ResultActivity for the question's category with Sort "category", using the same extra
     * keys that tagClickListener uses for tags.
     */
    public void Category(View v) {
        Intent i = new Intent(context, ResultActivity.class);
        i.putExtra("ID", question.getCategory().getId());
        i.putExtra("Sort", "category");
        i.putExtra("Title", "دسته " + question.getCategory().getTitle());
        startActivity(i);
    }

    /**
     * Only the question's author gets the confirmation dialog. Confirming hides the failure view,
     * shows Sending and calls DeleteQuesstion. Only an exact "Done" reply dismisses the dialog,
     * shows a toast and finishes the activity. Any other reply or a failure shows SendFaield and
     * leaves the dialog open for another try.
     */
    public void DeleteQuestion(View v) {
        if (currentUser != null && question.getUser().getId() == currentUser.getId()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            final AlertDialog dialog = dialogBuilder.create();
            Rect rectangle = new Rect();
            Window window = getWindow();
            // Fills the rectangle with this window's visible display frame, whose width is the
            // basis for the dialog width.
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = layoutInflater.inflate(R.layout.confirm_dialog, null);
            // The dialog is at least 80% of that width, truncated to an int: a frame 1080 pixels
            // wide gives a minimum of 864.
            int dialogWidth = (int) (rectangle.width() * 0.8f);


            dialogView.setMinimumWidth(dialogWidth);
            ((TextView) dialogView.findViewById(R.id.confirmMessage)).setText("آیا از حذف این سوال مطمئن هستید؟ در صورت حذف امکان برگرداندن آن وجود ندارد.");
            dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // In confirm_dialog the confirm button carries the sendReport id, the same id the
            // answer and report dialogs use for their send button.
            dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);
                    // The question id is read from the stored question when the user confirms, not
                    // when the dialog opens.
                    ApiClient.getServices().DeleteQuesstion("Bearer " + currentUser.getToken(), question.getId(), new Callback<String>() {
                        @Override
                        public void success(String deleted, Response response) {


                            handleDeleteResponse(deleted, response);
                        }

                        public void handleDeleteResponse(String deleted, Response response) {
                            try {
                                // A reply of any text other than exactly "Done" is treated as a
                                // failure.
                                if (StringUtils.isEmpty(deleted) == false && deleted.equals("Done")) {
                                    dialog.dismiss();

                                    Toast.makeText(dialogView.getContext(), "سوال با موفقیت حذف شد", Toast.LENGTH_LONG).show();
                                    // Finishing closes this screen; onDestroy then removes any
                                    // handler callbacks still pending.
                                    finish();
                                } else {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                }
                            } catch (Exception ex) {
                                dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            try {
                                Error err = ((Error) error.getBodyAs(Error.class));
                                // Actions started from a dialog are never retried automatically;
                                // after refreshToken() the user has to press the button again.
                                if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                    refreshToken();
                                }
                                dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);


                            } catch (Exception ex) {
                                dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                            }
                        }
                    });

                }
            });
            // The custom view is set after its listeners are attached, and show() sizes the dialog
            // to it.
            dialog.setView(dialogView);

            dialog.show();
        }
    }


    /**
     * Fetches the "answer_user_guide" help for signed-in users only and stores it in helpText. On
     * token_expired it refreshes and calls itself again after 2 seconds, which checks currentUser
     * once more. Other errors leave helpText unchanged.
     */
    private void loadHelp() {
        if (currentUser != null) {
            ApiClient.getServices().GetHelps("Bearer " + currentUser.getToken(), "answer_user_guide", new Callback<String>() {
                @Override
                public void success(String help, Response response) {


                    bindHelp(help, response);
                }

                public void bindHelp(String help, Response response) {
                    // The text is stored as returned; the dialogs check it for emptiness before
                    // showing it.
                    helpText = help;
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        Error err = ((Error) error.getBodyAs(Error.class));
                        if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                            refreshToken();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadHelp();
                                }
                            }, 2000);
                        }


                    } catch (Exception ex) {
                        // A reply that cannot be parsed leaves the help hidden, as other errors do.
                    }
                }
            });
        }
    }


    /**
     * Opens answer_dialog for a new top-level answer; it does nothing for guests. Sending trims
     * the text, rejects empty text with a toast, and otherwise calls StoreAnswer with 0 as the
     * reply target. A non-null AddResult closes the dialog with a toast, but the list is not
     * reloaded here, so the new answer does not appear on this screen.
     */
    public void showAnswerDialog() {
        if (currentUser != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            final AlertDialog dialog = dialogBuilder.create();
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = layoutInflater.inflate(R.layout.answer_dialog, null);
            int dialogWidth = (int) (rectangle.width() * 0.8f);


            dialogView.setMinimumWidth(dialogWidth);
            // The help is set on every focus gain once helpText holds text, so help that arrives
            // after the dialog opened still appears on the next focus.
            dialogView.findViewById(R.id.ReportContent).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (!StringUtils.isEmpty(helpText)) {
                            dialogView.findViewById(R.id.AnswerHelp).setVisibility(View.VISIBLE);
                            ((TextView) dialogView.findViewById(R.id.AnswerHelp)).setText(helpText);
                        }
                    }
                }
            });


            dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden on every send press, including when the text is then
                    // rejected.
                    hideKeyboard(dialogView);
                    String text = ((EditText) dialogView.findViewById(R.id.ReportContent)).getText().toString().trim();
                    if (text.isEmpty()) {

                        Toast.makeText(context, "لطفا متن جواب را پر کنید", Toast.LENGTH_SHORT).show();
                    } else {
                        // SendFaield from an earlier attempt is hidden before Sending is shown, so
                        // only one status is visible.
                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);
                        ApiClient.getServices().StoreAnswer("Bearer " + currentUser.getToken(), question.getId(), text, 0, new Callback<AddResult>() {
                            @Override
                            public void success(AddResult addResult, Response response) {


                                handleStoreResult(addResult, response);
                            }

                            public void handleStoreResult(AddResult addResult, Response response) {
                                try {
                                    // Any non-null result counts as success; its fields are not
                                    // inspected.
                                    if (addResult != null) {
                                        dialog.dismiss();

                                        Toast.makeText(dialogView.getContext(), "جواب شما با موفقیت ثبت شد و پس از تایید نمایش داده می شود", Toast.LENGTH_LONG).show();
                                    } else {
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                try {
                                    Error err = ((Error) error.getBodyAs(Error.class));
                                    if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                        refreshToken();
                                    }
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);


                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                }
                            }
                        });
                    }
                }
            });
            dialog.setView(dialogView);

            dialog.show();
        }
    }

    /**
     * Uses the same dialog and flow as showAnswerDialog, but the reply strip names the author of
     * the answer at the tagged position, and StoreAnswer receives that answer's id as the reply
     * target instead of 0.
     */
    public void ReplyAnswer(View v) {
        if (currentUser != null) {
            int pos = (Integer) v.getTag();
            final Answer answer = (Answer) adapter.getItem(pos);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            final AlertDialog dialog = dialogBuilder.create();
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = layoutInflater.inflate(R.layout.answer_dialog, null);
            int dialogWidth = (int) (rectangle.width() * 0.8f);


            dialogView.setMinimumWidth(dialogWidth);
            // The reply strip shown here is the part that sets this dialog apart from a new-answer
            // dialog.
            dialogView.findViewById(R.id.replyLayout).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.replyText)).setText("در پاسخ به: " + answer.getUser().getName());
            dialogView.findViewById(R.id.ReportContent).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (!StringUtils.isEmpty(helpText)) {
                            dialogView.findViewById(R.id.AnswerHelp).setVisibility(View.VISIBLE);
                            ((TextView) dialogView.findViewById(R.id.AnswerHelp)).setText(helpText);
                        }
                    }
                }
            });


            dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(dialogView);
                    String text = ((EditText) dialogView.findViewById(R.id.ReportContent)).getText().toString().trim();
                    if (text.isEmpty()) {

                        Toast.makeText(context, "لطفا متن جواب را پر کنید", Toast.LENGTH_SHORT).show();
                    } else {
                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);
                        // The answer's id is the fourth argument, in the place where
                        // showAnswerDialog passes 0.
                        ApiClient.getServices().StoreAnswer("Bearer " + currentUser.getToken(), question.getId(), text, answer.getId(), new Callback<AddResult>() {
                            @Override
                            public void success(AddResult addResult, Response response) {


                                handleStoreResult(addResult, response);
                            }

                            public void handleStoreResult(AddResult addResult, Response response) {
                                try {
                                    if (addResult != null) {
                                        dialog.dismiss();

                                        Toast.makeText(dialogView.getContext(), "جواب شما با موفقیت ثبت شد و پس از تایید نمایش داده می شود", Toast.LENGTH_LONG).show();
                                    } else {
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                try {
                                    Error err = ((Error) error.getBodyAs(Error.class));
                                    if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                        refreshToken();
                                    }
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);


                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                }
                            }
                        });
                    }
                }
            });
            dialog.setView(dialogView);

            dialog.show();
        }
    }

    /**
     * Only the answer's own author gets the confirmation. The position is fixed when the dialog
     * opens and used on success to remove that row. Success requires the exact reply "Deleted
     * Successfully".
     */
    public void DeleteAnswer(View v) {
        if (currentUser != null) {
            // Declared final because the success callback removes the row at this same position.
            final int pos = (Integer) v.getTag();
            final Answer answer = (Answer) adapter.getItem(pos);
            if (answer.getUser().getId() == currentUser.getId()) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                final AlertDialog dialog = dialogBuilder.create();
                Rect rectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View dialogView = layoutInflater.inflate(R.layout.confirm_dialog, null);
                int dialogWidth = (int) (rectangle.width() * 0.8f);
                dialogView.setMinimumWidth(dialogWidth);
                ((TextView) dialogView.findViewById(R.id.confirmMessage)).setText("آیا از حذف این جواب مطمئن هستید؟ در صورت حذف امکان برگرداندن آن وجود ندارد.");


                dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });
                dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);
                        ApiClient.getServices().DeleteAnswer("Bearer " + currentUser.getToken(), answer.getId(), new Callback<String>() {
                            @Override
                            public void success(String deleted, Response response) {


                                handleDeleteAnswerResponse(deleted, response);
                            }

                            public void handleDeleteAnswerResponse(String deleted, Response response) {
                                try {
                                    if (StringUtils.isEmpty(deleted) == false && deleted.equals("Deleted Successfully")) {
                                        // The row is removed locally instead of reloading the
                                        // page.
                                        adapter.removeAnswer(pos);
                                        adapter.notifyDataSetChanged();
                                        // The local count drives both the header text and the
                                        // paging comparison in bindAnswers, so it is lowered
                                        // together with the removed row.
                                        question.setAnswers_count(question.getAnswers_count() - 1);
                                        ((TextView) questionView.findViewById(R.id.answersCount)).setText("" + question.getAnswers_count());
                                        // When the last listed answer is deleted, the NoAnswer
                                        // view takes the list's place and the footer is hidden.
                                        if (adapter.getCount() == 0) {
                                            loadingLayout.setVisibility(View.GONE);
                                            footerView.setVisibility(View.GONE);
                                            findViewById(R.id.NoAnswer).setVisibility(View.VISIBLE);
                                        }
                                        dialog.dismiss();

                                        Toast.makeText(dialogView.getContext(), "جواب با موفقیت حذف شد", Toast.LENGTH_LONG).show();
                                    } else {
                                        // Any other reply keeps the dialog open with SendFaield
                                        // shown, so the user can confirm again.
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                try {
                                    Error err = ((Error) error.getBodyAs(Error.class));
                                    if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                        refreshToken();
                                    }
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);


                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                }
                            }
                        });

                    }
                });


                dialog.setView(dialogView);
                dialog.show();
            }
        }
    }

    /**
     * Lets the author rewrite the answer at the tagged position in answer_dialog, prefilled with
     * its current text. Unlike the new-answer dialogs, no help text is offered on focus. After an
     * exact "Done" from UpdateAnswer, the new text is copied into the local Answer and the list
     * redrawn, so nothing is reloaded.
     */
    public void EditAnswer(View v) {
        if (currentUser != null) {
            int pos = (Integer) v.getTag();
            final Answer answer = (Answer) adapter.getItem(pos);
            if (currentUser.getId() == answer.getUser().getId()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                final AlertDialog dialog = dialogBuilder.create();
                Rect rectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View dialogView = layoutInflater.inflate(R.layout.answer_dialog, null);
                int dialogWidth = (int) (rectangle.width() * 0.8f);


                dialogView.setMinimumWidth(dialogWidth);
                // A positive getReply_to() marks a reply, and the strip then names
                // getReply_to_user() as the answer's target.
                if (answer.getReply_to() > 0) {
                    dialogView.findViewById(R.id.replyLayout).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.replyText)).setText("در پاسخ به: " + answer.getReply_to_user());
                }
                ((EditText) dialogView.findViewById(R.id.ReportContent)).setText(answer.getDescription());
                dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard(dialogView);
                        // Declared final so the success callback can copy the same trimmed text
                        // into the local answer.
                        final String text = ((EditText) dialogView.findViewById(R.id.ReportContent)).getText().toString().trim();
                        if (text.isEmpty()) {

                            Toast.makeText(context, "لطفا متن جواب را پر کنید", Toast.LENGTH_SHORT).show();
                        } else {
                            dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                            dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);
                            ApiClient.getServices().UpdateAnswer("Bearer " + currentUser.getToken(), answer.getId(), text, new Callback<String>() {
                                @Override
                                public void success(String result, Response response) {

                                    handleEditResponse(result, response);
                                }

                                public void handleEditResponse(String result, Response response) {
                                    try {
                                        // The text is copied locally only after the server
                                        // confirms with "Done"; on failure the local answer keeps
                                        // its old description.
                                        if (StringUtils.isEmpty(result) == false && result.equals("Done")) {
                                            answer.setDescription(text);
                                            adapter.notifyDataSetChanged();
                                            dialog.dismiss();
                                            Toast.makeText(dialogView.getContext(), "جواب با موفقیت ویرایش شد", Toast.LENGTH_LONG).show();
                                        } else {
                                            dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                            dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception ex) {
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    try {
                                        Error err = ((Error) error.getBodyAs(Error.class));
                                        if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                            refreshToken();
                                        }
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);


                                    } catch (Exception ex) {
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                    }
                                }
                            });
                        }


                    }
                });

                dialog.setView(dialogView);

                dialog.show();
            }
        }
    }

    /**
     * Reports the answer at the tagged position through report_dialog. The trimmed text must be
     * non-empty and 5 to 512 characters long: "abcd" gets the length toast and "abcde" is sent.
     * Report receives the answer id with the "answer" type, and only an exact "Done" reply closes
     * the dialog.
     */
    public void ReportAnswer(View v) {
        if (currentUser != null) {
            int pos = (Integer) v.getTag();
            final Answer answer = (Answer) adapter.getItem(pos);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            final AlertDialog dialog = dialogBuilder.create();
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = layoutInflater.inflate(R.layout.report_dialog, null);
            int dialogWidth = (int) (rectangle.width() * 0.8f);
            dialogView.setMinimumWidth(dialogWidth);
            dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(dialogView);
                    String text = ((EditText) dialogView.findViewById(R.id.ReportContent)).getText().toString().trim();
                    // Empty text and text of the wrong length get different toasts. Length is
                    // String.length() after trimming, so it counts UTF-16 units.
                    if (text.isEmpty()) {

                        Toast.makeText(context, "لطفا متن گزارش را پر کنید", Toast.LENGTH_SHORT).show();
                    } else if (text.length() < 5 || text.length() > 512) {
                        Toast.makeText(context, "متن توضیحات باید 5 تا 512 حرف داشته باشد", Toast.LENGTH_SHORT).show();
                    } else {
                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);
                        // The "answer" type tells Report which kind of id it receives, matching
                        // "question" in ReportQuestion.
                        ApiClient.getServices().Report("Bearer " + currentUser.getToken(), answer.getId(), "answer", text, new Callback<String>() {
                            @Override
                            public void success(String result, Response response) {


                                handleReportResponse(result, response);
                            }

                            public void handleReportResponse(String result, Response response) {
                                try {
                                    if (StringUtils.isEmpty(result) == false && result.equals("Done")) {
                                        dialog.dismiss();

                                        Toast.makeText(dialogView.getContext(), "گزارش با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                                    } else {
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                try {
                                    Error err = ((Error) error.getBodyAs(Error.class));
                                    if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                        refreshToken();
                                    }
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);


                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                }
                            }
                        });
                    }
                }
            });


            dialog.setView(dialogView);
            dialog.show();
        }
    }


    /**
     * Applies the same validation and reply handling as ReportAnswer, sending the question id with
     * the "question" type.
     */
    public void ReportQuestion(View v) {
        if (currentUser != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            final AlertDialog dialog = dialogBuilder.create();
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = layoutInflater.inflate(R.layout.report_dialog, null);
            int dialogWidth = (int) (rectangle.width() * 0.8f);
            dialogView.setMinimumWidth(dialogWidth);
            dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(dialogView);
                    String text = ((EditText) dialogView.findViewById(R.id.ReportContent)).getText().toString().trim();
                    if (text.isEmpty()) {

                        Toast.makeText(context, "لطفا متن گزارش را پر کنید", Toast.LENGTH_SHORT).show();
                    } else if (text.length() < 5 || text.length() > 512) {
                        Toast.makeText(context, "متن توضیحات باید 5 تا 512 حرف داشته باشد", Toast.LENGTH_SHORT).show();
                    } else {
                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);
                        ApiClient.getServices().Report("Bearer " + currentUser.getToken(), question.getId(), "question", text, new Callback<String>() {
                            @Override
                            public void success(String result, Response response) {


                                handleReportResponse(result, response);
                            }

                            public void handleReportResponse(String result, Response response) {
                                try {
                                    if (StringUtils.isEmpty(result) == false && result.equals("Done")) {
                                        dialog.dismiss();

                                        Toast.makeText(dialogView.getContext(), "گزارش با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                                    } else {
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                try {
                                    Error err = ((Error) error.getBodyAs(Error.class));
                                    if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                                        refreshToken();
                                    }
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);


                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);

                                }
                            }
                        });
                    }
                }
            });
            dialog.setView(dialogView);
            dialog.show();
        }
    }

    /**
     * Only the question's author can toggle the best answer. Tapping the current best answer
     * clears its flag; tapping another one first calls resetBestAnswers on the adapter and then
     * marks it. The change is drawn before Vote is sent with the "makeBest" action and an empty
     * type.
     */
    public void MakeBestAnswer(View v) {
        if (currentUser != null && question.getUser().getId() == currentUser.getId()) {
            int pos = (Integer) v.getTag();
            final Answer answer = (Answer) adapter.getItem(pos);
            if (answer.isBest()) {
                answer.setBest(false);
            } else {
                adapter.resetBestAnswers();
                answer.setBest(true);
            }
            adapter.notifyDataSetChanged();
            ApiClient.getServices().Vote("Bearer " + currentUser.getToken(), "makeBest", "", answer.getId(), new Callback<String>() {
                @Override
                public void success(String result, Response response) {


                    handleBestResponse(result, response);
                }

                // An empty reply, an exception or a failure flips this answer's flag back and
                // redraws the list.
                public void handleBestResponse(String result, Response response) {
                    try {
                        if (StringUtils.isEmpty(result)) {
                            answer.setBest(!answer.isBest());
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        answer.setBest(!answer.isBest());
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        Error err = ((Error) error.getBodyAs(Error.class));
                        if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                            refreshToken();
                        }
                        answer.setBest(!answer.isBest());
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        answer.setBest(!answer.isBest());
                        adapter.notifyDataSetChanged();

                    }
                }
            });
        }
    }

    /**
     * Takes the window token from the ReportContent field inside the given view, so it needs a
     * layout with that id; answer_dialog and report_dialog are the layouts passed here.
     */
    private void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow((view.findViewById(R.id.ReportContent)).getWindowToken(), 0);
    }

    /**
     * Redraws the header's like count and vote icons from question alone, using the same icons as
     * bindQuestion: green plus for 1, red minus for -1, grey for anything else.
     */
    private void updateVoteViews() {
        ((TextView) questionView.findViewById(R.id.likesCount)).setText("" + question.getLikes_count());
        if (question.getLiked() == 1) {
            ((ImageView) questionView.findViewById(R.id.VoteUp)).setImageResource(R.drawable.ic_plus_circle_outline_green600_24dp);
            ((ImageView) questionView.findViewById(R.id.VoteDown)).setImageResource(R.drawable.ic_minus_circle_outline_grey600_24dp);
        } else if (question.getLiked() == -1) {
            ((ImageView) questionView.findViewById(R.id.VoteUp)).setImageResource(R.drawable.ic_plus_circle_outline_grey600_24dp);
            ((ImageView) questionView.findViewById(R.id.VoteDown)).setImageResource(R.drawable.ic_minus_circle_outline_red600_24dp);
        } else {
            ((ImageView) questionView.findViewById(R.id.VoteUp)).setImageResource(R.drawable.ic_plus_circle_outline_grey600_24dp);
            ((ImageView) questionView.findViewById(R.id.VoteDown)).setImageResource(R.drawable.ic_minus_circle_outline_grey600_24dp);
        }
    }

    /**
     * The view's tag holds the id of the answer being replied to. The adapter maps that id to a
     * position; -1 means no match, and then nothing scrolls.
     */
    public void ScrollToReply(View v) {
        int id = (Integer) v.getTag();
        int pos = adapter.findAnswerPosition(id);
        if (pos != -1) {
            answerList.smoothScrollToPosition(pos);

        }
    }

    /**
     * Shows the question image in a full-screen translucent dialog with a zoomable TouchImageView.
     * The dialog is not cancelable, so outside touches and the default back handling do not close
     * it; only the close button and the key listener below do.
     */
    public void FullScreenImage(View v) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_previewimage);
        Button btnClose = (Button) dialog.findViewById(R.id.btnIvClose);
        TouchImageView previewImage = (TouchImageView) dialog.findViewById(R.id.iv_preview_image);
        // The image is loaded again from the question's address, with the same placeholder as the
        // header.
        Picasso.with(context)
                .load(question.getImage())
                .placeholder(R.drawable.loading)
                .into(previewImage);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The listener returns true for every key, so all key events are consumed. Back
                // dismisses the dialog on both its down and up events, and the second dismiss has
                // no effect.
                if(keyCode==KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();
                }
                return true;
            }
        });
        // FLAG_DIM_BEHIND is cleared so the screen under the translucent dialog is not darkened.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.show();


    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback, which ends the 2-second retry loops of
        // loadQuestion, loadAnswers and loadHelp before the activity is torn down.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }


}
