/*
 * Shows how long a relationship has lasted since a start date kept in default shared preferences
 * ("year", a 1-based "month", "dayOfMonth"), together with a partner name and a Base64-encoded
 * picture. When no year is stored, onCreate opens FirststartActivity and closes this screen.
 * Otherwise a runnable checks the date every 500 ms and calls checkAndSetDate whenever the day of
 * month changes, so the counters roll over while the screen is open. onResume restarts that
 * polling and redraws name, date and picture; onPause stops it. settingsButtonPressed stores the
 * picture view's size so the image cropper can match it.
 */
package com.fenlatix.mylove;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MainActivity extends AppCompatActivity {

    ImageView settingsButton;
    TextView combined;
    TextView anniversary;
    TextView onlyMonths;
    TextView onlyWeeks;
    TextView onlyDays;
    SharedPreferences.Editor editor;

    SharedPreferences sharedPreferences;
    /**
     * Day of month that was last rendered; the runnable compares the current day against it to
     * notice a date change.
     */
    int lastDay;

    private Handler handler = new Handler();

    /**
     * The runnable reposts itself after every run, so it keeps firing until onPause removes it.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            final Calendar today = Calendar.getInstance();
            // Example: lastDay is 14 and the clock passes midnight to the 15th, so the screen
            // refreshes once and lastDay becomes 15, which stops further refreshes until the next
            // day.
            if (today.get(Calendar.DAY_OF_MONTH) != lastDay ) {
                checkAndSetDate();
                lastDay = today.get(Calendar.DAY_OF_MONTH);
            }
            handler.postDelayed(this, 500);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        combined = findViewById( R.id.textViewCombined );

        onlyMonths = findViewById( R.id.einzelnMonate );
        onlyWeeks = findViewById( R.id.einzelnWochen );
        onlyDays = findViewById( R.id.einzelnTage );
        anniversary = findViewById( R.id.textViewAnniversary );

        settingsButton = findViewById( R.id.settings_button );

        // The default of -1 means no start date has been saved yet, which marks a first launch.
        int year = sharedPreferences.getInt( "year", -1 );
        if( year == -1 ) {
            Intent intent = new Intent(this, FirststartActivity.class);
            startActivity( intent );
            handler.removeCallbacks(runnable );
            finish();
        } else {
            final Calendar today = Calendar.getInstance();
            lastDay = today.get(Calendar.DAY_OF_MONTH);
            // Seeding lastDay with today keeps the first poll from re-rendering; onResume does the
            // initial render.
            handler.postDelayed(runnable, 500);
        }

        // Registering a channel id that already exists does not create a second channel, so this
        // can run on every start.
        this.createNotificationChannel( this );
    }

    /**
     * Registers the high-importance channel "notificationChannel" with a custom sound from the raw
     * resources; it needs only a Context, and on API levels below 26 it does nothing.
     */
    public static void createNotificationChannel( Context context ) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.BesondereTage);
            String id = "notificationChannel";

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(id, name, importance );
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            AudioAttributes notificationSoundAttr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            String packageName = context.getPackageName();
            Uri soundUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.sharp_strings );
            // After the system has created a channel, its sound is fixed, so changing this URI
            // later has no effect on devices that already have the channel.
            channel.setSound(soundUri, notificationSoundAttr );

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is not visible; onResume posts the runnable again.
        handler.removeCallbacks( runnable );
        super.onPause();
    }

    public void settingsButtonPressed( View v ) {


        // The view has been laid out by the time the button is pressed, so these are real pixel
        // sizes; OwnImageSelectActivity reads them to size its crop frame so the saved picture
        // matches this view.
        editor.putInt("imagePickerHeight", findViewById(R.id.imgPicker).getHeight() );
        editor.putInt("imagePickerWidth", findViewById(R.id.imgPicker).getWidth() );
        editor.apply();

        Intent i = new Intent( this, SettingsActivity.class );
        // This class does not override onActivityResult; onResume redraws everything when the
        // settings screen returns.
        this.startActivityForResult( i, 5 );

    }


    @Override
    protected void onResume() {
        super.onResume();

        handler.postDelayed(runnable, 500);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
        String partnerNames = sharedPref.getString( "partnerName", "" );
        // With no saved name, the app name is shown instead.
        if( partnerNames.equals( "" ) ) {
            partnerNames = getString( R.string.app_name );
        }
        ((TextView) findViewById( R.id.textViewNames )).setText( partnerNames );

        int year = sharedPref.getInt( "year", 0 );
        int month =sharedPref.getInt( "month", 0 );
        int day = sharedPref.getInt( "dayOfMonth", 0 );
        // A stored month is 1-based and so never 0, which means a sum of 0 can only come from the
        // missing-key defaults.
        if( year + month + day != 0 ) {
            checkAndSetDate();

            String image = sharedPref.getString( "image", null );
            ImageView imgView = findViewById( R.id.imgPicker );

            Bitmap bitmap = null;
            if( image != null ) {
                // Decoding returns null when the stored text is not a readable picture; the
                // bundled drawable is used in that case.
                bitmap = StringToBitMap(image);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.s1);
                }
            } else { // image == null
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.s1);
            }
            imgView.setImageBitmap( bitmap );
        }
    }


    /**
     * Updates the displayed durations and, on the first call of a new day,
     * reschedules the notifications.
     */
    void checkAndSetDate() {
        int year = sharedPreferences.getInt("year", 0);
        int month = sharedPreferences.getInt("month", 0);
        int day = sharedPreferences.getInt("dayOfMonth", 0);
        if (year + month + day != 0) {
            // GregorianCalendar months are 0-based, but the stored month is 1-based; for example,
            // a stored 3 becomes index 2, which is March.
            Date d = (new GregorianCalendar(year, month-1, day)).getTime();
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

            MLDate today = new MLDate();
            MLDate startDate = new MLDate( year, month, day );

            combined.setText( MLDateCalculations.combinedString( startDate, today, MainActivity.this ) );
            onlyMonths.setText( MLDateCalculations.onlyMonthsString( startDate, today, MainActivity.this ) );
            onlyWeeks.setText( MLDateCalculations.onlyWeeksString( startDate, today, MainActivity.this ) );
            onlyDays.setText( MLDateCalculations.onlyDaysString( startDate, today, MainActivity.this ) );
            anniversary.setText( dateFormat.format(d) );

            MLDate lastAppOpen = new MLDate();
            // If any part of the stored last-open date differs from today, notifications are
            // rescheduled; -1 defaults mean none was stored yet. Example: last opened on 31 May,
            // today is 1 June, so the day differs.
            if( sharedPreferences.getInt( "lastAppOpenDay", -1 ) != lastAppOpen.day ||
                    sharedPreferences.getInt( "lastAppOpenMonth", -1 ) != lastAppOpen.month ||
                    sharedPreferences.getInt( "lastAppOpenYear", -1 ) != lastAppOpen.year ) {
                MLNotificationManager.scheduleLocalNotifications( true, false, this, this );
            }
            // The date is written on every refresh, so later refreshes on the same day skip
            // rescheduling; commit writes it synchronously before returning.
            SharedPreferences.Editor edi = sharedPreferences.edit();
            edi.putInt( "lastAppOpenYear", lastAppOpen.year );
            edi.putInt( "lastAppOpenMonth", lastAppOpen.month );
            edi.putInt( "lastAppOpenDay", lastAppOpen.day );
            edi.commit();

        }

    }

    /**
     * Returns null for any failure: invalid Base64 makes decode throw, and decodeByteArray itself
     * returns null for bytes that are not an image.
     */
    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            return null;
        }
    }

}
