/*
 * Date picker dialog that snaps the chosen date back into a fixed range whose lower bound is the
 * day the dialog was created.
 */
package com.zensatro.ui.components;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog that sets the minimum and maximum date.
 * The minimum rang is based on the current date.
 * @see {@link DatePickerDialog}
 */
public class DatePickerDialogWithMaxMinRange extends DatePickerDialog {

	private int maxYear = 2100;
	private int maxMonth = Calendar.DECEMBER;
	private int maxDay = 31;

	private int minYear;
	private int minMonth;
	private int minDay;

	public DatePickerDialogWithMaxMinRange(Context ctx, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(ctx, callBack, year, monthOfYear, dayOfMonth);

		// The minimum is captured once here, so a dialog left open past midnight still uses its
		// creation day.
		Calendar minAcceptedDate = Calendar.getInstance();
		minYear = minAcceptedDate.get(Calendar.YEAR);
		minMonth = minAcceptedDate.get(Calendar.MONTH);
		minDay = minAcceptedDate.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		super.onDateChanged(view, year, monthOfYear, dayOfMonth);

		// Fields are compared from year down to day. For example, with the minimum at month index
		// 5, day 10 of the current year, picking month 5, day 3 passes the year and month tests
		// but fails the day test, so the picker jumps back to the minimum.
		if (year > maxYear || (monthOfYear > maxMonth && year == maxYear) || (dayOfMonth > maxDay && year == maxYear && monthOfYear == maxMonth)) {
			view.updateDate(maxYear, maxMonth, maxDay);
		} else if (year < minYear || (monthOfYear < minMonth && year == minYear) || (dayOfMonth < minDay && year == minYear && monthOfYear == minMonth)) {
			view.updateDate(minYear, minMonth, minDay);
		}
	}
}
