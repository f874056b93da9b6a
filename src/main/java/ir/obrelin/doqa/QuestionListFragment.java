/*
 * Shows a paged list of questions requested with the "best_of_the_week" argument, using the stored
 * user's bearer token or, with no stored user, the session token. Reaching the bottom calls
 * loadMore, which first waits for a token, then requests the page held in `page` and either builds
 * the adapter or appends to it. Pull-to-refresh calls refresh, which requests page 1, replaces the
 * adapter and sets `page` to 2. The `loading` flag is shared by the scroll listener, both request
 * paths and the retry taps. The delayed retries all go through one handler that onDestroy clears.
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

public class QuestionListFragment extends Fragment {

    /**
     * True from the start of a page or refresh request until a non-empty page or a refresh result
     * arrives; while true, reaching the bottom of the list starts nothing.
     */
    private boolean loading = false;

    /**
     * May be null here; the token is then read from SessionHelper instead.
     */
    private DatabaseUser databaseUser;

    private View rootView;
    private ListView listView;
    private QuestionAdapter adapter;

    /**
     * Full-size spinner/retry panel, used only while no adapter exists.
     */
    private LinearLayout loadingLayout;
    private LinearLayout contentHolder;
    /**
     * Footer row with the spinner, a retry view and the end-of-list view; it counts as a row in
     * onScroll's totalItemCount.
     */
    private View loadingFooter;

    /**
     * Next page for loadMore, starting at 1; it advances only after a non-empty page, so a failed
     * page is retried with the same number.
     */
    private int page;

    private SwipeLayout refreshLayout;
    /**
     * Set true the first time the fragment becomes visible while added.
     */
    private boolean loaded = false;
    /**
     * Holds every delayed loadMore (the wait for a token and the retry after a token renewal), so
     * onDestroy can cancel them all with one call.
     */
    private final Handler handler = new Handler();

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer row yields a null item, so tapping it opens nothing.
            final Question question = (Question) listView.getAdapter().getItem(position);
            if (question != null) {
                Intent intent = new Intent(getActivity(), QuestionActivity.class);
                intent.putExtra("ID", question.getId());
                startActivity(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.question_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.QuestionList);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.Loading);
        contentHolder = (LinearLayout) rootView.findViewById(R.id.contentHolder);
        // The footer is added before any adapter is set, as older ListView versions require.
        loadingFooter = inflater.inflate(R.layout.loading, null);
        listView.addFooterView(loadingFooter);
        // The host must be a BaseActivity or this cast throws; a null currentUser is allowed.
        databaseUser = ((BaseActivity)getActivity()).currentUser;
        page = 1;

        listView.setSmoothScrollbarEnabled(true);

        refreshLayout = (SwipeLayout) rootView.findViewById(R.id.pulltorefresh_container);
        refreshLayout.setColorSchemeResources(R.color.ColorPrimary, R.color.ColorPrimaryDark, R.color.ScrollColor);
        refreshLayout.requestDisallowInterceptTouchEvent(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Raised first so a scroll reaching the bottom mid-refresh starts no parallel
                // loadMore.
                loading = true;
                refresh();
            }
        });
        refreshLayout.setOnChildScrollUpListener(new SwipeLayout.ChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // True unless the list is at its very top: first visible position 0 with top 0
                // gives false; a first row scrolled 10 px up (top -10) gives true.
                return listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0) == null || listView.getChildAt(0).getTop() < 0;
            }
        });
        loadingLayout.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry for a failed first page: back to the panel spinner and the same page
                // again; `loading` is left true from the failed request.
                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadMore();
            }
        });
        loadingFooter.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry for a failed later page; the end-of-list view is hidden too, so only the
                // spinner shows.
                loadingFooter.setVisibility(View.VISIBLE);
                loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                loadMore();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row, footer included, is on screen: first 5 + visible 6 =
                // total 11. An empty list gives 0 + 0 = 0, which starts the first page.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!loading) {
                        // Before the first page only the full panel shows, since the list has no
                        // rows.
                        if (adapter == null) {
                            loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                            loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                        loading = true;
                        loadMore();
                    }
                }
            }
        });
        return rootView;
    }

    private void loadMore() {
        String accessToken;
        // The stored user's token wins; the session token is used only when no user is stored.
        if (databaseUser == null)
            accessToken = SessionHelper.getToken();
        else
            accessToken = databaseUser.getToken();
        // With no token yet, this polls every 2000 ms until one appears or the fragment is
        // destroyed. The flag stays true meanwhile.
        if (StringUtils.isEmpty(accessToken)) {
            // no token yet, try again shortly
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMore();
                }
            }, 2000);
            return;
        }
        // A pull-to-refresh that replaces this adapter meanwhile makes the page stale.
        final QuestionAdapter requested = adapter;
        ApiClient.getServices().GetQuestions("Bearer " + accessToken, "best_of_the_week", 0, page, new Callback() {
            @Override
            public void success(final Object o, final Response response) {
                if (adapter != requested) return;
                handleResult((Questions) o, response);
            }

            public void handleResult(final Questions questions, final Response response) {
                // A page counts as data only when the body, its list and at least one entry are
                // all present.
                if (questions != null && questions.getData() != null && questions.getData().size() > 0) {
                    // The first page creates the adapter and attaches the click listener; later
                    // pages are appended.
                    if (adapter == null) {
                        contentHolder.setVisibility(View.VISIBLE);
                        adapter = new QuestionAdapter(rootView.getContext(), questions.getData());
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(itemClickListener);
                    } else {
                        adapter.addQuestions(questions.getData());
                    }
                    loadingLayout.setVisibility(View.GONE);
                    loadingFooter.setVisibility(View.VISIBLE);
                    loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                    loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                    loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                    listView.invalidateViews();
                    // For example, after page 1 lands the next bottom-of-list request asks for
                    // page 2.
                    page++;
                    loading = false;
                } else if (adapter == null) {
                    contentHolder.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    loadingFooter.setVisibility(View.GONE);
                    rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                } else {
                    // An empty later page marks the end: the footer shows only its end-of-list
                    // view and `loading` stays true, so paging stops.
                    loadingLayout.setVisibility(View.GONE);
                    loadingFooter.setVisibility(View.VISIBLE);
                    loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                    loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                    loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                try {
                    // If the error body cannot be read as an Error, the exception lands in the
                    // catch below, which shows the same retry views.
                    final Error err = (Error) error.getBodyAs(Error.class);
                    // An expired token makes the host renew it and retry the same page after 2000
                    // ms through the shared handler; the retry does not wait for the renewal to
                    // finish.
                    if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                        ((BaseActivity) getActivity()).refreshToken();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadMore();
                            }
                        }, 2000);
                    } else {
                        // Other errors show a retry view: in the footer when rows exist, otherwise
                        // in the full panel with the list hidden.
                        if (adapter != null) {
                            loadingLayout.setVisibility(View.GONE);
                            loadingFooter.setVisibility(View.VISIBLE);
                            loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                        } else {
                            contentHolder.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.VISIBLE);
                            loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        }
                        listView.invalidateViews();
                    }
                } catch (final Exception e) {
                    // Same retry views as above, for error bodies that could not be parsed.
                    if (adapter != null) {
                        loadingLayout.setVisibility(View.GONE);
                        loadingFooter.setVisibility(View.VISIBLE);
                        loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                        loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                    } else {
                        contentHolder.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                        loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                    }
                    listView.invalidateViews();
                }
            }
        });
    }

    /**
     * Takes the token the same way as loadMore but does not wait for one, and has no stale-adapter
     * check; it always replaces the list with page 1.
     */
    private void refresh() {
        String accessToken;
        if (databaseUser == null)
            accessToken = SessionHelper.getToken();
        else
            accessToken = databaseUser.getToken();
        ApiClient.getServices().GetQuestions("Bearer " + accessToken, "best_of_the_week", 0, 1, new Callback() {
            @Override
            public void success(final Object o, final Response response) {
                handleResult((Questions) o, response);
            }

            public void handleResult(final Questions questions, final Response response) {
                if (questions != null && questions.getData() != null && questions.getData().size() > 0) {
                    if (adapter != null) {
                        // Clearing and then replacing the adapter makes any pending loadMore,
                        // which holds the old adapter, drop its result.
                        adapter.clear();
                    }
                    contentHolder.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.NothingFound).setVisibility(View.GONE);
                    adapter = new QuestionAdapter(rootView.getContext(), questions.getData());
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(itemClickListener);
                    loadingLayout.setVisibility(View.GONE);
                    loadingFooter.setVisibility(View.VISIBLE);
                    loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                    loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                    loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    listView.invalidateViews();
                    loading = false;
                } else {
                    contentHolder.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    loadingFooter.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                }
                // Set in both branches: page 1 was just loaded, so the next scroll request asks
                // for page 2.
                page = 2;
                loading = false;
            }

            @Override
            public void failure(final RetrofitError error) {
                // The spinner is stopped and paging may go on. The list is left unchanged.
                refreshLayout.setRefreshing(false);
                loading = false;
            }
        });
    }

    /**
     * Drops the delayed loads (waiting for a token or a renewed one), so none runs after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message of this handler, including both
        // kinds of delayed loadMore.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The superclass gets the argument as given. The loaded flag is set at most once.
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before the fragment is attached are ignored for the flag.
        if (isAdded()) {
            if (isVisibleToUser && !loaded) {
                loaded = true;
            }
        }
    }
}
