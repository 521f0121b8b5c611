/*
 * Exercises the appointment screens for the customer login (`JANE`) and the vendor login (`OWNER`)
 * against the appointments, business services and request lists held by `server`. Static helpers
 * reduce a view tree to a string of its visible texts and find month-calendar cells by the
 * row-column tag that `MonthDisplayHelper` gives. They also wait for the scheduler's time grid and
 * pick the next day that is or is not a Sunday. Tests log in, open a screen, usually wait for a
 * given row count, then click through the list, detail, calendar, scheduler or request form. They
 * check toasts, dialogs and the records on `server`. Expected dates are computed from today, and
 * some tests change `server` mid-test so that a later request is refused.
 */
package com.zensatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zensatro.AppTestCase;
import com.zensatro.R;
import com.zensatro.model.Appointment;
import com.zensatro.ui.activities.AppointmentRequestWithConfirmationActivity;
import com.zensatro.ui.activities.AppointmentsActivity;
import com.zensatro.ui.activities.CreateAppointmentActivity;
import com.zensatro.ui.activities.EditAppointmentActivity;
import com.zensatro.ui.activities.SelectAccountActivity;
import com.zensatro.util.DateUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Appointments: the list, the month calendar and the detail; booking, rescheduling, cancelling and requesting.
 */
public class AppointmentsTest extends AppTestCase {

	/** The texts a view shows, buttons and hidden views left out, each followed by "|". */
	static String shown(View view) {
		StringBuilder texts = new StringBuilder();
		// A `Button` is a `TextView` too, so this check keeps button labels out; a hidden view or
		// button also hides its whole subtree.
		if (view.getVisibility() == View.VISIBLE && !(view instanceof Button)) {
			// A view's own text comes before its children's. For example, a visible group with
			// texts "A" and "B" and a button yields "A|B|".
			if (view instanceof TextView) {
				texts.append(((TextView) view).getText()).append('|');
			}
			// The `instanceof` test in the loop condition makes non-group views skip the loop.
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	static String format(String pattern, Date date) {
		// Formats with the default locale and time zone of the test run.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** @return the stand-in's start of the appointment. */
	static Date start(int id) {
		// Reads the appointment's `start_time` from `server` and parses it with the app's own
		// `DateUtils`, so expected texts use the same instant the app shows.
		return DateUtils.parseTimeZoneFormat(server.find("appointments", id).get("start_time").getAsString());
	}

	/** Log in and open the appointments, once their list shows the rows. */
	static AppointmentsActivity open(String email, String password, int rows) {
		logIn(email, password);
		AppointmentsActivity screen = show(AppointmentsActivity.class);
		// `rows` is the exact count of appointments expected in the list; the wait holds until the
		// list has that many children.
		await(() -> ((ViewGroup) screen.findViewById(R.id.listAppointments)).getChildCount() == rows);
		return screen;
	}

	static View actionButton(Activity screen, int index) {
		// Index 0 switches between the list and the month calendar in these tests; index 1,
		// clicked from the calendar, opens the scheduler.
		return ((ViewGroup) screen.findViewById(R.id.layoutActionButtons)).getChildAt(index);
	}

	/** @return the view of the row's child, in the list. */
	static View row(AppointmentsActivity screen, int list, int position, int child) {
		return ((ViewGroup) screen.findViewById(list)).getChildAt(position).findViewById(child);
	}

	/** In the month view, show the day's month with "next" and return the day's cell. */
	static View cellOf(AppointmentsActivity screen, Date day) {
		TextView month = screen.findViewById(R.id.calendar_monthText);
		// Clicks "next" at most twice, so the date must fall in the shown month or one of the next
		// two; otherwise the assert below fails.
		for (int i = 0; i < 2 && !month.getText().toString().equals(format("MMMM yyyy", day)); i++) {
			click(screen.findViewById(R.id.calendar_nextMonthButton));
		}
		assertEquals(format("MMMM yyyy", day), month.getText().toString());
		return cell(screen, day, 0);
	}

	/** @return the cell of the day of the date's month (the date's own day for 0). */
	static View cell(AppointmentsActivity screen, Date date, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// `MonthDisplayHelper` lays out a Sunday-first grid. For a month starting on a Wednesday
		// (offset 3), day 10 lands at position 12, which is row 1, column 5, so the tag is "1-5".
		MonthDisplayHelper helper = new MonthDisplayHelper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
		// A `day` of 0 means the date's own day of the month.
		day = day == 0 ? calendar.get(Calendar.DAY_OF_MONTH) : day;
		return screen.findViewById(R.id.layoutCalendarView).findViewWithTag(helper.getRowOf(day) + "-" + helper.getColumnOf(day));
	}

	/** Wait for the scheduler's times, shown once its spinner hides. */
	static GridView times(Activity scheduler) {
		// The scheduler hides its spinner once the day's times are in.
		await(() -> scheduler.findViewById(R.id.spinner).getVisibility() == View.GONE);
		return scheduler.findViewById(R.id.time_grid);
	}

	/** Choose the day on the scheduler's date picker and wait for its times. */
	static GridView pickDay(Activity scheduler, Calendar day) {
		((DatePicker) scheduler.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		// The date change makes the scheduler load that day's times, which `times` waits for.
		return times(scheduler);
	}

	/** @return the first day after today that is (or is not) a Sunday, when the business is closed. */
	static Calendar nextDay(boolean sunday) {
		// Starts from today and always moves at least one day, so today is never returned.
		Calendar day = Calendar.getInstance();
		do {
			day.add(Calendar.DAY_OF_MONTH, 1);
		} while ((day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) != sunday);
		return day;
	}

	@Test
	public void seeMyAppointments() {
		// `yesterday` is exactly 86 400 000 ms (24 hours) before now. Appointments 1 and 3 are the
		// two coming ones the customer's list shows.
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L), first = start(1), second = start(3);
		JsonObject past = new JsonObject();
		past.addProperty("business_id", 1);
		past.addProperty("customer_id", 1);
		past.addProperty("service_id", 2);
		// `Appointment.forRails` writes the date in the text form `server` stores for
		// `start_time`.
		past.addProperty("start_time", Appointment.forRails(yesterday));
		server.add("appointments", past);
		AppointmentsActivity screen = open(JANE, JANE_PASSWORD, 2);
		// the coming ones by date, the past one left out
		assertEquals(format("MMMM d, yyyy", first) + "|Classic Haircut|(30 min) " + format("h:mm a", first).toLowerCase() + "|"
				+ format("MMMM d, yyyy", second) + "|Hot Towel Shave|(45 min) " + format("h:mm a", second).toLowerCase() + "|",
				shown(screen.findViewById(R.id.listAppointments)));

		click(row(screen, R.id.listAppointments, 0, R.id.layoutAppointment));
		// The detail shows the date with an upper-case AM/PM and two spaces after the duration,
		// unlike the list's lower-case time.
		assertEquals("Classic Haircut|(30 min)  " + format("MMMM d, yyyy h:mm a", first)
				+ "|The Lighthouse|1 Harbor Point Rd, Galveston, TX, 77550|(409) 555-0142|", shown(screen.findViewById(R.id.layoutDetail)));

		click(screen.findViewById(R.id.btnBack));
		// Back returns to the list, which reloads behind its spinner before the calendar is
		// opened.
		await(() -> screen.findViewById(R.id.spinner).getVisibility() == View.GONE);
		click(actionButton(screen, 0));
		TextView month = screen.findViewById(R.id.calendar_monthText);
		Calendar shownMonth = Calendar.getInstance();
		assertEquals(format("MMMM yyyy", shownMonth.getTime()), month.getText().toString());
		shownMonth.set(Calendar.DAY_OF_MONTH, 1);
		// The expected header for "next" is the first day of this month plus one month.
		shownMonth.add(Calendar.MONTH, 1);
		click(screen.findViewById(R.id.calendar_nextMonthButton));
		assertEquals(format("MMMM yyyy", shownMonth.getTime()), month.getText().toString());
		// Returns to the current month, so `cellOf` starts counting from today's month.
		click(screen.findViewById(R.id.calendar_prevMonthButton));

		// the month of the first appointment marks its days, and its day lists it
		View cell = cellOf(screen, first);
		Calendar days = Calendar.getInstance();
		days.setTime(first);
		int marks = 0;
		// Counts the days marked as having an appointment in the first appointment's month.
		for (int day = 1; day <= days.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
			marks += cell(screen, first, day).findViewById(R.id.calendar_dayHasAppointment).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		// Expects two marked days if both appointments fall in that month, and one otherwise.
		assertEquals(format("yyyyMM", first).equals(format("yyyyMM", second)) ? 2 : 1, marks);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.calendar_dayHasAppointment).getVisibility());
		click(cell);
		// Clicking a marked cell shows that day's date as the header and lists its appointment
		// below.
		assertEquals(format("MMMM d, yyyy", first), ((TextView) screen.findViewById(R.id.calendar_itemsHeaderDate)).getText().toString());
		assertEquals("Classic Haircut|(30 min) " + format("h:mm a", first).toLowerCase() + "|", shown(screen.findViewById(R.id.calendar_itemsListView)));
	}

	@Test
	public void vendorSeesTheMonthsAppointmentsWithTheirCustomers() {
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		// Moves appointment 2 to today at noon, so it is the first row of the vendor's list.
		server.find("appointments", 2).addProperty("start_time", Appointment.forRails(noon.getTime()));
		// The vendor lists the current month's appointments: appointment 2 plus 1 and 3 when they
		// fall in this month. For example, 1 this month and 3 next month give two rows.
		AppointmentsActivity screen = open(OWNER, OWNER_PASSWORD, 1 + (format("yyyyMM", start(1)).equals(format("yyyyMM", noon.getTime())) ? 1 : 0)
				+ (format("yyyyMM", start(3)).equals(format("yyyyMM", noon.getTime())) ? 1 : 0));
		// A vendor's row adds " - " and the customer's name after the time.
		assertTrue(shown(screen.findViewById(R.id.listAppointments)).startsWith(format("MMMM d, yyyy", noon.getTime()) + "|Beard Trim|12:00 pm - Sam Rivera|"));

		click(row(screen, R.id.listAppointments, 0, R.id.layoutAppointment));
		// The vendor's detail shows the customer's address, phone and email instead of the
		// business's.
		assertEquals("Beard Trim|(15 min)  " + format("MMMM d, yyyy", noon.getTime()) + " 12:00 PM|Sam Rivera|7 Bayou Ln, Texas City, TX, 77590|(409) 555-0122|sam.rivera@example.com|",
				shown(screen.findViewById(R.id.layoutDetail)));
	}

	@Test
	public void vendorRefreshShowsDoneOnceTheMonthIsIn() {
		logIn(OWNER, OWNER_PASSWORD);
		AppointmentsActivity screen = show(AppointmentsActivity.class);
		await(() -> screen.findViewById(R.id.spinner).getVisibility() == View.GONE);
		// One-element arrays let the anonymous observer write flags that the test reads
		// afterwards.
		final boolean[] listed = new boolean[1], refreshing = new boolean[1];
		ListAdapter list = ((SwipeListView) screen.findViewById(R.id.listAppointments)).getAdapter();
		list.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				listed[0] = true;
				// Records whether the menu's refresh spinner was still showing at the moment the
				// month's data reached the list.
				refreshing[0] = screen.findViewById(R.id.spinnerMenu).getVisibility() == View.VISIBLE;
			}
		});
		click(screen.findViewById(R.id.btnMenu));
		click(screen.findViewById(R.id.btnRefresh));
		await(() -> listed[0]);
		// The refresh must still show as running when the data lands; the check mark only appears
		// afterwards.
		assertTrue("refresh shown done before the month's appointments came", refreshing[0]);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imgCheckMenu).getVisibility());
	}

	@Test
	public void bookAnAppointment() {
		AppointmentsActivity screen = open(JANE, JANE_PASSWORD, 2);
		// The first click opens the month calendar, where index 1 opens the scheduler.
		click(actionButton(screen, 0));
		click(actionButton(screen, 1));
		CreateAppointmentActivity scheduler = follow(screen, CreateAppointmentActivity.class);
		// Waits out the scheduler's first load, so the wait inside `pickDay` sees the picked day's
		// load.
		times(scheduler);

		TextView prompt = scheduler.findViewById(R.id.schedule_prompt);
		// The business is closed on Sundays, so that day has no times and a prompt explains this.
		assertEquals(0, pickDay(scheduler, nextDay(true)).getAdapter().getCount());
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertEquals("No time slot available on this day", prompt.getText().toString());

		GridView grid = pickDay(scheduler, nextDay(false));
		assertEquals(View.INVISIBLE, prompt.getVisibility());
		// Each time cell's tag is the start time in the form `server` stores, compared directly
		// below.
		String slot = (String) grid.getChildAt(0).getTag();
		click(grid.getChildAt(0));
		click(scheduler.findViewById(R.id.btnSubmit));
		await(scheduler::isFinishing);
		assertEquals("Your appointment has been scheduled", ShadowToast.getTextOfLatestToast());
		// `server` holds three appointments at the start, so the first one booked gets id 4.
		JsonObject booked = server.find("appointments", 4);
		assertEquals(slot, booked.get("start_time").getAsString());
		assertEquals(1, booked.get("customer_id").getAsInt());
		assertEquals(1, booked.get("service_id").getAsInt());

		// The scheduler's request is answered with a cancel code. The list is then refreshed by
		// switching back from the calendar and shows three rows.
		shadowOf(screen).receiveResult(scheduler.getIntent(), Activity.RESULT_CANCELED, null);
		click(actionButton(screen, 0));
		await(() -> ((ViewGroup) screen.findViewById(R.id.listAppointments)).getChildCount() == 3);
		// The list shows the booked time in lower case, for example "10:00 am".
		assertTrue(shown(screen.findViewById(R.id.listAppointments)).contains(format("h:mm a", DateUtils.parseTimeZoneFormat(slot)).toLowerCase()));
	}

	@Test
	public void vendorBooksForTheCustomerPickedAndATakenSlotIsRefused() {
		logIn(OWNER, OWNER_PASSWORD);
		CreateAppointmentActivity scheduler = show(CreateAppointmentActivity.class);
		click(scheduler.findViewById(R.id.customer_field));
		SelectAccountActivity picker = follow(scheduler, SelectAccountActivity.class);
		// The customer picker lists two accounts; typing "sam" in the search box narrows it to
		// one.
		await(() -> picker.getListView().getChildCount() == 2);
		((TextView) picker.findViewById(R.id.search_box)).setText("sam");
		await(() -> picker.getListView().getChildCount() == 1);
		picker.getListView().performItemClick(picker.getListView().getChildAt(0), 0, 0);
		assertTrue(picker.isFinishing());
		// The picker's result intent is handed to the scheduler by hand, which then shows the
		// chosen customer's name.
		shadowOf(scheduler).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Sam Rivera", ((TextView) scheduler.findViewById(R.id.customer_field)).getText().toString());

		GridView grid = pickDay(scheduler, nextDay(false));
		String slot = (String) grid.getChildAt(0).getTag();
		// someone takes the slot meanwhile
		JsonObject taken = new JsonObject();
		taken.addProperty("business_id", 1);
		taken.addProperty("customer_id", 1);
		taken.addProperty("service_id", 1);
		taken.addProperty("start_time", slot);
		// Stores an appointment at the first slot after the grid was loaded, so booking that slot
		// is refused.
		server.add("appointments", taken);
		click(grid.getChildAt(0));
		click(scheduler.findViewById(R.id.btnSubmit));
		await(() -> "The appointment could not be scheduled".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(scheduler.isFinishing());

		click(grid.getChildAt(1));
		click(scheduler.findViewById(R.id.btnSubmit));
		await(scheduler::isFinishing);
		// The refused slot took id 4, so the accepted booking is id 5, made for customer 2, the
		// one picked.
		JsonObject booked = server.find("appointments", 5);
		assertEquals(grid.getChildAt(1).getTag(), booked.get("start_time").getAsString());
		assertEquals(2, booked.get("customer_id").getAsInt());
	}

	@Test
	public void vendorWithoutACustomerIsAskedForOne() {
		logIn(OWNER, OWNER_PASSWORD);
		CreateAppointmentActivity scheduler = show(CreateAppointmentActivity.class);
		click(pickDay(scheduler, nextDay(false)).getChildAt(0));
		click(scheduler.findViewById(R.id.btnSubmit));
		// Without a customer the vendor is stopped before any request; `server` still has its
		// three appointments.
		assertEquals("Select a customer", ShadowToast.getTextOfLatestToast());
		assertFalse(scheduler.isFinishing());
		assertEquals(3, server.list("appointments").size());
	}

	@Test
	public void noServiceOfferedNoTimesAsked() {
		// `JsonObject.add` replaces the services with an empty array, so the picked day shows no
		// times.
		server.business().add("services", new JsonArray());
		logIn(JANE, JANE_PASSWORD);
		CreateAppointmentActivity scheduler = show(CreateAppointmentActivity.class);
		Calendar day = nextDay(false);
		((DatePicker) scheduler.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, times(scheduler).getAdapter().getCount());
	}

	@Test
	public void rescheduleAnAppointment() {
		AppointmentsActivity screen = open(JANE, JANE_PASSWORD, 2);
		Date second = start(3);
		click(actionButton(screen, 0));
		click(cellOf(screen, second));
		await(() -> ((ViewGroup) screen.findViewById(R.id.calendar_itemsListView)).getChildCount() == 1);
		// the calendar's row of the day, not the list's first row
		((SwipeListView) screen.findViewById(R.id.calendar_itemsListView)).openAnimate(0);
		click(row(screen, R.id.calendar_itemsListView, 0, R.id.btnEdit));
		EditAppointmentActivity scheduler = follow(screen, EditAppointmentActivity.class);
		DatePicker picker = scheduler.findViewById(R.id.date_picker);
		// `DatePicker` months count from 0, hence the + 1; the picker opens on the appointment's
		// own day.
		assertEquals(format("yyyy-M-d", second), picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth());
		GridView grid = times(scheduler);
		View current = null, other = null;
		for (int i = 0; i < grid.getChildCount(); i++) {
			View slot = grid.getChildAt(i);
			// a chosen slot shows the selected background
			boolean chosen = shadowOf(slot.getBackground()).getCreatedFromResId() == R.drawable.time_slot_button_selected;
			current = chosen ? slot : current;
			// `other` keeps the first slot that is not chosen.
			other = chosen || other != null ? other : slot;
		}
		assertEquals(server.find("appointments", 3).get("start_time").getAsString(), current.getTag());

		click(other);
		click(scheduler.findViewById(R.id.btnSubmit));
		await(scheduler::isFinishing);
		assertEquals("The appointment has been rescheduled", ShadowToast.getTextOfLatestToast());
		// Appointment 3 on `server` now starts at the slot clicked.
		assertEquals(other.getTag(), server.find("appointments", 3).get("start_time").getAsString());
		shadowOf(screen).receiveResult(scheduler.getIntent(), Activity.RESULT_OK, shadowOf(scheduler).getResultIntent());
		// After the OK result, the detail shows the new time, read back from `server`.
		assertTrue(shown(screen.findViewById(R.id.layoutDetail)).startsWith("Hot Towel Shave|(45 min)  " + format("MMMM d, yyyy h:mm a", start(3)) + "|"));
	}

	@Test
	public void cancelAnAppointment() {
		AppointmentsActivity screen = open(JANE, JANE_PASSWORD, 2);
		((SwipeListView) screen.findViewById(R.id.listAppointments)).openAnimate(0);
		click(row(screen, R.id.listAppointments, 0, R.id.btnDelete));
		// Confirms the cancel dialog; appointment 1 is removed on `server`, and the list reloads
		// with one row.
		answerDialog(true);
		await(() -> "The appointment has been canceled".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(server.find("appointments", 1));
		await(() -> ((ViewGroup) screen.findViewById(R.id.listAppointments)).getChildCount() == 1);
		assertTrue(shown(screen.findViewById(R.id.listAppointments)).contains("|Hot Towel Shave|"));
	}

	@Test
	public void cancelAsksFirstAndARefusalToasts() {
		AppointmentsActivity screen = open(JANE, JANE_PASSWORD, 2);
		click(row(screen, R.id.listAppointments, 0, R.id.layoutAppointment));
		click(screen.findViewById(R.id.layoutDetail).findViewById(R.id.btnDelete));
		// Refusing the dialog cancels nothing, so all three appointments remain.
		answerDialog(false);
		assertEquals(3, server.list("appointments").size());
		// cancelled elsewhere meanwhile: the stand-in no longer knows it
		server.list("appointments").remove(server.find("appointments", 1));
		click(screen.findViewById(R.id.layoutDetail).findViewById(R.id.btnDelete));
		answerDialog(true);
		await(() -> "The appointment could not be canceled".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutDetail).getVisibility());
	}

	@Test
	public void requestAnAppointment() {
		// Sets the application's alternate-scheduling flag; with it, the menu's appointment row
		// leads to the request screen.
		server.edit(state -> state.getAsJsonObject("application").addProperty("use_alternate_appointment_scheduling", true));
		AppointmentsActivity appointments = open(JANE, JANE_PASSWORD, 2);
		click(appointments.findViewById(R.id.btnMenu));
		click(appointments.findViewById(R.id.rowAppointment));
		AppointmentRequestWithConfirmationActivity screen = follow(appointments, AppointmentRequestWithConfirmationActivity.class);

		click(screen.findViewById(R.id.flexible_view));
		View flexible = screen.findViewById(R.id.flexible_request_service);
		((TextView) flexible.findViewById(R.id.service_description)).setText("Bring a towel");
		click(flexible.findViewById(R.id.btn_services));
		AlertDialog services = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(services).clickOnItem(0);
		// Items 0 and 3 are the first and fourth services, sent below as ids "1,4".
		shadowOf(services).clickOnItem(3);
		answerDialog(true);
		assertEquals("Classic Haircut, Style Consultation", ((TextView) flexible.findViewById(R.id.btn_services)).getText().toString());
		click(flexible.findViewById(R.id.btnSubmit));
		await(() -> server.list("appointment_requests").size() == 1);
		JsonObject request = server.find("appointment_requests", 1);
		// A flexible request stores its type, the typed description, the service ids joined by
		// commas, and customer 1.
		assertEquals("flexible|Bring a towel|1,4|1", request.get("type").getAsString() + "|" + request.get("service_details").getAsString() + "|"
				+ request.get("services").getAsString() + "|" + request.get("customer_id").getAsInt());
		await(() -> "Your request has been sent, we will contact you to confirm it".equals(ShadowToast.getTextOfLatestToast()));
		// After sending, the flexible form is hidden and no request type stays chosen.
		assertEquals(View.GONE, flexible.getVisibility());

		// the form is reset: no type chosen
		click(flexible.findViewById(R.id.btnSubmit));
		assertEquals("Please choose the type of appointment", ShadowToast.getTextOfLatestToast());
		click(screen.findViewById(R.id.specific_view));
		View specific = screen.findViewById(R.id.specific_request_service);
		click(specific.findViewById(R.id.btnSubmit));
		// A specific request needs a date before it can be sent.
		assertEquals("Please choose a date", ShadowToast.getTextOfLatestToast());

		click(screen.findViewById(R.id.date_button));
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		Calendar when = nextDay(false);
		((DatePicker) picker.findViewById(R.id.DatePicker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		((TimePicker) picker.findViewById(R.id.TimePicker)).setHour(15);
		((TimePicker) picker.findViewById(R.id.TimePicker)).setMinute(30);
		// Confirming the dialog sets the date to the next non-Sunday day at 15:30.
		answerDialog(true);
		assertEquals(format("MMMM dd, yyyy", when.getTime()), ((TextView) screen.findViewById(R.id.date_button)).getText().toString());
		click(specific.findViewById(R.id.btnSubmit));
		await(() -> server.list("appointment_requests").size() == 2);
		when.set(Calendar.HOUR_OF_DAY, 15);
		when.set(Calendar.MINUTE, 30);
		request = server.find("appointment_requests", 2);
		assertEquals("specific", request.get("type").getAsString());
		// Compares only the leading 16 characters of the formatted time, so the stored date need
		// agree only that far.
		assertTrue(request.get("date").getAsString().startsWith(Appointment.forRails(when.getTime()).substring(0, 16)));
	}

	@Test
	public void aRefusedRequestKeepsTheServicesForTheRetry() {
		logIn(JANE, JANE_PASSWORD);
		AppointmentRequestWithConfirmationActivity screen = show(AppointmentRequestWithConfirmationActivity.class);
		click(screen.findViewById(R.id.urgent_view));
		View urgent = screen.findViewById(R.id.urgent_request_service);
		click(urgent.findViewById(R.id.btn_services));
		// Item 2 is the third service, sent below as id 3.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		answerDialog(true);
		// the business takes the service off meanwhile, then offers it again
		JsonArray offered = server.business().getAsJsonArray("services");
		// Taking the service off the business makes the first send fail.
		JsonElement shave = offered.remove(2);
		click(urgent.findViewById(R.id.btnSubmit));
		await(() -> "The request could not be sent, please try again later".equals(ShadowToast.getTextOfLatestToast()));
		// Putting the service back lets the retry succeed with the selection the form kept.
		offered.add(shave);
		assertEquals("Hot Towel Shave", ((TextView) urgent.findViewById(R.id.btn_services)).getText().toString());
		click(urgent.findViewById(R.id.btnSubmit));
		await(() -> server.list("appointment_requests").size() == 1);
		// The retry sends the kept service as the id list "[3]".
		assertEquals("[3]", server.find("appointment_requests", 1).get("service_ids").toString());
	}
}
