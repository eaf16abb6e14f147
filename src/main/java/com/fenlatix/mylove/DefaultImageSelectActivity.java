/*
 * Lets the user pick one of the bundled pictures. selectImage receives the tapped view, stores its
 * bitmap through OwnImageSelectActivity.BitMapToString and returns RESULT_OK to the caller.
 */
package com.fenlatix.mylove;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the default pictures. The tapped one is stored as a Base64 PNG under "image", as
 * OwnImageSelectActivity stores its crop.
 */
public class DefaultImageSelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_image_select);
        setTitle(R.string.settings_default_image);
    }

    public void selectImage(View view) {
        // The casts hold only while the tapped view is an ImageView whose drawable is a
        // BitmapDrawable; any other view or drawable type throws ClassCastException here.
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) view).getDrawable();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("image", OwnImageSelectActivity.BitMapToString(picture.getBitmap()));
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }
}
