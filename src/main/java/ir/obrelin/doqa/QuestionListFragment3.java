/*
 * Shows a paged list of one profile's questions inside ProfileActivity and opens a question screen
 * when a row is tapped. loadQuestions fetches the page in nextPage with the signed-in user's
 * bearer token and appends it; the scroll listener starts each load once the last row is visible.
 * A pull-to-refresh calls refreshQuestions, which fetches page 1, swaps in a new adapter and
 * resets nextPage to 2. The adapter, nextPage and isLoading fields are shared by both paths. The
 * isLoading flag stops a second scroll-driven request while one is pending.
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
import android.widget.TextView;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Adapter.QuestionAdapter;
import ir.obrelin.doqa.Adapter.SwipeLayout;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.Question;
import ir.obrelin.doqa.Modal.Questions;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QuestionListFragment3 extends Fragment
{
    private ListView listView;
    private LinearLayout loadingView;
    private LinearLayout contentHolder;
    /**
     * Null until the first non-empty page arrives; the load paths use null to mean nothing has
     * been shown yet, and a refresh replaces it with a new instance.
     */
    private QuestionAdapter adapter;
    private DatabaseUser user;
    private View footerView;
    /**
     * The 1-based page the next scroll load asks for. It is raised only after a non-empty page is
     * added and set to 2 after a refresh.
     */
    private int nextPage;
    /**
     * Set before a request is sent and checked by the scroll listener. Empty pages and failures
     * leave it set, so scrolling alone will not send another request until a retry click or a
     * refresh runs.
     */
    private boolean isLoading = false;
    private View rootView;
    private SwipeLayout swipeRefresh;
    /**
     * Set the first time the fragment is both added and visible to the user.
     */
    private boolean hasLoaded = false;
    private int profileId;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.question_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.QuestionList);
        loadingView = (LinearLayout) rootView.findViewById(R.id.Loading);
        contentHolder = (LinearLayout) rootView.findViewById(R.id.contentHolder);
        // The footer carries its own LoadingMore spinner and NoInternet retry view, which act as
        // the in-list status for later pages.
        footerView = inflater.inflate(R.layout.loading, null);
        listView.addFooterView(footerView);
        // The cast requires this fragment to be hosted by ProfileActivity, which supplies the
        // signed-in user and the id of the profile being shown.
        user = ((ProfileActivity) getActivity()).currentUser;
        profileId = ((ProfileActivity) getActivity()).userId;
        nextPage = 1;
        listView.setSmoothScrollbarEnabled(true);

        swipeRefresh = (SwipeLayout) rootView.findViewById(R.id.pulltorefresh_container);
        swipeRefresh.setColorSchemeResources(R.color.ColorPrimary, R.color.ColorPrimaryDark, R.color.ScrollColor);
        // Asks the parent views not to steal touch events from the refresh container.
        swipeRefresh.requestDisallowInterceptTouchEvent(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Blocks scroll-driven page loads while the refresh request is in flight.
                isLoading = true;
                refreshQuestions();
            }
        });
        swipeRefresh.setOnChildScrollUpListener(new SwipeLayout.ChildScrollUpListener()
        {
            @Override
            public boolean canScrollUp()
            {
                // Reports that the list can still scroll up when the first row is off screen, when
                // there is no row view yet, or when the first row is partly scrolled past the top.
                return QuestionListFragment3.this.listView.getFirstVisiblePosition() > 0 || QuestionListFragment3.this.listView.getChildAt(0) == null || QuestionListFragment3.this.listView.getChildAt(0).getTop() < 0;
            }
        });

        loadingView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // The full-screen retry shown before anything has loaded: it switches back to the
                // spinner and requests the same page again.
                loadingView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadQuestions();
            }
        });

        footerView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // Footer retry for a later page. nextPage was not advanced by the failure, so the
                // same page is requested again.
                footerView.setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadQuestions();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState)
            {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
            {
                // The last row counts as visible when first + visible equals the total. For
                // example, rows 10 to 14 of 15 give 10 + 5 = 15.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading)
                {
                    // Nothing has been listed yet, so progress is shown in the full-screen loading
                    // view rather than in the footer.
                    if (adapter == null)
                    {
                        loadingView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        loadingView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.VISIBLE);
                    }

                    // Set before the request so that further scroll events do not send a duplicate
                    // while this one is pending.
                    isLoading = true;
                    loadQuestions();
                }
            }
        });

        return rootView;
    }

    private void loadQuestions()
    {
        // With no signed-in user, no request is made and a sign-in prompt replaces the list.
        if (user != null)
        {
            String token = user.getToken();

            // A pull-to-refresh that replaces this adapter meanwhile makes the page stale.
            final QuestionAdapter requested = adapter;
            ApiClient.getServices().GetQuestions(
                    "Bearer " + token,
                    "user",
                    profileId,
                    nextPage,
                    new Callback<Questions>()
                    {
                        @Override
                        public void success(final Questions questions, final Response response)
                        {
                            // A refresh that built a new adapter has made this page stale, so it
                            // is dropped without touching nextPage or the views.
                            if (adapter != requested) return;
                            if (questions != null && questions.getData() != null && questions.getData().size() > 0)
                            {
                                // The first non-empty page creates the adapter and shows the list.
                                // Later pages are appended to the existing adapter.
                                if (QuestionListFragment3.this.adapter == null)
                                {
                                    contentHolder.setVisibility(View.VISIBLE);
                                    QuestionListFragment3.this.adapter = new QuestionAdapter(rootView.getContext(), questions.getData());
                                    listView.setAdapter(adapter);
                                    listView.setOnItemClickListener(onItemClickListener);
                                }
                                else
                                {
                                    QuestionListFragment3.this.adapter.addQuestions(questions.getData());
                                }

                                loadingView.setVisibility(View.GONE);
                                footerView.setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                                footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                                listView.invalidateViews();
                                // Advanced only on a non-empty page. For example, after page 1
                                // succeeds, the next scroll load asks for page 2.
                                nextPage++;
                                isLoading = false;
                            }
                            else
                            {
                                // An empty page with nothing listed means the profile has no
                                // questions, so the empty-state message is shown instead of the
                                // list.
                                if (QuestionListFragment3.this.adapter == null)
                                {
                                    contentHolder.setVisibility(View.GONE);
                                    loadingView.setVisibility(View.GONE);
                                    footerView.setVisibility(View.GONE);
                                    rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                                    ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("سوالی برای نمایش وجود ندارد.");
                                }
                                else
                                {
                                    loadingView.setVisibility(View.GONE);
                                    footerView.setVisibility(View.VISIBLE);
                                    footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                                    footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void failure(final RetrofitError error)
                        {
                            try
                            {
                                // Reading the error body can throw, for example when there is no
                                // body to parse. The catch block below then shows the same retry
                                // views as any other failure.
                                Error errorData = (Error) error.getBodyAs(Error.class);

                                // For an expired token, the activity is asked to renew it and the
                                // same page is retried after 2000 ms. isLoading stays set during
                                // the wait, and the retry captures the adapter afresh.
                                if (errorData != null && !StringUtils.isEmpty(errorData.getError()) && errorData.getError().trim().equals("token_expired"))
                                {
                                    // Renew the token, then retry the request after a short delay
                                    ((BaseActivity) getActivity()).refreshToken();

                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            loadQuestions();
                                        }
                                    }, 2000);
                                }
                                else
                                {
                                    // Failures on a later page show the retry view in the footer
                                    // and keep the loaded rows on screen. Failures before any page
                                    // has loaded show the full-screen retry.
                                    if (QuestionListFragment3.this.adapter != null)
                                    {
                                        loadingView.setVisibility(View.GONE);
                                        footerView.setVisibility(View.VISIBLE);
                                        footerView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                        footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        contentHolder.setVisibility(View.GONE);
                                        loadingView.setVisibility(View.VISIBLE);
                                        loadingView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                        loadingView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                                    }

                                    listView.invalidateViews();
                                }
                            }
                            catch (Exception ex)
                            {
                                // Same views as the non-token failure branch above, so a body that
                                // cannot be parsed is treated as an ordinary load failure.
                                if (QuestionListFragment3.this.adapter != null)
                                {
                                    loadingView.setVisibility(View.GONE);
                                    footerView.setVisibility(View.VISIBLE);
                                    footerView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                    footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                                }
                                else
                                {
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
        else
        {
            // Same sign-in prompt as in refreshQuestions, shown when there is no signed-in user.
            contentHolder.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("برای مشاهده این قسمت لطفا ابتدا وارد شوید و یا ثبت نام کنید.");
        }
    }

    private void refreshQuestions()
    {
        if (user != null)
        {
            String token = user.getToken();

            // Always asks for page 1, whatever nextPage holds, because a refresh rebuilds the list
            // from the start.
            ApiClient.getServices().GetQuestions(
                    "Bearer " + token,
                    "user",
                    profileId,
                    1,
                    new Callback<Questions>()
                    {
                        @Override
                        public void success(final Questions questions, final Response response)
                        {
                            if (questions != null && questions.getData() != null && questions.getData().size() > 0)
                            {
                                // The old adapter is emptied before being replaced. The adapter
                                // field then points at a new instance, so any page request
                                // captured against the old one is ignored on arrival.
                                if (adapter != null)
                                {
                                    adapter.clear();
                                }
                                contentHolder.setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.NothingFound).setVisibility(View.GONE);

                                // A fresh adapter is built instead of reusing the cleared one; the
                                // stale-page check in loadQuestions relies on this identity
                                // change.
                                QuestionListFragment3.this.adapter = new QuestionAdapter(rootView.getContext(), questions.getData());
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(onItemClickListener);

                                loadingView.setVisibility(View.GONE);
                                footerView.setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                                swipeRefresh.setRefreshing(false);
                                listView.invalidateViews();
                                isLoading = false;
                            }
                            else
                            {
                                contentHolder.setVisibility(View.GONE);
                                loadingView.setVisibility(View.GONE);
                                footerView.setVisibility(View.GONE);
                                swipeRefresh.setRefreshing(false);
                                rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                                ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("سوالی برای نمایش وجود ندارد.");
                            }

                            // Set on both the non-empty and the empty outcome, so the next scroll
                            // load follows page 1 with page 2.
                            nextPage = 2;
                            isLoading = false;
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            // The spinner is stopped and isLoading is cleared, so scroll loading
                            // goes on. The old list stays on screen.
                            swipeRefresh.setRefreshing(false);
                            isLoading = false;
                        }
                    });
        }
        else
        {
            contentHolder.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("برای مشاهده این قسمت لطفا ابتدا وارد شوید و یا ثبت نام کنید.");
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Only records the first time the fragment is shown while attached; loading itself is
        // driven by the scroll listener.
        if (isAdded() && isVisibleToUser && !hasLoaded)
        {
            hasLoaded = true;
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            // Reading through the list view's own adapter includes the loading footer, whose item
            // is null. A tap on the footer therefore opens nothing.
            Question entry = (Question) listView.getAdapter().getItem(position);

            if (entry != null)
            {
                Intent intent = new Intent(getActivity(), QuestionActivity.class);
                // The question screen receives only the question's id under the "ID" key.
                intent.putExtra("ID", entry.getId());
                startActivity(intent);
            }
        }
    };
}
