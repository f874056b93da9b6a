/*
 * Shows one user's profile in a tabbed pager and, when the signed-in user is looking at their own
 * profile, offers dialogs to send a message, edit profile fields, change the password and replace
 * the avatar. Each dialog checks its input locally, then calls an ApiClient service with a bearer
 * token taken from the inherited currentUser. A success updates currentUser inside a session
 * transaction and signals the pager. A failure whose body reports token_expired calls
 * refreshToken. The avatar flow runs ChangeProfile → buildChooserIntent → onActivityResult
 * (possibly via a permission request holding pendingImageUri) → showCropDialog → uploadAvatar →
 * reloadProfile → onProfileReloaded, with the cropped bitmap carried in croppedAvatar.
 */
package ir.obrelin.doqa;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.system.ErrnoException;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.theartofdev.edmodo.cropper.CropImageView;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Adapter.ProfilePagerAdapter;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Utility.MaterialTab.StaticMaterialTabs;
import ir.obrelin.doqa.Utility.ResponseBodyReader;
import ir.obrelin.doqa.Utility.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Profile screen whose XML layouts call the public View-taking methods as click handlers;
 * navigationType, currentUser, session, refreshToken and reloadProfile come from BaseActivity.
 */
public class ProfileActivity extends BaseActivity {
    /**
     * Id of the profile being shown. It is compared with currentUser's id to decide ownership,
     * sent as the message recipient and handed to MessageListActivity.
     */
    public int userId;
    /**
     * The activity itself, kept in a field so the anonymous callbacks below can build toasts
     * without qualifying the outer instance.
     */
    private Context context;
    private ViewPager viewPager;
    private ProfilePagerAdapter pagerAdapter;
    private StaticMaterialTabs tabs;
    /**
     * Pager page to open first: the "Tab" extra when present, otherwise 2.
     */
    private int initialTab;
    /**
     * URI parked while the storage permission request is outstanding, so
     * onRequestPermissionsResult can open the crop dialog for it afterwards.
     */
    private Uri pendingImageUri;
    /**
     * Square bitmap set by the crop dialog's apply button and read by uploadAvatar, including the
     * delayed retry after a token refresh.
     */
    private Bitmap croppedAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        context = this;
        // The launching intent must carry an Integer "ID" extra. If getExtras() is null or the key
        // is missing, the unboxing cast throws and the activity fails to start.
        userId = (int) getIntent().getExtras().get("ID");
        // Own profile gets navigationType 8 and any other profile gets -1. Both are compared with
        // the logged-in id only when someone is signed in.
        if (currentUser != null && userId == currentUser.getId())
            navigationType = 8;
        else
            navigationType = -1;

        if (getIntent().getExtras().containsKey("Tab")) {
            initialTab = (int) getIntent().getExtras().get("Tab");

            // A "Tab" extra overrides the ownership choice only for pages 1 and 0. For example,
            // Tab 1 gives 5 and Tab 0 gives 6, while Tab 2 keeps the 8 or -1 set above.
            if (initialTab == 1)
                navigationType = 5;
            else if (initialTab == 0)
                navigationType = 6;
        } else {
            initialTab = 2;
        }
        // Sets the process-wide default font for Calligraphy-inflated views. The tab strip below
        // loads the same asset directly because it receives its typeface through setTypeface
        // rather than layout attributes.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/BYekan.ttf").setFontAttrId(R.attr.fontPath).build());
        tabs = (StaticMaterialTabs) findViewById(R.id.tabHost);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);
        tabs.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf"), Typeface.NORMAL);
        // Keeps up to three pages on each side of the current one alive, so moving between tabs
        // does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(3);
        // Called after the adapter is attached. ViewPager clamps an index beyond the page count to
        // the last page.
        viewPager.setCurrentItem(initialTab);
        setupToolbar();
    }

    /**
     * Does nothing when nobody is signed in. The dialog checks, in order: the trimmed title is
     * non-empty, it has at most 20 characters, and the content is non-empty. For example, a
     * 21-character title stops at the length toast and no request is sent. Only the replies "Done"
     * and the blocked message close the dialog; every other outcome swaps the Sending indicator
     * for SendFaield and leaves the dialog open for another try.
     */
    public void SendMessage(View view) {
        if (currentUser != null) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            Rect displayRectangle = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.message_dialog, null);
            // Minimum width is 80% of the visible frame, e.g. 1080 px wide gives 864 px.
            dialogView.setMinimumWidth((int) (displayRectangle.width() * .8f));

            dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the soft keyboard for both text fields before validating or
                    // sending.
                    hideReportKeyboard(dialogView);

                    final String sTitle = ((EditText) dialogView.findViewById(R.id.ReportTitle)).getText().toString().trim();
                    String sContent = ((EditText) dialogView.findViewById(R.id.ReportContent)).getText().toString().trim();

                    if (sTitle.isEmpty()) {
                        Toast.makeText(context, "لطفا عنوان پیام را پر کنید", Toast.LENGTH_SHORT).show();
                    } else if (sTitle.length() > 20) {
                        Toast.makeText(context, "عنوان پیام باید کمتر از 20 کارکتر داشته باشد", Toast.LENGTH_SHORT).show();
                    } else if (sContent.isEmpty()) {
                        Toast.makeText(context, "لطفا متن پیام را پر کنید", Toast.LENGTH_SHORT).show();
                    } else {
                        // Clears a failure marker left by an earlier attempt before showing the
                        // Sending indicator.
                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);
                        ApiClient.getServices().StoreMessage("Bearer " + currentUser.getToken(), userId, sTitle, sContent, new Callback<String>() {
                            @Override
                            public void success(String responseString, Response response) {
                                try {
                                    // The braced if/else-if/else chain inside is complete, so the
                                    // else further down pairs with this emptiness check. An empty
                                    // or null reply therefore shows the failure marker.
                                    if (!StringUtils.isEmpty(responseString))
                                        if (responseString.equals("Done")) {
                                            dialog.dismiss();
                                            Toast.makeText(dialogView.getContext(), "پیام با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                                        } else if (responseString.equals("You are blocked. Sorry.")) {
                                            dialog.dismiss();
                                            Toast.makeText(dialogView.getContext(), "شما اجازه ارسال پیام به این کاربر را ندارید.", Toast.LENGTH_LONG).show();
                                        } else {
                                            dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                            dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                        }
                                    else {
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                try {
                                    // getBodyAs can throw when the body is not the Error shape or
                                    // is absent. The catch below then shows the same failure
                                    // marker. After a token refresh the message is not resent; the
                                    // user presses send again.
                                    Error e = (Error) error.getBodyAs(Error.class);
                                    if (e != null && !StringUtils.isEmpty(e.getError()) && e.getError().trim().equals("token_expired")) {
                                        refreshToken();
                                    }
                                    dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                } catch (Exception ex) {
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
    }

    /**
     * Hides the soft keyboard using the window tokens of the two report fields.
     */
    private void hideReportKeyboard(View dialogView) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.ReportTitle).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.ReportContent).getWindowToken(), 0);
    }

    /**
     * Opens the message list for the viewed profile's id.
     */
    public void ShowSendMessage(View view) {
        Intent intent = new Intent(this, MessageListActivity.class);
        intent.putExtra("ID", this.userId);
        startActivity(intent);
    }

    /**
     * Opens the same message list with the fixed ID 0 instead of the viewed profile's id.
     */
    public void ShowRecieveMessage(View view) {
        Intent intent = new Intent(this, MessageListActivity.class);
        intent.putExtra("ID", 0);
        startActivity(intent);
    }

    /**
     * Edits the signed-in user's own data, pre-filled from currentUser, whatever profile is shown.
     * Email is checked first, non-empty and matching Patterns.EMAIL_ADDRESS, and then the first
     * name must be non-empty. Last name, education and about may be blank. Local fields change
     * only after the server reply contains "changed".
     */
    public void ShowEditProfile(View view) {
        if (currentUser != null) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            Rect displayRectangle = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.editprofile_dialog, null);
            dialogView.setMinimumWidth((int) (displayRectangle.width() * .85f));

            ((EditText) dialogView.findViewById(R.id.FirstName)).setText(currentUser.getFirst_name());
            ((EditText) dialogView.findViewById(R.id.LastName)).setText(currentUser.getLast_name());
            ((EditText) dialogView.findViewById(R.id.Education)).setText(currentUser.getEducation());
            ((EditText) dialogView.findViewById(R.id.Email)).setText(currentUser.getEmail());
            ((EditText) dialogView.findViewById(R.id.About)).setText(currentUser.getAbout());

            dialogView.findViewById(R.id.sendholder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideEditProfileKeyboard(dialogView);
                    // The button is disabled and shows progress before validation. Every branch
                    // that does not close the dialog must re-enable it and restore the label,
                    // progress bar and icon; the four restore blocks below do exactly that.
                    dialogView.findViewById(R.id.sendholder).setEnabled(false);
                    ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("لطفا صبر کنید...");
                    dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.sendImage).setVisibility(View.GONE);
                    final String FirstName = ((EditText) dialogView.findViewById(R.id.FirstName)).getText().toString().trim();
                    final String LastName = ((EditText) dialogView.findViewById(R.id.LastName)).getText().toString().trim();
                    final String Email = ((EditText) dialogView.findViewById(R.id.Email)).getText().toString().trim();
                    final String Education = ((EditText) dialogView.findViewById(R.id.Education)).getText().toString().trim();
                    final String About = ((EditText) dialogView.findViewById(R.id.About)).getText().toString().trim();

                    if (Email.isEmpty() || !isValidEmail(Email)) {
                        Toast.makeText(context, "ایمیل وارد شده معتبر نمی باشد", Toast.LENGTH_LONG).show();
                        dialogView.findViewById(R.id.sendholder).setEnabled(true);
                        ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                        dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                    } else if (!FirstName.isEmpty()) {
                        ApiClient.getServices().UpdateProfile("Bearer " + currentUser.getToken(), FirstName, LastName, Education, Email, About, new Callback<Response>() {
                            @Override
                            public void success(Response result, Response response) {
                                // Delegates to a helper so the reply handling stays apart from the
                                // Retrofit override.
                                onUpdateResult(result, response);
                            }

                            public void onUpdateResult(Response result, Response response) {
                                String responseString = ResponseBodyReader.readString(result.getBody());
                                // A substring test, so any reply containing "changed" counts as
                                // success. The password dialog instead requires an exact "Done".
                                if (!StringUtils.isEmpty(responseString) && responseString.contains("changed")) {
                                    // The five setters run between begin and commit, so the
                                    // session stores all edited fields in one transaction.
                                    session.beginTransaction();
                                    currentUser.setFirst_name(FirstName);
                                    currentUser.setLast_name(LastName);
                                    currentUser.setEmail(Email);
                                    currentUser.setEducation(Education);
                                    currentUser.setAbout(About);
                                    session.commitTransaction();

                                    // Signals the pager that its data changed so its pages can
                                    // show the new values.
                                    pagerAdapter.notifyDataSetChanged();

                                    Toast.makeText(context, "اطلاعات با موفقیت ویرایش شد", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(context, "خطا در ثبت اطلاعات !", Toast.LENGTH_LONG).show();
                                    dialogView.findViewById(R.id.sendholder).setEnabled(true);
                                    ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                                    dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                try {
                                    Error e = (Error) error.getBodyAs(Error.class);
                                    // After a token refresh the update is not retried. The button
                                    // is re-enabled so the user can submit again.
                                    if (e != null && !StringUtils.isEmpty(e.getError()) && e.getError().trim().equals("token_expired")) {
                                        refreshToken();
                                    }
                                    Toast.makeText(context, "خطا در ثبت اطلاعات !", Toast.LENGTH_LONG).show();
                                    dialogView.findViewById(R.id.sendholder).setEnabled(true);
                                    ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                                    dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                                } catch (Exception ex) {
                                    Toast.makeText(context, "خطا در ثبت اطلاعات !", Toast.LENGTH_LONG).show();
                                    dialogView.findViewById(R.id.sendholder).setEnabled(true);
                                    ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                                    dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } else {
                        Toast.makeText(context, "نام نمی تواند خالی باشد", Toast.LENGTH_LONG).show();
                        dialogView.findViewById(R.id.sendholder).setEnabled(true);
                        ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                        dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                    }
                }
            });

            dialog.setView(dialogView);
            dialog.show();
        }
    }

    /**
     * Hides the soft keyboard using each of the five edit fields' window tokens.
     */
    private void hideEditProfileKeyboard(View dialogView) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.FirstName).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.LastName).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.Email).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.Education).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.About).getWindowToken(), 0);
    }

    /**
     * The current password is checked against the copy held in currentUser before any request, so
     * a wrong or empty entry never reaches the server. Passwords are not trimmed, unlike the other
     * dialogs, so spaces count toward the length. The server must answer exactly "Done"; then the
     * stored copy is replaced so later local checks use the new value.
     */
    public void ShowChangePassword(View view) {
        if (currentUser != null) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            Rect displayRectangle = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.changepass_dialog, null);
            dialogView.setMinimumWidth((int) (displayRectangle.width() * .85f));
            dialogView.findViewById(R.id.sendholder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePasswordKeyboard(dialogView);
                    dialogView.findViewById(R.id.sendholder).setEnabled(false);
                    ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("لطفا صبر کنید...");
                    dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.sendImage).setVisibility(View.GONE);
                    final String Password = ((EditText) dialogView.findViewById(R.id.Password)).getText().toString();
                    final String PasswordConfirm = ((EditText) dialogView.findViewById(R.id.PasswordConfirm)).getText().toString();
                    final String CurrentPassword = ((EditText) dialogView.findViewById(R.id.CurrentPassword)).getText().toString();


                    // An empty current password falls to the outer else and gets the same
                    // "incorrect" toast as a mismatch.
                    if (!CurrentPassword.isEmpty() && CurrentPassword.equals(currentUser.getPassword())) {
                        // Allowed length is 6 to 40 characters inclusive. For example, "abc12" (5)
                        // is rejected and "abc123" (6) passes on to the confirmation check.
                        if (Password.isEmpty() || Password.length() < 6 || Password.length() > 40) {
                            Toast.makeText(context, "رمز عبور باید بین 6 تا 40 کاراکتر باشد", Toast.LENGTH_LONG).show();
                            dialogView.findViewById(R.id.sendholder).setEnabled(true);
                            ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                            dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                            dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                        } else if (PasswordConfirm.isEmpty() || !PasswordConfirm.equals(Password)) {
                            Toast.makeText(context, "رمز عبور جدید و تکرار آن برابر نمی باشند", Toast.LENGTH_LONG).show();
                            dialogView.findViewById(R.id.sendholder).setEnabled(true);
                            ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                            dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                            dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                        } else {
                            ApiClient.getServices().ChangePassword("Bearer " + currentUser.getToken(), CurrentPassword, Password, PasswordConfirm, new Callback<Response>() {
                                @Override
                                public void success(Response result, Response response) {
                                    onPasswordResult(result, response);
                                }

                                public void onPasswordResult(Response result, Response response) {
                                    String responseString = ResponseBodyReader.readString(result.getBody());
                                    if (!StringUtils.isEmpty(responseString) && responseString.equals("Done")) {
                                        session.beginTransaction();
                                        // The local copy changes only after the server confirms,
                                        // inside a session transaction like the profile edit.
                                        currentUser.setPassword(Password);
                                        session.commitTransaction();

                                        Toast.makeText(context, "رمز عبور با موفقیت تغییر یافت", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    } else {
                                        Toast.makeText(context, "خطا در ثبت اطلاعات !", Toast.LENGTH_LONG).show();
                                        dialogView.findViewById(R.id.sendholder).setEnabled(true);
                                        ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                                        dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    try {
                                        Error e = (Error) error.getBodyAs(Error.class);
                                        if (e != null && !StringUtils.isEmpty(e.getError()) && e.getError().trim().equals("token_expired")) {
                                            refreshToken();
                                        }
                                        Toast.makeText(context, "خطا در ثبت اطلاعات !", Toast.LENGTH_LONG).show();
                                        dialogView.findViewById(R.id.sendholder).setEnabled(true);
                                        ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                                        dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                                    } catch (Exception ex) {
                                        Toast.makeText(context, "خطا در ثبت اطلاعات !", Toast.LENGTH_LONG).show();
                                        dialogView.findViewById(R.id.sendholder).setEnabled(true);
                                        ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                                        dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    } else {
                        Toast.makeText(context, "رمز عبور فعلی درست نمی باشد", Toast.LENGTH_LONG).show();
                        dialogView.findViewById(R.id.sendholder).setEnabled(true);
                        ((TextView) dialogView.findViewById(R.id.sendbutton)).setText("بروز رسانی تغییرات");
                        dialogView.findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
                    }
                }
            });
            dialog.setView(dialogView);
            dialog.show();
        }
    }

    private void hidePasswordKeyboard(View dialogView) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.Password).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.PasswordConfirm).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.CurrentPassword).getWindowToken(), 0);
    }

    /**
     * Only the owner of the shown profile may start the picker. Request code 200 is not checked in
     * onActivityResult, which treats any successful result as an image pick.
     */
    public void ChangeProfile(View view) {
        if (currentUser != null && currentUser.getId() == userId) {
            startActivityForResult(buildChooserIntent(), 200);
        }
    }

    /**
     * The image loads asynchronously into a crop view fixed at a 1:1 ratio. Apply takes the crop,
     * starts the upload and closes the dialog; Cancel just closes it. Any exception while
     * configuring the view is swallowed, and the dialog is then never shown.
     */
    public void showCropDialog(Uri imageUri) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        Rect displayRectangle = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.cropimage_dialog, null);
        dialogView.setMinimumWidth((int) (displayRectangle.width() * .8f));

        dialogView.findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImageView crop = (CropImageView) dialogView.findViewById(R.id.CropImage);
                // uploadAvatar does nothing when this crop is null, so no toast appears in that
                // case.
                croppedAvatar = crop.getCroppedImage();
                uploadAvatar();
                dialog.dismiss();
            }
        });
        try {
            final CropImageView crop = (CropImageView) dialogView.findViewById(R.id.CropImage);
            crop.setImageUriAsync(imageUri);
            crop.setAspectRatio(1, 1);
            crop.setFixedAspectRatio(true);
            crop.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
            crop.setCropShape(CropImageView.CropShape.RECTANGLE);
            crop.setScaleType(CropImageView.ScaleType.FIT_CENTER);
            dialog.setView(dialogView);
            // Removes the dim behind the dialog. getWindow is non-null here because
            // AlertDialog.create has already built the window.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Taps outside do not dismiss, so the crop is only left through Cancel or apply.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Scales the crop to 240×240, encodes it as JPEG at quality 80 and writes it to a fixed cache
     * file, overwriting any earlier one. Because the crop is square, the scale does not distort
     * it. Any exception while preparing the file leaves avatar null and ends in the error toast
     * below. A null croppedAvatar returns silently.
     */
    public void uploadAvatar() {
        if (croppedAvatar != null) {
            File outputFile;
            TypedFile avatar = null;
            try {
                Bitmap scaledAvatar = null;
                if (croppedAvatar != null) {
                    scaledAvatar = Bitmap.createScaledBitmap(croppedAvatar, 240, 240, true);
                    if (scaledAvatar != null) {
                        outputFile = new File(context.getCacheDir(), "avatartemp.jpg");
                        // createNewFile returns false when the file already exists. That does not
                        // matter, because the FileOutputStream below truncates it anyway.
                        outputFile.createNewFile();
                        // The JPEG is built in memory first, then written in one call;
                        // try-with-resources closes the stream even if the write throws.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        scaledAvatar.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                        byte[] bitmapData = bos.toByteArray();
                        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                            fos.write(bitmapData);
                            fos.flush();
                        }
                        // The file is wrapped with a multipart MIME type for the upload. Both this
                        // file and croppedAvatar are reused if the call is retried.
                        avatar = new TypedFile("multipart/form-data", outputFile);
                    }
                }
            } catch (Exception ex) {
            }
            if (avatar != null) {
                ApiClient.getServices().UpdateAvatar("Bearer " + this.currentUser.getToken(), avatar, new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        onAvatarResult(result, response);
                    }

                    public void onAvatarResult(Response result, Response response) {
                        String responseString = ResponseBodyReader.readString(result.getBody());
                        if (!StringUtils.isEmpty(responseString) && responseString.contains("changed")) {
                            // Drop cached copies so the new avatar is loaded again
                            PicassoTools.clearCache(Picasso.with(context));
                            // Clears Picasso's cache, then fetches the avatar URL with both memory
                            // and network caches bypassed, and invalidates that URL. The next load
                            // of that URL then cannot be served from a stale cached copy.
                            Picasso.with(context).load(ApiClient.avatars("http://app.example/") + currentUser.getAvatar()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fetch();
                            Picasso.with(context).invalidate(ApiClient.avatars("http://app.example/") + currentUser.getAvatar());

                            pagerAdapter.notifyDataSetChanged();
                            // Reloads the profile from the server; the result arrives through
                            // onProfileReloaded below.
                            reloadProfile();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            Error e = (Error) error.getBodyAs(Error.class);
                            if (e != null && !StringUtils.isEmpty(e.getError()) && e.getError().trim().equals("token_expired")) {
                                // On an expired token the upload is repeated 2000 ms after calling
                                // refreshToken, using the same croppedAvatar. Each new
                                // token_expired reply schedules one more retry; other errors only
                                // show a toast.
                                refreshToken();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadAvatar();
                                    }
                                }, 2000);
                            } else {
                                Toast.makeText(context, "خطا در بارگذاری تصویر پروفایل !", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(context, "خطا در بارگذاری تصویر پروفایل !", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // Reached when the bitmap could not be scaled, encoded or written, so nothing was
                // sent.
                Toast.makeText(context, "خطا در بارگذاری تصویر پروفایل !", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The fetched profile holds the new avatar's file name, so the profile page is drawn again.
     */
    @Override
    protected void onProfileReloaded() {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. The request code is not checked.
        if (resultCode == Activity.RESULT_OK) {
            // For a camera result this is the temp file URI given to the camera, not anything
            // inside data.
            Uri imageUri = getImageUriFromResult(data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage,
            // but we don't know if we need to for the URI so the simplest is to try open the stream and see if we get error.
            boolean requirePermissions = false;
            // The conditions short-circuit, so the stream probe in isUriUnreadable runs only on
            // API 23+ when the permission is not yet granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    isUriUnreadable(imageUri)) {

                // request permissions and handle the result in onRequestPermissionsResult()
                requirePermissions = true;
                pendingImageUri = imageUri;
                // Request code 0 is not examined in the callback below.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

            if (!requirePermissions) {
                showCropDialog(imageUri);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (pendingImageUri != null &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showCropDialog(pendingImageUri);
        } else {
            Toast.makeText(this, "سطح دسترسی مورد نیاز داده نشد", Toast.LENGTH_SHORT).show();
        }
    }

    public Intent buildChooserIntent() {
        // Collecting camera intents
        Uri outputUri = getTempImageUri();
        List<Intent> allIntents = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            Intent intent = new Intent(captureIntent);
            // Pins each copy to one resolved activity, so every app appears as its own entry in
            // the chooser.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            if (outputUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            }
            allIntents.add(intent);
        }

        // Collecting gallery intents
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            allIntents.add(intent);
        }

        // The system document picker becomes the main target if present, else the last intent
        Intent mainIntent = allIntents.get(allIntents.size() - 1);
        for (Intent intent : allIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // The main target is removed so it is not listed a second time among the extra choices.
        allIntents.remove(mainIntent);
        Intent chooserIntent = Intent.createChooser(mainIntent, "Select Source");

        // The remaining explicit intents are passed as a Parcelable array, which the chooser shows
        // ahead of its own matches.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));
        return chooserIntent;
    }

    /**
     * Always the same file name in the external cache, so each photo replaces the last. Returns
     * null when external storage is unavailable; the camera then receives no output extra.
     */
    private Uri getTempImageUri() {
        File cachePath = getExternalCacheDir();
        return cachePath != null ? Uri.fromFile(new File(cachePath.getPath(), "pickImageResult.jpeg")) : null;
    }

    /**
     * A result with no data or no data URI is treated as a camera capture that wrote into the temp
     * file. A data URI counts as a camera result only if the action is ACTION_IMAGE_CAPTURE. For
     * example, a gallery pick returning a content URI with a null action gives isCamera false and
     * returns that URI.
     */
    public Uri getImageUriFromResult(Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        if (isCamera) {
            return getTempImageUri();
        } else {
            // data and its URI are non-null here, because isCamera can only become false inside
            // the check above.
            return data.getData();
        }
    }

    /**
     * Probes the URI by opening and closing a stream. Only a FileNotFoundException caused by
     * ErrnoException reports true. Any other failure returns false, so the crop dialog still gets
     * the URI and shows whatever it can load.
     */
    public boolean isUriUnreadable(Uri uri) {
        boolean unreadable = false;
        try {
            getContentResolver().openInputStream(uri).close();
        } catch (FileNotFoundException e) {
            // An ErrnoException cause is taken to mean the storage permission is missing
            if (e.getCause() instanceof ErrnoException) {
                unreadable = true;
            }
        } catch (Exception ex) {
        }
        return unreadable;
    }

    public boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
