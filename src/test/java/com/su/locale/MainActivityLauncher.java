/*
 * Launches MainActivity under Robolectric and dumps what the main screen shows: the toolbar title,
 * the current-locale line and each row laid out on screen. It waits for the list to fill, lays out
 * the decor view at its own size, prints the text and then renders the view into a PNG. Native
 * graphics mode is needed so the drawn bitmap holds real pixels.
 */
package com.su.locale;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would: MainActivity under Robolectric, with the real manifest,
 * resources and provider. Prints the main screen and writes target/main-screen.png.
 * Run with: mvn -B -q test -Dtest=MainActivityLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityLauncher {

    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume, so its list loader has
        // been started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.main_recyclerview);
        // Polls for up to 500 rounds of 10 ms, idling the main looper so loader results get
        // delivered; if no rows arrive it carries on with an empty list.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View decor = activity.getWindow().getDecorView();
        // Forces a measure and layout at the window's current size so that the RecyclerView
        // creates its visible children before they are read and drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Current: " + ((TextView) activity.findViewById(R.id.main_locale_current_tv)).getText());
        System.out.println("Rows: " + list.getAdapter().getItemCount() + ", shown:");
        // Only attached children are printed, i.e. the rows that fit on screen, not every adapter
        // item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.locale_item_textview_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.locale_item_textview_sub_code)).getText());
        }

        // ARGB_8888 keeps full colour and alpha; the bitmap matches the decor's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist;
        // try-with-resources closes the stream after compression.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
