/*
 * A dialog fragment that shows a date picker seeded from the "year", "month" and "day" arguments,
 * with future dates blocked, and reports the picked date to its host activity through
 * DateChangeInterface. The host must implement that interface, because onAttach casts the context
 * to it and would throw ClassCastException otherwise. A host that also implements
 * DialogInterface.OnDismissListener is told when the dialog closes.
 */
package com.fenlatix.mylove;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class MyDatePickerFragment extends DialogFragment {

    DateChangeInterface mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (DateChangeInterface) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must have been set; a missing key reads as 0. The month is 0-based, as
        // DatePickerDialog expects.
        int year = getArguments().getInt( "year" );
        int month = getArguments().getInt( "month" );
        int day = getArguments().getInt( "day" );

        DatePickerDialog dp = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, dateSetListener, year, month, day);
        // The current time is the latest selectable date, so no start date can lie in the future.
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        dp.setTitle( R.string.SeitWannSeidIhrZusammen );
        return dp;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    private android.app.DatePickerDialog.OnDateSetListener dateSetListener = new  DatePickerDialog.OnDateSetListener(){

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The month passes through unchanged and is still 0-based.
            mCallback.selectedNewDate(year, month, dayOfMonth);
        }
    };


    public interface DateChangeInterface {
        public void selectedNewDate(int year, int month, int day);
    }
}
