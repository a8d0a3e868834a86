/*
 * Runs the main activity once under Robolectric with native graphics and waits until its grid has
 * laid-out tracks. It then prints the text of every TextView in the grid and draws the decor view
 * into an ARGB bitmap saved as a PNG. find() is a recursive depth-first search of a view tree for
 * views of one type, used here and by SettingsTest.
 */
package com.valmeria.playday;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, the Android host: runs the launcher activity as Android
 * would, waits until the playlist is on screen, prints the titles shown and writes a PNG of the
 * screen to target/playday.png. Run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Host is created before the activity, so external storage already reads as mounted when
        // the activity starts.
        Host host = new Host();
        Audioplayer_1604020428_ad77a5e16b activity =
                Robolectric.buildActivity(Audioplayer_1604020428_ad77a5e16b.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Takes the first RecyclerView in depth-first order. get(0) throws if the screen has none.
        RecyclerView grid = find(screen, RecyclerView.class).get(0);
        // All three checks must pass (adapter set, items present, children laid out) so the
        // picture shows tracks and not an empty grid.
        host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0
                && grid.getChildCount() > 0);

        for (TextView title : find(grid, TextView.class)) {
            System.out.println(title.getText());
        }

        // Uses the decor view's measured size. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/playday.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * The root itself is included when it matches, and parents come before their children in the
     * list.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
