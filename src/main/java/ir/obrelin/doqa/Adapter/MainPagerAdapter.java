/*
 * Supplies three pages to a ViewPager: a blog list and two question lists. Each page is created by
 * getItem and labelled by getPageTitle at the same position.
 */
package ir.obrelin.doqa.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ir.obrelin.doqa.BlogListFragment;
import ir.obrelin.doqa.QuestionListFragment;
import ir.obrelin.doqa.QuestionListFragment2;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    @Override
    public int getCount(){
        return 3;
    }
    @Override
    public Fragment getItem(int position) {
        // Only positions 0 to 2 are requested because getCount is fixed at 3. Any other position
        // would return a null fragment, and getPageTitle would return an empty title.
        Fragment fragment = null;
        switch (position){
            case 0:
                fragment = new BlogListFragment();
                break;
            case 1:
                fragment = new QuestionListFragment();
                break;
            case 2:
                fragment = new QuestionListFragment2();
                break;
        }

        return fragment;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        switch (position){
            case 0:
                title = "پرسانامه";
                break;
            case 1:
                title = "محبوب ترین ها";
                break;
            case 2:
                title = "جدیدترین ها";
                break;
        }
        return title;
    }
}
