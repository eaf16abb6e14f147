/*
 * Edits the partner name stored under "partnerName", which MainActivity shows as its header. The
 * field opens with the saved name, the cursor at its end and the keyboard forced visible. The text
 * is saved with apply on each of three exits: the keyboard's Done action, the back button and the
 * action bar's up arrow. Leaving by any of these keeps the edit.
 */
package com.fenlatix.mylove;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class NameChangeActivity extends AppCompatActivity {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    EditText editTextNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_change);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();
        editTextNames = findViewById( R.id.editText_changeNames );
        setTitle( R.string.settings_name );

        editTextNames.setText(sharedPreferences.getString("partnerName", "" ) ) ;
        // Forces the soft keyboard open as soon as the screen appears.
        this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );

        // Puts the cursor after the existing name so typing appends to it.
        editTextNames.setSelection(editTextNames.getText().length());
        editTextNames.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editor.putString("partnerName", editTextNames.getText().toString());
                    editor.apply();

                    finish();

                }
                // Returns true for every editor action, including actions other than Done, so all
                // of them are consumed here.
                return true;
            }
        });

    }


    @Override
    public void onBackPressed() {
        editor.putString("partnerName", editTextNames.getText().toString());
        editor.apply();

        // finish is called directly instead of super.onBackPressed, right after the save.
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //respond to menu item selection
        if ( id == android.R.id.home ) {
            // save the name before navigating up
            editor.putString("partnerName", editTextNames.getText().toString());
            editor.apply();

            // Returning false leaves the actual up navigation to the default handling after the
            // name has been saved.
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
