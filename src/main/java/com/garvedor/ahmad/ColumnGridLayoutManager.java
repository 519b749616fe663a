/*
 * Picks the grid's column count from the RecyclerView's measured width once the manager is
 * attached, so that on tablets columns stay near the width one column would have across the whole
 * screen. Attaching stores the view and recalculates; if the view has no width yet, a one-shot
 * layout listener recalculates after layout. Detaching clears the stored view.
 */
package com.garvedor.ahmad;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the attached view weakly and starts empty, so get() returns null before attach and
     * after detach.
     */
    @NonNull protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Base count that every recalculation starts from; it is written only through setSpanCount.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context,
                                   int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the base unchanged when detached, not yet measured, or not on a tablet.
     */
    protected final int calculateSpanCount(final int initialSpanCount) {
        @Nullable final RecyclerView recyclerView = recyclerViewRef.get();

        if(recyclerView == null){
            return initialSpanCount;
        }

        int recyclerViewWidth = recyclerView.getWidth();

        // Zero width means no layout has happened yet, so the listener repeats this calculation
        // once a layout pass completes.
        if(recyclerViewWidth == 0){
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanListener(recyclerView));
            return initialSpanCount;
        }

        final Context context = recyclerView.getContext();

        if(ScreenUtils.isTablet(context)) {
            int bestSpanCount     = initialSpanCount;
            int bestDifference    = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;

            recyclerViewWidth = recyclerView.getWidth();

            // Example: screen 1200 px and base 3 give a 400 px target. With a 1000 px view, 3
            // spans give 333 (difference 67) and 4 give 250 (difference 150), which exceeds 67, so
            // the loop stops and 3 is kept.
            final int targetColumnWidth = ScreenUtils.getScreenWidth(context) / initialSpanCount;

            for(int i = 0; i < 9; i++) { // try span counts from the initial value up to 8 above it
                final int spanCount = initialSpanCount + i;

                final int columnWidth = recyclerViewWidth / spanCount;

                final int difference = Math.abs(columnWidth - targetColumnWidth);

                if(difference < bestDifference){
                    bestDifference = difference;
                    bestSpanCount  = spanCount;
                }
                else if(difference > previousDifference){ // difference to the target width is growing again, stop searching
                    break;
                }

                previousDifference = difference;
            }

            return bestSpanCount;
        }
        else{
            return initialSpanCount;
        }
    }

    @Override public void onAttachedToWindow(final RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);
        // The reference must be set first because calculateSpanCount reads it.
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }
        
    @Override public void onDetachedFromWindow(final RecyclerView recyclerView,
                                               final RecyclerView.Recycler recycler) {
        
        super.onDetachedFromWindow(recyclerView,
                                   recycler                );
        // After this, calculations return the base count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Each recalculation starts from this stored count, the constructor's or the app's. The
        // calculated counts go to super.setSpanCount, so they never become the base themselves.
        this.spanCount = spanCount;
    }

    protected final class ColumnSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Nullable private RecyclerView recyclerView;

        public ColumnSpanListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            final RecyclerView recyclerView = this.recyclerView;

            // The listener removes itself before recalculating, so each registration runs once;
            // the older method name is used below API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
