package ir.obrelin.doqa;

import android.os.Bundle;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Questions of one category or tag, shown by QuestionListFragment4. Extras: "ID" (the category or
 * tag id), "Sort" ("category" or "tag") and "Title" (the toolbar title).
 */
public class ResultActivity extends BaseActivity {

    /**
     * Public so the fragment can read which questions to list.
     */
    public int resultId;
    /**
     * "category" or "tag", as passed in "Sort".
     */
    public String sortOrder;

    private QuestionListFragment4 listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses activity_blockuser. That layout must keep fragmentHolder and NavigationTitle.
        setContentView(R.layout.activity_blockuser);

        // All three extras are required. A missing bundle or "ID" throws, because the value is
        // unboxed to int.
        resultId = (int) getIntent().getExtras().get("ID");
        sortOrder = (String) getIntent().getExtras().get("Sort");
        ((TextView) findViewById(R.id.NavigationTitle)).setText((String) getIntent().getExtras().get("Title"));

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/BYekan.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setupToolbar();

        // resultId and sortOrder are set above, before the fragment is attached and can read them.
        listFragment = new QuestionListFragment4();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentHolder, listFragment).commit();
    }
}
