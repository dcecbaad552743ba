// Small stand-in for the Android Support Library's LinearLayoutManager (Google's
// repository is unreachable here), working on the ListView-based RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    // Set by RecyclerView.setLayoutManager.
    RecyclerView recycler;

    public LinearLayoutManager(final Context context) {
    }

    public void scrollToPosition(final int position) {
        recycler.setSelection(position);
    }

    // First item whose row lies wholly inside the list's padded bounds, else NO_POSITION.
    public int findFirstCompletelyVisibleItemPosition() {
        final int top = recycler.getPaddingTop();
        final int bottom = recycler.getHeight() - recycler.getPaddingBottom();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            final View child = recycler.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return recycler.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
