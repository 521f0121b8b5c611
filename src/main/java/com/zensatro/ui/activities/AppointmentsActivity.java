/*
 * Shows the user's upcoming appointments in one screen with three panes: a swipeable list, a month
 * calendar with a per-day list, and a detail pane. It switches between them by toggling the
 * visibility of the three layouts. Appointment data arrives asynchronously through setResponse or
 * doAfterRefresh, and both feed setAppointments. That method drops past appointments, sorts the
 * rest, refills the list adapter and rebuilds the set of days marked in the calendar. Which pane
 * is visible is the shared state most methods test, both to decide which adapter a tapped row's
 * position belongs to and to decide what to redraw. Edits and new appointments open other
 * activities for a result, and leaving the detail pane reloads the list rather than closing the
 * screen.
 */
package com.zensatro.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.AppointmentsServices;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Appointment;
import com.zensatro.model.AppointmentComparator;
import com.zensatro.model.Business;
import com.zensatro.model.Customer;
import com.zensatro.model.ResponseModel;
import com.zensatro.ui.components.AppointmentsListAdapter;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own WsCallBack so the list requests made in requestAppointments report back to
 * setResponse; one-off requests use anonymous callbacks instead.
 */
public class AppointmentsActivity extends AbstractMenuActivity implements WsCallBack {

	/**
	 * Request code for the create screen; any return under it triggers a reload in
	 * onActivityResult, whatever the result code.
	 */
	public static final int REQUEST_CODE_APPOINTMENTS = 101;
	/**
	 * Request code for the edit screen; only a RESULT_OK reply carrying a non-null appointment
	 * extra is acted on.
	 */
	public static final int REQUEST_CODE_EDIT_APPOINTMENT = 102;

	/* List Elements */
	private ImageButton calendarButton;
	private ImageButton composeButton;
	private ImageButton listButton;

	/**
	 * Adapter for the full upcoming list; on a successful delete, reallyDelete removes the
	 * appointment from it whichever pane is showing.
	 */
	private AppointmentsListAdapter listAdpater;
	private SwipeListView listView;	

	/**
	 * Upcoming appointments from the last load, sorted by comparator; the calendar pane filters
	 * this same list per day.
	 */
	List<Appointment> appointments;
	/**
	 * The appointment currently acted on: set by taps, swipes, edits and the push lookup, then
	 * read by edit, reallyDelete and the detail pane.
	 */
	Appointment appointment;

	// used for creating formatted strings for displaying date/time
	private static final SimpleDateFormat calendarHeaderDisplayFormat = new SimpleDateFormat("MMMM yyyy");
	private static final SimpleDateFormat calendarItemsHeaderDisplayFormat = new SimpleDateFormat("MM/dd/yyyy");

	// currently selected day and today
	private Date selectedDate = null;
	/**
	 * Assigned only in initCalendarView, so it marks the moment the activity was created;
	 * requestAppointments and getRefreshParams take their year and month from it.
	 */
	private Calendar today = null;

	// object used to draw the days of the month
	private MonthDisplayHelper monthDisplayHelper = null;

	// views
	private TextView monthTextView = null;

	// calendar items list
	private AppointmentsListAdapter calendarAdapter = null;
	/**
	 * Per-day list under the calendar grid, fed by calendarAdapter.
	 */
	private SwipeListView appointmentListView = null;

	// days that have appointments
	private HashMap<Date, Object> appointmentDayHash = new HashMap<Date, Object>();

	// comparators
	private AppointmentComparator comparator = new AppointmentComparator();

	/**
	 * Lets the first-row swipe hint in setAppointments play once per activity instance.
	 */
	private boolean showAnimate = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_appointments);

		initMenu();
		showHeaderImage();

		setTabTitle((TextView)findViewById(R.id.txtTitle), "appointments");

		appointments = new LinkedList<Appointment>();

		listView = (SwipeListView) findViewById(R.id.listAppointments);
		// Both swipe lists share the swipeAmount counter, so swipingItem stays true while any row
		// in either list is open and turns false when the last one closes.
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			public void onOpened(int position, boolean toRight) {
				swipingItem = true;
				swipeAmount++;
			}

			public void onClosed(int position, boolean fromRight) {
				swipeAmount--;
				if (swipeAmount == 0) {
					swipingItem = false;
				}
			}

			// A tap on a row's front opens its detail, using the row position in listAdpater.
			public void onClickFrontView(int position) {
				showAppointmentDetail(position);
			}

			public void onClickBackView(int position) {
				listView.closeAnimate(position);
			}
		});

		listAdpater = new AppointmentsListAdapter(this, true);
		listView.setAdapter(listAdpater);

		// Initialize Global Calendar Buttons.
		calendarButton = (ImageButton)getLayoutInflater().inflate(R.layout.show_calendar_button, null);
		listButton = (ImageButton)getLayoutInflater().inflate(R.layout.show_list_button, null);
		composeButton = (ImageButton)getLayoutInflater().inflate(R.layout.new_appointment_button, null);

		// Must run before showList or the push lookup, because later steps rely on today,
		// calendarAdapter and appointmentListView, which it sets up.
		initCalendarView();

		// A launch carrying AppointmentID opens that appointment directly instead of the list.
		if (getIntent().hasExtra("AppointmentID")){
			showAppointmentFromPushNotification();
		}
		else{
			showList(null);
		}

	}

	/**
	 * Fetches one appointment by the id on the launching intent and shows it in the detail pane.
	 */
	private void showAppointmentFromPushNotification(){
		String appointmentId = getIntent().getStringExtra("AppointmentID");
		// Removing the extra keeps onResume, which checks the same extra, from fetching the same
		// appointment again on every resume.
		getIntent().removeExtra("AppointmentID");
		showSpinner(this);
		AppointmentsServices.requestAppointmentById(new WsCallBack() {

			@Override
			public void setResponse(ResponseModel model) {
				hideSpinner(AppointmentsActivity.this);
				// On failure the screen falls back to the list and a full reload, with a new
				// spinner that setResponse will hide.
				if (model.isValid()){
					appointment = (Appointment)model.getResult();
					showAppointmentDetail(null);
					// onBackPressed tests btnDone's visibility to send Back to done instead of
					// finish.
					showDoneButton();
				}
				else{
					showList(null);
					showSpinner(AppointmentsActivity.this);
					requestAppointments();
				}
			}
		}, appointmentId, this);

	}

	/**
	 * Switches to the calendar pane and redraws both the month grid and the selected day's list
	 * from data already loaded; no request is made.
	 */
	public void showMonthView(View view){
		// MOVING TO CALENDAR VIEW
		findViewById(R.id.layoutCalendarView).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutList).setVisibility(View.GONE);
		findViewById(R.id.layoutDetail).setVisibility(View.GONE);

		// REMOVE BUTTONS
		removeAllActionButtons();

		// ADD BUTTONS
		addActionButton(listButton);
		addActionButton(composeButton);

		updateCalendar();
		updateCalendarItems();
	}

	/**
	 * Swipe-row edit action: the view's tag holds the row position. It is read against
	 * calendarAdapter when the calendar pane is visible and against listAdpater otherwise, and the
	 * swiped row is closed before editing.
	 */
	public void goToEdit(final View view) {
		if (findViewById(R.id.layoutCalendarView).getVisibility() == View.VISIBLE){
			appointment = calendarAdapter.getAppointment((Integer)view.getTag());
			appointmentListView.closeAnimate((int)((Integer)view.getTag()));
		} else {
			appointment = listAdpater.getAppointment((Integer)view.getTag());
			listView.closeAnimate((int)((Integer)view.getTag()));
		}
		edit(view);
	}

	/**
	 * Sends the current appointment to EditAppointmentActivity; the changed copy comes back
	 * through onActivityResult.
	 */
	public void edit(final View view) {

		final Intent intent = new Intent(this, EditAppointmentActivity.class);
		intent.putExtra("appointment", appointment);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityForResult(intent, REQUEST_CODE_EDIT_APPOINTMENT);
	}

	/**
	 * Asks for confirmation before cancelling. On Yes, a tagged view (a swiped row) replaces
	 * appointment with that row's item in the visible pane. An untagged view, as from the detail
	 * pane, keeps the appointment already shown.
	 */
	public void delete(final View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.appointments_confirm_delete_appointment)
		.setCancelable(false)
		.setPositiveButton(R.string.common_yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
				if (view.getTag() != null) {
					if (findViewById(R.id.layoutList).getVisibility() == View.VISIBLE){
						//SWIPE VIEW CASE
						appointment = listAdpater.getAppointment((Integer)view.getTag());
						listView.closeOpenedItems();
					} else if (findViewById(R.id.layoutCalendarView).getVisibility() == View.VISIBLE){
						// CALENDAR VIEW CASE
						appointment = calendarAdapter.getAppointment((Integer)view.getTag());
						appointmentListView.closeOpenedItems();
					}
				}
				reallyDelete();
			}
		})
		.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Position-based variant used by the main list's front-view tap; it reads listAdpater only.
	 */
	public void showAppointmentDetail(int position){
		appointment = listAdpater.getAppointment(position);		
		doShowAppointmentDetail();
	}

	/**
	 * A null view, as passed after the push lookup or an edit, skips the lookup and re-shows
	 * whatever appointment already holds.
	 */
	public void showAppointmentDetail(final View view) {
		if (view != null && view.getTag() != null) {
			
			if (findViewById(R.id.layoutList).getVisibility() == View.VISIBLE){
				//SWIPE VIEW CASE
				appointment = listAdpater.getAppointment((Integer)view.getTag());
			} else if (findViewById(R.id.layoutCalendarView).getVisibility() == View.VISIBLE){
				// CALENDAR VIEW CASE
				appointment = calendarAdapter.getAppointment((Integer)view.getTag());
			}
		}
		if (appointment != null) {
			doShowAppointmentDetail();
		}
	}

	/**
	 * Fills the detail pane from appointment, which must be non-null here.
	 */
	public void doShowAppointmentDetail(){
		//MOVING TO DETAILS VIEW
		findViewById(R.id.layoutCalendarView).setVisibility(View.GONE);		
		findViewById(R.id.layoutList).setVisibility(View.GONE);

		LinearLayout detailLayout = (LinearLayout) findViewById(R.id.layoutDetail);
		detailLayout.setVisibility(View.VISIBLE);

		TextView title = (TextView) detailLayout.findViewById(R.id.appointmentTitle);
		TextView date = (TextView) detailLayout.findViewById(R.id.appointmentDate);
		TextView name = (TextView) detailLayout.findViewById(R.id.name);
		TextView address = (TextView) detailLayout.findViewById(R.id.address);
		TextView phone = (TextView) detailLayout.findViewById(R.id.phone);
		TextView email = (TextView) detailLayout.findViewById(R.id.email);

		title.setText(appointment.getServiceName());

		StringBuilder dateBuilder = new StringBuilder();
		// With a duration D the line reads D, date and time separated by spaces; an empty duration
		// leaves just date and time.
		if (appointment.getServiceDuraton().length() > 0){
			dateBuilder.append(appointment.getServiceDuraton() + " ");
		}
		dateBuilder.append(appointment.getDate() + " ");
		dateBuilder.append(appointment.getTime());

		date.setText(dateBuilder.toString());

		// Vendors see the customer's contact details, with phone and email linkified; a missing
		// customer blanks all four fields so values from an earlier appointment do not linger.
		if (ZensaTroClient.getInstance().isVendor()){
			Customer customer = appointment.getCustomer();
			if (customer != null){
				name.setText(customer.getFormattedName());
				address.setText(customer.getFormattedAddress());
				phone.setText(customer.getFormattedPhone());
				Linkify.addLinks(phone, Linkify.PHONE_NUMBERS);
				email.setText(customer.email);
				Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);
			}
			else{
				name.setText("");
				address.setText("");
				phone.setText("");
				email.setText("");	
			}			
		}
		else{
			// Other users see the business instead; its address shows only when the business
			// allows it, and email is hidden in this branch.
			Business business = ZensaTroClient.getInstance().getBusiness();
			name.setText(business.getName());

			if (business.showAddress()){
				address.setText(business.getFormattedAddressSingleLine());	    	    
				Linkify.addLinks(address, Linkify.MAP_ADDRESSES);
				address.setVisibility(View.VISIBLE);
			}
			else{
				address.setVisibility(View.GONE);
			}

			phone.setText(business.getPhone());
			Linkify.addLinks(phone, Linkify.PHONE_NUMBERS);

			email.setVisibility(View.GONE);	
		}

		// The detail pane gets no action buttons, only Back.
		showBackButton();
		removeAllActionButtons();
	}

	/**
	 * Any return from the create screen reloads. An edit returning RESULT_OK with a non-null
	 * appointment re-shows the detail pane with the updated copy. Every other combination,
	 * including a cancelled edit, goes to the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_APPOINTMENTS) {
			requestAppointments();
		} else if (requestCode == REQUEST_CODE_EDIT_APPOINTMENT && resultCode == RESULT_OK) {
			if (data.hasExtra("appointment")) {
				if (data.getSerializableExtra("appointment") != null) {
					appointment = (Appointment)data.getSerializableExtra("appointment");
					showAppointmentDetail(null);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * When the Done button is visible, Back goes to done; otherwise it goes through finish, which
	 * may only return to the list.
	 */
	public void onBackPressed() {
		if (findViewById(R.id.btnDone).getVisibility() == View.VISIBLE){
			done(null);
		}
		else{
			finish();
		}
	}

	@Override
	public void finish() {
		// Leaving the detail pane returns to the list and reloads it instead of closing the
		// activity; only from the list or calendar pane does the activity actually finish.
		if (findViewById(R.id.layoutDetail).getVisibility() == View.VISIBLE){
			showList(null);
			showSpinner(this);
			requestAppointments();
		}
		else{
			super.finish();
		}
	}

	/**
	 * Switches to the list pane; the compose button is added only for authenticated users.
	 */
	public void showList(View view) {

		// MOVING TO LIST VIEW
		findViewById(R.id.layoutCalendarView).setVisibility(View.GONE);
		findViewById(R.id.layoutDetail).setVisibility(View.GONE);
		findViewById(R.id.layoutList).setVisibility(View.VISIBLE);

		showMenuButton();

		removeAllActionButtons();

		// ADD BUTTONS
		addActionButton(calendarButton);

		if (ZensaTroClient.getInstance().isAuthenticated()){
			addActionButton(composeButton);
		}

		showMessageEmptyList();
	}

	@Override
	public void onResume() {
		super.onResume();	
		// An AppointmentID extra still on the intent takes priority; otherwise each resume with
		// the list visible reloads it, which picks up changes made in other screens.
		if (getIntent().hasExtra("AppointmentID")){
			showAppointmentFromPushNotification();
		}
		else if (findViewById(R.id.layoutList).getVisibility() == View.VISIBLE){
			showSpinner(this);
			requestAppointments();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * On success the appointment leaves listAdpater in every case, and then the visible pane
	 * decides the rest. The detail pane returns to the list, the calendar pane also removes it
	 * from calendarAdapter, and the list pane refreshes its empty message.
	 */
	private void reallyDelete() {
		if (appointment != null) {
			AppointmentsServices.requestDeleteAppointment(new WsCallBack() {

				@Override
				public void setResponse(ResponseModel model) {
					if (model.isValid()) {

						listAdpater.removeAppointment(appointment);
						if (findViewById(R.id.layoutDetail).getVisibility() == View.VISIBLE){
							showList(null);
						} 
						else if (findViewById(R.id.layoutCalendarView).getVisibility() == View.VISIBLE){
							calendarAdapter.removeAppointment(appointment);
							// When the day's list empties, its key is removed from
							// appointmentDayHash so the grid drops the marker; the key is built as
							// midnight of the start day, matching setAppointments.
							if (calendarAdapter.getCount() == 0) {
								// the day has no appointment left: drop its marker
								Date start = appointment.getStartDate();
								appointmentDayHash.remove(new Date(start.getYear(), start.getMonth(), start.getDate()));
								updateCalendar();
							}
							showEmptyMessageCalendar();
						}
						else{
							showMessageEmptyList();
						}

						Toast.makeText(AppointmentsActivity.this, R.string.appointments_message_canceled, Toast.LENGTH_LONG).show();
						
					} else {
						Toast.makeText(AppointmentsActivity.this, R.string.appointments_failed_to_cancel, Toast.LENGTH_LONG).show();
					}
				}
			}, appointment, this);
		}
	}

	private void requestAppointments() {
		// Clients fetch all their appointments, while vendors fetch one month. For example, a
		// today in March gives month 2 + 1 = 3, because Calendar months are zero-based. Results
		// reach setResponse.
		if (ZensaTroClient.getInstance().isClient()){
			AppointmentsServices.requestCustomerAppointments(this, this);
		}
		else{
			int month = today.get(Calendar.MONTH) + 1;
			int year  = today.get(Calendar.YEAR);				
			AppointmentsServices.requestVendorAppointments(this, year, month, this);
		}
	}

	public void compose(View view) {
		final Intent intent = new Intent(this, CreateAppointmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, REQUEST_CODE_APPOINTMENTS);
	}

	@Override
	public void setResponse(ResponseModel model) {
		hideSpinner(this);

		if (model.getResult() != null){
			try {
				Appointment[] responseAppointments = (Appointment[])model.getResult();
				setAppointments(responseAppointments);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}

	/**
	 * Rebuilds all derived state from a fresh reply; both appointments and appointmentDayHash are
	 * cleared first so no stale entries survive.
	 */
	public void setAppointments(Appointment[] appointmentsArray) {
		appointments.clear();
		appointmentDayHash.clear();

		// Don't show past appointments
		Calendar calendar = Calendar.getInstance();
		// Midnight of the current day is the cut-off, so appointments earlier today still show
		// while yesterday's do not.
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		Date today = calendar.getTime();

		for (Appointment appointment : appointmentsArray) {
			if (appointment.getStartDate().compareTo(today) >= 0){
				appointments.add(appointment);
				Date start = appointment.getStartDate();
				// Date.getYear returns the year minus 1900, which is what the three-argument
				// constructor expects. This key is therefore local midnight of the start day and
				// matches the keys updateCalendar builds. Only the keys are read.
				appointmentDayHash.put(new Date(start.getYear(), start.getMonth(), start.getDate()), appointment);
			}
		}

		Collections.sort(appointments, comparator);

		listAdpater.setAppointments(appointments);
		listAdpater.notifyDataSetChanged();

		// Only the visible pane is redrawn; a hidden calendar pane catches up when showMonthView
		// redraws it.
		if (findViewById(R.id.layoutCalendarView).getVisibility() == View.VISIBLE){
			updateCalendarItems();
		}
		else if (findViewById(R.id.layoutList).getVisibility() == View.VISIBLE){

			showMessageEmptyList();

			// After a 500 ms delay the first row plays a swipe animation once, and showAnimate
			// then blocks it on later loads.
			if (appointments.size() > 0 && showAnimate){
				Runnable r = new Runnable() {								
					@Override
					public void run() {
						listView.simulateAnimate(0);
						showAnimate = false;
					}
				};
				new Handler().postDelayed(r, 500);		
			}
		}
	}

	/**
	 * With no appointments, the empty message replaces the list only while online; offline,
	 * visibility is left as it was.
	 */
	private void showMessageEmptyList(){
		if (listAdpater.getCount() == 0){
			if (Application.getInstance().isOnline()){
				findViewById(R.id.listAppointments).setVisibility(View.GONE);
				findViewById(R.id.txtNoAppointments).setVisibility(View.VISIBLE);
			}
		}
		else{
			findViewById(R.id.txtNoAppointments).setVisibility(View.GONE);
			findViewById(R.id.listAppointments).setVisibility(View.VISIBLE);	
		}
	}

	@Override
	public void doAfterRefresh(Object object) {
		// When alternative scheduling is on, another activity is shown instead of loading the
		// data; a refresh result of the wrong type is ignored.
		if (ZensaTroClient.getInstance().useAlternativeScheduling()){
			showActivity(AppointmentRequestWithConfirmationActivity.class, false);
		}
		else if (object != null) {
			try {
				setAppointments((Appointment[])object);
			} catch (ClassCastException e) {}
		}
	}

	// ///////////////////////////////////////////////
	// ///////////////////////////////////////////////
	// 
	//    C A L E N D A R      S T U F F
	// 
	// ///////////////////////////////////////////////
	// ///////////////////////////////////////////////

	// this will be called when activity is first created - sets up the
	// calendar variables, the items list and the listeners of the calendar views
	private void initCalendarView() {
		// today and selectedDate both start at now, and the month helper starts on the current
		// month.
		Calendar calendar = Calendar.getInstance();
		selectedDate = new Date(calendar.getTime().getTime());
		today = calendar;
		monthDisplayHelper = new MonthDisplayHelper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
		monthTextView = (TextView)findViewById(R.id.calendar_monthText);

		// set up the listview
		appointmentListView = (SwipeListView)findViewById(R.id.calendar_itemsListView);
		appointmentListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			public void onOpened(int position, boolean toRight) {
				swipingItem = true;
				swipeAmount++;
			}

			public void onClosed(int position, boolean fromRight) {
				swipeAmount--;
				if (swipeAmount == 0) {
					swipingItem = false;
				}
			}

			public void onClickFrontView(int position) {
				appointment = calendarAdapter.getAppointment(position);
				doShowAppointmentDetail();
			}

			public void onClickBackView(int position) {
				appointmentListView.closeAnimate(position);
			}
		});
		calendarAdapter = new AppointmentsListAdapter(this, false);
		appointmentListView.setAdapter(calendarAdapter);

		// reference the next and previous buttons
		findViewById(R.id.calendar_prevMonthButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickPreviousMonthButton();
			}
		});
		findViewById(R.id.calendar_nextMonthButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickNextMonthButton();
			}
		});

		// reference all the calendar days
		View layoutCalendarView = findViewById(R.id.layoutCalendarView);
		// The grid is six rows of seven cells, each found by a tag "row-column", e.g. "2-4";
		// onClickCalendarCell parses the same tag.
		for (int i=0; i<6; i++) {
			for (int j=0; j<7; j++) {
				View tempCell = layoutCalendarView.findViewWithTag(i+"-"+j);
				tempCell.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onClickCalendarCell(v);
					}
				});
			}
		}
	}

	// this is called when the previous month button is clicked
	public void onClickPreviousMonthButton() {
		// change month
		monthDisplayHelper.previousMonth();
		selectDay();
		// update calendar gui
		updateCalendar();
		updateCalendarItems();
	}

	// this is called when the next month button is clicked
	public void onClickNextMonthButton() {
		// change month
		monthDisplayHelper.nextMonth();
		selectDay();
		// update calendar gui
		updateCalendar();
		updateCalendarItems();
	}

	/**
	 * After a month change the selection moves to today when the shown month is the current one,
	 * otherwise to the 1st of the shown month.
	 */
	private void selectDay(){
		if (monthDisplayHelper.getYear() == Calendar.getInstance().get(Calendar.YEAR)
				&& monthDisplayHelper.getMonth() == Calendar.getInstance().get(Calendar.MONTH)) {
			// If is the current Month we select today
			selectedDate = today.getTime();
		}		
		else {
			// if is not the current Month we select the first day
			Calendar selectedCalendar = Calendar.getInstance();
			selectedCalendar.set(Calendar.DATE, 1);
			selectedCalendar.set(Calendar.MONTH, monthDisplayHelper.getMonth());
			selectedCalendar.set(Calendar.YEAR, monthDisplayHelper.getYear());
			selectedDate = selectedCalendar.getTime();
		}	
	}

	public void onClickCalendarCell(View v) {
		String tag = (String)v.getTag();
		if (tag != null) {
			// check to see if it in the current month or not
			int row = Integer.parseInt(tag.substring(0, tag.indexOf("-")));
			int column = Integer.parseInt(tag.substring(tag.indexOf("-") + 1));
			// Cells outside the month show days of a neighbouring month. A small number such as 3
			// can only appear in the trailing rows, so the helper moves to the next month. A large
			// one such as 29 sits in the leading row and means the previous month.
			int dayClicked = monthDisplayHelper.getDayAt(row, column);
			if (!monthDisplayHelper.isWithinCurrentMonth(row, column)) {
				if (dayClicked < 15) {
					monthDisplayHelper.nextMonth();
				}
				else {
					monthDisplayHelper.previousMonth();
				}
			}
			// now build a calendar
			Calendar selectedCalendar = Calendar.getInstance();
			selectedCalendar.set(Calendar.DATE, dayClicked);
			selectedCalendar.set(Calendar.MONTH, monthDisplayHelper.getMonth());
			selectedCalendar.set(Calendar.YEAR, monthDisplayHelper.getYear());
			selectedDate = selectedCalendar.getTime();

			// now update the gui
			updateCalendar();
			updateCalendarItems();
		}
	}

	/**
	 * Redraws the header and every cell from monthDisplayHelper, selectedDate, today and
	 * appointmentDayHash.
	 */
	public void updateCalendar() {
		// set the header text
		if (monthTextView != null) {
			monthTextView.setText(calendarHeaderDisplayFormat.format(selectedDate));
		}
		// get some relative calendar days
		int selectedDateDay = selectedDate.getDate();
		int todayDateDay = today.get(Calendar.DAY_OF_MONTH);
		// go through all the cells and update them
		View layoutCalendarView = findViewById(R.id.layoutCalendarView);
		for (int i=0; i<6; i++) {
			int[] rowArray = monthDisplayHelper.getDigitsForRow(i);
			for (int j=0; j<rowArray.length; j++) {
				View tempCell = layoutCalendarView.findViewWithTag(i+"-"+j);
				TextView tempDateText = (TextView)tempCell.findViewById(R.id.calendarCell_date);
				tempDateText.setText(Integer.toString(rowArray[j]));
				
				// if it's in the current month
				if (monthDisplayHelper.isWithinCurrentMonth(i, j)) {
					// highlight today's date
					if ((monthDisplayHelper.getMonth() == today.get(Calendar.MONTH)) &&
							(monthDisplayHelper.getYear() == today.get(Calendar.YEAR)) &&
							(todayDateDay == rowArray[j])) {
						tempCell.setBackgroundColor(Color.rgb(176, 196, 222));
					}
					else {
						tempCell.setBackgroundColor(Color.WHITE);
					}
					// highlight any selected dates
					if (selectedDateDay == rowArray[j]) {
						tempDateText.setTextColor(Color.BLUE);
					}
					else {
						tempDateText.setTextColor(Color.BLACK);
					}
					// check if there's events for this day
					Date tempDate = new Date(monthDisplayHelper.getYear()-1900, monthDisplayHelper.getMonth(), rowArray[j]);
					if (appointmentDayHash.containsKey(tempDate)) {
						tempCell.findViewById(R.id.calendar_dayHasAppointment).setVisibility(View.VISIBLE);
					}
					else {
						tempCell.findViewById(R.id.calendar_dayHasAppointment).setVisibility(View.GONE);
					}
				}
				else {
					tempDateText.setTextColor(Color.GRAY);
				}
			}
		}
	}

	// simply updates the events list based on what was just selected
	public void updateCalendarItems() {
		// update the header
		TextView dateTextView = (TextView)findViewById(R.id.calendar_itemsHeaderDate);
		dateTextView.setText(Appointment.appointmentDateFormat.format(selectedDate));

		// get the list of events
		List<Appointment> filteredAppointments = new ArrayList<Appointment>();
		// The same-day test compares year and day-of-year in the default calendar, so time of day
		// is ignored.
		for (Appointment appt : appointments) {

			Date apptDate = appt.getStartDate();
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal1.setTime(apptDate);
			cal2.setTime(selectedDate);
			boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
					cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
			if (sameDay) {
				filteredAppointments.add(appt);
			}
		}

		Log.d(getClass().getName(), "date [" + calendarItemsHeaderDisplayFormat.format(selectedDate) + "] num appts [" + filteredAppointments.size() + "]");
		calendarAdapter.setAppointments(filteredAppointments);

		showEmptyMessageCalendar();
	}

	/**
	 * Swaps the day list for its empty message when calendarAdapter holds nothing.
	 */
	private void showEmptyMessageCalendar(){
		if (calendarAdapter.getCount() < 1){
			appointmentListView.setVisibility(View.GONE);
			findViewById(R.id.txtNoAppointmentsCalendar).setVisibility(View.VISIBLE);
		}
		else{
			appointmentListView.setVisibility(View.VISIBLE);
			findViewById(R.id.txtNoAppointmentsCalendar).setVisibility(View.GONE);	
		}
	}

	@Override
	public Object[] getRefreshParams() {
		Object[] params = null;

		if (ZensaTroClient.getInstance().isAuthenticated() &&
				ZensaTroClient.getInstance().isVendor()){
			int month = today.get(Calendar.MONTH) + 1;
			int year  = today.get(Calendar.YEAR);
			params = new Object[]{year,month};
		}

		return params;
	}

}
