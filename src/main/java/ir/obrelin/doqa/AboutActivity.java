/*
 * Shows the static about page. It renders the aboutus string resource as HTML with clickable
 * links, sets a fixed navigation title, reveals the version row and sets up the toolbar.
 */
package ir.obrelin.doqa;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_staticpages);
        // navigationType is 6 when currentUser is null and 10 otherwise, and it is set before
        // setupToolbar runs at the end of onCreate.
        if (currentUser == null) navigationType = 6;
        else navigationType = 10;
        // initDefault replaces the process-wide Calligraphy default each time this screen is
        // created.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/BYekan.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        ((TextView)findViewById(R.id.ContentBody)).setText(Html.fromHtml(getResources().getString(R.string.aboutus)));
        ((TextView)findViewById(R.id.ContentBody)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)findViewById(R.id.NavigationTitle)).setText("\u062f\u0631\u0628\u0627\u0631\u0647 \u067e\u0631\u0633\u0627");

        findViewById(R.id.VersionHolder).setVisibility(View.VISIBLE);
        setupToolbar();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
