/*
 * Robolectric run with native graphics that launches one screen and dumps it. It takes the screen
 * name from a system property and starts it through Device's launch. It then prints the title, one
 * line per child of the recycler's first child, and the now-playing title. Finally it draws the
 * decor view into an ARGB bitmap and writes it as a PNG under target.
 */
package com.mellazo.ahmeddeedat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app (not a test): opens the screen named by -Dscreen (default Audio38670) from its launcher entry,
 * prints its title, rows and now-playing line, and saves a picture of it as target/SCREEN.png.
 * Run: mvn -q test -Dtest=AppStart -Dscreen=Audio38670
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio38670");
        Activity activity = new Device().launch(screen);
        System.out.println("Screen: " + activity.getTitle());
        // Rows are read from the recycler's first child, so that child must be a ViewGroup holding
        // one view per row.
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + text(rows.getChildAt(i), R.id.row_state) + "\t" + text(rows.getChildAt(i), R.id.row_title)
                    + " - " + text(rows.getChildAt(i), R.id.row_description));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target", screen + ".png");
        // The quality value has no effect on lossless PNG output, and the target folder must
        // already exist for the stream to open.
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /**
     * The id must name a TextView inside the view, or the lookup or the cast fails the run.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
