/*
 * Supplies a three-page tab strip in which positions 0, 1 and 2 map to the same pages in getItem
 * and getPageTitle. FragmentPagerAdapter calls getItem only when it holds no fragment for a
 * position. getItemPosition runs when the pager is told its data changed, and that is where the
 * profile page gets refreshed.
 */
package ir.obrelin.doqa.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ir.obrelin.doqa.AnswerListFragment;
import ir.obrelin.doqa.ProfileUserFragment;
import ir.obrelin.doqa.QuestionListFragment3;

public class ProfilePagerAdapter extends FragmentPagerAdapter {
    public ProfilePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AnswerListFragment();
            case 1:
                return new QuestionListFragment3();
            case 2:
                return new ProfileUserFragment();
        }
        // Any position outside 0 to 2 returns null; getCount keeps the pager from asking for one.
        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        switch (position) {
            case 0:
                title = "پاسخ ها";
                break;
            case 1:
                title = "سوالات";
                break;
            case 2:
                title = "پروفایل کاربر";
                break;
        }
        return title;
    }

    @Override
    public int getItemPosition(Object object) {
        Fragment fragment = (Fragment) object;
        // A notifyDataSetChanged on this adapter reaches each live fragment here, so the profile
        // page reloads its user in place. The default result then keeps every fragment where it is
        // instead of recreating it.
        if (fragment instanceof ProfileUserFragment) {
            ((ProfileUserFragment) fragment).refreshCurrentUser();
        }
        return super.getItemPosition(object);
    }
}
