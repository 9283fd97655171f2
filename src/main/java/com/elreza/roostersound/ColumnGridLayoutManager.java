package com.elreza.roostersound;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// A GridLayoutManager that picks its span count so that the column width comes closest to a target width.

public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    // The last span count set
    protected int spanCount;

    // The constructor's span count, used as the base when recomputing
    protected final int defaultSpanCount;

    /**
     * Fires once: it unregisters itself on the first layout pass, then applies the span count
     * computed from the measured width.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            final RecyclerView recyclerView = this.recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The view has now been measured, so recompute the span count
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }

    public ColumnGridLayoutManager(final Context context, final int spanCount)
    {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Returns the given count unchanged when detached or when adaptive grids are off. At width 0
     * it also returns it, and recomputes after layout.
     */
    protected final int computeSpanCount(final int defaultSpanCount)
    {
        int newSpanCount = defaultSpanCount;

        // The recycler is only known while attached
        final RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null) {
            ;
        }
        else if (recyclerView.getWidth() == 0) {
            // The incoming RecyclerView has not been measured, so delay
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
        }
        else {
            final Context context = recyclerView.getContext();
            final int viewWidth = recyclerView.getWidth();

            if (ScreenUtils.isAdaptiveGrid(context)) {
                // Target column width is the reference width split across the default span count.
                final int minWidthPixels = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;
                int savedSpanCount = defaultSpanCount;
                int savedDiff = Integer.MAX_VALUE, lastDiff = Integer.MAX_VALUE, diff;

                // Try up to nine span counts from the default and keep the one whose column width is closest to the target
                for (int nCurrentSpanCount = defaultSpanCount; nCurrentSpanCount < (defaultSpanCount + 9); nCurrentSpanCount++) {
                    // Example: width 1080, target 300, default 2: widths 540, 360, 270, 216 give
                    // differences 240, 60, 30, 84, so the count 4 is kept and the loop stops at 5.
                    final int nColWidthPixel = viewWidth / nCurrentSpanCount;

                    diff = Math.abs(nColWidthPixel - minWidthPixels);

                    if (diff < savedDiff) {
                        savedDiff = diff;
                        savedSpanCount = nCurrentSpanCount;
                    }
                    else if (diff > lastDiff) {
                        // The difference is growing again, so stop
                        break;
                    }

                    lastDiff = diff;
                }

                newSpanCount = savedSpanCount;
            }
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        // Recomputed on each attach because the width may differ between windows.
        recyclerRef = new WeakReference<>(recyclerView);

        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Cleared so no span computation runs against a detached view.
        recyclerRef = new WeakReference<>(null);
    }

    // Remember this for the future when it is necessary to recompute
    @Override
    public void setSpanCount(final int spanCount)
    {
        super.setSpanCount(spanCount);

        // Stored as the last applied count; each recompute starts from the constructor value.
        this.spanCount = spanCount;
    }
}
