/*
 * Edits the hours of a single day chosen by an intent index into the shared business hours array.
 * onResume loads that Weekday into an open/closed toggle and six spinners: hour, quarter-hour
 * minute and AM/PM for opening and for closing. Submitting builds time strings from the spinner
 * items, parses them with Weekday.timeFormat, changes the Weekday in place and sends it to the
 * server. The screen closes once the server answers, whatever the result.
 */
package com.zensatro.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.BusinessService;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Weekday;

import java.text.ParseException;
import java.util.Date;

public class EditBusinessHoursActivity extends Activity {
	/**
	 * Intent extra key for the day index, 0 for Monday through 6 for Sunday.
	 */
	public static final String EXTRA_DAY_OF_WEEK = "day-of-week";

	private int dayOfWeek = -1;
	private Weekday weekday = null;

	private ToggleButton openCloseToggle = null;

	private View openContainer = null;
	private View closeContainer = null;

	/**
	 * Opening and closing times as loaded, only set when the day is open; used to seed the
	 * spinners.
	 */
	private Date origOpen = null;
	private Date origClose = null;

	private Spinner openHours = null;
	private Spinner openMinutes = null;
	private Spinner openAmPm = null;
	private Spinner closeHours = null;
	private Spinner closeMinutes = null;
	private Spinner closeAmPm = null;

	public void onClickSubmitButton(View view) {
		// Both strings are parsed before any setter runs, so a parse failure leaves the weekday
		// untouched and sends nothing.
		if (openCloseToggle.isChecked()) {
			String openDateString = openHours.getSelectedItem() + ":" + openMinutes.getSelectedItem() + " " + openAmPm.getSelectedItem();
			String closeDateString = closeHours.getSelectedItem() + ":" + closeMinutes.getSelectedItem() + " " + closeAmPm.getSelectedItem();
			try {
				Date openDate = Weekday.timeFormat.parse(openDateString);
				Date closeDate = Weekday.timeFormat.parse(closeDateString);

				weekday.setOpen(true);
				weekday.setOpenTime(openDate);
				weekday.setCloseTime(closeDate);
			} catch (ParseException e) {
				Toast.makeText(this, R.string.user_error_occurred, Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			// A closed day keeps its previous open and close times; only the flag changes.
			weekday.setOpen(false);
		}
		// The spinner is hidden in the callback, which then finishes the activity on success and
		// failure alike.
		AbstractActivity.showSpinner(this);
		BusinessService.requestHoursUpdate(new WsCallBack() {

			public void setResponse(ResponseModel responseModel) {
				AbstractActivity.hideSpinner(EditBusinessHoursActivity.this);
				if (responseModel.isValid()) {
					Toast.makeText(EditBusinessHoursActivity.this,
							EditBusinessHoursActivity.this.weekday.getWeekday() + " "
									+ EditBusinessHoursActivity.this.getString(R.string.home_hours_saved), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(EditBusinessHoursActivity.this, R.string.user_error_occurred, Toast.LENGTH_SHORT).show();
				}

				EditBusinessHoursActivity.this.finish();
			}
		}, weekday, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_business_hours);

		openHours = (Spinner) findViewById(R.id.editBusinessHours_openHours);
		openHours.setAdapter(ArrayAdapter.createFromResource(this, R.array.editBusinessHours_hours, android.R.layout.simple_spinner_item));

		openMinutes = (Spinner) findViewById(R.id.editBusinessHours_openMinutes);
		openMinutes.setAdapter(ArrayAdapter.createFromResource(this, R.array.editBusinessHours_minutes, android.R.layout.simple_spinner_item));

		openAmPm = (Spinner) findViewById(R.id.editBusinessHours_openAmPm);
		openAmPm.setAdapter(ArrayAdapter.createFromResource(this, R.array.editBusinessHours_ampm, android.R.layout.simple_spinner_item));

		closeHours = (Spinner) findViewById(R.id.editBusinessHours_closeHours);
		closeHours.setAdapter(ArrayAdapter.createFromResource(this, R.array.editBusinessHours_hours, android.R.layout.simple_spinner_item));

		closeMinutes = (Spinner) findViewById(R.id.editBusinessHours_closeMinutes);
		closeMinutes.setAdapter(ArrayAdapter.createFromResource(this, R.array.editBusinessHours_minutes, android.R.layout.simple_spinner_item));

		closeAmPm = (Spinner) findViewById(R.id.editBusinessHours_closeAmPm);
		closeAmPm.setAdapter(ArrayAdapter.createFromResource(this, R.array.editBusinessHours_ampm, android.R.layout.simple_spinner_item));

		this.openContainer = findViewById(R.id.editBusinessHours_openContainer);
		this.closeContainer = findViewById(R.id.editBusinessHours_closeContainer);

		this.openCloseToggle = (ToggleButton) findViewById(R.id.editBusinessHours_openToggle);
		this.openCloseToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleOpenCloseVisibility(isChecked);
			}
		});
	}

	@Override
	public void onResume() {
		int am = 0; // could change to PM
		// The extra is required: the -1 default would index outside the hours array.
		this.dayOfWeek = getIntent().getIntExtra(EXTRA_DAY_OF_WEEK, -1);

		// This is the element held in the business's array, so the setters in onClickSubmitButton
		// change the shared data directly.
		this.weekday = ZensaTroClient.getInstance().getBusiness().hours[this.dayOfWeek];
		((TextView) findViewById(R.id.editBusinessHours_dayOfWeek)).setText(this.weekday.getWeekday());

		boolean isOpen = this.weekday.getOpen();
		if (isOpen) {
			this.origOpen = this.weekday.getOpenDate();
			this.origClose = this.weekday.getCloseDate();

			int openHrs = this.origOpen.getHours();
			// Hours map to a 12-hour index and minutes to quarter steps: 14:30 selects hour index
			// 2, minute index 2 (30 / 15) and AM/PM index 1; minutes off the quarter round down,
			// so 40 also gives index 2.
			this.openHours.setSelection(openHrs % 12);
			this.openMinutes.setSelection(this.origOpen.getMinutes() / 15);
			this.openAmPm.setSelection(openHrs < 12 ? 0 : 1);

			int closeHrs = this.origClose.getHours();
			this.closeHours.setSelection(closeHrs % 12);
			this.closeMinutes.setSelection(this.origClose.getMinutes() / 15);
			if (closeHrs >= 12) {
				// Despite its name, am holds the AM/PM spinner index, 1 for hours from 12 on.
				am = 1;
			}
			this.closeAmPm.setSelection(am);
		}
		openCloseToggle.setChecked(isOpen);
		// setChecked fires the listener only when the state changes, so visibility is also set
		// directly to match the loaded day.
		toggleOpenCloseVisibility(isOpen);

		super.onResume();
	}

	public void toggleOpenCloseVisibility(boolean isVisible) {
		this.openContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		this.closeContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
}
