/*
 * Follows an own picture from the Settings button through the storage permission, the gallery
 * chooser, a drag on the crop frame and the OK button, to the stored Base64 PNG and the main
 * screen. The frame size is read from "imagePickerWidth" and "imagePickerHeight", which are
 * expected to be stored once the main screen has been opened. The other cases cover a picked file
 * that is not a picture and a permission refused for good.
 */
package com.fenlatix.mylove;

import static com.fenlatix.mylove.DefaultImageSelectActivityTest.shownColour;
import static com.fenlatix.mylove.MainActivityTest.prefs;
import static com.fenlatix.mylove.MainActivityTest.storeStartDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDate;

/** An own picture from the gallery, framed and stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnImageSelectActivityTest {

    /**
     * Settings is reached through the main screen's settings button, so the frame size read later
     * is already stored.
     */
    static SettingsActivity settingsFromMainScreen() {
        storeStartDate(LocalDate.now());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings_button).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void touch(View view, int action, float x, float y) {
        // The down time, the event time and the meta state are all 0, so each event carries just
        // its action and position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void galleryPictureIsFramedStoredAndShown() throws Exception {
        SettingsActivity settings = settingsFromMainScreen();
        int frameWidth = prefs().getInt("imagePickerWidth", 0);
        int frameHeight = prefs().getInt("imagePickerHeight", 0);
        // The 200 by 150 frame has the same 4:3 shape as the 800 by 600 picture below.
        assertEquals(200, frameWidth);
        assertEquals(150, frameHeight);

        // The permission is granted first, so the Settings button starts OwnImageSelectActivity
        // instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.findViewById(R.id.button_own_image).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        OwnImageSelectActivity select = Robolectric.buildActivity(OwnImageSelectActivity.class, intent).setup().get();

        // A chooser wrapping ACTION_PICK must be started as soon as the activity is created.
        Intent chooser = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFFF9800);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves these PNG bytes for the URI, so the picked result decodes
        // into a real bitmap.
        shadowOf(select.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(select).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // The OK button is expected to become visible once a picture has loaded.
        assertEquals(View.VISIBLE, select.findViewById(R.id.buttonOwnImageOk).getVisibility());

        // a drag far to the left and up stops where the frame meets the picture's right and bottom edges
        View root = select.findViewById(R.id.ownImageLayout);
        touch(root, MotionEvent.ACTION_DOWN, 100, 100);
        // The move from (100, 100) to (-2000, -2000) drags 2100 pixels left and up, far more than
        // the picture can move, so the translation must stop at the edges.
        touch(root, MotionEvent.ACTION_MOVE, -2000, -2000);
        touch(root, MotionEvent.ACTION_UP, -2000, -2000);
        float[] values = new float[9];
        select.matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // The picture's right edge lies at transX + scale*800 and must meet frameWidth. At a scale
        // of 0.5, for example, the picture is 400 wide and transX is 200 - 400 = -200.
        assertEquals(frameWidth - scale * 800, values[Matrix.MTRANS_X], 0.5f);
        // The frame starts at startTransY, so the bottom edges meet when transY equals startTransY
        // + frameHeight - scale*600.
        assertEquals(select.startTransY + frameHeight - scale * 600, values[Matrix.MTRANS_Y], 0.5f);

        select.findViewById(R.id.buttonOwnImageOk).performClick();
        // Idling 100 ms gives the save time to finish before the preferences are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(select.isFinishing());
        byte[] stored = Base64.decode(prefs().getString("image", ""), Base64.DEFAULT);
        Bitmap framed = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The stored PNG covers only the frame, frameWidth by frameHeight pixels, not the whole
        // picture.
        assertEquals(frameWidth, framed.getWidth());
        assertEquals(frameHeight, framed.getHeight());

        shadowOf(settings).receiveResult(intent, shadowOf(select).getResultCode(), null);
        assertTrue(settings.isFinishing());
        // Every pixel of the crop has the picture's single colour, so the main screen must show
        // that colour.
        assertEquals(0xFFFF9800, shownColour());
    }

    @Test
    public void pickedFileThatIsNoPictureClosesTheScreenWithANotice() {
        // Built directly, the activity still starts its chooser, and the chooser's result is
        // answered below.
        OwnImageSelectActivity select = Robolectric.buildActivity(OwnImageSelectActivity.class).setup().get();
        Uri uri = Uri.parse("content://media/external/images/media/8");
        shadowOf(select.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream("no picture".getBytes()));
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        // Bytes that do not decode as a picture must finish the screen and show the error toast.
        assertTrue(select.isFinishing());
        assertEquals(select.getString(R.string.selectOwnImage_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionRefusedForGoodLeadsToTheAppsSettingsPage() {
        SettingsActivity settings = settingsFromMainScreen();
        settings.findViewById(R.id.button_own_image).performClick();
        // Without the permission, the Settings button requests it under request code 1234.
        assertEquals(1234, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(settings).getNextStartedActivity(); // the system's permission request

        // The denial is passed in by hand. The dialog's positive button must then open the app's
        // details page in the system settings, addressed by its package URI.
        settings.onRequestPermissionsResult(1234, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.fenlatix.mylove", intent.getDataString());
    }
}
