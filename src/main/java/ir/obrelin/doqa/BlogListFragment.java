/*
 * Shows blog posts in an endlessly scrolling list with pull-to-refresh. onCreateView wires the
 * views and listeners: the scroll listener calls loadBlogPosts whenever the last row (the loading
 * footer) comes into view, and the swipe listener calls refreshBlogPosts. Both send a bearer token
 * taken from the host activity's current user or from SessionHelper, and both reply handlers share
 * the page, adapter and isLoading fields. A load appends page n and advances page, while a refresh
 * rebuilds the adapter from page 1 and sets page to 2. The full-screen loading layout, the
 * footer's three states and the NothingFound view are switched to report progress, errors and the
 * end of the list.
 */
package ir.obrelin.doqa;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Adapter.BlogPostAdapter;
import ir.obrelin.doqa.Adapter.SwipeLayout;
import ir.obrelin.doqa.Modal.BlogPosts;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Utility.SessionHelper;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BlogListFragment extends Fragment {

    private View rootView;
    private ListView listView;

    private LinearLayout loadingLayout;
    private LinearLayout contentLayout;

    /**
     * Footer row appended after the posts. It holds the LoadingMore, NoInternet and FinishHolder
     * children, and every place below that changes them leaves exactly one of the three visible.
     */
    private View loadingFooter;
    /**
     * Next page to request, starting at 1. It advances only after a non-empty page is appended, so
     * a failed or empty page keeps the same number for the next attempt.
     */
    private int page;
    /**
     * Null until the first non-empty page arrives. Many branches below test it to choose between
     * the full-screen loading layout (nothing listed yet) and the footer (posts already listed).
     */
    private BlogPostAdapter adapter;
    /**
     * isLoading is set before each scroll-triggered load and each refresh. The scroll listener
     * fires again and again while the footer is in view, and this flag keeps those calls from
     * queuing duplicate requests.
     */
    private boolean isLoading = false, shownOnce = false;

    private SwipeLayout swipeRefresh;

    private DatabaseUser user;
    /**
     * Created with the fragment, so the delayed retries run on that thread's looper; onDestroy
     * empties it.
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.question_list, container, false);
        this.listView = (ListView) this.rootView.findViewById(R.id.QuestionList);
        this.loadingLayout = (LinearLayout) this.rootView.findViewById(R.id.Loading);
        this.contentLayout = (LinearLayout) this.rootView.findViewById(R.id.contentHolder);
        // Inflated without a parent because addFooterView gives it one. It is added here, before
        // any adapter is set, which older Android versions require.
        this.loadingFooter = inflater.inflate(R.layout.loading, null);
        this.listView.addFooterView(this.loadingFooter);

        // The host must be a BaseActivity. When currentUser is null, the SessionHelper token is
        // used instead.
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
                // Marking a load in progress keeps the scroll listener from starting a page load
                // while the refresh runs; both refresh callbacks clear it again.
                isLoading = true;
                refreshBlogPosts();
            }

        });
        this.swipeRefresh.setOnChildScrollUpListener(new SwipeLayout.ChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // True whenever the list is not resting at its top: a row above the first visible
                // one, no child laid out yet, or the first child partly scrolled off. For example,
                // position 0 with a top of -12 returns true.
                return listView.getFirstVisiblePosition() > 0
                        || listView.getChildAt(0) == null
                        || listView.getChildAt(0).getTop() < 0;
            }
        });
        this.loadingLayout.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The NoInternet view doubles as a retry button: tapping it swaps back to the
                // spinner and requests the same page again.
                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadBlogPosts();
            }
        });
        this.loadingFooter.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the footer after a failed append. page is unchanged, so the same page
                // number is sent again.
                loadingFooter.setVisibility(View.VISIBLE);
                loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                loadBlogPosts();
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer is the last item, so this holds once it is in view. For example, 10
                // posts plus the footer, with first 5 and 6 visible, give 11 == 11. Before any
                // adapter exists the counts are 0 + 0 == 0, so the first page is also started from
                // here.
                if (((firstVisibleItem + visibleItemCount) == totalItemCount) && !isLoading) {
                    // Nothing is listed yet, so progress shows on the full-screen loading layout
                    // instead of the footer.
                    if(adapter == null) {
                        loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                    isLoading = true;
                    loadBlogPosts();
                }
            }
        });

        return rootView;
    }

    /**
     * Loads the current page of posts, polling every 2 seconds until a token is available or
     * the fragment is destroyed.
     */
    private void loadBlogPosts() {

        // The user object's token is used when a user is present; otherwise the session-stored
        // token is read.
        String token = this.user == null ? SessionHelper.getToken() : this.user.getToken();
        if (StringUtils.isEmpty(token)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadBlogPosts();
                }
            }, 2000);
        } else {

            // A pull-to-refresh that replaces this adapter meanwhile makes the page stale.
            final BlogPostAdapter requested = adapter;
            ApiClient.getServices().GetBlogPosts("Bearer " + token, page, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    if (adapter != requested) return;
                    handleBlogPosts((BlogPosts) o, response);
                }

                private void handleBlogPosts(BlogPosts postsModal, Response response) {

                    // A null body, a null list and an empty list are all treated as no more posts.
                    if (postsModal != null && postsModal.getTableContent() != null && postsModal.getTableContent().size() > 0) {
                        // The first page builds the adapter and reveals the content; later pages
                        // append to the existing adapter.
                        if (adapter == null) {
                            contentLayout.setVisibility(View.VISIBLE);
                            adapter = new BlogPostAdapter(rootView.getContext(), postsModal.getTableContent());
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addPosts(postsModal.getTableContent());
                        }
                        loadingLayout.setVisibility(View.GONE);

                        loadingFooter.setVisibility(View.VISIBLE);
                        loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                        listView.invalidateViews();

                        // page advances only once the posts are in, so it always names the next
                        // page not yet shown.
                        page++;
                        isLoading = false;
                    } else {
                        // An empty first page means there is nothing at all and shows
                        // NothingFound. An empty later page marks the end and shows FinishHolder
                        // in the footer.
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
                        // The error body is read as an Error model. Any exception in this try,
                        // whether from reading the body or from renewing the token, lands in the
                        // catch and gets the same retry view as other errors.
                        Error err = (Error) error.getBodyAs(Error.class);
                        // Only the exact "token_expired" code, after trimming, triggers renewal.
                        // The page is then retried after 2 seconds with page unchanged, and
                        // loadBlogPosts reads the token afresh.
                        if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                            ((BaseActivity) getActivity()).refreshToken();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadBlogPosts();
                                }
                            }, 2000);
                        } else {

                            // Other errors show NoInternet as a retry button: full-screen when
                            // nothing is listed yet, in the footer otherwise.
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

    private void refreshBlogPosts() {

        String token = this.user == null ? SessionHelper.getToken() : this.user.getToken();
        // Always asks for page 1, and the result replaces the list rather than appending to it.
        ApiClient.getServices().GetBlogPosts("Bearer " + token, 1, new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleBlogPosts((BlogPosts) o, response);
            }

            private void handleBlogPosts(BlogPosts postsModal, Response response) {

                if (postsModal != null && postsModal.getTableContent() != null && postsModal.getTableContent().size() > 0) {
                    if (adapter != null) {
                        // The old adapter is emptied before it is replaced. Replacing adapter also
                        // makes any loadBlogPosts reply still in flight fail its requested check,
                        // so that reply is dropped.
                        adapter.clearPosts();
                    }
                    contentLayout.setVisibility(View.VISIBLE);
                    // Hidden in case an earlier empty result had shown it.
                    rootView.findViewById(R.id.NothingFound).setVisibility(View.GONE);
                    adapter = new BlogPostAdapter(rootView.getContext(), postsModal.getTableContent());
                    listView.setAdapter(adapter);
                    loadingLayout.setVisibility(View.GONE);
                    loadingFooter.setVisibility(View.VISIBLE);
                    loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                    loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                    loadingFooter.findViewById(R.id.FinishHolder).setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    listView.invalidateViews();
                    isLoading = false;
                } else {
                    // An empty page 1 leaves nothing to show, so the list, the loaders and the
                    // footer are hidden and NothingFound is shown.
                    contentLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    loadingFooter.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                }
                // Page 1 was just fetched, so the next scroll load asks for page 2, whether or not
                // posts came back.
                page = 2;
                isLoading = false;
            }

            @Override
            public void failure(RetrofitError error) {

                // On failure only the spinner stops; the current list and page stay as they were.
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
        // isVisibleToUser is passed up as given.
        super.setUserVisibleHint(isVisibleToUser);

        // shownOnce becomes true the first time the fragment is visible while attached to an
        // activity, and it then stays true.
        if (isAdded() && isVisibleToUser) {
            if (!shownOnce) {
                shownOnce = true;
            }
        }
    }
}
