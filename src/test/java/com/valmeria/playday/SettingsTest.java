/*
 * Checks that the settings checkbox reached from the main screen's menu switches the grid to a
 * column count fitted to the screen width. The test runs at a width of 640dp with native graphics,
 * so text wraps and layouts are measured. It opens the main screen and follows the settings item's
 * intent into SettingsActivity. It then clicks the row holding the checkbox title and opens a
 * second main screen to read the span count, including after the grid is detached and reattached.
 */
package com.valmeria.playday;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp")
public class SettingsTest {

    private final Host host = new Host();

    /**
     * The main screen's grid, once the playlist is on it.
     */
    private RecyclerView openMainScreen() {
        Audioplayer_1604020428_ad77a5e16b activity =
                Robolectric.buildActivity(Audioplayer_1604020428_ad77a5e16b.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.tracks);
        host.runUntil(() -> grid.getChildCount() > 0);
        return grid;
    }

    @Test
    public void theCheckboxFromTheMenuTurnsOnDynamicColumns() {
        RecyclerView grid = openMainScreen();
        // Before the setting changes, the grid uses the default of two columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // The grid was inflated by the activity, so its context is that activity.
        Audioplayer_1604020428_ad77a5e16b main = (Audioplayer_1604020428_ad77a5e16b) grid.getContext();
        shadowOf(main).clickMenuItem(R.id.settings);
        // Robolectric records the started activity instead of launching it, so the test builds it
        // from the same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference rows may not exist right after setup, so the test waits for the title to
        // appear.
        host.runUntil(() -> titleView(settings) != null);

        TextView title = titleView(settings);
        // The title wraps to more than one line at this width, which native graphics measures.
        assertTrue(title.getLineCount() > 1);
        ((View) title.getParent().getParent()).performClick();
        // The click on the row, two levels above the title, toggles the setting, which is read
        // back through DisplayUtils.
        assertTrue(DisplayUtils.useDynamicColumns(settings));

        // 640 pixels at a reference of 360 for two columns: four columns of 160 come closest to 180.
        RecyclerView wide = openMainScreen();
        assertEquals(4, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());

        // Taken off the window and put back, the grid still fits its columns from the default of two.
        ViewGroup parent = (ViewGroup) wide.getParent();
        parent.removeView(wide);
        parent.addView(wide);
        assertEquals(4, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }

    private static TextView titleView(SettingsActivity settings) {
        String title = settings.getString(R.string.pref_dynamic_columns_title);
        // Searches the whole window tree depth-first and returns the first view whose text
        // matches.
        for (TextView view : Start.find(settings.getWindow().getDecorView(), TextView.class)) {
            // contentEquals compares characters, so styled or spannable text still matches.
            if (title.contentEquals(view.getText())) {
                return view;
            }
        }
        // Returns null until the preference list is shown, which runUntil keeps polling.
        return null;
    }
}
