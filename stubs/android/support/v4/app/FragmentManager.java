// Stand-in for the support library's FragmentManager: holds an activity's fragments, attaches
// them, creates and destroys their views, and passes on the activity's lifecycle.
package android.support.v4.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity activity;
    private final List<Fragment> fragments = new ArrayList<>();
    private boolean resumed;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    void attach(Fragment f) {
        if (fragments.contains(f)) {
            return;
        }
        fragments.add(f);
        f.activity = activity;
        f.onAttach(activity);
        // Unlike the support library, onCreate always gets a null bundle here, so no saved state
        // ever reaches a fragment.
        f.onCreate(null);
    }

    View createView(Fragment f, ViewGroup container) {
        attach(f);
        if (f.view == null) {
            f.view = f.onCreateView(activity.getLayoutInflater(), container, null);
            if (resumed) {
                f.onResume();
            }
        }
        return f.view;
    }

    void destroyView(Fragment f) {
        if (f.view == null) {
            return;
        }
        if (resumed) {
            f.onPause();
        }
        f.onDestroyView();
        f.view = null;
    }

    void dispatchResume() {
        resumed = true;
        for (Fragment f : new ArrayList<>(fragments)) {
            if (f.view != null) {
                f.onResume();
            }
        }
    }

    void dispatchPause() {
        resumed = false;
        for (Fragment f : new ArrayList<>(fragments)) {
            if (f.view != null) {
                f.onPause();
            }
        }
    }

    void dispatchDestroy() {
        for (Fragment f : new ArrayList<>(fragments)) {
            destroyView(f);
            f.onDestroy();
            f.onDetach();
            f.activity = null;
        }
        fragments.clear();
    }
}
