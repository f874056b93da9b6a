/*
 * Shows users of type "profession" in a list that loads page by page as the user scrolls and
 * reloads from page 1 on pull-to-refresh. The scroll listener and the two retry buttons call
 * loadUsers, which fetches the current page and builds or extends the adapter, while the refresh
 * listener calls refreshUsers, which fetches page 1 and replaces the adapter. Both share page, the
 * loading flag and the adapter field: loading stays true while a request is in flight and also
 * after an empty page or a failure, so scrolling does not fetch again until a success, a refresh
 * or a retry tap. Requests with no token, or with an expired one, are tried again after 2 seconds
 * through a Handler that onDestroy clears. Tapping a user opens ProfileActivity with the user's
 * ID.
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
import ir.obrelin.doqa.Utility.SessionHelper;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment showing a paged list of users with pull-to-refresh.
 */
public class UserListFragment2 extends Fragment {

    private View rootView;
    private ListView userList;
    private UserListAdapter adapter;
    private View footerView;
    /**
     * The number of the next page to request: it starts at 1, rises by one for each non-empty
     * page, and a refresh sets it back to 2.
     */
    private int page;
    /**
     * While true, the scroll listener asks for nothing; the refresh listener sets it before
     * refreshUsers starts.
     */
    private boolean loading = false;
    /**
     * Only setUserVisibleHint ever sets this flag, and nothing in this class reads it.
     */
    private boolean loaded = false;
    private LinearLayout loadingView;
    private LinearLayout contentHolder;
    /**
     * The user taken from the hosting activity; when it is null the token comes from SessionHelper
     * instead.
     */
    private DatabaseUser user;
    private SwipeLayout refreshLayout;
    /**
     * Runs the delayed retries; onDestroy removes all of its pending callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)

    {
        rootView = inflater.inflate(R.layout.user_list, container, false);

        userList = (ListView) rootView.findViewById(R.id.UserList);
        loadingView = (LinearLayout) rootView.findViewById(R.id.Loading);
        contentHolder = (LinearLayout) rootView.findViewById(R.id.contentHolder);

        // The footer is added before any adapter exists and holds the LoadingMore and NoInternet
        // views, which the callbacks toggle for loads after the first page.
        footerView = inflater.inflate(R.layout.loading, null);
        userList.addFooterView(footerView);

        // Requires the host to be a UserListActivity, since the cast fails otherwise.
        user = ((UserListActivity) getActivity()).currentUser;

        page = 1;

        userList.setSmoothScrollbarEnabled(true);

        refreshLayout=(SwipeLayout)rootView.findViewById(R.id.pulltorefresh_container);
        refreshLayout.setColorSchemeResources(R.color.ColorPrimary, R.color.ColorPrimaryDark, R.color.ScrollColor);
        refreshLayout.requestDisallowInterceptTouchEvent(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Set before the request so that a scroll to the bottom cannot start a page load
                // while the refresh is in flight.
                loading = true;
                refreshUsers();

            }
        });

        refreshLayout.setOnChildScrollUpListener(new SwipeLayout.ChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // The refresh gesture is allowed only at the very top: e.g. first visible position
                // 0 with the first row's top at 0 returns false, while a first row scrolled up to
                // top -12 returns true, and so does an empty list with no child at 0.
                return userList.getFirstVisiblePosition() > 0 || userList.getChildAt(0) == null || userList.getChildAt(0).getTop() < 0;
            }
        });
        // Retry in the full-screen loading view, used when no page has loaded; it shows the
        // progress view again before loadUsers.
        loadingView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingView.findViewById(R.id.NoInternet).setVisibility(View.GONE);

                loadUsers();
            }
        });

        // Retry in the footer after a later page failed; since failures leave loading true, this
        // tap is the only way that page is requested again.
        footerView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerView.setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);

                loadUsers();
            }
        });

        userList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer, so with 20 users and a footer (21 rows)
                // showing rows 14 to 20, 14 + 7 == 21 and the next page is requested; an empty
                // list also passes, since 0 + 0 == 0.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                    // With no adapter yet, the full-screen loading view is shown instead of the
                    // footer.
                    if (adapter == null) {
                        loadingView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        loadingView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    loading = true;
                    loadUsers();
                }

            }
        });

        return rootView;
    }

    /**
     * Requests the current page and either appends it to the list or creates the adapter. If there
     * is no token yet, it polls every 2 seconds until one appears or the fragment is destroyed.
     */
    private void loadUsers() {
        // The token from the activity's user wins; SessionHelper supplies it only when no user was
        // passed.
        String token = (user == null ? SessionHelper.getToken() : user.getToken());
        if (StringUtils.isEmpty(token)) {
            // No token yet; try again shortly
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadUsers();
                }
            }, 2000);
        } else {

            // A pull-to-refresh that replaces this adapter meanwhile makes the page stale.
            final UserListAdapter requested = adapter;
            ApiClient.getServices().UserList("Bearer " + token, "profession", page, new Callback<Users>() {
                @Override
                public void success(Users users, Response response) {
                    // On the first load both values are null, so the check passes.
                    if (adapter != requested) return;
                    onUsersLoaded(users, response);
                }

                public void onUsersLoaded(Users users, Response response) {
                    if (users != null && users.getData() != null && users.getData().size() > 0) {
                        // The first non-empty page creates the adapter and shows the content;
                        // later pages are appended to it.
                        if (adapter == null) {
                            contentHolder.setVisibility(View.VISIBLE);
                            adapter = new UserListAdapter(rootView.getContext(), users.getData());
                            userList.setAdapter(adapter);

                            userList.setOnItemClickListener(itemClickListener);
                        } else
                            adapter.addUsers(users.getData());

                        loadingView.setVisibility(View.GONE);
                        footerView.setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        userList.invalidateViews();
                        // Only a non-empty page advances page and clears loading.
                        page++;
                        loading = false;
                    } else {
                        // An empty page leaves loading true, so scrolling requests no more pages
                        // until a refresh.
                        if (adapter == null) {
                            contentHolder.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            footerView.setVisibility(View.GONE);

                            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                            ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("کاربری برای نمایش وجود ندارد.");
                        } else {
                            // With users already shown, the footer stays visible with both
                            // indicators hidden, marking the end of the list.
                            loadingView.setVisibility(View.GONE);
                            footerView.setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                            footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        // A body that cannot be read as Error throws, and the catch below shows
                        // the same no-connection state.
                        Error err = (Error) error.getBodyAs(Error.class);
                        // Any reply other than the exact error "token_expired", once trimmed,
                        // counts as a connection failure.
                        if (err == null || StringUtils.isEmpty(err.getError()) || !err.getError().trim().equals("token_expired")) {
                            // loading stays true here, so only the NoInternet taps request the
                            // page again.
                            if (adapter != null) {
                                loadingView.setVisibility(View.GONE);
                                footerView.setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);

                            } else {
                                contentHolder.setVisibility(View.GONE);
                                loadingView.setVisibility(View.VISIBLE);
                                loadingView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                loadingView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            }
                            userList.invalidateViews();
                        } else {
                            ((BaseActivity) getActivity()).refreshToken();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    loadUsers();
                                }
                            }, 2000);

                        }
                    } catch (Exception e) {
                        if (adapter != null) {
                            loadingView.setVisibility(View.GONE);
                            footerView.setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);

                        } else {
                            contentHolder.setVisibility(View.GONE);
                            loadingView.setVisibility(View.VISIBLE);
                            loadingView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            loadingView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        }
                        userList.invalidateViews();
                    }
                }
            });
        }
    }

    private void refreshUsers() {
        String token = (user == null ? SessionHelper.getToken() : user.getToken());
        if (StringUtils.isEmpty(token)) {
            // With no token the refresh is tried again shortly, so it still reloads page 1 and
            // stops the spinner.
            handler.postDelayed(new Runnable() {
                public void run() {
                    refreshUsers();
                }
            }, 2000);
        } else {

            // Always requests page 1, whatever page has reached.
            ApiClient.getServices().UserList("Bearer " + token, "profession", 1, new Callback<Users>() {
                @Override
                public void success(Users users, Response response) {
                    onUsersLoaded(users, response);
                }

                public void onUsersLoaded(Users users, Response response) {
                    if (users != null && users.getData() != null && users.getData().size() > 0) {

                        // The old adapter is emptied and then replaced, so the guard in loadUsers
                        // drops any page still in flight for it.
                        if (adapter != null)
                            adapter.clear();

                        contentHolder.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.NothingFound).setVisibility(View.GONE);
                        adapter = new UserListAdapter(rootView.getContext(), users.getData());
                        userList.setAdapter(adapter);

                        userList.setOnItemClickListener(itemClickListener);

                        loadingView.setVisibility(View.GONE);
                        footerView.setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        userList.invalidateViews();
                        loading = false;
                    } else {
                        contentHolder.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                        footerView.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                        ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("کاربری برای نمایش وجود ندارد.");
                    }
                    // Set even when page 1 came back empty, so the next scroll load asks for page
                    // 2.
                    page = 2;
                    loading = false;
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the spinner stops, loading is cleared and the current list is
                    // kept, so scroll loading goes on.
                    refreshLayout.setRefreshing(false);
                    loading = false;
                }
            });
        }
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
        // The superclass is passed the value the caller gave.
        super.setUserVisibleHint(isVisibleToUser);

        // Sets loaded only when the fragment is attached and becomes visible; after that the flag
        // stays true.
        if (this.isAdded() && isVisibleToUser)
            if (!loaded) {
                loaded = true;
            }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // addFooterView(View) attaches the footer with null data, so tapping the footer yields
            // null here and opens nothing.
            User clickedUser = (User) userList.getAdapter().getItem(position);
            if (clickedUser != null) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                // The profile screen receives the user's ID under the key "ID".
                intent.putExtra("ID", clickedUser.getId());
                startActivity(intent);
            }
        }
    };
}
