/*
 * Shows a 24-hour time picker dialog seeded from the static hour and minute in ReminderActivity,
 * falling back to the current time. When the user picks a time, it writes that time back to those
 * fields and then calls ReminderActivity.setTime.
 */
package com.torlalin.carbeep.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.torlalin.carbeep.ReminderActivity;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour, minute;
        // A stored 0:00 counts as unset: hour 0 and minute 0 open the picker at the current time,
        // while hour 0 and minute 30 open it at 0:30.
        if (ReminderActivity.hour != 0 || ReminderActivity.minute != 0) {
            hour = ReminderActivity.hour;
            minute = ReminderActivity.minute;
        } else {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ReminderActivity.hour = hourOfDay;
        ReminderActivity.minute = minute;
        // Called after both fields are updated, so setTime sees the new hour and minute.
        ReminderActivity.setTime();
    }

}
