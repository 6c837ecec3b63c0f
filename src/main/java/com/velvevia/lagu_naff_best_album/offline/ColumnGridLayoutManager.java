package com.velvevia.lagu_naff_best_album.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A wrapper for the GridLayoutManager that specifies the number of columns in the grid.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The current number of columns in the grid
     */
    protected int spanCount;
    /**
     * A weak reference to the attached recycler view, used to measure its width
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Creates a new ColumnGridLayoutManager with the given context and span count.
     *
     * @param context   a context
     * @param spanCount the intended number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Determines the optimal span count for the recycler view.
     *
     * @param spanCountHint the "suggested" span count
     *
     * @return the recommended span count
     */
    protected final int computeSpanCount(int spanCountHint) {
        // If a recycler view is available
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCountHint;
        }

        // Get the view width
        int layoutWidth = recyclerView.getWidth();

        // If we haven't measured the recycler view width, yet, wait until it has been
        if (layoutWidth == 0) {
            // The layout is not measured yet, so the computation is deferred until the first
            // global layout. The hint is used until then.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCountHint;
        }
        // Retrieve a reference to the Android Context
        Context context = recyclerView.getContext();

        // On large devices, fit the span count to the screen
        if (DisplayUtils.isLargeScreen(context)) {
            // Determine the desired column width with no spacing
            int minimumColumnWidthDesired = DisplayUtils.getScreenWidth(context) / spanCountHint;

            // We want to find the number of columns which minimizes the difference
            // between the actual column width and the desired column width
            int testSpanCount;
            int minimalWidthDifferenceFound = Integer.MAX_VALUE;
            // The difference from the previous iteration, used to spot where the differences start
            // rising.
            int prevMinimalWidthDifferenceFound = minimalWidthDifferenceFound;
            int bestFitSpanCount = spanCountHint;

            // Try at most nine span counts, starting with the suggested one
            int maxSpanCount = spanCountHint + 9;
            // This covers up to nine counts, from the hint to the hint plus eight. The search
            // stops once the difference begins to grow. For example, with a screen width of 1200,
            // a hint of 4 and a layout width of 900, the desired width is 300. The candidate
            // widths are 225, 180 and so on, so the difference grows and the result is 4.
            for (testSpanCount = spanCountHint; testSpanCount < maxSpanCount; testSpanCount++) {
                int testColumnWidth = layoutWidth / testSpanCount;

                int testWidthDifference = Math.abs(testColumnWidth - minimumColumnWidthDesired);

                // If this span count has a smaller width difference between actual column widths
                // and the desired column width, it is a better fit
                if (testWidthDifference < minimalWidthDifferenceFound) {
                    minimalWidthDifferenceFound = testWidthDifference;
                    bestFitSpanCount = testSpanCount;

                    // If the difference grows again, the best fit has been found
                } else if (testWidthDifference > prevMinimalWidthDifferenceFound) {
                    break;
                }
                prevMinimalWidthDifferenceFound = testWidthDifference;
            }

            return bestFitSpanCount;
        }
        // On smaller screens, use the given span count estimate
        else {
            return spanCountHint;
        }
    }

    /**
     * When the recycler view is attached to the activity window, make sure to recompute the
     * span count in case the width of the recycler view in window has changed
     *
     * @param recyclerView the Recycler View that is being attached to the activity window
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Passes the last stored count as the hint, so repeated attaches start from the previous
        // result rather than the constructor value.
        setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * When the recycler view is detached from the activity window, remove the reference to the
     * recycler view.
     *
     * @param recyclerView the Recycler View that is being detached from the activity window
     * @param recycler     the recycler containing all recycled views
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so that computeSpanCount falls back to the hint and the listener holds no
        // detached view.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Stores the given span count as the desired number of columns (though it might be adjusted
     * to accommodate the recommended column width).
     *
     * @param spanCount the designated number of columns
     */
    @Override
    public void setSpanCount(int spanCount) {
        // Store the given span count designation
        super.setSpanCount(spanCount);
        // Stored as well, because the computed count becomes the hint the next time it is
        // recomputed.
        this.spanCount = spanCount;
    }

    /**
     * Handles layout resolution of the recycler view so that the appropriate span count is
     * determined.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The recycler view being measured
         */
        private RecyclerView recyclerView;

        /**
         * Creates a global layout listener with the given recycler view
         *
         * @param recyclerView the Recycler View to measure
         */
        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Once the layout of the recycler view has been determined, modify its span count.
         */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before API 16, only the deprecated removal method exists. The listener removes
                // itself so it runs once per deferral.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutMgr = (GridLayoutManager) (recyclerView.getLayoutManager());
            // The cast assumes the view's layout manager is still a GridLayoutManager.
            layoutMgr.setSpanCount(computeSpanCount(spanCount));
        }

    }
}
