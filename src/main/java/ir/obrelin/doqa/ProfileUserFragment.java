/*
 * Fetches one user's profile from the API with the signed-in user's bearer token, or the session
 * token when there is no signed-in user, and fills a scroll panel with it. A loading panel stays
 * up until the reply arrives and becomes a tap-to-retry panel on failure. The host must be a
 * ProfileActivity, which supplies the current user and the profile id and is asked to refresh an
 * expired token. The reply decides the controls: message and block views are hidden for a guest,
 * the received-messages view and a block-list shortcut appear on one's own profile, and send
 * controls and a block toggle appear on anyone else's. The loaded user's block action drives the
 * toggle, whose label changes before each request and is restored if the request fails.
 */
package ir.obrelin.doqa;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Modal.DatabaseUser;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.User;
import ir.obrelin.doqa.Utility.SessionHelper;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows a user's profile and lets the signed-in user block or unblock them,
 * or open their own block list.
 */
public class ProfileUserFragment extends Fragment {
    /**
     * A null value means no signed-in user: loadUser then uses the session token, and the success
     * handler hides every message and block control.
     */
    private DatabaseUser currentUser;
    private int profileUserId;
    /**
     * Set only after a successful load; the block listener reads its id and block action, so it
     * must be filled before the toggle is tapped.
     */
    private User profileUser;
    private View rootView;
    private LinearLayout loadingPanel;
    public ScrollView mainPanel;
    private boolean loaded = false;
    private final Handler handler = new Handler();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ProfileUserFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        loadingPanel = (LinearLayout) rootView.findViewById(R.id.LoadingPanel);
        mainPanel = (ScrollView) rootView.findViewById(R.id.MainPanel);
        // Both casts require the host to be a ProfileActivity. The current user is read once here
        // and re-read only by refreshCurrentUser.
        currentUser = ((ProfileActivity)getActivity()).currentUser;
        profileUserId = ((ProfileActivity)getActivity()).userId;
        profileUser = null;
        // The NoInternet view doubles as the retry button: it swaps back to the spinner and
        // repeats the whole load.
        loadingPanel.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingPanel.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingPanel.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadUser();
            }
        });
        // blockButtonListener is a field initializer, so it is already set when the view is
        // created.
        rootView.findViewById(R.id.blockUnblock).setOnClickListener(blockButtonListener);
        // Runs on every view creation, so a recreated view fetches the profile again.
        loadUser();
        return rootView;
    }
    private void loadUser(){
        String token;
        if (currentUser == null)
            token = SessionHelper.getToken();
        else
            token = currentUser.getToken();
        // With no token the request is not sent; loadUser schedules itself again every 2000 ms
        // until a token appears or the fragment is destroyed, so the loading panel stays up
        // meanwhile.
        if(StringUtils.isEmpty(token)) {
            // no token yet, try again shortly
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUser();
                }
            }, 2000);
        } else {
            // The token goes in an Authorization-style "Bearer " value, and the callbacks update
            // views directly.
            ApiClient.getServices().GetUser("Bearer " + token, profileUserId, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    // A null body is handled like a failed request: the retry panel replaces the
                    // content.
                    if (user != null) {
                        // With an empty avatar path no image is requested and the view keeps
                        // whatever the layout shows.
                        if (! StringUtils.isEmpty(user.getAvatar())) {
                            Picasso.with(rootView.getContext())
                                    .load(ApiClient.avatars("http://app.example/") + user.getAvatar())
                                    .placeholder(R.drawable.loading)
                                    .into((CircleImageView) mainPanel.findViewById(R.id.ProfilePicure));
                        }
                        // Only the type "profession" shows the proUser badge; any other type hides
                        // it.
                        if (user.getType().equals("profession")) {
                            mainPanel.findViewById(R.id.proUser).setVisibility(View.VISIBLE);
                        }
                        else
                            mainPanel.findViewById(R.id.proUser).setVisibility(View.GONE);

                        ((TextView) mainPanel.findViewById(R.id.Name)).setText(user.getFirst_name() + " " + user.getLast_name());
                        ((TextView) mainPanel.findViewById(R.id.Username)).setText(user.getUsername());
                        ((TextView) mainPanel.findViewById(R.id.Education)).setText(user.getEducation());
                        ((TextView) mainPanel.findViewById(R.id.rank)).setText("امتیاز کاربر: " + user.getRate());
                        ((TextView) mainPanel.findViewById(R.id.answersCount)).setText("تعداد پاسخ ها: " + user.getAnswers_count());
                        ((TextView) mainPanel.findViewById(R.id.questionsCount)).setText("تعداد سوالات: " + user.getQuestions_count());
                        ((TextView) mainPanel.findViewById(R.id.about)).setText(user.getAbout());
                        // Three cases follow: a guest (null current user), the signed-in user's
                        // own profile (ids equal), or someone else's profile.
                        if (currentUser == null){
                            mainPanel.findViewById(R.id.sendMessage).setVisibility(View.GONE);
                            mainPanel.findViewById(R.id.recievingMessage).setVisibility(View.GONE);
                            mainPanel.findViewById(R.id.sendingMessage).setVisibility(View.GONE);
                            mainPanel.findViewById(R.id.blockUnblock).setVisibility(View.GONE);
                            mainPanel.findViewById(R.id.ControlPanel).setVisibility(View.GONE);
                        }
                        else if (currentUser.getId() == user.getId()){
                            // On one's own profile the block button becomes a shortcut to the
                            // block list; the click listener makes the same id check.
                            mainPanel.findViewById(R.id.ControlPanel).setVisibility(View.VISIBLE);
                            mainPanel.findViewById(R.id.sendMessage).setVisibility(View.GONE);
                            mainPanel.findViewById(R.id.recievingMessage).setVisibility(View.VISIBLE);
                            mainPanel.findViewById(R.id.sendingMessage).setVisibility(View.GONE);
                            ((TextView) mainPanel.findViewById(R.id.blockUnblock)).setText("مشاهده لیست سیاه");
                        } else {
                            mainPanel.findViewById(R.id.ControlPanel).setVisibility(View.GONE);
                            mainPanel.findViewById(R.id.sendMessage).setVisibility(View.VISIBLE);
                            mainPanel.findViewById(R.id.recievingMessage).setVisibility(View.GONE);
                            mainPanel.findViewById(R.id.sendingMessage).setVisibility(View.VISIBLE);
                            // A block action of "block" means blocking is the next step, so the
                            // label offers adding to the list; any other value offers removal.
                            if (user.getBlockAction().equals("block"))
                                ((TextView) mainPanel.findViewById(R.id.blockUnblock)).setText("افزودن به لیست سیاه");
                            else
                                ((TextView) mainPanel.findViewById(R.id.blockUnblock)).setText("حذف از لیست سیاه");
                        }
                        // Stored only once the views show this user, so the block listener acts on
                        // the profile on screen.
                        profileUser = user;
                        mainPanel.setVisibility(View.VISIBLE);
                        loadingPanel.setVisibility(View.GONE);
                    } else {
                        loadingPanel.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        loadingPanel.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                        mainPanel.setVisibility(View.GONE);
                        loadingPanel.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void failure(RetrofitError e) {
                    try {
                        // The error body is parsed as an Error; if parsing throws, as with a reply
                        // that has no usable body, the catch below shows the retry panel.
                        Error error = (Error) e.getBodyAs(Error.class);
                        // Only the trimmed text "token_expired" leads to a token refresh and a
                        // reload after 2000 ms; each further expiry repeats this with no limit.
                        // The reload goes through a fresh Handler, so the clear in onDestroy does
                        // not reach it.
                        if (error != null && ! StringUtils.isEmpty(error.getError()) && error.getError().trim().equals("token_expired")) {
                            ((ProfileActivity)getActivity()).refreshToken();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadUser();
                                }
                            }, 2000);
                        } else {
                            // Any other server error leaves the profile hidden and offers the
                            // retry panel.
                            loadingPanel.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                            loadingPanel.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                            mainPanel.setVisibility(View.GONE);
                            loadingPanel.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception err){
                        loadingPanel.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                        loadingPanel.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                        mainPanel.setVisibility(View.GONE);
                        loadingPanel.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    /**
     * Drops the delayed loads that wait for a token, so none runs after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Re-reads the current user from the activity, for example after the user has edited their
     * profile. It needs a created view and a non-null current user. On one's own profile it
     * repaints the avatar, name, education and about text from that user without a new request;
     * the username and counts keep their fetched values.
     */
    public void refreshCurrentUser() {
        currentUser = ((ProfileActivity)getActivity()).currentUser;
        if (currentUser.getId() == profileUserId){
            Picasso.with(rootView.getContext())
                    .load(ApiClient.avatars("http://app.example/") + currentUser.getAvatar())
                    .placeholder(R.drawable.loading)
                    .into((CircleImageView)mainPanel.findViewById(R.id.ProfilePicure));
            ((TextView)mainPanel.findViewById(R.id.Name)).setText(currentUser.getFirst_name() + " " + currentUser.getLast_name());
            ((TextView)mainPanel.findViewById(R.id.Education)).setText(currentUser.getEducation());
            ((TextView)mainPanel.findViewById(R.id.about)).setText(currentUser.getAbout());
        }
    }
    /**
     * Passes the argument to the superclass; loaded is set once, the first
     * time the fragment is added and visible, and is never reset.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The superclass call comes first so its own visibility state is updated before this
        // fragment reads isAdded.
        super.setUserVisibleHint(isVisibleToUser);
        // remember the first time the fragment becomes visible
        if (isAdded()) {
            if (isVisibleToUser && ! loaded){
                loaded=true;
            }
        }
    }
    /**
     * On one's own profile a tap opens BlockUserListActivity. Otherwise it toggles blocking
     * optimistically: the label flips first, the request follows, and the stored block action
     * changes only when the server confirms.
     */
    private View.OnClickListener blockButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Requires both a signed-in user and a loaded profile, since both ids are read here.
            if (currentUser.getId() == profileUser.getId()){
                startActivity(new Intent(getActivity(), BlockUserListActivity.class));
            } else {
                if (profileUser.getBlockAction().equals("block")) {
                    ((TextView) mainPanel.findViewById(R.id.blockUnblock)).setText("حذف از لیست سیاه");
                    // On success the block action becomes "unblock", so the next tap sends
                    // UnBlockUser. On failure only the label is restored, so the next tap repeats
                    // the block request. An expired token triggers a refresh but no automatic
                    // resend.
                    ApiClient.getServices().BlockUser("Bearer " + currentUser.getToken(), profileUser.getId(), new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            profileUser.setBlockAction("unblock");
                        }

                        @Override
                        public void failure(RetrofitError e) {
                            try{
                                Error error = (Error) e.getBodyAs(Error.class);
                                if (error != null && !StringUtils.isEmpty(error.getError()) && error.getError().trim().equals("token_expired")) {
                                    ((ProfileActivity)getActivity()).refreshToken();
                                }
                                ((TextView) mainPanel.findViewById(R.id.blockUnblock)).setText("افزودن به لیست سیاه");
                            }catch(Exception ex){
                                ((TextView) mainPanel.findViewById(R.id.blockUnblock)).setText("افزودن به لیست سیاه");
                            }
                        }
                    });
                } else {
                    ((TextView) mainPanel.findViewById(R.id.blockUnblock)).setText("افزودن به لیست سیاه");
                    // Mirrors the block branch: success sets the action back to "block", and
                    // failure restores the removal label and keeps the action unchanged.
                    ApiClient.getServices().UnBlockUser("Bearer " + currentUser.getToken(), profileUser.getId(), new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            profileUser.setBlockAction("block");
                        }

                        @Override
                        public void failure(RetrofitError e) {
                            try{
                                Error error = (Error) e.getBodyAs(Error.class);
                                if (error != null && !StringUtils.isEmpty(error.getError()) && error.getError().trim().equals("token_expired")) {
                                    ((ProfileActivity)getActivity()).refreshToken();
                                }
                                ((TextView) mainPanel.findViewById(R.id.blockUnblock)).setText("حذف از لیست سیاه");
                            }catch(Exception ex){
                                ((TextView) mainPanel.findViewById(R.id.blockUnblock)).setText("حذف از لیست سیاه");
                            }
                        }
                    });
                }
            }
        }
    };
}
