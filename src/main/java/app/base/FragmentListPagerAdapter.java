/*
 * Pager adapter that serves fragments straight from a caller-supplied list, held by reference, so
 * the count and each position map directly onto that list.
 */
package app.base;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {
    public List<Fragment> pages;

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> pages) {
        super( fm );
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }
}
