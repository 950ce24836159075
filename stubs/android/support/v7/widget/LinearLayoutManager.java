// Stand-in for the support library's LinearLayoutManager: answers from the RecyclerView's
// vertical layout.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The last item whose view lies wholly inside the visible area, or -1. */
    public int findLastCompletelyVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.lastCompletelyVisible();
    }
}
