/*
 * Robolectric tests of the main screen: the grid's entries and their click, the share menu's
 * chooser intent, and how ColumnGridLayoutManager picks a span count from the RecyclerView's
 * width. attach builds a bare RecyclerView of a given width with a manager whose default is 2 and
 * attaches it by hand. The width tests read the span count right after attach, after a second
 * attach, with the adaptive_grid flag forced off, and after a layout that follows an attach at
 * width 0.
 */
package com.elreza.roostersound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The screen's smaller side is 600 px, so an adaptive grid of default 2 aims at 300 px columns.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h900dp-mdpi")
public class DashboardTest {
    @Test
    public void tappingAnEntryOpensItsPlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup grid = activity.findViewById(R.id.recyclerView);
        // The grid shows two entries in this configuration; the second is the one opened below.
        assertEquals(2, grid.getChildCount());
        View entry = grid.getChildAt(1);
        assertEquals("Farmyard Mornings", ((TextView) entry.findViewById(R.id.dashboardEntryLabel)).getText().toString());

        entry.performClick();
        // The click must start the player through an explicit component, not an action.
        assertEquals(new ComponentName(activity, Audioplayer_1589838142_3a3a8a73df.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void shareStartsTheChooser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // True means the activity handled the share item itself.
        assertTrue(activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.share)));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, so its type and text are checked
        // there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Rooster Sound: https://play.google.com/store/apps/details?id=com.elreza.roostersound",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static ColumnGridLayoutManager attach(Context context, int width) {
        RecyclerView recycler = new RecyclerView(context);
        // 2 is the count used until a width is known, or always when the grid is not adaptive.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        recycler.setLayoutManager(manager);
        // Laid out before the attach, so the manager already sees a width when it attaches.
        recycler.layout(0, 0, width, 100);
        manager.onAttachedToWindow(recycler);
        return manager;
    }

    @Test
    public void spanCountFitsColumnsToTheWidth() {
        Context context = RuntimeEnvironment.getApplication();
        // 600 px at 300 px per column gives 2 columns.
        assertEquals(2, attach(context, 600).getSpanCount());
        // The comment's example: width 1080, target 300; attaching again keeps the count
        ColumnGridLayoutManager wide = attach(context, 1080);
        // A second attach to the same view must leave the 4 columns computed for 1080 px
        // unchanged.
        wide.onAttachedToWindow(wide.recyclerRef.get());
        assertEquals(4, wide.getSpanCount());

        final Resources base = context.getResources();
        Context fixedGrid = new ContextWrapper(context) {
            final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // Only adaptive_grid is forced to false; every other boolean resource reads as
                    // before.
                    return id != R.bool.adaptive_grid && super.getBoolean(id);
                }
            };

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // With the flag off the default 2 stays, even at 1080 px.
        assertEquals(2, attach(fixedGrid, 1080).getSpanCount());
    }

    @Test
    public void unmeasuredGridWaitsForLayout() {
        // Width 0 yields no column count, so the default 2 holds for now.
        ColumnGridLayoutManager manager = attach(RuntimeEnvironment.getApplication(), 0);
        assertEquals(2, manager.getSpanCount());

        RecyclerView recycler = manager.recyclerRef.get();
        recycler.layout(0, 0, 1080, 100);
        // Dispatching the global layout by hand stands in for the next frame; the manager then
        // sees 1080 px and switches to 4.
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
    }
}
