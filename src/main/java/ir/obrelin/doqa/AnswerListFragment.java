/*
 * Shows one user's answers in a paged list inside the profile screen, taking the signed-in user
 * and the profile's user id from the hosting ProfileActivity. Reaching the end of the list calls
 * loadAnswers, which requests the page held in page with the user's bearer token and either
 * creates the adapter or appends to it. Pull-to-refresh calls refreshAnswers, which fetches page
 * 1, replaces the adapter and resets page to 2. Both paths share isLoadingMore to stop overlapping
 * page requests. Each reply switches between the list, the full-screen loading or retry panel, the
 * footer spinner or retry, and the NothingFound message.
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
import ir.obrelin.doqa.Adapter.UserAnswerAdapter;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.UserAnswerData;
import ir.obrelin.doqa.Modal.UserAnswers;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AnswerListFragment  extends Fragment{
    private View rootView;
    private ListView listView;
    private UserAnswerAdapter adapter;
    private LinearLayout loadingLayout;
    private LinearLayout contentHolder;
    private SwipeLayout swipeLayout;
    private View footerLoadingView;
    private DatabaseUser user;
    /**
     * Id of the profile whose answers are listed, sent with every request; user only supplies the
     * token, and a null user blocks loading.
     */
    private int userId;

    /**
     * True while a page or refresh request is outstanding. It stays true after a failed page
     * request or an empty later page, so the scroll listener starts no new request until a
     * successful page or a refresh clears it.
     */
    private boolean isLoadingMore = false;
    private boolean isDataLoaded = false;

    /**
     * One-based number of the next page to fetch. It goes up by one after each non-empty page and
     * is set to 2 after a refresh, because the refresh itself loaded page 1.
     */
    private int page;

    private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list has a footer, so ListView wraps the adapter and getItem returns null for
            // the footer row. Reading through listView.getAdapter() keeps positions aligned, and
            // the null check ignores taps on the footer.
            UserAnswerData item = (UserAnswerData) listView.getAdapter().getItem(position);
            if(item!=null){
                Intent intent = new Intent(getActivity(), QuestionActivity.class);
                // QuestionActivity receives the id of the answered question under the key ID, not
                // the answer's own id.
                intent.putExtra("ID", item.getQuestion_id());
                startActivity(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.answer_list, container, false);
        listView=(ListView) rootView.findViewById(R.id.AnswerList);
        loadingLayout=(LinearLayout)rootView.findViewById(R.id.Loading);
        contentHolder=(LinearLayout)rootView.findViewById(R.id.contentHolder);

        footerLoadingView=inflater.inflate(R.layout.loading,null);
        // Added before any adapter is set. The footer holds both the spinner shown while the next
        // page loads and a retry view shown after a failed page.
        listView.addFooterView(footerLoadingView);

        // The host must be a ProfileActivity or these casts fail. A null currentUser makes both
        // loaders show the NothingFound message instead of calling the service.
        user=((ProfileActivity)getActivity()).currentUser;
        userId=((ProfileActivity)getActivity()).userId;
        page=1;
        listView.setSmoothScrollbarEnabled(true);

        swipeLayout=(SwipeLayout)rootView.findViewById(R.id.pulltorefresh_container);
        swipeLayout.setColorSchemeResources(R.color.ColorPrimary,R.color.ColorPrimaryDark,R.color.ScrollColor);
        swipeLayout.requestDisallowInterceptTouchEvent(true);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks a request as running so the scroll listener fetches no other page while
                // the refresh is in flight; each reply handled in refreshAnswers clears it again.
                isLoadingMore=true;
                refreshAnswers();
            }
        });

        swipeLayout.setOnChildScrollUpListener(new SwipeLayout.ChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // True while the list is away from its top: a row past the first is showing, the
                // first row is pushed above the edge, or no row is laid out yet.
                return listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0) == null
                        || listView.getChildAt(0).getTop() < 0;
            }
        });

        // Retry tap on the full-screen panel swaps its retry view for the spinner and asks for the
        // same page again. isLoadingMore is still true after the failure, so the request is made
        // here directly and the scroll listener would not start it.
        loadingLayout.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadAnswers();
            }
        });

        // Retry tap in the footer after a failed later page. It asks for the same page number,
        // because page only moves forward on success.
        footerLoadingView.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerLoadingView.setVisibility(View.VISIBLE);
                footerLoadingView.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                footerLoadingView.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadAnswers();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reached the end of the list: load the next page
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // Without this guard every scroll event at the end would start another request
                    // for the same page.
                    if (!isLoadingMore) {
                        // No page has arrived yet, so this first load shows the full-screen
                        // spinner instead of relying on the footer.
                        if (adapter == null) {
                            loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                            loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                        isLoadingMore=true;
                        loadAnswers();
                    }
                }
            }
        });

        return rootView;
    }

    private void loadAnswers(){
        // Without a signed-in user nothing is requested, and the NothingFound panel shows a
        // message in place of the list.
        if(user != null) {
            String token=user.getToken();
            // A pull-to-refresh that replaces this adapter meanwhile makes the page stale.
            final UserAnswerAdapter requested = adapter;
            // page is read when the call is made, so a retry or a delayed token retry asks again
            // for the page that has not arrived yet.
            ApiClient.getServices().GetUserAnswers("Bearer " + token,userId, page, new Callback<UserAnswers>() {
                @Override
                public void success(UserAnswers data, Response response) {
                    // Example: a page request starts with adapter A, a refresh then installs
                    // adapter B, and the page arrives afterwards. A != B, so the page is dropped
                    // instead of being appended to the fresh list.
                    if (adapter != requested) return;
                    handleAnswers(data, response);
                }

                public void handleAnswers(UserAnswers userAnswers, Response response) {
                    // A page counts as loaded only if every level down to the data list is present
                    // and the list holds at least one answer; anything else is treated as the end
                    // of the list.
                    if (userAnswers != null && userAnswers.getAnswers()!=null && userAnswers.getAnswers().getData() != null && userAnswers.getAnswers().getData().size() > 0) {
                        // The first non-empty page creates the adapter and attaches the click
                        // listener; later pages are appended to the same adapter.
                        if (adapter == null) {
                            contentHolder.setVisibility(View.VISIBLE);
                            adapter = new UserAnswerAdapter(rootView.getContext(), userAnswers.getAnswers().getData());
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(onItemClickListener);
                        } else
                            adapter.addItems(userAnswers.getAnswers().getData());
                        loadingLayout.setVisibility(View.GONE);

                        footerLoadingView.setVisibility(View.VISIBLE);
                        footerLoadingView.findViewById(R.id.NoInternet).setVisibility( View.GONE);
                        footerLoadingView.findViewById(R.id.LoadingMore).setVisibility( View.VISIBLE);

                        listView.invalidateViews();

                        // Example: after page 1 arrives, page becomes 2, so the next scroll to the
                        // end asks for page 2.
                        page++;
                        isLoadingMore = false;
                    }
                    else {
                        // Not a single answer exists, so the list is replaced by the NothingFound
                        // message.
                        if (adapter == null) {
                            contentHolder.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            footerLoadingView.setVisibility(View.GONE);
                            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                            ((TextView)rootView.findViewById(R.id.NothingFoundMessage)).setText("پاسخی برای نمایش وجود ندارد.");
                        }
                        else{
                            // A later page came back empty. The footer stays, but both its spinner
                            // and its retry view are hidden, and isLoadingMore is left true, so
                            // scrolling requests no more pages.
                            loadingLayout.setVisibility(View.GONE);
                            footerLoadingView.setVisibility(View.VISIBLE);
                            footerLoadingView.findViewById(R.id.NoInternet).setVisibility( View.GONE);
                            footerLoadingView.findViewById(R.id.LoadingMore).setVisibility( View.GONE);

                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        // getBodyAs parses the failed response's body as the Error model. A body
                        // that cannot be parsed may throw, which lands in the catch below and
                        // shows the same retry views.
                        Error errorObj = (Error) error.getBodyAs(Error.class);
                        // Only an error field equal to token_expired, ignoring surrounding spaces,
                        // triggers a token renewal; any other error shows a retry view.
                        if (errorObj != null && !StringUtils.isEmpty(errorObj.getError()) && errorObj.getError().trim().equals("token_expired")) {
                            // Renew the token, then retry after a short delay
                            ((BaseActivity) getActivity()).refreshToken();
                            // The retry does not wait for the renewal to finish. It fires after a
                            // fixed 2000 ms, and loadAnswers reads user.getToken() again for the
                            // new call. The host must be a BaseActivity for the cast above.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadAnswers();

                                }
                            }, 2000);


                        } else {
                            // Answers are already shown, so the failure is reported in the footer
                            // and the list stays. With no answers yet, the list is hidden and the
                            // full-screen panel shows its retry view.
                            if (adapter != null) {
                                loadingLayout.setVisibility(View.GONE);

                                footerLoadingView.setVisibility(View.VISIBLE);
                                footerLoadingView.findViewById(R.id.NoInternet).setVisibility( View.VISIBLE);
                                footerLoadingView.findViewById(R.id.LoadingMore).setVisibility( View.GONE);

                            } else {
                                contentHolder.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.VISIBLE);
                                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);

                                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);

                            }
                            listView.invalidateViews();

                        }
                    } catch (Exception e) {
                        // Makes the same choice as the else branch above: a footer retry while
                        // answers are showing, a full-screen retry otherwise.
                        if (adapter != null) {
                            loadingLayout.setVisibility(View.GONE);

                            footerLoadingView.setVisibility(View.VISIBLE);
                            footerLoadingView.findViewById(R.id.NoInternet).setVisibility( View.VISIBLE);
                            footerLoadingView.findViewById(R.id.LoadingMore).setVisibility( View.GONE);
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
        else {
            contentHolder.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            footerLoadingView.setVisibility(View.GONE);
            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.NothingFoundMessage)).setText("برای مشاهده این قسمت لطفا ابتدا وارد شوید و یا ثبت نام کنید.");
        }

    }

    private void refreshAnswers(){
        if(user != null) {
            String token=user.getToken();
            // A refresh always starts again from the first page
            ApiClient.getServices().GetUserAnswers("Bearer " + token,userId, 1, new Callback<UserAnswers>() {
                @Override
                public void success(UserAnswers data, Response response) {
                    handleAnswers(data, response);

                }

                public void handleAnswers(UserAnswers userAnswers, Response response) {
                    if (userAnswers != null && userAnswers.getAnswers()!=null && userAnswers.getAnswers().getData() != null && userAnswers.getAnswers().getData().size() > 0) {
                        // The old adapter is emptied and a new one built from page 1 is installed.
                        // Any loadAnswers reply still pending finds its captured adapter replaced
                        // and drops its page.
                        if (adapter != null)
                            adapter.clearItems();
                        contentHolder.setVisibility(View.VISIBLE);
                        // Hides a NothingFound message left by an earlier empty result.
                        rootView.findViewById(R.id.NothingFound).setVisibility(View.GONE);
                        adapter = new UserAnswerAdapter(rootView.getContext(), userAnswers.getAnswers().getData());
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(onItemClickListener);
                        loadingLayout.setVisibility(View.GONE);

                        footerLoadingView.setVisibility(View.VISIBLE);
                        footerLoadingView.findViewById(R.id.LoadingMore).setVisibility( View.VISIBLE);
                        footerLoadingView.findViewById(R.id.NoInternet).setVisibility( View.GONE);

                        swipeLayout.setRefreshing(false);
                        listView.invalidateViews();
                        isLoadingMore = false;
                    } else {
                        // Page 1 came back empty. The list is hidden and the NothingFound message
                        // shown, while the previous adapter stays set.
                        contentHolder.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        footerLoadingView.setVisibility(View.GONE);
                        swipeLayout.setRefreshing(false);
                        rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
                        ((TextView)rootView.findViewById(R.id.NothingFoundMessage)).setText("پاسخی برای نمایش وجود ندارد.");

                    }
                    // Set on both outcomes. Example: after a refresh, the next scroll to the end
                    // asks for page 2, whatever page the list had reached before.
                    page = 2;
                    isLoadingMore = false;
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed refresh stops the spinner and clears isLoadingMore, set when the
                    // refresh started, so scroll loading goes on.
                    swipeLayout.setRefreshing(false);
                    isLoadingMore = false;

                }
            });
        }
        else {
            // Without a signed-in user, the refresh shows the same message panel as loadAnswers
            // and makes no request.
            contentHolder.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            footerLoadingView.setVisibility(View.GONE);
            rootView.findViewById(R.id.NothingFound).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.NothingFoundMessage)).setText("برای مشاهده این قسمت لطفا ابتدا وارد شوید و یا ثبت نام کنید.");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded() ignores visibility hints that arrive before the fragment is attached to its
        // activity.
        if (isAdded() && isVisibleToUser) {
            if(!isDataLoaded){
                isDataLoaded=true;
            }
        }
    }

}
