/*
 * Hosts a MessageListFragment for the user id passed as the "ID" extra. It uses navigation type 7
 * only when someone is logged in and the id is 0, and -1 otherwise.
 */
package ir.obrelin.doqa;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MessageListActivity extends BaseActivity{

    private MessageListFragment listFragment;

    /**
     * Public so code outside this class can read it; it is set from the intent before the fragment
     * is attached.
     */
    public int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // The "ID" extra must be present as an Integer, or this cast throws.
        userId = (int)getIntent().getExtras().get("ID");

        if(currentUser != null && userId == 0)
            navigationType = 7;
        else
            navigationType = -1;

        listFragment = new MessageListFragment();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/BYekan.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        setupToolbar();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.fragmentHolder, listFragment);

        // The fragment is added only after the toolbar is set up.
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
