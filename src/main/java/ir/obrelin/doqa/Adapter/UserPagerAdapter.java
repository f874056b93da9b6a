/*
 * Supplies two pages for a user tab strip, pairing positions 0 and 1 with a fragment in getItem
 * and a Persian title in getPageTitle. getCount of 2 bounds both switches.
 */
package ir.obrelin.doqa.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ir.obrelin.doqa.UserListFragment;
import ir.obrelin.doqa.UserListFragment2;

public class UserPagerAdapter extends FragmentPagerAdapter {

    public UserPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new UserListFragment();
            case 1:
                return new UserListFragment2();
        }
        // Positions past 1 return null; the pager never asks for them because getCount returns 2.
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 and 1 get an empty title.
        String title = "";
        switch (position) {
            case 0:
                title = "مدیران";
                break;
            case 1:
                title = "کاربران متخصص";
                break;
        }
        return title;
    }
}
