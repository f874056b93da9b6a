/*
 * Shows a paged list of users from the UserList endpoint that can be refreshed by pulling down,
 * and opens a user's profile on tap. When the footer row comes into view, the scroll listener
 * calls loadUsers. Each non-empty page either creates the UserListAdapter or is appended to it,
 * and then advances the page counter. refreshUsers loads page 1 into a fresh adapter, and
 * loadUsers compares adapters so that pages requested before a refresh are discarded. The loading
 * flag, page, adapter and a Handler for 2-second retries are the state these paths share.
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

public class UserListFragment extends Fragment {
    private ListView listView;
    private LinearLayout loadingView;
    private LinearLayout contentHolder;
    private UserListAdapter adapter;
    private View rootView;
    /**
     * Next page to request, counted from 1. Each non-empty page adds one, and a refresh sets it to
     * 2. For example, after three successful pages it holds 4.
     */
    private int page;
    /**
     * Blocks overlapping page requests. It is cleared only after a non-empty page or the end of a
     * refresh, so an empty page or a failed page stops further scroll loads.
     */
    private boolean loading = false;
    /**
     * Footer row with a LoadingMore spinner and a NoInternet retry. The callbacks switch between
     * them, and after an empty page both are hidden.
     */
    private View footerView;
    /**
     * Raised on the first visible hint while attached, and never cleared in this class.
     */
    private boolean visibleLoaded = false;
    private SwipeLayout swipeLayout;
    /**
     * When null, the token is read from SessionHelper for every request.
     */
    private DatabaseUser user;
    /**
     * Schedules the delayed token and refresh retries; onDestroy removes them all.
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.UserList);
        loadingView = (LinearLayout) rootView.findViewById(R.id.Loading);
        contentHolder = (LinearLayout) rootView.findViewById(R.id.contentHolder);
        // Inflated without a parent and added before the adapter, so the list starts with only
        // this footer.
        footerView = inflater.inflate(R.layout.loading, null);
        listView.addFooterView(footerView);

        // The host must be a UserListActivity; otherwise the cast throws ClassCastException.
        user = ((UserListActivity) getActivity()).currentUser;
        page = 1;
        listView.setSmoothScrollbarEnabled(true);

        swipeLayout = (SwipeLayout) rootView.findViewById(R.id.pulltorefresh_container);
        swipeLayout.setColorSchemeResources(R.color.ColorPrimary, R.color.ColorPrimaryDark, R.color.ScrollColor);
        swipeLayout.requestDisallowInterceptTouchEvent(true);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeps scroll loads from starting while page 1 is refetched. Both refresh
                // callbacks reset the flag.
                loading = true;
                refreshUsers();
            }
        });
        swipeLayout.setOnChildScrollUpListener(new SwipeLayout.ChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // Returns false only when the first row is at position 0 with its top at 0 or
                // below. A list with no child views counts as able to scroll up.
                return listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0) == null || listView.getChildAt(0).getTop() < 0;
            }
        });
        loadingView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full-screen retry: switches back to the spinner and calls loadUsers without
                // checking `loading`, which is still true after the failure.
                loadingView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadUsers();
            }
        });
        footerView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Footer retry: switches the footer back to its spinner and requests the same
                // page, which a failure never advances.
                footerView.setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadUsers();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Holds when the footer, the last row, is visible. With only the footer present
                // this is 0 + 1 == 1, and that is how the first page gets requested, since nothing
                // else here starts it.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!loading) {
                        // No page has arrived yet, so progress is shown in the full-screen loading
                        // view.
                        if (adapter == null) {
                            loadingView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                            loadingView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.VISIBLE);
                        }
                        loading = true;
                        loadUsers();
                    }
                }
            }
        });
        return rootView;
    }

    private void loadUsers() {
        String token;
        // Chooses the token the same way refreshUsers does: the stored session token when no user
        // is set.
        if (user == null) {
            token = SessionHelper.getToken();
        } else {
            token = user.getToken();
        }
        // Polls every 2 seconds until a session token is available or the fragment is destroyed.
        if (StringUtils.isEmpty(token)) {
            // no token yet, try again shortly
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUsers();
                }
            }, 2000);
        } else {
            // A pull-to-refresh that replaces this adapter meanwhile makes the page stale.
            final UserListAdapter requested = adapter;
            // Sends the Bearer token, a fixed "admin" argument and the current page. Retrofit
            // calls this Callback on Android's main thread, so views are updated directly.
            ApiClient.getServices().UserList("Bearer " + token, "admin", page, new Callback<Users>() {
                @Override
                public void success(Users users, Response response) {
                    // Ignores a page when a refresh has swapped in another adapter since the
                    // request started. For example, page 2 arriving after a refresh reset page to
                    // 2 is not appended twice.
                    if (adapter != requested) return;
                    if (users != null && users.getData() != null && users.getData().size() > 0) {
                        // The first page with data creates the adapter and shows the content area;
                        // later pages extend the existing adapter.
                        if (adapter == null) {
                            contentHolder.setVisibility(View.VISIBLE);
                            adapter = new UserListAdapter(rootView.getContext(), users.getData());
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(onItemClickListener);
                        } else {
                            adapter.addUsers(users.getData());
                        }
                        loadingView.setVisibility(View.GONE);
                        footerView.setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        listView.invalidateViews();
                        // Advanced only on a non-empty page, so a retry after an empty or failed
                        // page asks for the same number.
                        page++;
                        loading = false;
                    } else {
                        // An empty result with no adapter shows NothingFound and sets its message.
                        // With an adapter, the footer stays visible but shows neither spinner nor
                        // retry.
                        if (adapter == null) {
                            contentHolder.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            footerView.setVisibility(View.GONE);
                            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                            ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("کاربری برای نمایش وجود ندارد.");
                        } else {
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
                        // Converts the error body into Error. If that conversion throws, the catch
                        // block gives the same retry views.
                        Error jsonerror = (Error) error
                                .getBodyAs(Error.class);
                        // Only a trimmed error of token_expired triggers renewal. A null body, an
                        // empty message or any other text falls through to the retry views.
                        if (jsonerror != null && !StringUtils.isEmpty(jsonerror.getError()) && jsonerror.getError().trim().equals("token_expired")) {
                            // renew the token, then retry
                            ((BaseActivity) getActivity()).refreshToken();
                            // After the host, which must extend BaseActivity, is asked to renew
                            // the token, the same page is requested again 2 seconds later with
                            // `loading` still true.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadUsers();
                                }
                            }, 2000);
                        } else {
                            // Once rows exist, the retry is shown in the footer beneath them.
                            // Before that, it replaces the content with the full-screen view.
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
                            listView.invalidateViews();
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
                        listView.invalidateViews();
                    }
                }
            });
        }
    }

    /**
     * Loads page 1 again and, when it has data, builds a new adapter, which makes pending
     * loadUsers pages stale. It waits in 2-second steps while no token is stored.
     */
    private void refreshUsers() {
        String token;
        if (user == null) {
            token = SessionHelper.getToken();
        } else {
            token = user.getToken();
        }
        // An empty token retries the refresh after 2 seconds, so page 1 is reloaded and the spinner
        // stops once a token is there.
        if (StringUtils.isEmpty(token)) {
            // no token yet, try the refresh again shortly
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshUsers();
                }
            }, 2000);
        } else {
            ApiClient.getServices().UserList("Bearer " + token, "admin", 1, new Callback<Users>() {
                @Override
                public void success(Users users, Response response) {
                    if (users != null && users.getData() != null && users.getData().size() > 0) {
                        if (adapter != null) {
                            // Empties the current adapter before the adapter built from page 1
                            // takes its place.
                            adapter.clear();
                        }
                        contentHolder.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.NothingFound).setVisibility(View.GONE);
                        adapter = new UserListAdapter(rootView.getContext(), users.getData());
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(onItemClickListener);
                        loadingView.setVisibility(View.GONE);
                        footerView.setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        swipeLayout.setRefreshing(false);
                        listView.invalidateViews();
                        loading = false;
                    } else {
                        // With no users on page 1, the list is hidden and NothingFound is shown,
                        // while the old adapter remains attached.
                        contentHolder.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                        footerView.setVisibility(View.GONE);
                        swipeLayout.setRefreshing(false);
                        rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                        ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("کاربری برای نمایش وجود ندارد.");
                    }
                    // Page 1 has just been loaded, so the following scroll load requests page 2.
                    page = 2;
                    loading = false;
                }

                @Override
                public void failure(RetrofitError error) {
                    // The spinner is stopped and `loading`, set true in onRefresh, is cleared so
                    // scroll loading goes on.
                    swipeLayout.setRefreshing(false);
                    loading = false;
                }
            });
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The footer was added without data, so tapping it yields a null item, and the null
            // check skips it.
            User clickedUser = (User) listView.getAdapter().getItem(position);
            if (clickedUser != null) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                // Passes the user's id to ProfileActivity as the "ID" extra.
                intent.putExtra("ID", clickedUser.getId());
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
        // Raises the flag once, on the first visible hint while attached; no load starts here.
        if (isAdded()) {
            if (isVisibleToUser && !visibleLoaded) {
                visibleLoaded = true;
            }
        }
    }

}
