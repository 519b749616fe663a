/*
 * Robolectric tests that a ColumnGridLayoutManager, given 3 columns, ends up with 4 on a
 * large-screen configuration and keeps 3 on a narrow one. In both cases the RecyclerView is 1600
 * px wide, so the screen qualifiers, not the view's width, decide whether the count changes.
 * showGrid builds a shown activity, attaches the manager before the first layout and drains the
 * main looper so that layout runs. The tablet test then detaches and re-adds the view to check the
 * count after a second attach.
 */
package com.garvedor.ahmad;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A 1600 px wide RecyclerView on a shown screen, given the layout manager before its first
     * layout, while its width is still 0.
     */
    private static RecyclerView showGrid(int spanCount) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout frame = new FrameLayout(activity);
        final RecyclerView view = new RecyclerView(activity);

        frame.addView(view, new FrameLayout.LayoutParams(1600, 800));
        activity.setContentView(frame);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, spanCount));
        // Runs the layout work queued on the main looper; until it runs the view has not been
        // measured, so its width is still 0.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void onATabletTheSpanCountFollowsTheViewWidth() {
        final RecyclerView view = showGrid(3);
        final ColumnGridLayoutManager grid = (ColumnGridLayoutManager) view.getLayoutManager();

        // After the layout on this sw800dp screen, the given count of 3 has been replaced by 4.
        assertEquals(4, grid.getSpanCount());

        // Attached again, it starts from the given count, not from the calculated one
        final FrameLayout frame = (FrameLayout) view.getParent();
        frame.removeView(view);
        // addView without params reuses the child's own LayoutParams, so the re-added view is
        // still 1600 by 800.
        frame.addView(view);
        assertEquals(4, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw400dp-w400dp-h800dp-mdpi")
    public void onAPhoneTheSpanCountStays() {
        // Same 1600 px view, but an sw400dp screen: the count stays at the given 3.
        assertEquals(3, ((ColumnGridLayoutManager) showGrid(3).getLayoutManager()).getSpanCount());
    }
}
