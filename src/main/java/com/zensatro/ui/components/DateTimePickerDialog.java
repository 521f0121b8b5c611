package com.zensatro.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zensatro.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog to pick a date and a time of day at once (layout date_time_picker). Its OK button
 * hands both to the {@link OnDateTimeSetListener}.
 *
 */
@SuppressWarnings("deprecation")
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private static final String TAG = "ZensaTro.DateTimePickerDialog";

	/**
	 * Told the date and time picked when the dialog's OK button is pressed.
	 */
	public interface OnDateTimeSetListener {
		/**
		 * @param monthOfYear 0-based, as {@link Calendar#MONTH}.
		 * @param hourOfDay 0 to 23.
		 */
		void onDateTimeSet(DatePicker datePicker, TimePicker timePicker, int year, int monthOfYear,
				int dayOfMonth, int hourOfDay, int minute);
	}

	private final OnDateTimeSetListener listener;
	private final DatePicker datePicker;
	private final TimePicker timePicker;

	/**
	 * @param initial the date and time shown first; now when null.
	 * @param is24HourView whether the time picker shows 24 hours rather than AM/PM.
	 */
	public DateTimePickerDialog(Context context, OnDateTimeSetListener listener, Date initial, boolean is24HourView) {
		super(context);
		this.listener = listener;

		Calendar calendar = Calendar.getInstance();
		if (initial != null) {
			calendar.setTime(initial);
		}

		View view = LayoutInflater.from(context).inflate(R.layout.date_time_picker, null);
		datePicker = (DatePicker) view.findViewById(R.id.DatePicker);
		timePicker = (TimePicker) view.findViewById(R.id.TimePicker);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(is24HourView);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		setView(view);
		setTitle(R.string.appointments_request_select_date);
		setButton(BUTTON_POSITIVE, context.getText(R.string.common_ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(R.string.common_cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			// take what is being typed into a picker's field too
			datePicker.clearFocus();
			timePicker.clearFocus();
			Log.d(TAG, "date and time set: " + datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-"
					+ datePicker.getDayOfMonth() + " " + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
			listener.onDateTimeSet(datePicker, timePicker, datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		}
	}
}
