/*
 * Builds the users screen: a ViewPager backed by UserPagerAdapter, with a tab strip bound to it
 * and the app font applied to the tabs.
 */
package ir.obrelin.doqa;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import ir.obrelin.doqa.Adapter.UserPagerAdapter;
import ir.obrelin.doqa.Utility.MaterialTab.StaticMaterialTabs;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Admins and expert users in a tabbed pager (UserPagerAdapter).
 */
public class UserListActivity extends BaseActivity {

    private ViewPager viewPager;
    private UserPagerAdapter pagerAdapter;
    private StaticMaterialTabs tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        navigationType = 3;
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/BYekan.ttf").setFontAttrId(R.attr.fontPath).build());
        ((TextView) findViewById(R.id.NavigationTitle)).setText("کاربران");

        tabs = (StaticMaterialTabs) findViewById(R.id.tabHost);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new UserPagerAdapter(getSupportFragmentManager());
        // The adapter must be set before tabs.setViewPager, which reads it to build one tab per
        // page and would fail on a null adapter.
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);
        // Called after the tabs exist, so setTypeface applies the font to them at once; the font
        // is also stored for tabs built later.
        tabs.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf"), Typeface.NORMAL);

        setupToolbar();
    }
}
