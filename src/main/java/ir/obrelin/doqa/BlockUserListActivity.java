/*
 * Hosts a BlockedUserListFragment in the layout's fragmentHolder container, with navigationType
 * set to -1 and the Calligraphy default font configured. Unlike the other screens here, it never
 * calls setupToolbar.
 */
package ir.obrelin.doqa;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BlockUserListActivity extends BaseActivity {

    private Fragment blockUserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blockuser);

        blockUserFragment = new BlockedUserListFragment();
        navigationType = -1;

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/BYekan.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // replace removes whatever fragment already sits in fragmentHolder, for example one
        // restored after recreation, so copies do not stack up.
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.
                replace(R.id.fragmentHolder, blockUserFragment);
        fragmentTransaction.commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
