package app.base;

import androidx.fragment.app.Fragment;

import c.m.d.r;
import c.m.d.w;

import java.util.List;

/**
 * Pager over the given list, which is kept rather than copied, so later list changes alter the
 * pages.
 */
public class FragmentListPagerAdapter extends w {
    public List<Fragment> pages;

    public FragmentListPagerAdapter(r fm, List<Fragment> pages) {
        super( fm );
        this.pages = pages;
    }

    @Override
    public int a() {
        return pages.size();
    }
}
