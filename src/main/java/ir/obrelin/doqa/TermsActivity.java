/*
 * Shows the terms and conditions fetched from the server as HTML. onCreate sets up the layout,
 * drawer value, font and toolbar, then calls loadTerms, which sends the session token. A non-empty
 * reply is rendered into the content view. An expired token triggers a refresh and a retry after
 * 2000 ms, and any other failure ends in a toast.
 */
package ir.obrelin.doqa;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Modal.Error;
import ir.obrelin.doqa.Utility.SessionHelper;
import ir.obrelin.doqa.Utility.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Terms and conditions page: the text GetTerms returns, shown on the shared static-pages layout
 * with the version holder left hidden.
 */
public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_staticpages);
        // The terms row is 5 in the guest drawer and 9 in the member drawer.
        if (currentUser == null) navigationType = 5;
        else navigationType = 9;
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/BYekan.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        ((TextView)findViewById(R.id.ContentBody)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)findViewById(R.id.NavigationTitle)).setText("شرایط و قوانین");
        setupToolbar();

        loadTerms();
    }

    private void loadTerms() {
        // Falls back to the stored session token when no user is signed in.
        String token = currentUser == null ? SessionHelper.getToken() : currentUser.getToken();
        ApiClient.getServices().GetTerms("Bearer " + token, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                // A null or empty reply leaves the content view as the layout set it.
                if (!StringUtils.isEmpty(s))
                    ((TextView)findViewById(R.id.ContentBody)).setText(Html.fromHtml(s));
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // Parsing the error body can throw; the empty catch below turns that into the
                    // generic toast.
                    Error err = (Error) error.getBodyAs(Error.class);
                    if (err != null && !StringUtils.isEmpty(err.getError())
                            && err.getError().trim().equals("token_expired")) {
                        refreshToken();
                        // loadTerms reads the token again on each call, so the retry uses whatever
                        // the refresh has stored by then.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadTerms();
                            }
                        }, 2000);
                        return;
                    }
                }
                catch (Exception e) {
                }
                // TermsActivity.this is needed because a plain this here would be the anonymous
                // Callback.
                Toast.makeText(TermsActivity.this, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
            }
        });
    }
}
