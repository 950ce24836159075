// Stand-in for the Android-PullToRefresh library's scroll view: the children declared inside it
// in XML go into its inner ScrollView; the pull indicator shows above it while pulling.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {
    public PullToRefreshScrollView(Context context) {
        super(context, null);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ScrollView sv = getRefreshableView();
        if (sv == null || child == sv || child == indicator) {
            super.addView(child, index, params);
        } else {
            sv.addView(child, params);
        }
    }
}
