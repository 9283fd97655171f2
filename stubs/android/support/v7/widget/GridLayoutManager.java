// Stand-in for the support library's GridLayoutManager (not served by any registry here): it only
// holds the span count that the RecyclerView stand-in lays its items out in.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Accepts counts below 1; the library throws.
        this.spanCount = spanCount;
        if (owner != null) owner.requestLayout();
    }

    public int getSpanCount() {
        return spanCount;
    }
}
