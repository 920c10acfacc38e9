package com.ObviLio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, when adaptive columns are on, raises the span count so column width
 * stays close to screen width divided by the span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive; cleared again on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Kept equal to the last value passed to setSpanCount, and reused as the starting point when
     * spans are recomputed.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        int result = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;
        // Width is 0 before the first layout, so the count is recomputed once from the listener
        // after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.useAdaptiveColumns(context)) {
            // this just calculates the closest column count against a target column width of the screen width / spanCount
            // we go through up to 9 trials but implement a "best effort approach", selecting the column count
            // which returns the lowest error against the target column width
            // comparing to the previous error allows us to "abort" the search when the error rises again
            int screenWidth = recyclerView.getWidth();
            int targetWidth = ThemeUtils.getScreenWidth(context) / spanCount;
            final int steps = 9;
            int optimalSpans = spanCount;
            int error = Integer.MAX_VALUE;
            int previousError = Integer.MAX_VALUE;
            int newError;
            // The search only goes up, from spanCount to spanCount + 8. Example with spanCount 3,
            // screen width 1080 and view width 1440: the target is 360. Three columns give 480
            // (error 120), four give 360 (error 0), and five give 288 (error 72, rising), so 4 is
            // returned.
            for (int i = 0; i < steps; i++) {
                int colWidth = screenWidth / (spanCount + i);
                newError = Math.abs(colWidth - targetWidth);
                if (newError < error) {
                    // found new optimal spans count
                    optimalSpans = spanCount + i;
                    error = newError;
                } else if (newError > previousError) {
                    // should be well past optimal columns count now!
                    return optimalSpans;
                }
                previousError = newError;
            }
            result = optimalSpans;
        } else {
            int screenWidth = recyclerView.getWidth();
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View view = recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean; older versions need the
            // deprecated name. Removing the listener first makes it run only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
