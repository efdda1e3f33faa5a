// Stand-in for the Android support library's LinearLayoutManager: a vertical list's positions,
// handed on to the framework ListView inside the RecyclerView it is attached to.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // The position is dropped before attaching, whereas the real manager applies it at a later
        // layout.
        if (list != null) {
            list.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        ListView l = list;
        if (l == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = l.getPaddingTop();
        int bottom = l.getHeight() - l.getPaddingBottom();
        for (int i = 0; i < l.getChildCount(); i++) {
            View child = l.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return l.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
