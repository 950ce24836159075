/*
 * Stacks a ViewPager, a bottom title strip and a row of dots in one FrameLayout. setData copies
 * the items and installs a fresh adapter and fresh dots. showPage, called from the pager's
 * page-selected callback, keeps the dots and the title in step with the current page. Rotation is
 * a single Runnable on a main-looper Handler. restartRotation reposts it only when the view is
 * attached and has two or more items, while detaching and touch-down remove it. setIndicators
 * changes no dot already shown; its images apply from the next showPage call.
 */
package com.mimevex.a3.xiaozhi.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimevex.a3.xiaozhi.model.XFGroupList;
import com.mimevex.a3.xiaozhi.view.XFMainResourceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner pager that moves to the next page every delay ms while it is attached to a window and has
 * at least two pages, with a row of indicator dots and an optional title line. A touch holds the
 * rotation until it ends.
 */
public class XFCycleViewPager extends FrameLayout {
    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private TextView titleView;
    /**
     * A copy of the caller's list: the caller refills its own list before calling setData again.
     */
    private List<XFGroupList.XFGroupItem> items = new ArrayList<>();
    private ImageCycleViewListener listener;
    private int selectedRes;
    private int unselectedRes;
    /**
     * Milliseconds between automatic page moves, and also the first wait after any restart.
     */
    private int delay = 3000;
    private boolean hideText;
    /**
     * With this flag, setData or setDelay called while detached leave rotation off until
     * onAttachedToWindow.
     */
    private boolean attached;
    /**
     * Bound to the main looper, so rotateTask touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // Wraps around with the modulo: with 3 items, page 2 goes to (2 + 1) % 3 = 0, back to
            // the first page. The task is posted only when isCycle holds, so the size here is at
            // least 2.
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % items.size(), true);
            // Reposts itself, so a single post keeps the rotation going until removeCallbacks.
            handler.postDelayed(this, delay);
        }
    };

    public XFCycleViewPager(Context context) {
        this(context, null);
    }

    public XFCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        // A translucent black strip keeps the white title readable over any image.
        titleView.setBackgroundColor(0x66000000);
        titleView.setPadding(dp(8), dp(4), dp(8), dp(4));
        // Added before the indicator row, so the dots draw on top of the title strip at the
        // bottom.
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        indicatorLayout = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = dp(6);
        addView(indicatorLayout, params);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Runs for both swipes and rotateTask moves, so the dots and title follow either.
                showPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void setIndicators(int selectedRes, int unselectedRes) {
        this.selectedRes = selectedRes;
        this.unselectedRes = unselectedRes;
    }

    public void setHideText(boolean hideText) {
        this.hideText = hideText;
        // The title is also hidden when there are no items, so no empty strip shows.
        titleView.setVisibility(hideText || items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setDelay(int delay) {
        this.delay = delay;
        // Takes effect at once: the pending move is dropped and the new delay counts from now.
        restartRotation();
    }

    /**
     * Rebuilds the pages, the dots and the title from a copy of data and starts again at page 0.
     */
    public void setData(List<XFGroupList.XFGroupItem> data, ImageCycleViewListener listener) {
        this.items = new ArrayList<>(data);
        this.listener = listener;
        indicatorLayout.removeAllViews();
        // The size check adds no dots for zero or one item, so a single banner shows no indicator.
        for (int i = 0; i < items.size() && items.size() > 1; i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = params.rightMargin = dp(3);
            indicatorLayout.addView(dot, params);
        }
        // A new adapter makes the pager drop every old page view.
        viewPager.setAdapter(new CyclePagerAdapter());
        if (!items.isEmpty()) {
            // Skipped for an empty list, which has no page 0.
            viewPager.setCurrentItem(0, false);
        }
        // Run again so the title's visibility follows the new item count.
        setHideText(hideText);
        // Sets the dots and title for page 0 here, since installing an adapter need not fire
        // onPageSelected; with no items the title is not changed.
        showPage(0);
        restartRotation();
    }

    /**
     * True while there are at least two pages to rotate through.
     */
    public boolean isCycle() {
        return items.size() > 1;
    }

    private void showPage(int position) {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            ((ImageView) indicatorLayout.getChildAt(i)).setImageResource(i == position ? selectedRes : unselectedRes);
        }
        // Guards the title lookup, for example when the list is empty.
        if (position < items.size()) {
            titleView.setText(items.get(position).getAdName());
        }
    }

    private void restartRotation() {
        // Removing first means at most one rotateTask is pending, however often this runs.
        handler.removeCallbacks(rotateTask);
        if (attached && isCycle()) {
            handler.postDelayed(rotateTask, delay);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        restartRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // Removes the pending move, so the Handler keeps no reference to this view after it leaves
        // the window.
        handler.removeCallbacks(rotateTask);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Touch-down pauses rotation so the page does not move under the finger; up or cancel
            // restarts it with a full delay.
            handler.removeCallbacks(rotateTask);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            restartRotation();
        }
        // Passes the event on, so the ViewPager still gets swipes and page clicks.
        return super.dispatchTouchEvent(ev);
    }

    private int dp(int value) {
        // Adding 0.5 rounds to the nearest pixel: 6 dp at density 2.75 gives 16.5 + 0.5, cast to
        // 17 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class CyclePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Reads the items field live, so the adapter follows whichever list setData stored
            // last.
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final XFGroupList.XFGroupItem item = items.get(position);
            View page = XFMainResourceActivity.getImageView(getContext(), item.getImgUrl());
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // position is the index into the copied list.
                        listener.onImageClick(item, position, v);
                    }
                }
            });
            // Following the PagerAdapter contract, the page is added to the container and returned
            // as the key that isViewFromObject matches.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public interface ImageCycleViewListener {
        void onImageClick(XFGroupList.XFGroupItem info, int position, View imageView);
    }
}
