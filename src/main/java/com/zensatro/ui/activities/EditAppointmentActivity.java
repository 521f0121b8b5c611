/*
 * Reuses the create-appointment screen to reschedule an existing appointment that arrives as an
 * intent extra. onStart preselects the appointment's service and date and fetches free times for
 * that date. setTimes merges the appointment's own start time into the list for its day and clears
 * any previous choice. send posts the new time and service, and setResponse returns the updated
 * appointment to the caller.
 */
package com.zensatro.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.services.AppointmentsServices;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Appointment;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Service;
import com.zensatro.model.TimesComparator;
import com.zensatro.ui.components.TimeButton;
import com.zensatro.util.DateUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EditAppointmentActivity extends CreateAppointmentActivity {

	/**
	 * Read from the intent in onCreate; onStart and later methods dereference it unchecked, so the
	 * extra is required.
	 */
	private Appointment appointment;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("appointment")) {
			this.appointment = (Appointment) getIntent().getSerializableExtra("appointment");
		}

		// The customer stays the same when rescheduling, so the customer picker and its label are
		// hidden.
		View customerLayout = findViewById(R.id.customer_field);
		customerLayout.setVisibility(View.GONE);
		findViewById(R.id.customer_label).setVisibility(View.GONE);

		((TextView) findViewById(R.id.schedule_label)).setText(R.string.appointments_reschedule_this_appointment);
	}

	@Override
	public void onStart() {
		super.onStart();

		// i is the position in services and is reused as the spinner index, so both must keep the
		// same order; with no matching id the selection is left unchanged.
		int i = 0;
		if (services != null) {
			for (Service service : services) {
				if (service.getId() == appointment.getServiceId()) {
					selectedService = service;
					serviceSpinner.setSelection(i);
					break;
				}
				i++;
			}
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(appointment.getStartDate());

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
				dateString = year + "-" + (month + 1) + "-" + day;
				fetchTimes();
			}
		});
		// Calendar months start at 0, hence the +1, and parts are not zero-padded, so month index
		// 2 and day 5 give a string ending in -3-5.
		dateString = year + "-" + (month + 1) + "-" + day;

		fetchTimes();
	}

	public void send(View view) {
		Log.d(this.getClass().getName(), "scheduleAppointment");
		if (selectedTimeButton != null) {
			String timeString = (String) selectedTimeButton.getTag();
			// The local copy takes the new time and service before the request, so setResponse can
			// return it already updated.
			appointment.setDate(timeString);
			appointment.setStartTime(timeString);
			appointment.setService(selectedService);
			// Only the non-client branch also sends the appointment's customer id.
			if (ZensaTroClient.getInstance().isClient()) {
				AppointmentsServices.requestEditAppointment(this, appointment.getId(), timeString, selectedService.getId(), this);
			} else {
				AppointmentsServices.requestEditAppointment(this, appointment.getId(), timeString, selectedService.getId(), appointment.getCustomerId(),
						this);
			}
		}
	}

	@Override
	public void setResponse(ResponseModel responseModel) {
		// On success the updated appointment goes back under the same extra key and the screen
		// closes; on failure it stays open.
		if (responseModel.isValid()) {
			Toast.makeText(this, R.string.appointments_rescheduled_appointment_status, Toast.LENGTH_SHORT).show();
			Intent data = new Intent();
			data.putExtra("appointment", appointment);
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			Toast.makeText(this, R.string.appointments_rescheduled_failed, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void selectTime(TimeButton timeButton, String time) {
		// A button is marked selected only when its time equals the current start time, ignoring
		// case.
		if (appointment.getStart_time().equalsIgnoreCase(time)) {
			selectedTimeButton = timeButton;
			selectedTimeButton.setTimeSelected();
		}
	}

	@Override
	protected void setTimes(String[] times) {
		// On the appointment's own day its current slot is added if the server omitted it, and the
		// list is re-sorted with TimesComparator, so that slot always appears.
		boolean sameDay = DateUtils.areSameDay(DateUtils.parseMediumFormat(dateString), DateUtils.parseTimeZoneFormat(appointment.getStart_time()));
		if (null == times) {
			times = new String[] {};
		}
		if (sameDay) {
			List<String> timesList = new LinkedList<String>(Arrays.asList(times));
			if (!timesList.contains(appointment.getStart_time())) {
				timesList.add(appointment.getStart_time());
				Collections.sort(timesList, new TimesComparator());
			}
			((TextView) findViewById(R.id.schedule_prompt)).setVisibility(View.INVISIBLE);
			timeStringAdapter.times = timesList.toArray(new String[timesList.size()]);
		} else {
			// On other days an empty list shows the no-slot prompt.
			if (times.length == 0) {
				((TextView) findViewById(R.id.schedule_prompt)).setText(getString(R.string.appointments_not_time_slot_available));
				((TextView) findViewById(R.id.schedule_prompt)).setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.schedule_prompt)).setVisibility(View.INVISIBLE);
			}
			timeStringAdapter.times = times;
		}
		timeStringAdapter.notifyDataSetChanged();

		// The old choice is cleared and sending stays disabled until a time is picked from the new
		// list; requestLayout lets the grid fit the new count.
		if (null != selectedTimeButton) {
			selectedTimeButton.setTimeUnSelected();
		}
		this.selectedTimeButton = null;
		this.sendButton.setEnabled(false);
		this.gridView.requestLayout();
	}
}
