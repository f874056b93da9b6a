/*
 * Shows the current user's messages in a ListView, one page at a time, with pages fetched from the
 * API as the list is scrolled to its end and the whole list replaced on pull-to-refresh.
 * onCreateView wires the views and listeners. The scroll listener drives loadMessages, which
 * requests the page held in page and then either creates the adapter or appends to it.
 * refreshMessages fetches page 1 into a new adapter. Both paths share adapter, page and isLoading,
 * and because a refresh swaps adapter, a page still in flight is dropped. With no current user
 * neither method calls the API, and a fixed notice is shown instead.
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
import ir.obrelin.doqa.Adapter.MessageAdapter;
import ir.obrelin.doqa.Adapter.SwipeLayout;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.Message;
import ir.obrelin.doqa.Modal.Messages;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MessageListFragment extends Fragment {

    /**
     * Copied from the host activity and sent with every request; an item click marks the message
     * visited only when it is 0.
     */
    private int userId;
    private DatabaseUser user;
    private LinearLayout loadingLayout;
    private LinearLayout contentHolder;
    private ListView messageList;
    /**
     * Null until the first non-empty page arrives; the code uses that null to choose between the
     * full-screen loading panel and the list footer.
     */
    private MessageAdapter adapter;
    /**
     * Gates scroll-triggered requests only; both retry buttons bypass it.
     */
    private boolean isLoading = false;
    /**
     * Next page number to request; it starts at 1, rises by one per non-empty page, and is set to
     * 2 after a refresh.
     */
    private int page;
    private boolean shownToUser = false;
    private View footerView;
    private View rootView;
    private SwipeLayout swipeLayout;

    /**
     * Looks up the views, adds the loading footer and takes the user and userId from the hosting
     * activity, so this fragment must live in a MessageListActivity or the casts throw. The first
     * page is requested by the scroll listener, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.message_list, container, false);
        messageList = (ListView) rootView.findViewById(R.id.MessageList);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.Loading);
        contentHolder = (LinearLayout) rootView.findViewById(R.id.contentHolder);
        // The footer holds its own LoadingMore and NoInternet children, which show or hide
        // independently of the full-screen loadingLayout.
        footerView = inflater.inflate(R.layout.loading, null);
        // The footer is added before any adapter is set, which ListView requires on some platform
        // releases.
        messageList.addFooterView(footerView);
        user = ((MessageListActivity) getActivity()).currentUser;
        userId = ((MessageListActivity) getActivity()).userId;
        // Reset on each view creation so a recreated view starts from the first page.
        page = 1;
        messageList.setSmoothScrollbarEnabled(true);

        swipeLayout = (SwipeLayout) rootView.findViewById(R.id.pulltorefresh_container);
        swipeLayout.setColorSchemeResources(R.color.ColorPrimary, R.color.ColorPrimaryDark, R.color.ScrollColor);
        swipeLayout.requestDisallowInterceptTouchEvent(true);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Blocks scroll loading while the refresh runs; both refresh callbacks clear it.
                isLoading = true;
                refreshMessages();
            }
        });

        swipeLayout.setOnChildScrollUpListener(new SwipeLayout.ChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // Reports true unless the first row is at position 0 with its top at 0 or below.
                // For example, a first row at top -12 px counts as scrolled, so the swipe gesture
                // only starts a refresh when the list sits exactly at its top.
                return messageList.getFirstVisiblePosition() > 0 || messageList.getChildAt(0) == null || messageList.getChildAt(0).getTop() < 0;
            }
        });

        // The full-screen retry swaps the error view back to the spinner and asks for the same
        // page again.
        loadingLayout.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadMessages();
            }
        });

        // The footer retry does the same inside the list, keeping the rows already loaded.
        footerView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerView.setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadMessages();
            }
        });

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // totalItemCount includes the footer row. For example, first 5 + visible 6 == total 11
            // means the footer is on screen. With no rows at all, 0 + 0 equals 0, so the first
            // page is also requested from here while adapter is null.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Detect if last item is visible
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    // Skip while a request is already running
                    if (!isLoading) {
                        // Before any rows exist, the full-screen spinner stands in for the footer.
                        if (adapter == null) {
                            loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                            loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                        // Set before the request so later scroll events do not start a second one.
                        // Only a non-empty success or the end of a refresh clears it. After an
                        // empty page or a failed page it stays true, so scrolling stops requesting.
                        // The retry buttons call loadMessages directly and do not depend on this
                        // flag.
                        isLoading = true;
                        loadMessages();
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * getAdapter returns the list's wrapping adapter, so positions include the footer. The footer
     * was added with no data object, so its item is null, and the null check below makes footer
     * clicks do nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Message message = (Message) messageList.getAdapter().getItem(position);
            if (message != null) {
                // Marks the row visited locally and tells the activity, but only with a user
                // present and userId 0; the detail screen opens in every case.
                if (user != null && userId == 0) {
                    message.setVisited(1);
                    adapter.notifyDataSetChanged();
                    ((MessageListActivity) getActivity()).onMessageVisited();
                }
                Intent intent = new Intent(getActivity(), MessageActivity.class);
                intent.putExtra("ID", message.getId());
                startActivity(intent);

        }
    }
};

    /**
     * Requests the page in page for the current user, authorising with the user's token as a
     * bearer header. A non-empty result creates or extends the adapter. An empty result shows
     * either the nothing-found panel or a bare footer at the end of the list. A failure shows a
     * retry control, unless the server reports an expired token.
     */
    private void loadMessages() {
        if (user != null) {
            String token = user.getToken();

            // A pull-to-refresh that replaces this adapter meanwhile makes the page stale.
            final MessageAdapter requested = adapter;
            ApiClient.getServices().GetMessages("Bearer " + token,userId, page, new Callback<Messages>() {

                @Override
                public void success(Messages messages, Response response) {
                    // Dropping a stale page leaves page and the list untouched, since the refresh
                    // has already set both.
                    if (adapter != requested) return;
                    if (messages != null && messages.getData() != null && messages.getData().size() > 0) {
                        // Only the first page creates the adapter and attaches the click listener;
                        // later pages append to it.
                        if (adapter == null) {
                            contentHolder.setVisibility(View.VISIBLE);
                            adapter = new MessageAdapter(rootView.getContext(), messages.getData(), userId);
                            messageList.setAdapter(adapter);
                            messageList.setOnItemClickListener(itemClickListener);
                        } else {
                            adapter.addMessages(messages.getData());
                        }
                        loadingLayout.setVisibility(View.GONE);
                        footerView.setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        messageList.invalidateViews();
                        // Advances only after rows were added. For example, after pages 1 and 2
                        // succeed, page is 3.
                        page += 1;
                        isLoading = false;
                    }else{
                        // An empty first page means there is nothing at all, so the content is
                        // hidden and the nothing-found panel shows a fixed text.
                        if(adapter == null){
                            contentHolder.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            footerView.setVisibility(View.GONE);
                            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                            ((TextView)rootView.findViewById(R.id.NothingFoundMessage)).setText("پیامی برای نمایش وجود ندارد.");
                        }else{
                            // An empty later page marks the end of the list: the footer stays in
                            // place with both its spinner and its retry hidden.
                            loadingLayout.setVisibility(View.GONE);
                            footerView.setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                            footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        // If reading the error body throws, control goes to the catch below, which
                        // shows the same retry controls as a plain failure.
                        Error err = (Error) error.getBodyAs(Error.class);
                        // Matches the error text after trimming, so surrounding whitespace still
                        // counts as an expired token.
                        if (err != null && !StringUtils.isEmpty(err.getError())  && err.getError().trim().equals("token_expired")) {
                            ((BaseActivity) getActivity()).refreshToken();
                            // After asking the activity (which must be a BaseActivity) to refresh
                            // the token, the same page is retried after a fixed 2000 ms. The retry
                            // runs loadMessages again, so it captures adapter afresh.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadMessages();
                                }
                            }, 2000);
                        } else {
                            // With rows on screen the retry appears in the footer; otherwise the
                            // full-screen panel switches to its retry view.
                            if (adapter != null) {
                                loadingLayout.setVisibility(View.GONE);
                                footerView.setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            } else {
                                contentHolder.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            }
                            messageList.invalidateViews();
                        }
                    } catch (Exception e) {
                        if (adapter != null) {
                            loadingLayout.setVisibility(View.GONE);
                            footerView.setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        } else {
                            contentHolder.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.VISIBLE);
                            loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        }
                        messageList.invalidateViews();
                    }
                }
            });
        }else{
            // Without a user no request is made and the nothing-found panel shows a fixed text.
            contentHolder.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("برای مشاهده این قسمت لطفا ابتدا وارد شوید و یا ثبت نام کنید.");
        }
    }

    /**
     * Always asks for page 1. On rows it builds a new adapter, which also makes any pending
     * loadMessages result stale. On an empty result it hides the content and shows the
     * nothing-found panel.
     */
    private void refreshMessages() {
        if (user != null) {
            String token = user.getToken();

            ApiClient.getServices().GetMessages("Bearer " + token,userId, 1, new Callback<Messages>() {

                @Override
                public void success(Messages messages, Response response) {
                    if (messages != null && messages.getData() != null && messages.getData().size() > 0) {
                        if (adapter != null) {
                            // The old adapter is emptied before it is replaced.
                            adapter.clearMessages();
                        }
                        contentHolder.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.NothingFound).setVisibility(View.GONE);
                        adapter = new MessageAdapter(rootView.getContext(), messages.getData(), userId);
                        messageList.setAdapter(adapter);
                        messageList.setOnItemClickListener(itemClickListener);
                        loadingLayout.setVisibility(View.GONE);
                        footerView.setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                        swipeLayout.setRefreshing(false);
                        messageList.invalidateViews();
                        isLoading = false;
                    }else{
                        contentHolder.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        footerView.setVisibility(View.GONE);
                        swipeLayout.setRefreshing(false);
                        rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                        ((TextView)rootView.findViewById(R.id.NothingFoundMessage)).setText("پیامی برای نمایش وجود ندارد.");
                    }
                    // Page 1 has just been fetched, so the next scroll asks for page 2. For
                    // example, with page at 4 before the refresh, the next scroll requests page 2
                    // instead of page 4.
                    page = 2;
                    isLoading = false;
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed refresh stops the spinner and clears isLoading, set true when the
                    // refresh started, so scroll loading goes on.
                    swipeLayout.setRefreshing(false);
                    isLoading = false;
                }

            });
        }else{
            contentHolder.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.NothingFoundMessage)).setText("برای مشاهده این قسمت لطفا ابتدا وارد شوید و یا ثبت نام کنید.");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The argument is passed to the superclass as given.
        super.setUserVisibleHint(isVisibleToUser);
        // Records only the first time the fragment becomes visible while attached; later calls
        // leave shownToUser as it is.
        if (isAdded() && isVisibleToUser) {
            if (!shownToUser) {
                shownToUser = true;
            }
        }
    }
}
