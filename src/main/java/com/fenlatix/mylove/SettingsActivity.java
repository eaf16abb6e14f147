/*
 * A settings screen that reads the default shared preferences to show the partner name and a saved
 * date, and launches child screens that change them. onActivityResult refreshes the matching text
 * view, or closes this screen after an image choice succeeds. The own-image path first goes
 * through the storage read permission. If that permission has been denied for good, the app
 * details settings are offered, and on return the request runs again. A notifications switch
 * stores a flag and reschedules notifications through MLNotificationManager. onCreate must set
 * sharedPreferences and editor before setupMessagesSwitch, whose listener writes through editor.
 */
package com.fenlatix.mylove;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SettingsActivity extends AppCompatActivity {

	SharedPreferences sharedPreferences;
	/**
	 * Created once in onCreate and shared by every write in this class; each write is followed by
	 * apply.
	 */
	SharedPreferences.Editor editor;
	TextView namesTextView;
  TextView dateTextView;

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		setTitle(R.string.settings_title);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();

		namesTextView = findViewById(R.id.textview_names);
		dateTextView = findViewById(R.id.textview_date);


    setupMessagesSwitch(this);


    String name = sharedPreferences.getString("partnerName", "");
		namesTextView.setText(name);

    // Months are stored 1-based but Calendar uses 0-based months, so today's month gets +1 as the
    // default. The read value gets -1, e.g. stored 3 becomes 2, Calendar.MARCH. With no saved date
    // the screen shows today.
    Calendar calendar = java.util.Calendar.getInstance();
    int currentYearInt = calendar.get(Calendar.YEAR);
    int currentMonthInt = calendar.get(Calendar.MONTH);
    currentMonthInt = currentMonthInt + 1;
    int currentDayInt = calendar.get(Calendar.DAY_OF_MONTH);

    int savedYear = sharedPreferences.getInt("year", currentYearInt);
    int savedMonth = sharedPreferences.getInt("month", currentMonthInt);
    savedMonth = savedMonth - 1;

    int savedDay = sharedPreferences.getInt("dayOfMonth", currentDayInt);

    GregorianCalendar gregorianCalendar = new GregorianCalendar(savedYear, savedMonth, savedDay);
    Date dateFromSave = gregorianCalendar.getTime();

		// MEDIUM style gives a locale-dependent date with an abbreviated or full month name rather
		// than numbers only.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    String formatedDate = dateFormat.format(dateFromSave);

    dateTextView.setText(formatedDate);

  }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 11 is shared by both image pickers; only a successful pick closes settings,
		// and a cancel keeps the user here.
		if (requestCode == 11 && resultCode == RESULT_OK) {
      finish();
		}
    // Date change result: the date is re-read whatever the result code and converted the same way
    // as in onCreate.
    if (requestCode == 12) {
      Calendar calendar = java.util.Calendar.getInstance();
      int currentYearInt = calendar.get(Calendar.YEAR);
      int currentMonthInt = calendar.get(Calendar.MONTH);
      currentMonthInt = currentMonthInt + 1;
      int currentDayInt = calendar.get(Calendar.DAY_OF_MONTH);

      int savedYear = sharedPreferences.getInt("year", currentYearInt);
      int savedMonth = sharedPreferences.getInt("month", currentMonthInt);
      savedMonth = savedMonth - 1;

      int savedDay = sharedPreferences.getInt("dayOfMonth", currentDayInt);

      GregorianCalendar gregorianCalendar = new GregorianCalendar(savedYear, savedMonth, savedDay);
      Date dateFromSave = gregorianCalendar.getTime();

      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
      String formatedDate = dateFormat.format(dateFromSave);

      dateTextView.setText(formatedDate);
    }

    // Name change result: re-reads the name, which defaults to an empty string when unset.
    if (requestCode == 13) {
      String name = sharedPreferences.getString("partnerName", "");
	    namesTextView.setText(name);
    }

    // Return from the app details settings opened by the permission dialog; checks again, opening
    // the picker if access was granted there or asking again otherwise.
    if (requestCode == 444) {
       requestAppPermissions();
    }
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// enable up from toolbar
				return false;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


  public void changeNames(View view) {
	  Intent intent = new Intent(this, NameChangeActivity.class);
	  startActivityForResult(intent, 13);
  }

  public void changeDate(View view) {
    Intent intent = new Intent(this, DateChangeActivity.class);
    startActivityForResult(intent, 12);
  }

	public void selectOwnImage(View view) {
		requestAppPermissions();
	}

  private void requestAppPermissions() {
    // Below API 23 permissions are granted at install, so the picker opens directly; the two
    // conditions exclude each other, so startOwnImage runs once.
    if (VERSION.SDK_INT < Build.VERSION_CODES.M) {
      startOwnImage();
    }

    if (VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      if (hasReadPermissions()) {
        startOwnImage();
      } else {
        // Request code 1234 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
          1234);
      }
    }
  }

  private boolean hasReadPermissions() {
    return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1234: {
        // grantResults can be empty when the request is interrupted, so its length is checked
        // before reading index 0.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startOwnImage();
        }
        else
        {
          // After a denial, shouldShowRequestPermissionRationale returning false means the system
          // will not show the prompt again, so only the settings screen can grant it. A plain
          // denial shows nothing, and the user can tap again.
          if (VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_text)
              .setTitle(R.string.permission_title);

            builder.setPositiveButton(R.string.permission_button_settings, new DialogInterface.OnClickListener() {
              @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
              public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // Code 444 routes the return back through onActivityResult whatever the user did
                // in settings.
                startActivityForResult(intent, 444);
              }
            });

            builder.setNegativeButton(R.string.ownimage_cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
          }

        }
        return;
      }

    }
  }


  /**
   * Uses code 11 like the default picker, so a successful pick from either one closes settings.
   */
  void startOwnImage() {
    Intent intent = new Intent(this, OwnImageSelectActivity.class);
    startActivityForResult(intent, 11);
  }

	public void selectDefaultImage(View view) {
		Intent intent = new Intent(this, DefaultImageSelectActivity.class);
		startActivityForResult(intent, 11);
	}

	public void resetImage(View view) {
		// Storing null for a key in SharedPreferences removes it; the screen closes at once.
		editor.putString("image", null);
		editor.apply();
		finish();
	}

  Switch toggle;

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  void setupMessagesSwitch(Context context) {
	  toggle = findViewById(R.id.switch_messages);
	  // Kept in a final local so the anonymous listener can use it.
	  final Context ctx = context;

	  // The switch keeps its layout state unless the stored flag is false, and the flag defaults
	  // to true. This runs before the listener is set, so it does not reschedule.
	  if (sharedPreferences.getBoolean("notifications", true) == false) {
		  toggle.setChecked(false);
	  }

	  // Fires on user toggles and on any setChecked that changes the state, including those in
	  // toggleMessagesSwitch.
	  toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		  public void onCheckedChanged(CompoundButton buttonView,
			  boolean isChecked) {
			  if (isChecked) {
				  editor.putBoolean("notifications", true);
			  } else {
				  editor.putBoolean("notifications", false);
		    }
		    editor.apply();
		    MLNotificationManager.scheduleLocalNotifications(ctx);

	    }
	  });


  }

  /**
   * Flips the switch from a view click. The setChecked call also triggers the listener above, so
   * the flag is written and notifications are rescheduled again there.
   */
  public void toggleMessagesSwitch(View view) {
	  if (toggle.isChecked()) {
		  editor.putBoolean("notifications", false);
		  toggle.setChecked(false);
	  } else {
		  editor.putBoolean("notifications", true);
		  toggle.setChecked(true);
    }
	  editor.apply();

	  MLNotificationManager.scheduleLocalNotifications(this);
  }

  public void openPrivacy(View view) {


    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.privacy_text)
      .setTitle(R.string.privacy_title);

    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int id) {
			  // ACTION_VIEW throws ActivityNotFoundException when no installed app can open the
			  // URL; a toast explains it instead of crashing.
			  try {
			    //open browser with privacy policy url
				  Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/privacy/"));
				  startActivity(myIntent);
			  } catch (ActivityNotFoundException e) {
				  showToast();
				  e.printStackTrace();
			  }
      }
		});

    builder.setNegativeButton(R.string.ownimage_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();

  }



  /**
   * Fixed English text, unlike the resource strings used elsewhere.
   */
  void showToast() {
    Toast.makeText(this, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
  }
}
