/*
 * Shows a birth-date picker dialog that cannot go past December 31 of the year eighteen years
 * before today. onCreateDialog reads the starting date and a caller name from the arguments,
 * builds the dialog and stores the limit in maxDate. onDateSet later reads maxDate and hands the
 * chosen date to the static setDOB of the activity named by the caller.
 */
package com.torlalin.carbeep.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.torlalin.carbeep.EditProfileActivity;
import com.torlalin.carbeep.SignUpActivity;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener, DatePicker.OnDateChangedListener {

	private String tag = "DatePickerFragment";
	/**
	 * Set in onCreateDialog and read in onDateSet, so it stays null until the dialog has been
	 * built.
	 */
	private Calendar maxDate;
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final String YEAR = "year";
	public static final String FROM = "from";
	/**
	 * Only "EditProfileActivity" or "SignUpActivity" leads to a setDOB call; any other value drops
	 * the chosen date.
	 */
	private String from = "";

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int year = 0;
		int month = 0;
		int day = 0;
		Calendar cal = Calendar.getInstance();

		Bundle b = getArguments();
		if (b != null) {
			from = b.getString(FROM);
			day = b.getInt(DAY);
			month = b.getInt(MONTH) - 1;// arguments hold 1-based months, the picker uses 0-based
			year = b.getInt(YEAR);
		}

		// latest allowed birth date: end of the year 18 years ago
		cal.add(Calendar.YEAR, -18);
		// If the current year is Y, the limit becomes December 31 of Y-18, keeping the current
		// time of day.
		cal.set(Calendar.MONTH, Calendar.DECEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 31);
		maxDate = cal;

		// Absent arguments read as 0, so the month becomes -1. If any part is unset, the picker
		// opens on the limit date.
		if (day == 0 || month < 0 || year == 0) {
			day = cal.get(Calendar.DAY_OF_MONTH);
			month = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);
		}

		DatePickerDialog dp = new DatePickerDialog(getActivity(), this, year,
				month, day);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			/*
			 * Adding maximum date for API_LEVEL >= 11
			 */
			DatePicker dpp = dp.getDatePicker();
			dpp.setMaxDate(maxDate.getTimeInMillis());
		}
		return dp;

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// older APIs have no max date on the picker, so clamp the chosen date here
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Calendar newDate = Calendar.getInstance();
			newDate.set(year, monthOfYear, dayOfMonth);
			// A later date is replaced by the limit, both on the picker and in the values passed
			// on.
			if (maxDate != null && maxDate.before(newDate)) {
				view.init(maxDate.get(Calendar.YEAR),
						maxDate.get(Calendar.MONTH),
						maxDate.get(Calendar.DAY_OF_MONTH), this);
				year = maxDate.get(Calendar.YEAR);
				monthOfYear = maxDate.get(Calendar.MONTH);
				dayOfMonth = maxDate.get(Calendar.DAY_OF_MONTH);
			} else {
				view.init(year, monthOfYear, dayOfMonth, this);

			}
		}
		// The month goes back to 1-based, so picker month 0 (January) is sent as 1.
		if (from.equals("EditProfileActivity")) {
			EditProfileActivity.setDOB(monthOfYear + 1, (dayOfMonth), year);
		} else if (from.equals("SignUpActivity")) {
			SignUpActivity.setDOB(monthOfYear + 1, (dayOfMonth), year);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
	}

}
