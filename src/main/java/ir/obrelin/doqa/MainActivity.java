/*
 * Builds the home screen inside BaseActivity's layout: tabs linked to a pager fed by
 * MainPagerAdapter, and an ask button whose target depends on whether a stored user exists. It
 * marks drawer row 1 as current and builds the drawer itself at the end of onCreate.
 */
package ir.obrelin.doqa;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;

import ir.obrelin.doqa.Adapter.MainPagerAdapter;
import ir.obrelin.doqa.Utility.MaterialTab.StaticMaterialTabs;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Home screen: blog posts, most popular and latest questions in a tabbed pager, and the button
 * that opens AskQuestionActivity (LoginActivity for a guest, who cannot ask).
 */
public class MainActivity extends BaseActivity {

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private StaticMaterialTabs tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through BaseActivity.setContentView, which inflates this layout into
        // activity_base's contentFrame, so the toolbar and drawer ids resolve as well.
        setContentView(R.layout.activity_main);
        // Set before setupToolbar, because the drawer colors the row whose position equals
        // navigationType.
        navigationType = 1;
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/BYekan.ttf").setFontAttrId(R.attr.fontPath).build());
        ((TextView) findViewById(R.id.NavigationTitle)).setText("صفحه اصلی");

        tabs = (StaticMaterialTabs) findViewById(R.id.tabHost);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);
        tabs.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf"), Typeface.NORMAL);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild their fragments.
        viewPager.setOffscreenPageLimit(3);

        FloatingActionButton askFab = (FloatingActionButton) findViewById(R.id.askFab);
        askFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentUser was read in BaseActivity.onCreate, and a guest is sent to log in
                // first.
                if (currentUser != null)
                    startActivity(new Intent(MainActivity.this, AskQuestionActivity.class));
                else
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });

        // Called here, so BaseActivity.onPostCreate finds the adapter already set and skips its
        // own setup.
        setupToolbar();
    }
}
