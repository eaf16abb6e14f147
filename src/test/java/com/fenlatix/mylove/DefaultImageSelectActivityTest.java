/*
 * Picks the second default picture through Settings and checks that it replaces the picture the
 * main screen shows. Pictures are told apart by the colour of their top-left pixel, which needs
 * native graphics so that real bitmaps are decoded.
 */
package com.fenlatix.mylove;

import static com.fenlatix.mylove.MainActivityTest.prefs;
import static com.fenlatix.mylove.MainActivityTest.storeStartDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;

/** A default picture chosen from Settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DefaultImageSelectActivityTest {

    /** The colour of the picture the main screen shows. */
    static int shownColour() {
        // Each call builds a new MainActivity, so the second call sees the picture stored in
        // between rather than the one shown by the first screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView picture = main.findViewById(R.id.imgPicker);
        return ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void tappedPictureIsStoredAndShownOnTheMainScreen() {
        storeStartDate(LocalDate.now());
        // With a start date stored but no "image" yet, the main screen shows its built-in picture,
        // whose top-left pixel has this colour.
        assertEquals(0xFFE91E63, shownColour());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_default_image).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        DefaultImageSelectActivity select = Robolectric.buildActivity(DefaultImageSelectActivity.class, intent).setup().get();
        select.findViewById(R.id.defaultImage2).performClick();

        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertTrue(prefs().contains("image"));
        // Passing RESULT_OK back to Settings is expected to close it. A new main screen then shows
        // the colour of the tapped picture.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
        assertEquals(0xFF2196F3, shownColour());
    }
}
