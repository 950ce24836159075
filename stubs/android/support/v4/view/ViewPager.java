// Stand-in for the support library's ViewPager: keeps the pages around the current one, shows
// only the current page, changes page on setCurrentItem or a sideways swipe and tells its
// OnPageChangeListeners. No scroll animation.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static class Item {
        final Object object;
        final int position;

        Item(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minSwipe;
    private PagerAdapter adapter;
    private int current;
    private int limit = 1;
    private float downX;
    private float downY;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Any release past 25 dp turns the page whatever its speed; the support library also needs
        // enough fling velocity, or else enough of the page dragged.
        minSwipe = (int) (25 * getResources().getDisplayMetrics().density);
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            for (Item i : items) {
                adapter.destroyItem(this, i.position, i.object);
            }
            items.clear();
            removeAllViews();
            adapter.pager = null;
        }
        adapter = newAdapter;
        current = 0;
        if (adapter != null) {
            adapter.pager = this;
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int item) {
        setCurrentItemInternal(item);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item);
    }

    public int getCurrentItem() {
        return current;
    }

    public void setOffscreenPageLimit(int offscreenLimit) {
        limit = Math.max(1, offscreenLimit);
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    private void setCurrentItemInternal(int item) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != current;
        current = item;
        populate();
        if (changed) {
            for (OnPageChangeListener l : new ArrayList<>(listeners)) {
                l.onPageSelected(item);
                // onPageScrolled comes once, with zero offset, after onPageSelected; the support
                // library reports it repeatedly while the pages move.
                l.onPageScrolled(item, 0f, 0);
            }
        }
    }

    void dataSetChanged() {
        int n = adapter.getCount();
        for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
            Item i = it.next();
            // A page whose getItemPosition returns a new index keeps its old position here, while
            // the support library moves it; only POSITION_NONE and positions past the end drop
            // pages.
            if (i.position >= n || adapter.getItemPosition(i.object) == PagerAdapter.POSITION_NONE) {
                adapter.destroyItem(this, i.position, i.object);
                it.remove();
            }
        }
        if (current >= n && n > 0) {
            setCurrentItemInternal(n - 1);
        } else {
            populate();
        }
    }

    /** Creates the pages within the limit around the current one, drops the others. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int from = Math.max(0, current - limit);
        int to = Math.min(adapter.getCount() - 1, current + limit);
        for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
            Item i = it.next();
            if (i.position < from || i.position > to) {
                adapter.destroyItem(this, i.position, i.object);
                it.remove();
            }
        }
        for (int p = from; p <= to; p++) {
            boolean found = false;
            for (Item i : items) {
                found |= i.position == p;
            }
            if (!found) {
                items.add(new Item(adapter.instantiateItem(this, p), p));
            }
        }
        for (int c = 0; c < getChildCount(); c++) {
            View v = getChildAt(c);
            for (Item i : items) {
                if (adapter.isViewFromObject(v, i.object)) {
                    v.setVisibility(i.position == current ? VISIBLE : INVISIBLE);
                }
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        for (int c = 0; c < getChildCount(); c++) {
            getChildAt(c).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int c = 0; c < getChildCount(); c++) {
            View v = getChildAt(c);
            // Every page is laid out at the same spot and hidden unless current, unlike the
            // support library, which places pages side by side.
            v.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + v.getMeasuredWidth(),
                    getPaddingTop() + v.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            checkDrag(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    checkDrag(ev);
                }
                if (dragging) {
                    dragging = false;
                    float dx = ev.getX() - downX;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) >= minSwipe) {
                        setCurrentItemInternal(dx < 0 ? current + 1 : current - 1);
                    }
                    // Goes straight from dragging to idle; unlike the support library,
                    // SCROLL_STATE_SETTLING is never sent.
                    dispatchScrollState(SCROLL_STATE_IDLE);
                }
                break;
        }
        return true;
    }

    private void checkDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            dispatchScrollState(SCROLL_STATE_DRAGGING);
        }
    }

    private void dispatchScrollState(int state) {
        for (OnPageChangeListener l : new ArrayList<>(listeners)) {
            l.onPageScrollStateChanged(state);
        }
    }
}
