/*
 * Screen where a signed-in user writes a question with a title, a description, a category, tags
 * and an optional cropped image, then submits it. On create it wires up tag entry and a delayed
 * related-question search on the title. It then starts a chain of requests: guides, help tooltips,
 * categories and tags, and reveals the main form once categories arrive. Image picking runs
 * through a chooser intent, a possible read-permission request and a crop dialog, whose bitmap
 * waits in a field until submit. Submitting checks the title length, asks for confirmation,
 * uploads, then fetches the created question to decide what the success panel offers.
 */
package ir.obrelin.doqa;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.system.ErrnoException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Adapter.CategoryAdapter2;
import ir.obrelin.doqa.Adapter.TagSpinnerAdapter;
import ir.obrelin.doqa.Modal.AddResult;
import ir.obrelin.doqa.Modal.Category;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Modal.Question;
import ir.obrelin.doqa.Modal.RelatedQuestion;
import ir.obrelin.doqa.Modal.Tag;
import ir.obrelin.doqa.Utility.SizeAdjustingTextView;
import ir.obrelin.doqa.Utility.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apmem.tools.layouts.FlowLayout;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Holds the form's views, the data loaded at startup and the picked image as fields, so that
 * callbacks arriving at different times can all reach them.
 */
public class AskQuestionActivity extends BaseActivity {

    /**
     * Shows the latest cropped bitmap; the crop dialog's apply button updates it.
     */
    private ImageView imagePreview;
    private Context context;
    /**
     * Set only by the crop dialog's apply button and read when the question is sent; null means
     * the question is sent with no image.
     */
    private Bitmap croppedImage;
    /**
     * Tooltip texts from the startup guide requests; an empty or null value means focusing the
     * field shows no tooltip.
     */
    private String questionGuide;
    private String descriptionGuide;

    private CategoryAdapter2 categoryAdapter;
    private TagSpinnerAdapter tagAdapter;

    private List<Category> categories;
    private List<Tag> tags;

    private FlowLayout tagsPanel;
    private LinearLayout relatedQuestionsPanel;

    /**
     * Replaced with a new instance for each search that gets scheduled, because a cancelled Timer
     * accepts no more tasks. Starting with an instance means onDestroy's cancel always has a timer
     * to act on.
     */
    private Timer searchTimer = new Timer();
    /**
     * Quiet period in milliseconds that must pass after the last title edit before related
     * questions are requested.
     */
    private final long searchDelay = 1500;
    private AutoCompleteTextView tagInput;

    /**
     * -1 means no confirmed question exists to open, so ShowQuestion does nothing; it holds a real
     * id only after a submit comes back confirmed.
     */
    private int createdQuestionId;

    /**
     * Category id sent with the question. The spinner listener sets it, and setupCategorySpinner
     * also sets it directly.
     */
    private int categoryId;
    /**
     * Image waiting for the storage permission result; onRequestPermissionsResult opens the crop
     * dialog with it once permission is granted.
     */
    private Uri pendingImageUri;

    private EditText titleInput;


    /**
     * Only the tag Enter key and the title search work before the startup chain finishes; the
     * guides, categories and tags fill in as their requests complete.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_askquestion);
        imagePreview = (ImageView)findViewById(R.id.ImageView);
        context=this;
        navigationType=20;
        // Marks that no question has been created yet.
        createdQuestionId=-1;

        // Sets the default font for text views from this point on.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/BYekan.ttf").setFontAttrId(R.attr.fontPath).build());

        tagInput=(AutoCompleteTextView)findViewById(R.id.tag);
        tagsPanel = (FlowLayout) findViewById(R.id.tagsPanel);
        // Manual tag entry. It builds the same chip as picking a suggestion from the dropdown, but
        // with the raw typed text, so the chip is not checked against the loaded tag list.
        tagInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Add the typed text as a tag
                    View tagView = getLayoutInflater().inflate(R.layout.tag_item, null);
                    TextView tagText = (TextView) tagView.findViewById(R.id.TagText);
                    tagText.setText(tagInput.getText());
                    // Each chip removes itself when tapped.
                    tagView.setOnClickListener(removeTagListener);
                    tagInput.setText("");
                    tagsPanel.addView(tagView);
                    tagsPanel.setVisibility(View.VISIBLE);
                    // Returning true consumes Enter so the field does not also handle the key
                    // itself.
                    return true;
                }
                return false;
            }
        });

        relatedQuestionsPanel=(LinearLayout)findViewById(R.id.relatedQuestions);
        titleInput = (EditText)findViewById(R.id.title);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so any search still pending is dropped. For example,
                // typing four letters half a second apart leads to one request, 1.5 s after the
                // last letter.
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Below 3 characters the cancelled timer is not replaced, so no search runs and
                // the related panel keeps whatever it last showed.
                if(s.length()>=3) {
                    //only search once at least 3 characters are typed
                    searchTimer = new Timer();
                    searchTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the Timer's own background thread; views
                                    // are touched and the request is started back on the UI
                                    // thread.
                                    AskQuestionActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reads the title as it is when the timer fires, not
                                            // the text at the keystroke that scheduled it.
                                            loadRelatedQuestions();
                                        }
                                    });
                                }
                            },
                            searchDelay
                    );
                }
            }
        });

        setupToolbar();
        loadQuestionGuide();
    }

    private void loadRelatedQuestions(){
        // Results come back asynchronously, so replies from earlier searches may arrive and redraw
        // the panel in any order.
        ApiClient.getServices().GetRelatedQuestion(currentUser.getToken(), titleInput.getText().toString(), new Callback<List<RelatedQuestion>>() {
            @Override
            public void success(List<RelatedQuestion> relatedQuestions, Response response) {
                // Old results are cleared on every successful reply, even when the new list turns
                // out empty.
                relatedQuestionsPanel.removeAllViews();
                if(relatedQuestions!=null && relatedQuestions.size()>0) {
                    int i=0;
                    for (RelatedQuestion question : relatedQuestions) {
                        View view = getLayoutInflater().inflate(R.layout.related_question_item, null);
                        TextView title=(TextView)view.findViewById(R.id.item_title);
                        title.setText(question.getTitle());
                        // The question id is stored as the view's tag, and openQuestionListener
                        // reads it back.
                        view.setTag(question.getId());
                        view.setOnClickListener(openQuestionListener);
                        relatedQuestionsPanel.addView(view);
                        i++;
                        // Caps the panel at five entries: i counts views already added, so after
                        // the fifth add i is 5, which is greater than 4, and the loop stops.
                        if(i>4) {
                            break;
                        }
                    }
                    relatedQuestionsPanel.setVisibility(View.VISIBLE);
                    findViewById(R.id.relatedQuestionLabel).setVisibility(View.VISIBLE);
                }
                else {
                    relatedQuestionsPanel.setVisibility(View.GONE);
                    findViewById(R.id.relatedQuestionLabel).setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * First link of the startup chain; its success handler starts the description guide request.
     */
    private void loadQuestionGuide()
    {
        ApiClient.getServices().GetHelps("Bearer "+currentUser.getToken(),"question_user_guide",new Callback<String>() {
            @Override
            public void success(String guide, Response response) {
                handleQuestionGuide(guide,response);
            }
            // Startup requests run strictly one after another: question guide, description guide,
            // help listeners, categories, then tags.
            public void handleQuestionGuide(String guide, Response response) {
                questionGuide = guide;
                // The next request starts only after this one succeeds, so a failure here stops
                // the whole chain.
                loadDescriptionGuide();
            }
            // Recovery rule shared by the loaders below: on token_expired the token is refreshed
            // and the same call is repeated after 2000 ms; any other error, readable or not, is
            // told to the user and closes the screen (for tags, it only leaves them unsuggested).
            @Override
            public void failure(RetrofitError retrofitError) {
                try{
                    Error e = (Error) retrofitError.getBodyAs(Error.class);
                    if(e!=null && !StringUtils.isEmpty(e.getError()) && e.getError().trim().equals("token_expired")){
                        refreshToken();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadQuestionGuide();
                            }
                        }, 2000);
                    }
                    else showLoadError();
                }
                catch(Exception exp){
                    showLoadError();
                }
            }
        });
    }
    /**
     * Second link of the chain; on success it installs the focus tooltips, which then start the
     * category request.
     */
    private void loadDescriptionGuide()
    {
        ApiClient.getServices().GetHelps("Bearer "+currentUser.getToken(),"question_description_user_guide",new Callback<String>() {
            @Override
            public void success(String guide, Response response) {
                handleDescriptionGuide(guide,response);
            }
            public void handleDescriptionGuide(String guide, Response response) {
                descriptionGuide = guide;
                // Both guide texts are stored by now, so the listeners installed next read filled
                // fields.
                setupHelpListeners();
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                try{
                    Error e = (Error) retrofitError.getBodyAs(Error.class);
                    if(e!=null && !StringUtils.isEmpty(e.getError()) && e.getError().trim().equals("token_expired")){
                        refreshToken();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadDescriptionGuide();
                            }
                        }, 2000);
                    }
                    else showLoadError();
                }
                catch(Exception exp){
                    showLoadError();
                }
            }
        });
    }
    /**
     * Shows the matching guide as a tooltip below the title or description whenever that field
     * gains focus, then moves the startup chain on to categories.
     */
    private void setupHelpListeners()
    {
        View title = findViewById(R.id.title);
        final View description = findViewById(R.id.description);

        title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // A tooltip is shown on every focus gain, not just the first one.
                if(hasFocus && !StringUtils.isEmpty(questionGuide))
                {
                    new SimpleTooltip.Builder(context)
                            .anchorView(view)
                            .text(questionGuide)
                            .gravity(Gravity.BOTTOM)
                            .animated(true)
                            .transparentOverlay(true)
                            .build().show();
                }
            }
        });

        description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus && !StringUtils.isEmpty(descriptionGuide))
                {
                    new SimpleTooltip.Builder(context)
                            .anchorView(view)
                            .text(descriptionGuide)
                            .gravity(Gravity.BOTTOM)
                            .animated(true)
                            .transparentOverlay(true)
                            .build().show();
                }
            }
        });

        // Next link of the chain, started only after both guides have loaded.
        loadCategories();
    }

    /**
     * Fetches the category list for the spinner. Success is the step that finally shows the form,
     * and failure closes the screen unless the token is being refreshed.
     */
    private void loadCategories(){
        ApiClient.getServices().GetCategories("Bearer "+currentUser.getToken(),"alphabet",new Callback<List<Category>>() {
            @Override
            public void success(List<Category> categories, Response response) {
                handleCategories(categories,response);
            }
            public void handleCategories(List<Category> categories, Response response) {
                // Kept in the field because setupCategorySpinner builds its adapter from it.
                AskQuestionActivity.this.categories = categories;
                setupCategorySpinner();
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                try{
                    Error e = (Error) retrofitError.getBodyAs(Error.class);
                    if(e!=null && !StringUtils.isEmpty(e.getError()) && e.getError().trim().equals("token_expired")){
                        refreshToken();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadCategories();
                            }
                        }, 2000);
                    }
                    else showLoadError();
                }
                catch(Exception exp){
                    showLoadError();
                }
            }
        });
    }

    /**
     * A startup request failed: the form can't be set up, so the user is told and the screen closes.
     */
    private void showLoadError() {
        Toast.makeText(context, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Fills the spinner, preselects a default category, starts loading tags, and swaps the loading
     * panel for the main form.
     */
    private void setupCategorySpinner()
    {
        categoryAdapter = new CategoryAdapter2(this, R.layout.spinner_item, categories);
        Spinner categorySpinner = (Spinner)findViewById(R.id.categorySpinner);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the picked position back to a category id through the adapter, so the
                // spinner order only matters inside the adapter.
                categoryId = categoryAdapter.getCategory(position).getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects the category found by that title in the adapter. categoryId is also set
        // directly so it holds a value without waiting for the listener callback.
        int generalPosition = categoryAdapter.findCategoryPosition("عمومی");
        categorySpinner.setSelection(generalPosition);
        categoryId = categoryAdapter.getCategory(generalPosition).getId();

        // The form is shown without waiting for tags. A failed tag load only removes suggestions;
        // chips can still be typed by hand.
        loadTags();
        findViewById(R.id.InitilizePanel).setVisibility(View.GONE);
        findViewById(R.id.MainPanel).setVisibility(View.VISIBLE);
    }

    /**
     * Last link of the chain. Unlike the other loaders, any error that is not token_expired is
     * ignored, so the screen stays open without suggestions.
     */
    private void loadTags(){
        ApiClient.getServices().GetTags("Bearer "+currentUser.getToken(),"alphabet",new Callback<List<Tag>>() {
            @Override
            public void success(List<Tag> tags, Response response) {
                handleTags(tags,response);
            }
            public void handleTags(List<Tag> tags, Response response) {
                AskQuestionActivity.this.tags = tags;
                setupTagInput();
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                try{
                    Error e = (Error) retrofitError.getBodyAs(Error.class);
                    if(e!=null && !StringUtils.isEmpty(e.getError()) && e.getError().trim().equals("token_expired")){
                        refreshToken();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadTags();
                            }
                        }, 2000);
                    }
                }
                catch(Exception exp){
                    // As with other errors, the tags are not suggested.
                }
            }
        });
    }

    /**
     * Attaches the loaded tags as dropdown suggestions for the tag field; choosing one turns it
     * into a chip.
     */
    private void setupTagInput()
    {
        tagAdapter = new TagSpinnerAdapter(this, R.layout.spinner_item, (ArrayList<Tag>) tags);
        // This local variable and the field refer to the same view (R.id.tag); the click handler
        // clears it through the field.
        AutoCompleteTextView tagInput  = (AutoCompleteTextView)findViewById(R.id.tag);

        tagInput.setAdapter(tagAdapter);
        tagInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View tagView = getLayoutInflater().inflate(R.layout.tag_item,null);
                TextView tagText = (TextView)tagView.findViewById(R.id.TagText);
                // The chip shows the title of the tag at the clicked adapter position.
                tagText.setText(tagAdapter.getTag(position).getTitle());
                tagView.setOnClickListener(removeTagListener);
                AskQuestionActivity.this.tagInput.setText("");
                tagsPanel.addView(tagView);
                tagsPanel.setVisibility(View.VISIBLE);
            }
        });
    }

    private View.OnClickListener openQuestionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set to the question id in loadRelatedQuestions and is unboxed here.
            int questionId = (int)v.getTag();
            Intent intent = new Intent(context,QuestionActivity.class);
            intent.putExtra("ID",questionId);
            startActivity(intent);
        }
    };

    private View.OnClickListener removeTagListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped view is the chip itself, because each chip registers this listener on its
            // own root view.
            tagsPanel.removeView(v);
            if(tagsPanel.getChildCount() == 0) {
                tagsPanel.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Does nothing when no user is set. Otherwise it collects the form, checks the title length,
     * and sends nothing until the user confirms in a dialog.
     */
    public void AddQuestion(View view)
    {
        if(currentUser!=null){
            hideKeyboards();
            // Whitespace is trimmed before the length checks, so padding cannot help a short title
            // pass.
            final String title = titleInput.getText().toString().trim();
            final String description = ((EditText)findViewById(R.id.description)).getText().toString().trim();
            final ArrayList<String> tags = new ArrayList<>();
            // The chips in the panel are the only record of the chosen tags; they are read in
            // display order, one string per chip.
            for (int i=0; i<tagsPanel.getChildCount(); i++){
                tags.add(((TextView)tagsPanel.getChildAt(i).findViewById(R.id.TagText)).getText().toString().trim());
            }
            // Accepted lengths are 10 to 120 characters inclusive. For example, a trimmed
            // 9-character title is rejected here and a 121-character one by the next branch.
            if(title.length()<10){
                Toast.makeText(context,"صورت سوال باید حداقل 10 کارکتر باشد",Toast.LENGTH_SHORT).show();
            }
            else if(title.length()>120){
                Toast.makeText(context,"صورت سوال باید حداکثر 120 کارکتر باشد",Toast.LENGTH_SHORT).show();
            }
            else{
                final AlertDialog dialog = new AlertDialog.Builder(this).create();

                Rect displayRectangle = new Rect();
                Window window = this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View dialogView = inflater.inflate(R.layout.confirm_dialog2, null);
                // The dialog is at least 80% of the visible window width, for example 864 px on a
                // 1080 px wide frame.
                dialogView.setMinimumWidth((int)(displayRectangle.width() * 0.8f));
                TextView msg = (TextView)dialogView.findViewById(R.id.confirmMessage);
                msg.setText("آیا از پرسیدن این سوال مطمئن هستید؟ در صورت ارسال امکان ویرایش آن وجود ندارد.");
                dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialogView.findViewById(R.id.sendReport).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stays null when no image was cropped, and the question is then sent
                        // without one.
                        TypedFile image = null;
                        try {
                            if (croppedImage != null) {
                                // scale to a width of 720 pixels, keeping the aspect ratio
                                int maxImageWidth = 720;
                                // The scaled bitmap is 720 px wide with height 720 / ratio. For
                                // example, a 1000x500 crop (ratio 2.0) becomes 720x360, and a
                                // 500x1000 crop (ratio 0.5) becomes 720x1440.
                                float ratio = (float) croppedImage.getWidth() / croppedImage.getHeight();
                                float scaleRatio = 1;
                                int width;
                                int height = maxImageWidth;
                                if (scaleRatio > 1) {
                                    width = (int) (ratio * maxImageWidth);
                                } else {
                                    width = maxImageWidth;
                                    height = (int) (maxImageWidth / ratio);
                                }
                                Bitmap bitmap = Bitmap.createScaledBitmap(croppedImage, width, height, true);
                                if (bitmap != null) {
                                    // Every send reuses the same cache file name, so each upload
                                    // overwrites the previous image file.
                                    File tempFile = new File(context.getCacheDir(), "maintemp.jpg");
                                    tempFile.createNewFile();
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    // Compressed to JPEG at quality 90 in memory first, then
                                    // written to the file in one call.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                                    byte[] bitmapData = bos.toByteArray();
                                    try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                                        fos.write(bitmapData);
                                        fos.flush();
                                    }
                                    image = new TypedFile("multipart/form-data", tempFile);
                                }
                            }
                        } catch (Exception e) {
                            // The image could not be written, so nothing is sent without it.
                            dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                            return;
                        }
                        // Clears a failure message from an earlier attempt, so a second press of
                        // send starts clean.
                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.Sending).setVisibility(View.VISIBLE);
                            // The upload goes out only after the image step succeeded or was
                            // skipped; the dialog stays open showing the sending state until a
                            // reply arrives.
                            ApiClient.getServices().AskQuestion("Bearer " + currentUser.getToken(), title, categoryId, description, tags, image, new Callback<AddResult>() {
                                @Override
                                public void success(AddResult addResult, Response response) {
                                    handleAddResult(addResult, response);
                                }

                                public void handleAddResult(AddResult addResult, Response response) {
                                    // After the question is created it is fetched again, only to
                                    // read its confirmed flag.
                                    ApiClient.getServices().GetQuestion("Bearer " + currentUser.getToken(), addResult.getQuestion_id(), new Callback<Question>() {
                                        @Override
                                        public void success(Question question, Response response) {
                                            handleQuestion(question, response);
                                        }

                                        public void handleQuestion(Question question, Response response) {
                                            // Only a question with confirmed equal to 1 gets its
                                            // id stored and the button that opens it. Otherwise
                                            // the success panel appears without that button, and
                                            // createdQuestionId stays -1.
                                            if (question != null && question.getConfirmed() == 1) {
                                                findViewById(R.id.SuccessPanel).setVisibility(View.VISIBLE);
                                                SizeAdjustingTextView successMessage = (SizeAdjustingTextView) findViewById(R.id.SuccessMessage);
                                                successMessage.setText("سوال شما با موفقیت ثبت شد");
                                                createdQuestionId=question.getId();
                                                findViewById(R.id.SuccessButton).setVisibility(View.VISIBLE);
                                                findViewById(R.id.MainPanel).setVisibility(View.GONE);
                                            } else {
                                                findViewById(R.id.SuccessPanel).setVisibility(View.VISIBLE);
                                                findViewById(R.id.MainPanel).setVisibility(View.GONE);
                                            }
                                            // The confirmation dialog closes only after this
                                            // second request finishes, whichever branch ran.
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void failure(RetrofitError retrofitError) {
                                            // The question was already created, so a failed fetch
                                            // still shows the success panel, without the open
                                            // button.
                                            findViewById(R.id.SuccessPanel).setVisibility(View.VISIBLE);
                                            findViewById(R.id.MainPanel).setVisibility(View.GONE);
                                            dialog.dismiss();
                                        }
                                    });
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    try {
                                        Error e = (Error) retrofitError.getBodyAs(Error.class);
                                        if (e != null && !StringUtils.isEmpty(e.getError()) && e.getError().trim().equals("token_expired")) {
                                            refreshToken();
                                        }
                                        dialogView.findViewById(R.id.Sending).setVisibility(View.GONE);
                                        dialogView.findViewById(R.id.SendFaield).setVisibility(View.VISIBLE);
                                    } catch (Exception exp) {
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
        }
    }


    public void ShowQuestion(View view)
    {
        // finish() comes after opening the question, so going back does not return to this form.
        if(createdQuestionId!=-1){
            Intent intent = new Intent(this,QuestionActivity.class);
            intent.putExtra("ID", createdQuestionId);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending search, so no request or view update is scheduled after destruction.
        searchTimer.cancel();
        super.onDestroy();
    }

    /**
     * Closes the soft keyboard before the confirmation dialog appears, whichever of the three
     * fields had focus.
     */
    private void hideKeyboards(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.title).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.description).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.tag).getWindowToken(), 0);
    }

    /**
     * Start pick image activity with chooser.
     */
    public void onLoadImageClick(View view) {
        // onActivityResult does not compare request codes, so this value is not checked on return.
        startActivityForResult(createImageChooserIntent(), 200);
    }

    /**
     * Shows the chosen image in a crop dialog. Apply stores the crop for upload and preview, and
     * Cancel keeps any earlier crop.
     */
    public void showCropDialog(Uri imageUri){
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        Rect displayRectangle = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.cropimage_dialog, null);
        dialogView.setMinimumWidth((int)(displayRectangle.width() * 0.8f));
        dialogView.findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImageView cropImageView = (CropImageView)dialogView.findViewById(R.id.CropImage);
                // Each apply replaces the previous crop; this bitmap is what AddQuestion later
                // scales and uploads.
                croppedImage = cropImageView.getCroppedImage();
                imagePreview.setImageBitmap(croppedImage);
                dialog.dismiss();
            }
        });

        // If any of these setup steps throws, the exception is swallowed and no crop dialog
        // appears.
        try {
            CropImageView cropImageView = (CropImageView)dialogView.findViewById(R.id.CropImage);
            // The image loads asynchronously. The crop box starts at 1:1, but because the ratio is
            // not fixed the user can reshape it.
            cropImageView.setImageUriAsync(imageUri);
            cropImageView.setAspectRatio(1,1);
            cropImageView.setFixedAspectRatio(false);
            cropImageView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
            cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
            cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
            dialog.setView(dialogView);
            // The activity behind the dialog is not dimmed, and outside touches cannot dismiss it,
            // so only the two buttons close it.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any successful result is handled as an image pick; a cancelled pick does nothing.
        if (resultCode == AskQuestionActivity.RESULT_OK) {
            Uri imageUri = getImageUri(data);
            boolean requirePermissions = false;
            // Permission is requested only on Android 6.0 or later, when storage read permission
            // is missing, and when opening the URI actually fails for that reason; otherwise the
            // crop dialog opens at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && isUriUnreadable(imageUri)) {
                requirePermissions = true;
                // Kept because the permission answer arrives in a separate callback that has no
                // access to this local URI.
                pendingImageUri = imageUri;
                String[] permissions = {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                requestPermissions(permissions,0);
            }
            if (!requirePermissions) {
                showCropDialog(imageUri);
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since exactly one permission is requested. A denial or
        // an empty result (an interrupted request) shows the toast instead.
        if(pendingImageUri!=null && grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showCropDialog(pendingImageUri);
        }
        else{
            Toast.makeText(this,"سطح دسترسی مورد نیاز داده نشد",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one explicit intent per camera app, each told to write into the temp file when one is
     * available, and one per app that can pick images. These are wrapped in a system chooser.
     */
    public Intent createImageChooserIntent() {
        Uri outputFileUri = createTempImageUri();

        List<Intent> allIntents = new ArrayList();
        PackageManager packageManager = AskQuestionActivity.this.getPackageManager();

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        List listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (Object res : listCam) {
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(((ResolveInfo) res).activityInfo.packageName, ((ResolveInfo) res).activityInfo.name));
            intent.setPackage(((ResolveInfo) res).activityInfo.packageName);
            if (outputFileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            }
            allIntents.add(intent);
        }
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        List listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (Object res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(((ResolveInfo) res).activityInfo.packageName, ((ResolveInfo) res).activityInfo.name));
            intent.setPackage(((ResolveInfo) res).activityInfo.packageName);
            allIntents.add(intent);
        }

        // The system document picker becomes the main intent when present. Otherwise the last
        // entry is used: the last picker app, or the last camera app if no picker app exists.
        Intent mainIntent = allIntents.get(allIntents.size() - 1);
        for (Intent intent : allIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // The main intent is removed so the chooser does not list it twice, once as its target and
        // once among the extra entries.
        allIntents.remove(mainIntent);

        Intent chooserIntent = Intent.createChooser(mainIntent, "Select Source");
        // The remaining intents appear as extra choices next to the main one.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

        return chooserIntent;
    }

    /**
     * Get URI to image received from capture by camera.
     *
     * @return URI of the image in the external cache directory, or null if there is none
     */
    private Uri createTempImageUri() {
        File cachePath = getExternalCacheDir();
        if(cachePath != null) {
            // The file name is fixed, so the URI handed to the camera and the one later returned
            // by getImageUri point to the same file.
            return Uri.fromFile(new File(cachePath.getPath(), "pickImageResult.jpeg"));
        }
        else {
            return null;
        }
    }

    /**
     * Get the URI of the selected image from {@link #createImageChooserIntent()}.<br/>
     * Will return the correct URI for camera and gallery image.<br/>
     *
     * @param data the retuned data of the activity result
     * @return URI of the picked image or null if not found
     */
    public Uri getImageUri(Intent data) {
        // Camera apps told to write to EXTRA_OUTPUT return no data URI, so a null intent or null
        // data counts as a camera result. So does a result whose action is the capture action.
        boolean isCamera = (data == null || data.getData() == null);
        if (!isCamera) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        // For a camera result the same fixed temp URI is rebuilt. That can be null when external
        // cache storage is unavailable.
        return isCamera ? createTempImageUri() : data.getData();
    }

    // Returns true when opening the uri fails for lack of permission
    public boolean isUriUnreadable(Uri uri){
        boolean requiresPermission = false;
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            inputStream.close();
        }
        catch (FileNotFoundException exc){
            // Only a FileNotFoundException caused by an ErrnoException is treated as a permission
            // failure.
            if(exc.getCause() instanceof ErrnoException){
                requiresPermission = true;
            }
        }
        catch (Exception exc){

        }
        // Any other failure, including a missing file, returns false, so the crop dialog is tried
        // directly and handles the image itself.
        return requiresPermission;
    }

}
