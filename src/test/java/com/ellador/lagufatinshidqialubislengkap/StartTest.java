/*
 * Launches the activity named by the package manager's launch intent and lays its window out at
 * 1080 by 1920 pixels. It then prints the toolbar title, each laid-out track row and the control
 * bar, and saves a PNG of the drawn window. Only after that does it assert the texts, so the
 * printout and the screenshot are produced even when an assertion fails.
 */
package com.ellador.lagufatinshidqialubislengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: launches the manifest's launcher activity as a user would, prints what the screen
 * shows and writes a screenshot to target/screenshot.png. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    @Test
    public void launcherShowsTitleTracksAndControlBar() throws Exception {
        AppHost.install();
        final Intent launch = AppHost.app().getPackageManager()
                .getLaunchIntentForPackage(AppHost.app().getPackageName());
        // asSubclass throws ClassCastException if the named component class is not an Activity.
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        AppHost.runStartedServices();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        final View root = activity.getWindow().getDecorView();
        // Measured and laid out explicitly with EXACTLY specs, the same size as the bitmap below;
        // the looper then runs pending work so the rows are bound before they are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> rows = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, so rows equals the full title
        // array only while every track fits in the 1920-pixel height.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        final String title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
        final String trackTitle = text(activity, R.id.track_title);
        final String current = text(activity, R.id.time_current);
        final String total = text(activity, R.id.time_total);
        System.out.println("Toolbar: " + title);
        for (final String row : rows) {
            System.out.println("Row: " + row);
        }
        System.out.println("Control bar: " + trackTitle + "  " + current + " / " + total);

        // Matches the layout size so draw covers the whole window; PNG is lossless, so the quality
        // argument of 100 has no effect.
        final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target folder if it is missing, before the stream opens.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(activity.getString(R.string.Audio462745_activity_title), title);
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio462745_track_titles)), rows);
        // Before anything plays, the control bar shows the no_track text and 0:00 for both times.
        assertEquals(activity.getString(R.string.no_track), trackTitle);
        assertEquals("0:00", current);
        assertEquals("0:00", total);
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
