/*
 * Runs the screen once with no assertions, so its state can be seen: it lays out the window at
 * 720×1280 and prints the title and each laid-out row's title and description. It then draws the
 * window into a bitmap of the same size and writes it as a PNG.
 */
package com.evlanex.masterburungglatikpikat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host here: opens the screen, prints its title and rows,
 * and saves a screenshot to target/screen.png. Run it with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        Audio273789 activity = Robolectric.buildActivity(Audio273789.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The exact 720×1280 specs match the bitmap below, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Screen: " + activity.getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows the recycler made within 1280 px are printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode lets drawing produce real pixels in the bitmap.
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and target must already exist or opening
        // it throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        host.idle();
    }
}
