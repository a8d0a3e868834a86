/*
 * Grid layout manager that, when attached to a RecyclerView, replaces its span count with the
 * number of columns whose width comes closest to a reference column width, starting at the
 * constructor's count and trying up to eight more. If the view has no width yet, a one-shot
 * listener recomputes the count after the next global layout. The view is held only through a
 * WeakReference that is cleared on detach, and without an attached view the default count is kept.
 */
package com.valmeria.playday;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Class gets the dynamic column count
 *
 * @see GridLayoutManager
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Empty until onAttachedToWindow; computeSpanCount returns the default while it is empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * The span count given to the constructor, the default of every computation.
     */
    protected final int defaultSpanCount;

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // The listener removes itself first so it runs once; the older method name is needed
            // before Jelly Bean.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();

            // Recomputes with the width from the finished layout and applies it to the view's
            // current layout manager.
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    protected final int computeSpanCount(final int defaultSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new SpanCountListener(recyclerView)
                    );
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        // With dynamic columns off the default count is kept.
        if (!DisplayUtils.useDynamicColumns(context)) {
            return defaultSpanCount;
        }

        final int recyclerViewWidth = recyclerView.getWidth();
        // Integer division, as in the per-column widths below.
        final int recommendedColumnWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;

        int spanCount = defaultSpanCount;

        int leastDifference = Integer.MAX_VALUE;

        int previousDifference = leastDifference;

        // Pick the column count whose column width is closest to the recommended width
        for (int i = 0; i < 9; ++i) {

            // With a default of 2, a reference width of 720 (target 360) and a view 1080 wide: 2
            // columns give 540 (off by 180), 3 give 360 (off by 0) and 4 give 270 (off by 90), so
            // the loop stops and returns 3.
            int testSpanCount = defaultSpanCount + i;
            int eachColumnWidth = recyclerViewWidth / testSpanCount;
            int difference = Math.abs(eachColumnWidth - recommendedColumnWidth);

            if (difference < leastDifference) {
                spanCount = testSpanCount;
                leastDifference = difference;
            } else if (difference > previousDifference) {
                break;
            }

            previousDifference = difference;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Set before computeSpanCount, which reads it.
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

}
