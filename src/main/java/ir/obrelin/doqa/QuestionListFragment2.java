/*
 * Lists questions fetched with the "latest" argument, with endless scrolling, pull-to-refresh and
 * tap-to-open. When the loading footer scrolls into view, loadQuestions is called for the current
 * page; a swipe calls refreshQuestions for page 1. Both reply handlers update the shared page,
 * adapter and isLoading fields and switch among the full-screen loader, the footer states and
 * NothingFound. Each time an adapter is installed, onItemClickListener is attached with it, so
 * tapping a question opens QuestionActivity with that question's id. Delayed retries go through
 * handler, which onDestroy empties.
 */
package ir.obrelin.doqa;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Adapter.QuestionAdapter;
import ir.obrelin.doqa.Adapter.SwipeLayout;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.Question;
import ir.obrelin.doqa.Modal.Questions;
import ir.obrelin.doqa.Utility.SessionHelper;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QuestionListFragment2 extends Fragment {

    private View rootView;
    private ListView listView;

    private LinearLayout loadingLayout;
    private LinearLayout contentLayout;

    /**
     * Footer row after the questions. Its LoadingMore, NoInternet and FinishHolder children are
     * switched so that one of them shows: loading, failed (tap to retry) or no more questions.
     */
    private View loadingFooter;
    /**
     * Page number for the next loadQuestions call. It starts at 1, grows by one after each
     * non-empty page, and is set to 2 after any refresh reply.
     */
    private int page;
    /**
     * isLoading keeps the scroll listener from sending a second request for the same page while
     * one is in flight. It is cleared only by a successful page or the end of a refresh, so after
     * an empty page or a failed page, scrolling alone starts nothing new.
     */
    private boolean isLoading = false, shownOnce = false;
    /**
     * Stays null until a non-empty page arrives. The branches below use that null to tell a first
     * load (full-screen loader) from an append (footer).
     */
    private QuestionAdapter adapter;
    private SwipeLayout swipeRefresh;
    private DatabaseUser user;
    /**
     * Built with the fragment, so posted retries run on that thread's looper.
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.question_list, container,
                false);

        this.listView = (ListView) this.rootView.findViewById(R.id.QuestionList);
        this.loadingLayout = (LinearLayout) this.rootView.findViewById(R.id.Loading);
        this.contentLayout = (LinearLayout) this.rootView.findViewById(R.id.contentHolder);
        // Inflated with no parent since addFooterView attaches it, and added before any adapter is
        // set, as older Android versions require.
        this.loadingFooter = inflater.inflate(R.layout.loading, null);

        this.listView.addFooterView(this.loadingFooter);
        // The hosting activity must be a BaseActivity, or this cast throws. A null currentUser is
        // allowed, and the token is then read from SessionHelper.
        this.user = ((BaseActivity) getActivity()).currentUser;
        this.page = 1;

        this.listView.setSmoothScrollbarEnabled(true);

        this.swipeRefresh = (SwipeLayout) this.rootView.findViewById(R.id.pulltorefresh_container);
        this.swipeRefresh.setColorSchemeResources(R.color.ColorPrimary,
                R.color.ColorPrimaryDark,
                R.color.ScrollColor);
        this.swipeRefresh.requestDisallowInterceptTouchEvent(true);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting the flag first stops the scroll listener from also requesting a page
                // while page 1 is being refetched.
                isLoading = true;
                refreshQuestions();
            }

        });
        this.swipeRefresh.setOnChildScrollUpListener(new SwipeLayout.ChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // Reports true unless the list sits at its very top. A first visible position
                // above 0, no laid-out child, or a first child whose top is negative (say -8) all
                // count as scrolled.
                return listView.getFirstVisiblePosition() > 0
                        || listView.getChildAt(0) == null
                        || listView.getChildAt(0).getTop() < 0;
            }
        });
        this.loadingLayout.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the full-screen NoInternet view retries the first load and shows the
                // spinner in its place.
                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadQuestions();
            }
        });
        this.loadingFooter.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the footer's NoInternet view retries the same page, since page was not
                // advanced by the failure.
                loadingFooter.setVisibility(View.VISIBLE);
                loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                loadQuestions();
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires while the last item, the footer, is in view. For example, 20 questions
                // plus the footer, with first 14 and 7 visible, give 21 == 21. With no adapter yet
                // both sides are 0, which starts the first page.
                if (((firstVisibleItem + visibleItemCount) == totalItemCount) && !isLoading) {
                    // Nothing listed yet, so the full-screen loader is shown in its spinner state
                    // rather than the footer.
                    if(adapter == null) {
                        loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                    isLoading = true;
                    loadQuestions();
                }
            }
        });

        return rootView;
    }

    /**
     * Attached only in the same steps that install an adapter, so it is never set on a list
     * without questions.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Read through listView.getAdapter(), which includes the footer row. The footer was
            // added without data, so tapping it yields null and the check below skips it.
            Question question = (Question)listView.getAdapter().getItem(position);
            if(question != null) {
                Intent intent = new Intent(QuestionListFragment2.this.getActivity(), QuestionActivity.class);
                // The question's id travels under the "ID" extra; the key must match what
                // QuestionActivity reads.
                intent.putExtra("ID", question.getId());
                QuestionListFragment2.this.startActivity(intent);
            }
        }
    };

    /**
     * Requests the current page. With no token yet, it tries again every 2 seconds until one
     * appears or the fragment is destroyed.
     */
    private void loadQuestions() {

        // A present user supplies the token; with no user, the session-stored token is read.
        String token = this.user == null ? SessionHelper.getToken() : this.user.getToken();
        if (StringUtils.isEmpty(token)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadQuestions();
                }
            }, 2000);
        } else {
            // A pull-to-refresh that replaces this adapter meanwhile makes the page stale.
            final QuestionAdapter requested = adapter;
            // The "latest" string and 0 are fixed here; only page varies from call to call.
            ApiClient.getServices().GetQuestions("Bearer " + token, "latest", 0, page, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    if (adapter != requested) return;
                    handleQuestions((Questions) o, response);
                }

                private void handleQuestions(Questions questionsModal, Response response) {
                    // A missing body, a missing list or an empty list all mean no questions came
                    // back.
                    if (questionsModal != null && questionsModal.getData() != null && questionsModal.getData().size() > 0) {
                        // First page: build the adapter, show the content and attach the click
                        // listener. Later pages are appended to the existing adapter.
                        if (adapter == null) {
                            contentLayout.setVisibility(View.VISIBLE);
                            adapter = new QuestionAdapter(rootView.getContext(), questionsModal.getData());
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(onItemClickListener);
                        } else {
                            adapter.addQuestions(questionsModal.getData());
                        }
                        loadingLayout.setVisibility(View.GONE);

                        loadingFooter.setVisibility(View.VISIBLE);
                        loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                        listView.invalidateViews();

                        // Advancing after the append means a failed or empty reply leaves page
                        // pointing at the same unseen page.
                        page++;
                        isLoading = false;
                    } else {
                        // With nothing listed, an empty reply means there are no questions at all.
                        // Otherwise it marks the end, shown with FinishHolder.
                        if (adapter == null) {
                            contentLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            loadingFooter.setVisibility(View.GONE);
                            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                        } else {
                            loadingLayout.setVisibility(View.GONE);
                            loadingFooter.setVisibility(View.VISIBLE);
                            loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                            loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        // Reads the error body as an Error model. Any exception in this try, from
                        // the body conversion or from renewing the token, goes to the catch, which
                        // shows the retry view.
                        Error err = (Error) error.getBodyAs(Error.class);
                        // Only "token_expired", after trimming, asks the activity to renew the
                        // token. loadQuestions then runs again 2 seconds later, reading the token
                        // anew, with page unchanged.
                        if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                            ((BaseActivity) getActivity()).refreshToken();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadQuestions();
                                }
                            }, 2000);
                        } else {
                            // Any other error turns NoInternet into a retry button: full-screen
                            // before the first page, in the footer after it.
                            if(adapter == null) {
                                contentLayout.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            } else {
                                loadingLayout.setVisibility(View.GONE);
                                loadingFooter.setVisibility(View.VISIBLE);
                                loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                                loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                            }
                            listView.invalidateViews();
                        }
                    } catch (Exception ex) {
                        // Same views as the other error branch: a full-screen retry before the
                        // first page, a footer retry after it.
                        if(adapter == null) {
                            contentLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.VISIBLE);
                            loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        } else {
                            loadingLayout.setVisibility(View.GONE);
                            loadingFooter.setVisibility(View.VISIBLE);
                            loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                        }
                        listView.invalidateViews();
                    }
                }
            });
        }
    }

    private void refreshQuestions() {

        String token = this.user == null ? SessionHelper.getToken() : this.user.getToken();

        // Always fetches page 1 with the same fixed arguments, and the reply replaces the list
        // instead of appending to it.
        ApiClient.getServices().GetQuestions("Bearer " + token, "latest", 0, 1, new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleQuestions((Questions) o, response);
            }

            private void handleQuestions(Questions questionsModal, Response response) {
                if (questionsModal != null && questionsModal.getData() != null && questionsModal.getData().size() > 0) {
                    if (adapter != null) {
                        // The old adapter is cleared before being replaced. Swapping adapter also
                        // makes any loadQuestions reply still in flight fail its requested check,
                        // so a stale page is never appended.
                        adapter.clear();
                    }
                    contentLayout.setVisibility(View.VISIBLE);
                    // Hidden in case an earlier empty reply had shown it.
                    rootView.findViewById(R.id.NothingFound).setVisibility(View.GONE);
                    adapter = new QuestionAdapter(rootView.getContext(), questionsModal.getData());
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(onItemClickListener);
                    loadingLayout.setVisibility(View.GONE);

                    loadingFooter.setVisibility(View.VISIBLE);
                    loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                    loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                    loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    listView.invalidateViews();

                    isLoading = false;
                } else {
                    // An empty page 1 means there is nothing to list, so every other view is
                    // hidden and NothingFound is shown.
                    contentLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    loadingFooter.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                }
                // Page 1 was just fetched, so scrolling continues from page 2 whatever the reply
                // held.
                page = 2;
                isLoading = false;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed refresh only stops the spinner and frees the scroll listener; the
                // listed questions and page are left as they were.
                swipeRefresh.setRefreshing(false);
                isLoading = false;
            }
        });
    }

    /**
     * Drops the delayed loads (waiting for a token or a renewed one), so none runs after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The base class receives the argument as given.
        super.setUserVisibleHint(isVisibleToUser);

        // shownOnce turns true on the first visible hint received while the fragment is attached,
        // and it is never reset afterwards.
        if (isAdded() && isVisibleToUser) {
            if (!shownOnce) {
                shownOnce = true;
            }
        }
    }
}
