/*
 * Shows a paged list of questions that can be refreshed by pulling down, using the filter id and
 * sort text held by the hosting ResultActivity, and opens a question's detail screen on tap. When
 * the footer row scrolls into view, loadQuestions fetches the current page with a bearer token and
 * either builds the adapter or appends to it. refreshQuestions fetches page 1 again into a new
 * adapter. The scroll listener, the retry taps and both network callbacks share the loading flag,
 * the page counter and the adapter, and loadQuestions compares adapter objects to tell whether a
 * refresh has replaced its request.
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

public class QuestionListFragment4 extends Fragment {
    private ListView listView;
    private LinearLayout loadingView;
    private LinearLayout contentHolder;
    private QuestionAdapter adapter;
    private View rootView;
    /**
     * Next page to request, counted from 1. It starts at 1, goes up by one after each non-empty
     * page, and is set to 2 after a refresh because the refresh loaded page 1. For example, once
     * pages 1 and 2 have arrived, page holds 3.
     */
    private int page;
    /**
     * Guards against overlapping page requests. It is set before each load starts and cleared only
     * after a non-empty page arrives or a refresh ends, so after an empty page or a failed page,
     * scrolling alone never triggers another load.
     */
    private boolean loading = false;
    /**
     * Footer row appended to the list. Its three children are the LoadingMore spinner, the
     * NoInternet retry and the FinishHolder end mark, and the callbacks switch between them by
     * visibility.
     */
    private View footerView;
    /**
     * Set the first time the fragment is visible while attached (see setUserVisibleHint). This
     * class never resets it.
     */
    private boolean visibleLoaded = false;
    private SwipeLayout swipeLayout;
    /**
     * Copied from ResultActivity in onCreateView along with filterText, and sent unchanged with
     * every page request and refresh.
     */
    private int filterId;
    private String filterText;
    /**
     * When null, each request takes its token from SessionHelper instead of from this user.
     */
    private DatabaseUser user;
    /**
     * Runs the 2-second delayed retries. It is bound to the looper of the thread that constructs
     * the fragment, and onDestroy clears it.
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.question_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.QuestionList);
        loadingView = (LinearLayout) rootView.findViewById(R.id.Loading);
        contentHolder = (LinearLayout) rootView.findViewById(R.id.contentHolder);
        // Inflated without a parent and added before any adapter is set, so the list begins with
        // this footer as its only row.
        footerView = inflater.inflate(R.layout.loading, null);
        listView.addFooterView(footerView);

        // The host must be a ResultActivity; otherwise these casts throw ClassCastException.
        user = ((ResultActivity) getActivity()).currentUser;
        filterId = ((ResultActivity) getActivity()).resultId;
        filterText = ((ResultActivity) getActivity()).sortOrder;
        page = 1;
        listView.setSmoothScrollbarEnabled(true);

        swipeLayout = (SwipeLayout) rootView.findViewById(R.id.pulltorefresh_container);
        swipeLayout.setColorSchemeResources(R.color.ColorPrimary, R.color.ColorPrimaryDark, R.color.ScrollColor);
        swipeLayout.requestDisallowInterceptTouchEvent(true);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Raising the flag stops the scroll listener from starting a page load while page
                // 1 is fetched again. Both refresh callbacks clear it.
                loading = true;
                refreshQuestions();
            }
        });
        swipeLayout.setOnChildScrollUpListener(new SwipeLayout.ChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // True unless the list is at its very top. For example, first position 0 with
                // child 0 at top 0 gives false. An empty list, where child 0 is null, also counts
                // as able to scroll up.
                return listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0) == null || listView.getChildAt(0).getTop() < 0;
            }
        });
        loadingView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry tap on the full-screen error. It switches back to the spinner and calls
                // loadQuestions directly without checking `loading`, which the failed attempt left
                // true.
                loadingView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadQuestions();
            }
        });
        footerView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry tap on the footer error. It restores the footer spinner, hides the other
                // two states and requests the same page again, since page was not advanced on
                // failure.
                footerView.setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                footerView.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                loadQuestions();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row, the footer, is on screen. Nothing else here starts the
                // first load, so page 1 is requested when this listener first reports the footer
                // as the only row (0 + 1 == 1).
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!loading) {
                        // Before any page exists, progress is shown in the full-screen loading
                        // view rather than in the footer.
                        if (adapter == null) {
                            loadingView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                            loadingView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.VISIBLE);
                        }
                        loading = true;
                        loadQuestions();
                    }
                }
            }
        });
        return rootView;
    }

    private void loadQuestions() {
        String token;
        // A null user falls back to the stored session token. refreshQuestions makes the same
        // choice.
        if (user == null) {
            token = SessionHelper.getToken();
        } else {
            token = user.getToken();
        }
        // The token may not be stored yet. Polling every 2 seconds retries until it appears or the
        // fragment is destroyed, and `loading` stays true meanwhile.
        if (StringUtils.isEmpty(token)) {
            // no token yet, try again shortly
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadQuestions();
                }
            }, 2000);
        } else {
            // A pull-to-refresh that replaces this adapter meanwhile makes the page stale.
            final QuestionAdapter requested = adapter;
            // The token goes in a Bearer header together with the sort text, the filter id and the
            // current page. On Android, Retrofit delivers this Callback on the main thread, so the
            // view changes below run there directly.
            ApiClient.getServices().GetQuestions("Bearer " + token, filterText, filterId, page, new Callback<Questions>() {
                @Override
                public void success(Questions questions, Response response) {
                    // Drops the result if the adapter is no longer the one captured when the
                    // request was sent. For example, a refresh that installs a new adapter while
                    // page 3 is in flight causes page 3 to be ignored, and page and loading keep
                    // the values the refresh set.
                    if (adapter != requested) return;
                    if (questions != null && questions.getData() != null && questions.getData().size() > 0) {
                        // The first non-empty page creates the adapter and reveals the content
                        // area; later pages are appended to the existing adapter.
                        if (adapter == null) {
                            contentHolder.setVisibility(View.VISIBLE);
                            adapter = new QuestionAdapter(rootView.getContext(), questions.getData());
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(onItemClickListener);
                        } else {
                            adapter.addQuestions(questions.getData());
                        }
                        loadingView.setVisibility(View.GONE);
                        footerView.setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                        listView.invalidateViews();
                        // Advanced only after a non-empty page, so an empty or failed page is
                        // requested again on the next attempt.
                        page++;
                        loading = false;
                    } else {
                        // Missing or empty data with no adapter means nothing matched, so
                        // NothingFound replaces the list. With an adapter it means the list has
                        // ended, and the footer shows FinishHolder.
                        if (adapter == null) {
                            contentHolder.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            footerView.setVisibility(View.GONE);
                            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                        } else {
                            loadingView.setVisibility(View.GONE);
                            footerView.setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                            footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            footerView.findViewById(R.id.FinishHolder).setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        // getBodyAs converts the error body into Error. If that conversion throws,
                        // the catch below shows the same retry views as any other failure.
                        Error jsonerror = (Error) error
                                .getBodyAs(Error.class);
                        // A token renewal happens only when the trimmed error field equals
                        // token_expired. Any other message, an empty message or a null body shows
                        // the retry views.
                        if (jsonerror != null && !StringUtils.isEmpty(jsonerror.getError()) && jsonerror.getError().trim().equals("token_expired")) {
                            // renew the token, then retry
                            ((BaseActivity) getActivity()).refreshToken();
                            // After asking the host, which must extend BaseActivity, to renew the
                            // token, the same page is retried in 2 seconds. `loading` stays true
                            // meanwhile.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadQuestions();
                                }
                            }, 2000);
                        } else {
                            // When rows are already shown, the error goes into the footer so those
                            // rows stay visible. Otherwise the full-screen loading view offers the
                            // retry.
                            if (adapter != null) {
                                loadingView.setVisibility(View.GONE);
                                footerView.setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                                footerView.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                            } else {
                                contentHolder.setVisibility(View.GONE);
                                loadingView.setVisibility(View.VISIBLE);
                                loadingView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                loadingView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            }
                            listView.invalidateViews();
                        }
                    } catch (Exception e) {
                        if (adapter != null) {
                            loadingView.setVisibility(View.GONE);
                            footerView.setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            footerView.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                        } else {
                            contentHolder.setVisibility(View.GONE);
                            loadingView.setVisibility(View.VISIBLE);
                            loadingView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            loadingView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        }
                        listView.invalidateViews();
                    }
                }
            });
        }
    }

    /**
     * Fetches page 1 with the same filter and sort text and, if it has data, installs a new
     * adapter. That new adapter object is what makes any in-flight loadQuestions result stale.
     */
    private void refreshQuestions() {
        String token;
        if (user == null) {
            token = SessionHelper.getToken();
        } else {
            token = user.getToken();
        }
        ApiClient.getServices().GetQuestions("Bearer " + token, filterText, filterId, 1, new Callback<Questions>() {
            @Override
            public void success(Questions questions, Response response) {
                if (questions != null && questions.getData() != null && questions.getData().size() > 0) {
                    if (adapter != null) {
                        // The old adapter's rows are cleared before the new adapter built from
                        // page 1 replaces it.
                        adapter.clear();
                    }
                    contentHolder.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.NothingFound).setVisibility(View.GONE);
                    adapter = new QuestionAdapter(rootView.getContext(), questions.getData());
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(onItemClickListener);
                    loadingView.setVisibility(View.GONE);
                    footerView.setVisibility(View.VISIBLE);
                    footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                    footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                    footerView.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                    swipeLayout.setRefreshing(false);
                    listView.invalidateViews();
                    loading = false;
                } else {
                    // An empty page 1 hides the list and shows NothingFound, but the previous
                    // adapter stays as the list's adapter.
                    contentHolder.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    footerView.setVisibility(View.GONE);
                    swipeLayout.setRefreshing(false);
                    rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                }
                // Page 1 was just fetched, so the next scroll load asks for page 2 whether the
                // data was empty or not.
                page = 2;
                loading = false;
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the spinner stops and `loading` is cleared, so scroll loading goes on.
                swipeLayout.setRefreshing(false);
                loading = false;
            }
        });
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // getAdapter returns the wrapper that includes the footer. The footer was added
            // without data, so its item is null, and the null check ignores taps on it.
            Question question = (Question) listView.getAdapter().getItem(position);
            if (question != null) {
                Intent intent = new Intent(getActivity(), QuestionActivity.class);
                // The question id is passed to QuestionActivity under the "ID" extra.
                intent.putExtra("ID", question.getId());
                startActivity(intent);
            }

        }
    };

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
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is only ever raised, and only while the fragment is attached. Becoming visible
        // does not start a load here.
        if (isAdded()) {
            if (isVisibleToUser && !visibleLoaded) {
                visibleLoaded = true;
            }
        }
    }

}
