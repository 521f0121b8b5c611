/*
 * Lets a user book an appointment by choosing a service from a spinner, a date from a date picker
 * and a time slot from a grid. Any change of service or date calls fetchTimes, which asks the
 * appointments service for the open slots of that pair and hands them to setTimes to refill the
 * grid. Tapping a slot records it in selectedTimeButton and enables the submit button. send then
 * requests creation, and setResponse closes the screen on success. When the signed-in user is not
 * a client, a customer must first be chosen, either from the launching intent's extras or through
 * pickCustomer and onActivityResult.
 */
package com.zensatro.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.AppointmentsServices;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Service;
import com.zensatro.ui.components.TimeButton;
import com.zensatro.util.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateAppointmentActivity extends AbstractActivity implements WsCallBack {

	/**
	 * Renders each slot's parsed Date as a short, locale-dependent time for the button text, while
	 * the button's tag keeps the raw string.
	 */
	static final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	Account customer;
	TextView customerField;
	DatePicker datePicker;
	/**
	 * Year, month and day joined by dashes, with no zero padding and a 1-based month, so Calendar
	 * month 0 and day 5 yield "...-1-5".
	 */
	String dateString;
	GridView gridView;
	View progressBar;
	/**
	 * Holds the pending time-slot request so that the next fetchTimes can cancel it.
	 */
	AsyncTask<Object, Integer, ResponseModel> requestTimeTask;
	Service selectedService;

	/**
	 * The highlighted slot, or null when none is picked; its tag holds the time string that send
	 * submits.
	 */
	TimeButton selectedTimeButton;
	RelativeLayout sendButton;
	Spinner serviceSpinner;

	/**
	 * Listed in the same order as the spinner's entries, so a spinner position indexes straight
	 * into this array.
	 */
	Service[] services;
	TimeStringAdapter timeStringAdapter;

	/**
	 * This method gets the possible times to schedule the appointment for a
	 * service and date.
	 */
	public void fetchTimes() {
		// no service chosen (the business offers none): no times to ask for
		if (selectedService == null) return;
		int serviceId = selectedService.getId();

		// cancel any outstanding task.
		if (requestTimeTask != null) {
			// Cancel the earlier request before starting one for the current service and date.
			requestTimeTask.cancel(true);
			requestTimeTask = null;
		}

		// show the spinner
		showSpinner(this);

		// Only a valid result is cast to String[] and shown. An invalid one just hides the spinner
		// and leaves the previous slots in the grid.
		requestTimeTask = AppointmentsServices.requestAvailableTimes(new WsCallBack() {

			@Override
			public void setResponse(ResponseModel result) {
				// hide the spinner.
				hideSpinner(CreateAppointmentActivity.this);

				if (result.isValid()) {
					String[] times = (String[])result.getResult();
					setTimes(times);
				}
			}

		}, serviceId, dateString, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// no result data when the account picker was left without a selection
		if (data == null) return;
		// The account picker returns the chosen account as a bundle under "account"; it replaces
		// any earlier customer, and its name is shown.
		Bundle bundle = data.getBundleExtra("account");
		customer = Account.fromBundle(bundle);
		customerField.setText(customer.getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// set up the activity.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_appointment);
		// this sets the header.
		showHeaderImage();
		showBackButton();
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		setTabTitle(txtTitle, "appointments");

		// get references.
		serviceSpinner = (Spinner)findViewById(R.id.service_spinner);
		datePicker = (DatePicker)findViewById(R.id.date_picker);
		sendButton = (RelativeLayout)findViewById(R.id.btnSubmit);

		ZensaTroClient model = ZensaTroClient.getInstance();
		// Clients book for themselves, so the customer widgets are hidden and customerField stays
		// null. Otherwise a customer passed in the intent extras is preselected.
		if (model.isClient()) {
			View e = findViewById(R.id.customer_field);
			e.setVisibility(View.GONE);
			findViewById(R.id.customer_label).setVisibility(View.GONE);
		}
		else {
			customerField = (TextView)findViewById(R.id.customer_field);
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				customer = Account.fromBundle(bundle);
				customerField.setText(customer.getName());
			}
		}
		gridView = (GridView)findViewById(R.id.time_grid);
		timeStringAdapter = new TimeStringAdapter();
		gridView.setAdapter(timeStringAdapter);
		// get reference to the spinner.
		progressBar = findViewById(R.id.spinner);

		// init the dateString to today.
		Calendar cal = Calendar.getInstance();
		// Built the same way as in onDateChanged; Calendar.MONTH is 0-based, hence the +1.
		dateString = ("" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal
				.get(Calendar.DAY_OF_MONTH));		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		ZensaTroClient model = ZensaTroClient.getInstance();

		// Re-read on every onStart, so the spinner adapter is rebuilt each time the screen becomes
		// visible.
		services = model.getServices();

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				R.layout.custom_spinner, R.id.txtService);
		if (services != null) {
			for (Service s : services) {
				adapter.add(s.toString());
			}
			this.services = services;
		}
		serviceSpinner.setAdapter(adapter);
		serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (services != null) {
					// The position maps to services because the adapter was filled by iterating
					// the same array.
					selectedService = services[position];
					// request the times for the selected date and service.
					fetchTimes();
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// initialize the date to today.
		Calendar cal = Calendar.getInstance();
		// Starts the picker at today; each later change rebuilds dateString and refetches the
		// slots for the current service.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dateString = ("" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
						fetchTimes();
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void pickCustomer(View v) {
		Intent i = new Intent(CreateAppointmentActivity.this, SelectAccountActivity.class);
		// Opens the account list with SHOW_ALL_KEY set to false; the choice comes back through
		// onActivityResult with request code 0.
		i.putExtra(SelectAccountActivity.SHOW_ALL_KEY, false);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, 0);
	}

	public void send(View v) {
		// A non-client must pick a customer first. With no slot selected, nothing happens.
		if (customer == null && !ZensaTroClient.getInstance().isClient()) {
			Toast.makeText(this, R.string.message_select_customer, Toast.LENGTH_LONG).show();
		}
		else if (selectedTimeButton != null) {
			String timeString = (String)selectedTimeButton.getTag();
			int serviceId = selectedService.getId();
			// Disabled while the creation request runs so it cannot be sent twice; setResponse
			// re-enables it.
			sendButton.setEnabled(false);
			// display the spinner.
			showSpinner(this);

			ZensaTroClient model = ZensaTroClient.getInstance();
			if (model.isClient()) {
				// A client books for themselves, so no customer id is sent; otherwise the chosen
				// customer's user id is passed.
				AppointmentsServices.requestCreateAppointment(this, timeString, serviceId, this);
			}
			else {
				AppointmentsServices.requestCreateAppointment(this, timeString, serviceId, customer
						.getUser().getId(), this);
			}
		}
	}

	/**
	 * This method sets the times for a day and service.
	 * 
	 * @param times
	 *            The time string array for a particular day and service
	 */
	protected void setTimes(String[] times) {
		// A null list is treated as empty, which shows the "no time slot available" prompt instead
		// of a grid.
		if (times == null) times = new String[0];
		if (times.length == 0) {
			((TextView)findViewById(R.id.schedule_prompt)).setText(getString(R.string.appointments_not_time_slot_available));
			((TextView)findViewById(R.id.schedule_prompt)).setVisibility(View.VISIBLE);
		}
		else {
			((TextView)findViewById(R.id.schedule_prompt)).setVisibility(View.INVISIBLE);
		}
		timeStringAdapter.times = times;
		timeStringAdapter.notifyDataSetChanged();

		// The old selection belongs to the previous list, so it is cleared and submit stays
		// disabled until a new slot is tapped.
		if (selectedTimeButton != null) {
			selectedTimeButton.setTimeUnSelected();
		}
		selectedTimeButton = null;
		sendButton.setEnabled(false);
		gridView.requestLayout();
	}

	@Override
	public void setResponse(ResponseModel response) {
		hideSpinner(this);
		// Receives only the creation result, since fetchTimes uses its own callback. Success
		// closes the screen; failure re-enables submit so the user can retry.
		sendButton.setEnabled(true);
		if (response.isValid()) {
			Toast.makeText(this, R.string.appointments_appointment_scheduler, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		else {
			Toast.makeText(
					this,
					R.string.appointments_appointment_scheduler_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * method called after the initial setup of the button.
	 * 
	 * @param b
	 *            The button to enhance
	 * @param timeString
	 *            The time string of the button
	 */
	protected void selectTime(TimeButton b, String timeString) {
	}

	/**
	 * This class implements the adapter that populates the time slots grid view.
	 */
	protected class TimeStringAdapter extends BaseAdapter {
		/**
		 * Replaced as a whole by setTimes; it starts empty so the grid shows nothing before the
		 * first response.
		 */
		public String[] times = new String[0];

		@Override
		public int getCount() {
			return times == null ? 0 : times.length;
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null rather than throwing.
			if (position < 0 || position >= times.length) return null;
			return times[position];
		}

		@Override
		public long getItemId(int arg0) {
			// times don't have ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String timeString = times[position];
			// The raw slot string is parsed only for display.
			Date d = DateUtils.parseTimeZoneFormat(timeString);
			View retval = convertView;
			// The click listener is attached once per inflated view. Recycled views keep it, and
			// it acts on the tapped view itself, so it still fits whatever slot the view now
			// shows.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(CreateAppointmentActivity.this);
				retval = inflater.inflate(R.layout.time_button, null);

				retval.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// unselect whatever time slot was previously selected.
						if (CreateAppointmentActivity.this.selectedTimeButton != null) {
							CreateAppointmentActivity.this.selectedTimeButton.setTimeUnSelected();
						}
						// record the time slot just selected.
						CreateAppointmentActivity.this.selectedTimeButton = (TimeButton)v;
						// make this time slot selected
						CreateAppointmentActivity.this.selectedTimeButton.setTimeSelected();

						// enable the button.
						sendButton.setEnabled(true);
					}
				});
			}
			// Reset on every bind so that a recycled button carries the time string of the slot it
			// now shows, which send reads.
			retval.setTag(timeString);
			Button currentButton = (Button)retval;
			currentButton.setText(dateFormat.format(d));
			// let the client finish setting up the button
			selectTime((TimeButton)retval, timeString);
			return retval;
		}
	}
}
