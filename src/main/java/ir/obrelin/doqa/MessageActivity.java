/*
 * Shows one private message fetched from the server by the id passed in the intent, and lets the
 * recipient delete it, reply to its sender or report it. onCreate reads the intent, wires the
 * retry button and calls loadMessage, whose success callback fills the views and stores the result
 * in the message field. The delete, reply, report and profile handlers all read that field, so
 * they expect a successful load first. Each server call sends the current user's token as a Bearer
 * header, and a "token_expired" error body triggers refreshToken.
 */
package ir.obrelin.doqa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.Message;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MessageActivity extends BaseActivity{

    /**
     * Holds the spinner and the NoInternet retry view; it is shown in place of contentLayout while
     * loading or after a failure.
     */
    private LinearLayout loadingLayout;
    private LinearLayout contentLayout;
    /**
     * The activity itself, kept so anonymous listeners and callbacks can pass it to Picasso and
     * Toast.
     */
    private Context context;

    private int messageId;

    /**
     * Set only when a load succeeds; it stays null until then.
     */
    private Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_item);

        loadingLayout = (LinearLayout)findViewById(R.id.Loading);
        contentLayout = (LinearLayout)findViewById(R.id.contentHolder);
        context = this;

        navigationType = -1;
        message = null;

        // The "ID" extra must exist and be an Integer, or this unboxing cast throws and the
        // activity never opens.
        messageId =  (int)getIntent().getExtras().get("ID");

        // The "Time" extra is optional and is handed to clearNotification as a String when
        // present.
        if(getIntent().getExtras().containsKey("Time"))
        {
            clearNotification((String)getIntent().getExtras().get("Time"));
        }

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/BYekan.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // The retry view puts the spinner back, hides itself and starts a new request, so repeated
        // taps after failures each retry once.
        loadingLayout.findViewById(R.id.NoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.VISIBLE);
                loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.GONE);
                loadMessage();
            }
        });

        //Navigation drawer
        setupToolbar();

        // The first fetch starts only after the toolbar is set up and the retry listener is
        // attached.
        loadMessage();
    }

    /**
     * Fetches the message and switches between content and the retry view. With no logged-in user
     * it returns at once and leaves the loading layout as it was. On an expired token it calls
     * refreshToken and calls itself again 2000 ms later; if the token is still expired, this
     * repeats.
     */
    private void loadMessage()
    {
        if(currentUser == null)
            return;

        ApiClient.getServices().GetMessage("Bearer "+ currentUser.getToken(), messageId, new Callback<Message>() {
            @Override
            public void success(Message message, Response response) {
                // A null body counts as a failure and shows the retry view, like a network error.
                if(message != null)
                {
                    CircleImageView from = (CircleImageView)findViewById(R.id.fromavatar);
                    Picasso.with(context).load(message.getFrom().getAvatar()).placeholder(R.drawable.loading).into(from);

                    CircleImageView to = (CircleImageView)findViewById(R.id.toavatar);
                    Picasso.with(context).load(message.getTo().getAvatar()).placeholder(R.drawable.loading).into(to);

                    TextView title = (TextView)findViewById(R.id.reply);
                    title.setText(message.getTitle());

                    findViewById(R.id.replyHolder).setVisibility(View.VISIBLE);

                    TextView description = (TextView)findViewById(R.id.description);
                    description.setText(message.getDescription());

                    TextView fromName = (TextView)findViewById(R.id.fromname);
                    fromName.setText(message.getFrom().getName());

                    TextView toName = (TextView)findViewById(R.id.toname);
                    toName.setText(message.getTo().getName());

                    TextView date = (TextView)findViewById(R.id.datetime);
                    // The date must contain a space, and the part after it a '.', since the time
                    // text runs up to the first '.'. For example, a second part of 14:25:07.000 is
                    // shown as 14:25:07, after the date that StringUtils.formatDate produces from
                    // the whole string.
                    String[] time = message.getTime().getDate().split(" ");
                    String timeText = time[1].substring(0, time[1].indexOf("."));
                    date.setText(StringUtils.formatDate(message.getTime().getDate()) + " - " + timeText);

                    // Only the recipient gets the delete, report and reply controls; for anyone
                    // else the whole control panel is hidden.
                    if(currentUser.getId() == message.getTo().getId())
                    {
                        findViewById(R.id.ControlPanel).setVisibility(View.VISIBLE);

                        findViewById(R.id.deletePanel).setVisibility(View.VISIBLE);

                        findViewById(R.id.reportPanel).setVisibility(View.VISIBLE);

                        findViewById(R.id.replyPanel).setVisibility(View.VISIBLE);
                    }
                    else {
                        findViewById(R.id.ControlPanel).setVisibility(View.GONE);
                    }

                    // MessageActivity.this is needed because the callback parameter of the same
                    // name shadows the field.
                    MessageActivity.this.message = message;

                    contentLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }
                else
                {
                    contentLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                    loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try
                {
                    // getBodyAs may throw when the error has no parseable body, for example with
                    // no network; the catch below then shows the retry view.
                    Error err = (Error) error.getBodyAs(Error.class);
                    if(err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired"))
                    {
                        // Refresh the expired token, then retry after a short delay
                        refreshToken();

                        // The Handler is created in the callback, so the delayed retry runs on
                        // that callback's thread.
                        new Handler().postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                loadMessage();
                            }
                        }, 2000);
                    }
                    else
                    {
                        // Any other error leaves the content hidden and offers the retry view.
                        contentLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                        loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                    }
                }
                catch(Exception e)
                {
                    contentLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingLayout.findViewById(R.id.NoInternet).setVisibility(View.VISIBLE);
                    loadingLayout.findViewById(R.id.LoadingMore).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Opens a confirm dialog and, on confirmation, deletes the loaded message on the server. Only
     * a body of exactly "Done" counts as success; it shows a toast, closes the dialog and finishes
     * the activity. Every other outcome leaves the dialog open with the failure marker, so the
     * user can confirm again.
     */
    public void DeleteMessage(View view)
    {
        if(currentUser == null)
            return;

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        Rect displayRectangle = new Rect();
        // The visible display frame sets the dialog width. For example, a 1080 px wide frame gives
        // a minimum width of 864 px.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.confirm_dialog, null);

        dialogView.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

        TextView confirm = (TextView)dialogView.findViewById(R.id.confirmMessage);
        confirm.setText("آیا از حذف این پیام مطمئن هستید؟ در صورت حذف امکان برگرداندن آن وجود ندارد.");

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The confirm button reuses the sendReport id from the shared dialog layouts.
        dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing an earlier failure marker before showing the sending marker means only
                // one state shows at a time on a retry.
                dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);

                // message.getId() reads the field, so this call needs an earlier successful load.
                ApiClient.getServices().DeleteMessage("Bearer "+ currentUser.getToken(), message.getId(), new Callback<String>() {
                    @Override
                    public void success(String response, Response response2) {
                        try {
                            if (!StringUtils.isEmpty(response) && response.equals("Done")) {
                                Toast.makeText(dialogView.getContext(), "پیام با موفقیت حذف شد", Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                                finish();
                            } else {
                                dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                            }
                        }
                        catch (Exception e)
                        {
                            dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                            dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try
                        {
                            Error err = (Error) error.getBodyAs(Error.class);
                            // After an expired token the token is refreshed but the delete is not
                            // retried; the failure marker invites a new tap.
                            if(err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired"))
                            {
                                refreshToken();
                            }
                            dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                            dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                        }
                        catch (Exception e)
                        {
                            dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                            dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }


    /**
     * Opens the sender's profile by passing its user id as the "ID" extra; it reads the loaded
     * message, so it needs a successful load first.
     */
    public void FromUserProfile(View view)
    {
        Intent profile = new Intent(this, ProfileActivity.class);
        profile.putExtra("ID",message.getFrom().getId());
        startActivity(profile);
    }

    /**
     * Opens the recipient's profile in the same way, using the recipient's user id.
     */
    public void ToUserProfile(View view)
    {
        Intent profile = new Intent(this, ProfileActivity.class);
        profile.putExtra("ID",message.getTo().getId());
        startActivity(profile);
    }

    /**
     * Opens a dialog for sending a new message back to the sender of the shown message. The title
     * must be non-empty and at most 20 characters, and the body non-empty, both after trimming.
     * The "Done" response and the blocked response both close the dialog with a toast; any other
     * response or error keeps it open with the failure marker.
     */
    public void ReplyMessage(View view)
    {
        if(currentUser == null)
            return;

        // The recipient is captured once, when the dialog opens, so later sends from this dialog
        // all go to the same user.
        final int userId = message.getFrom().getId();

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        Rect displayRectangle = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View dialogView = inflater.inflate(R.layout.message_dialog, null);

        dialogView.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before validation, so a toast from a failed check is not
                // covered by it.
                hideReplyKeyboard(dialogView);

                final String title = ((EditText) dialogView.findViewById(R.id.ReportTitle)).getText().toString().trim();
                // This local string is the reply text and shadows the message field inside this
                // listener.
                final String message = ((EditText) dialogView.findViewById(R.id.ReportContent)).getText().toString().trim();


                if (title.isEmpty()) {
                    Toast.makeText(context, "لطفا عنوان پیام را پر کنید", Toast.LENGTH_SHORT).show();
                } else if (title.length() > 20) {
                    Toast.makeText(context, "عنوان پیام باید کمتر از 20 کارکتر داشته باشد", Toast.LENGTH_SHORT).show();
                } else if (message.isEmpty()) {
                    Toast.makeText(context, "لطفا متن پیام را پر کنید", Toast.LENGTH_SHORT).show();
                } else {
                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);

                    ApiClient.getServices().StoreMessage("Bearer "+ currentUser.getToken(), userId, title, message, new Callback<String>() {
                        @Override
                        public void success(String response, Response response2) {
                            try {
                                if (!StringUtils.isEmpty(response)) {
                                    if (response.equals("Done")) {
                                        dialog.dismiss();
                                        Toast.makeText(dialogView.getContext(), "پیام با موفقیت ارسال شد", Toast.LENGTH_LONG).show();

                                    } else if (response.equals("You are blocked. Sorry.")) {
                                        dialog.dismiss();
                                        Toast.makeText(dialogView.getContext(), "شما اجازه ارسال پیام به این کاربر را ندارید.", Toast.LENGTH_LONG).show();
                                    } else {
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                }
                            }
                            catch(Exception e)
                            {
                                dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            try
                            {
                                Error err = (Error) error.getBodyAs(Error.class);
                                // As with delete, the token is refreshed but the send is not
                                // retried.
                                if(err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired"))
                                {
                                    refreshToken();
                                }
                                dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                            }
                            catch (Exception e)
                            {
                                dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Hides the soft keyboard through the window tokens of both dialog fields; either field may
     * have had focus.
     */
    private void hideReplyKeyboard(View dialogView) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.ReportTitle).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.ReportContent).getWindowToken(), 0);
    }

    /**
     * Opens a dialog for reporting the shown message, sent to the server with the object type
     * "message". The trimmed description must be 5 to 512 characters long; only a "Done" body
     * closes the dialog with a success toast.
     */
    public void ReportMessage(View view)
    {
        if(currentUser == null)
            return;

        // The id is captured when the dialog opens, so the report targets the message shown at
        // that moment.
        final int objectId = message.getId();

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        Rect displayRectangle = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.report_dialog, null);

        dialogView.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideReportKeyboard(dialogView);

                final String description = ((EditText) dialogView.findViewById(R.id.ReportContent)).getText().toString().trim();

                if (description.isEmpty()) {
                    Toast.makeText(context, "لطفا متن گزارش را پر کنید", Toast.LENGTH_SHORT).show();
                } else if (description.length() < 5 || description.length() > 512) {
                    Toast.makeText(context, "متن توضیحات باید 5 تا 512 حرف داشته باشد", Toast.LENGTH_SHORT).show();
                } else {
                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);

                    ApiClient.getServices().Report("Bearer "+ currentUser.getToken(), objectId, "message", description, new Callback<String>() {
                        @Override
                        public void success(String response, Response response2) {
                            try {
                                if (!StringUtils.isEmpty(response) && response.equals("Done")) {
                                    dialog.dismiss();
                                    Toast.makeText(dialogView.getContext(), "گزارش با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                }
                            }
                            catch (Exception e)
                            {
                                dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                            }

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            try
                            {
                                Error err = (Error) error.getBodyAs(Error.class);
                                // An expired token is refreshed, but the report must be sent again
                                // by hand.
                                if(err != null && !StringUtils.isEmpty(err.getError()) && err.getError().trim().equals("token_expired"))
                                {
                                    refreshToken();

                                }
                                dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                            }
                            catch (Exception e)
                            {
                                dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Only the description field exists in the report dialog, so only its window token is used.
     */
    private void hideReportKeyboard(View dialogView) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.ReportContent).getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
