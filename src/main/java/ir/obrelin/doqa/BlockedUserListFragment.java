/*
 * Shows a paged list of the blocked users of the stored account, fetched with that account's
 * bearer token inside a pull-to-refresh container. Reaching the bottom of the list calls loadMore,
 * which requests the page held in `page`, then either builds the adapter or appends to it and
 * advances `page`. Pull-to-refresh calls refresh, which requests page 1, replaces the adapter and
 * sets `page` to 2. The scroll listener, both request paths and the retry taps share the `loading`
 * flag, so scrolling starts only one page request at a time.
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
import ir.obrelin.doqa.Adapter.SwipeLayout;
import ir.obrelin.doqa.Adapter.UserListAdapter;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.User;
import ir.obrelin.doqa.Modal.Users;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BlockedUserListFragment extends Fragment {

    /**
     * Set true before a page or refresh request starts and cleared when a non-empty page or a
     * refresh result arrives; while true, reaching the bottom starts nothing.
     */
    private boolean loading = false;

    /**
     * Taken from the host activity; while it is null, loadMore and refresh send no request at all.
     */
    private DatabaseUser databaseUser;

    private View rootView;
    private ListView listView;
    private UserListAdapter adapter;

    /**
     * Full-size spinner/retry panel used only while no adapter exists, that is, before the first
     * page has been shown.
     */
    private LinearLayout loadingLayout;
    private LinearLayout contentHolder;
    /**
     * Footer row at the end of the list holding the "loading more" spinner and a retry view; it is
     * one of the rows counted in onScroll's totalItemCount.
     */
    private View loadingFooter;

    /**
     * Next page for loadMore, starting at 1; it advances only after a non-empty page, so a failed
     * page is asked for again with the same number.
     */
    private int page;

    private SwipeLayout refreshLayout;
    /**
     * Set true the first time the fragment is visible while added (see setUserVisibleHint).
     */
    private boolean loaded = false;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is read through the list's own adapter, which also covers the footer
            // row; a footer added without data yields a null item, so tapping it opens nothing.
            final User user = (User) listView.getAdapter().getItem(position);
            if (user != null) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("ID", user.getId());
                startActivity(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.user_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.UserList);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.Loading);
        contentHolder = (LinearLayout) rootView.findViewById(R.id.contentHolder);
        // The footer is added before any adapter is set, which older ListView versions require for
        // footer views.
        loadingFooter = inflater.inflate(R.layout.loading, null);
        listView.addFooterView(loadingFooter);
        // The host must be BlockUserListActivity or this cast throws.
        databaseUser = ((BlockUserListActivity)getActivity()).currentUser;
        page = 1;

        listView.setSmoothScrollbarEnabled(true);

        refreshLayout = (SwipeLayout) rootView.findViewById(R.id.pulltorefresh_container);
        refreshLayout.setColorSchemeResources(R.color.ColorPrimary, R.color.ColorPrimaryDark, R.color.ScrollColor);
        refreshLayout.requestDisallowInterceptTouchEvent(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Raised first so that a scroll reaching the bottom during the refresh does not
                // start a parallel loadMore.
                loading = true;
                refresh();
            }
        });
        refreshLayout.setOnChildScrollUpListener(new SwipeLayout.ChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // True unless the list is at its very top: for example a first visible position of
                // 0 with the first row's top at 0 gives false, while a first row scrolled 10 px up
                // (top -10) gives true.
                return listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0) == null || listView.getChildAt(0).getTop() < 0;
            }
        });
        loadingLayout.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry for a failed first page: the panel goes back to its spinner and the same
                // page is asked for again; `loading` is not touched, as a failed request leaves it
                // true.
                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadMore();
            }
        });
        loadingFooter.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry for a failed later page; the footer is re-shown with its spinner before
                // the same page number is requested again.
                loadingFooter.setVisibility(View.VISIBLE);
                loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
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
                // total 11. On an empty list 0 + 0 = 0 also passes, which is how the first page
                // gets requested.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!loading) {
                        // Before the first page only the full panel is shown, because the list has
                        // no rows yet.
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
        // With no stored user nothing is sent, and `loading` stays as the caller set it.
        if (databaseUser != null) {
            String accessToken = databaseUser.getToken();
            // A pull-to-refresh that replaces this adapter meanwhile makes the page stale.
            final UserListAdapter requested = adapter;
            ApiClient.getServices().BlockedUserList("Bearer " + accessToken, page, new Callback() {
                @Override
                public void success(final Object o, final Response response) {
                    if (adapter != requested) return;
                    handleResult((Users) o, response);
                }

                public void handleResult(final Users users, final Response response) {
                    // A page counts as data only when the body, its list and at least one entry
                    // are all present.
                    if (users != null && users.getData() != null && users.getData().size() > 0) {
                        // The first page creates the adapter and attaches the click listener;
                        // later pages are appended to the adapter that already exists.
                        if (adapter == null) {
                            contentHolder.setVisibility(View.VISIBLE);
                            adapter = new UserListAdapter(rootView.getContext(), users.getData());
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(itemClickListener);
                        } else {
                            adapter.addUsers(users.getData());
                        }
                        loadingLayout.setVisibility(View.GONE);
                        loadingFooter.setVisibility(View.VISIBLE);
                        loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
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
                        ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("کاربری برای نمایش وجود ندارد.");
                    } else {
                        // An empty later page marks the end: the footer stays but shows neither
                        // spinner nor retry, and `loading` stays true so paging stops.
                        loadingLayout.setVisibility(View.GONE);
                        loadingFooter.setVisibility(View.VISIBLE);
                        loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(final RetrofitError error) {
                    try {
                        // The error body is parsed as an Error; if that parse throws, the catch
                        // below shows the same retry views as any other failure.
                        final Error err = (Error) error.getBodyAs(Error.class);
                        // An expired token makes the host renew it and retry the same page after
                        // 2000 ms; the retry does not wait for the renewal to finish, and
                        // `loading` stays true meanwhile. The host must be a BaseActivity.
                        if (err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired")) {
                            ((BaseActivity) getActivity()).refreshToken();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadMore();
                                }
                            }, 2000);
                        } else {
                            // Any other error shows a retry view: in the footer when rows are
                            // already listed, otherwise in the full panel with the list hidden.
                            if (adapter != null) {
                                loadingLayout.setVisibility(View.GONE);
                                loadingFooter.setVisibility(View.VISIBLE);
                                loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            } else {
                                contentHolder.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            }
                            listView.invalidateViews();
                        }
                    } catch (final Exception e) {
                        // Same retry views as the branch above, for errors whose body cannot be
                        // read as an Error.
                        if (adapter != null) {
                            loadingLayout.setVisibility(View.GONE);
                            loadingFooter.setVisibility(View.VISIBLE);
                            loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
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
    }

    /**
     * Always requests page 1 and has no stale-adapter check; it replaces whatever list is shown.
     */
    private void refresh() {
        if (databaseUser != null) {
            String accessToken = databaseUser.getToken();
            ApiClient.getServices().BlockedUserList("Bearer " + accessToken, 1, new Callback() {
                @Override
                public void success(final Object o, final Response response) {
                    handleResult((Users) o, response);
                }

                public void handleResult(final Users users, final Response response) {
                    if (users != null && users.getData() != null && users.getData().size() > 0) {
                        if (adapter != null) {
                            // Clearing the old adapter and then swapping in a new one also makes
                            // any pending loadMore, which captured the old adapter, drop its
                            // result.
                            adapter.clear();
                        }
                        contentHolder.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.NothingFound).setVisibility(View.GONE);
                        adapter = new UserListAdapter(rootView.getContext(), users.getData());
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(itemClickListener);
                        loadingLayout.setVisibility(View.GONE);
                        loadingFooter.setVisibility(View.VISIBLE);
                        loadingFooter.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        loadingFooter.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        listView.invalidateViews();
                        loading = false;
                    } else {
                        contentHolder.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        loadingFooter.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                        ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("کاربری برای نمایش وجود ندارد.");
                    }
                    // Set in both branches: page 1 was just loaded, so the next bottom-of-list
                    // request asks for page 2.
                    page = 2;
                    loading = false;
                }

                @Override
                public void failure(final RetrofitError error) {
                    // The spinner is stopped and paging may go on. The list is left as it was.
                    refreshLayout.setRefreshing(false);
                    loading = false;
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The superclass gets the argument as given. The loaded flag is set at most once.
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility hints can arrive before the fragment is attached; these are ignored for the
        // flag.
        if (isAdded()) {
            if (isVisibleToUser && !loaded) {
                loaded = true;
            }
        }
    }
}
