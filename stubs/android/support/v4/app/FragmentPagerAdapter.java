// Stand-in for the support library's FragmentPagerAdapter: each page is a fragment whose view the
// FragmentManager creates and the adapter adds to the pager.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Unlike the support library, which reuses a fragment it already holds for a position,
        // getItem runs on every instantiation.
        Fragment f = getItem(position);
        View v = fragmentManager.createView(f, container);
        if (v != null && v.getParent() == null) {
            container.addView(v);
        }
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        View v = f.getView();
        fragmentManager.destroyView(f);
        if (v != null && v.getParent() == container) {
            container.removeView(v);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
