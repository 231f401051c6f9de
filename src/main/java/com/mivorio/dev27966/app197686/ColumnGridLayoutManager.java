/*
 * A GridLayoutManager that fits its span count to the RecyclerView's width. On attach, and after
 * the first global layout if the width is still zero, it computes a count from the one last set
 * from outside. When ScreenHelper allows adaptive columns, it searches larger counts for the
 * column width closest to a reference width. The view is held weakly and dropped on detach, and
 * computed counts go through super.setSpanCount so that lastSpanCount keeps the caller's value.
 */
package com.mivorio.dev27966.app197686;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int lastSpanCount;
    /**
     * While no view is attached this reference is empty, and computeSpanCount returns its input
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * A one-shot listener that removes itself on the first global layout, when the width is known,
     * and then applies a computed count.
     */
    protected final class LayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView r = recyclerView;
            // Before Jelly Bean the removal method has the older name
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                r.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                r.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Reads lastSpanCount at layout time, so a count set between registration and layout
            // is the one used.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(lastSpanCount));
        }
    }


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView r = recyclerViewRef.get();
        if (r == null) {
            return spanCount;
        }
        // Before the first layout the width is zero, so the base count is used for now and
        // recomputed once layout finishes.
        if (r.getWidth() == 0) {
            r.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSpanUpdater(r));
            return spanCount;
        }
        final Context context = r.getContext();
        if (ScreenHelper.useAdaptiveColumns(context)) {
            // Example: reference width 1200 with base 3 gives a target of 400; for a width of
            // 1800, spans 3, 4, 5 and 6 give column widths 600, 450, 360 and 300 (diffs 200, 50,
            // 40, 100), and the loop stops at 6 and returns 5.
            final int targetWidth = ScreenHelper.getReferenceWidth(context) / spanCount;
            final int width = r.getWidth();
            int bestSpan = spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = bestDiff;
            // look 8 values in advance
            for(int c = 0; c<9; ++c) {
                int span = spanCount + c;
                final int widthSpan = width / span;
                final int diff = Math.abs(widthSpan - targetWidth);
                // The strict comparison keeps the smaller span on a tie.
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpan = span;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return bestSpan;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Recomputes from the last count set from outside as soon as a view is attached.
        super.setSpanCount(computeSpanCount(lastSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only a count set from outside becomes the base for the next computation; computed ones
        // are applied through super.
        lastSpanCount = spanCount;
    }
}
