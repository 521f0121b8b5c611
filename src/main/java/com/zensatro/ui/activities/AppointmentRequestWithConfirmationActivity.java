/*
 * Lets the user request an appointment by choosing one of three request kinds: flexible, urgent or
 * specific. Each kind has its own panel with a description field, a services button and a submit
 * button. Choosing a kind stores it in type, points descriptionField at that panel's field and
 * shows only that panel; only the specific kind shows the shared date button. Services are picked
 * in a multi-choice dialog that fills selectedServices, and the date-time dialog sets
 * appointmentDate. send checks the input and calls AppointmentsServices.requestAppointment, whose
 * result arrives in setResponse, which re-enables the controls and, on success, resets the form.
 */
package com.zensatro.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.AppointmentsServices;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Appointment;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Service;
import com.zensatro.ui.components.DateTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class AppointmentRequestWithConfirmationActivity extends
		AbstractMenuActivity implements WsCallBack,
		DateTimePickerDialog.OnDateTimeSetListener, OnDismissListener {

	/**
	 * Ids passed to showDialog; onCreateDialog switches on them to build either the date-time
	 * picker or the services list.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int SERVICE_DIALOG_ID = 1;
	/**
	 * Formats appointmentDate for the date button's text after a date is picked.
	 */
	static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"MMMM dd, yyy");
	/**
	 * Request kind sent to the server: null until a panel is chosen, then "flexible", "urgent" or
	 * "specific"; send refuses to submit while it is null.
	 */
	private String type;
	private View flexibleView;
	private View urgentView;
	private View specificView;
	private View flexibleRequestService;
	private View urgentRequestService;
	private View specificRequestService;
	/**
	 * Points at the description field of the panel chosen last; only onFlexible, onUrgent and
	 * onSpecific set it.
	 */
	private EditText descriptionField;
	private Button dateButton;
	/**
	 * Set once a date is picked; send needs it for a specific request, and a successful response
	 * clears it.
	 */
	private boolean dateSetted=false;
	private List<Service> services;
	/**
	 * Services ticked in the services dialog, in the order they were ticked; sent with the request
	 * and used to title the services button.
	 */
	private ArrayList<Service> selectedServices = new ArrayList<Service>();
	/**
	 * Starts as the current time, so flexible and urgent requests send that time as their date.
	 */
	private Calendar appointmentDate = Calendar.getInstance();
	private Button flexibleServicesButton;
	private Button urgentServicesButton;
	private Button specificServicesButton;
	/**
	 * Kept so setResponse can clear its checked items; null until the dialog is first built.
	 */
	private AlertDialog servicesDialog;

	private View flexibleSubmitButton;

	private View urgentSubmitButton;

	private View specificSubmitButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_request_with_confirmation);
		initMenu();
		showHeaderImage();
		setTabTitle((TextView) this.findViewById(R.id.txtTitle), "appointments");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		flexibleView = findViewById(R.id.flexible_view);
		urgentView = findViewById(R.id.urgent_view);
		specificView = findViewById(R.id.specific_view);
		flexibleRequestService = findViewById(R.id.flexible_request_service);
		urgentRequestService = findViewById(R.id.urgent_request_service);
		specificRequestService = findViewById(R.id.specific_request_service);
		// Each panel holds the same child ids, so each lookup is scoped to its own panel to get
		// three separate buttons.
		flexibleSubmitButton=flexibleRequestService.findViewById(R.id.btnSubmit);
		urgentSubmitButton=urgentRequestService.findViewById(R.id.btnSubmit);
		specificSubmitButton=specificRequestService.findViewById(R.id.btnSubmit);
		flexibleServicesButton=(Button) flexibleRequestService.findViewById(R.id.btn_services);
		urgentServicesButton=(Button) urgentRequestService.findViewById(R.id.btn_services);
		specificServicesButton=(Button) specificRequestService.findViewById(R.id.btn_services);
		// Copies the client's service array into a list, so a dialog position maps to a service by
		// index.
		services = new LinkedList<Service>(Arrays.asList(ZensaTroClient.getInstance().getServices()));
		// When there are no services to choose, the services button is hidden in all three panels.
		if(services==null||services.size()==0) {
			flexibleRequestService.findViewById(R.id.btn_services).setVisibility(View.GONE);
			urgentRequestService.findViewById(R.id.btn_services).setVisibility(View.GONE);
			specificRequestService.findViewById(R.id.btn_services).setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// Opens at the current appointmentDate; the dismiss listener clears the date button's
			// highlight.
			DateTimePickerDialog dateTimePickerDialog=new DateTimePickerDialog(this, this,appointmentDate.getTime(), true);
			dateTimePickerDialog.setOnDismissListener(this);
			dialog=dateTimePickerDialog;
			break;
		case SERVICE_DIALOG_ID:
			AlertDialog.Builder servicesDialogBuilder = new AlertDialog.Builder(
					this);
			servicesDialogBuilder.setTitle(R.string.invoices_select_services);
			// Items follow the order of services, so the which index in the click listener matches
			// services.get(which).
			CharSequence items[] = Service.asItems(services);
			// onCreateDialog runs only the first time this id is shown; later showDialog calls
			// reuse the same dialog and its checked items.
			selectedServices.clear();
			// A null checked array makes every item start unchecked.
			servicesDialogBuilder.setMultiChoiceItems(items, null,
					new OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							Service selected = services.get(which);
							if (isChecked) {
								selectedServices.add(selected);
							} else {
								selectedServices.remove(selected);
							}
						}
					});

			// Done only refreshes the button title, because each tick has already updated
			// selectedServices.
			servicesDialogBuilder.setPositiveButton(R.string.common_done,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							AppointmentRequestWithConfirmationActivity.this
									.updateSelectServiceBtnTitle();
						}
					});

			servicesDialog = servicesDialogBuilder.create();
			dialog = servicesDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the highlight set when the date button was clicked, whether the dialog closed by
		// picking a date or by cancelling.
		dateButton.setSelected(false);
	}

	/**
	 * Click handler for the flexible tile: highlights it, shows only its panel and hides the date
	 * button, because flexible requests take no date.
	 */
	public void onFlexible(View view) {
		type = "flexible";
		descriptionField = (EditText) flexibleRequestService
				.findViewById(R.id.service_description);
		flexibleView.setBackgroundResource(R.drawable.rect_light_blue);
		flexibleRequestService.setVisibility(View.VISIBLE);
		urgentView.setBackgroundResource(R.drawable.rect_gray);
		urgentRequestService.setVisibility(View.GONE);
		specificView.setBackgroundResource(R.drawable.rect_gray);
		specificRequestService.setVisibility(View.GONE);
		dateButton.setVisibility(View.GONE);
		// Must come after the visibility changes, because the method finds the button to retitle
		// from whichever panel is visible.
		this.updateSelectServiceBtnTitle();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Works like onFlexible but shows the date button, because a specific request needs a date.
	 */
	public void onSpecific(View view) {
		type = "specific";
		descriptionField = (EditText) specificRequestService
				.findViewById(R.id.service_description);
		flexibleView.setBackgroundResource(R.drawable.rect_gray);
		flexibleRequestService.setVisibility(View.GONE);
		urgentView.setBackgroundResource(R.drawable.rect_gray);
		urgentRequestService.setVisibility(View.GONE);
		specificView.setBackgroundResource(R.drawable.rect_light_blue);
		specificRequestService.setVisibility(View.VISIBLE);
		dateButton.setVisibility(View.VISIBLE);
		this.updateSelectServiceBtnTitle();
	}

	@Override
	protected void onStart() {
		super.onStart();
		 // dateButton is looked up here, not in onCreate, so the tile handlers and onDismiss
		 // expect onStart to have run.
		 dateButton = (Button) findViewById(R.id.date_button);
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppointmentRequestWithConfirmationActivity.this.
				showDialog(DATE_DIALOG_ID);
				// The highlight stays on while the dialog is open; onDismiss turns it off.
				dateButton.setSelected(true);
			}

		});
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Works like onFlexible for the urgent kind, which also takes no date.
	 */
	public void onUrgent(View view) {
		type = "urgent";
		descriptionField = (EditText) urgentRequestService
				.findViewById(R.id.service_description);
		flexibleView.setBackgroundResource(R.drawable.rect_gray);
		flexibleRequestService.setVisibility(View.GONE);
		urgentView.setBackgroundResource(R.drawable.rect_light_blue);
		urgentRequestService.setVisibility(View.VISIBLE);
		specificView.setBackgroundResource(R.drawable.rect_gray);
		specificRequestService.setVisibility(View.GONE);
		dateButton.setVisibility(View.GONE);
		this.updateSelectServiceBtnTitle();
	}

	public void pickServices(View view) {
		showDialog(SERVICE_DIALOG_ID);
	}

	public void send(View view) {
		// Checks in order: a kind must be chosen, then a specific request must have a date; only
		// after both does it submit.
		if (type == null) {
			Toast.makeText(this,
					R.string.appointments_request_type_required_status,
					Toast.LENGTH_LONG).show();
		} else if (type == "specific" && !dateSetted) {
			Toast.makeText(this,
					R.string.appointments_request_date_required_status,
					Toast.LENGTH_LONG).show();
		} else {
			// The controls stay disabled until setResponse turns them back on, so a second submit
			// cannot start while the first is pending.
			disableEnableControls(false);
			showSpinner(this);
			// appointmentDate is sent for every kind; for non-specific kinds it holds the time it
			// was created or last reset.
			String dateString = Appointment.forRails(appointmentDate.getTime());
			int customerId = ZensaTroClient.getInstance().getUser_id();
			String description = descriptionField.getText().toString();
			AppointmentsServices.requestAppointment(this, customerId, type,
					dateString, selectedServices, description, this);
		}
	}


	/**
	 * Turns the three services buttons, the three submit buttons and the date button on or off
	 * together.
	 */
	private void disableEnableControls(boolean enabled) {
		flexibleRequestService.findViewById(R.id.btn_services).setEnabled(enabled);
		urgentRequestService.findViewById(R.id.btn_services).setEnabled(enabled);
		specificRequestService.findViewById(R.id.btn_services).setEnabled(enabled);
		flexibleSubmitButton.setEnabled(enabled);
		urgentSubmitButton.setEnabled(enabled);
		specificSubmitButton.setEnabled(enabled);
		dateButton.setEnabled(enabled);
	}

	@Override
	public void setResponse(ResponseModel response) {
		hideSpinner(this);
		// a refused request keeps the chosen services for the retry
		if (response.isValid()) {
			selectedServices.clear();
			// the services dialog only exists once the user has opened it
			if (servicesDialog != null) {
				servicesDialog.getListView().clearChoices();
			}
		}
		disableEnableControls(true);
		Log.d(this.getClass().getName(), response.toString());
		// On success the form returns to its starting state: no panel shown, no date, empty
		// description, default date label, no services, and a null type, so send again asks for a
		// kind.
		if (response.isValid()) {
			Toast.makeText(
					this,
					R.string.appointments_request_scheduled_appointment_long_status,
					Toast.LENGTH_SHORT).show();
			urgentView.setBackgroundResource(R.drawable.rect_gray);
			urgentRequestService.setVisibility(View.GONE);
			flexibleView.setBackgroundResource(R.drawable.rect_gray);
			flexibleRequestService.setVisibility(View.GONE);
			specificView.setBackgroundResource(R.drawable.rect_gray);
			specificRequestService.setVisibility(View.GONE);
			dateButton.setVisibility(View.GONE);
			dateSetted=false;
			// A new Calendar resets the date to the current time.
			appointmentDate=Calendar.getInstance();
			descriptionField.setText("");
			dateButton.setText(R.string.appointments_request_select_date);
			selectedServices.clear();
			type=null;
		} else {
			Toast.makeText(this,
					R.string.appointments_request_fail_try_again_later,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void doAfterRefresh(Object params) {
		if (!ZensaTroClient.getInstance().useAlternativeScheduling()) {
			showActivity(AppointmentsActivity.class, false);
		}
	}

	@Override
	public void onDateTimeSet(DatePicker datePickerView,
			TimePicker dateTimePickerView, int year, int monthOfYear,
			int dayOfMonth, int hourOfDay, int minute) {
		dateButton.setSelected(false);
		dateSetted=true;
		// Month is zero-based for both DatePicker and Calendar, so it passes through unchanged;
		// seconds and milliseconds keep their earlier values.
		appointmentDate.set(year,monthOfYear,dayOfMonth,hourOfDay,minute);
		dateButton.setText(dateFormatter.format(appointmentDate.getTime()));
		// Applies the specific panel again so that picking a date also selects the specific kind;
		// onSpecific does not use its view argument.
		this.onSpecific(null);	
	}

	@Override
	public Object[] getRefreshParams() {
		return null;
	}
	
	/**
	 * Retitles the services button of the visible panel; if no panel is visible, nothing changes.
	 */
	private void updateSelectServiceBtnTitle() {
		Button btn = null;
		if (flexibleRequestService.getVisibility() == View.VISIBLE) {
			btn = flexibleServicesButton;
		} else if (urgentRequestService.getVisibility() == View.VISIBLE) {
			btn = urgentServicesButton;
		} else if (specificRequestService.getVisibility() == View.VISIBLE) {
			btn = specificServicesButton;
		}

		if (btn != null) {
			// One or two services show their names, for example A and B become "A, B"; three or
			// more show the count through a format string.
			if (selectedServices.size() > 0) {
				if (selectedServices.size() < 3) {
					StringBuilder title = new StringBuilder();
					for (Service s : selectedServices) {
						title.append(s.getName());
						title.append(", ");
					}
					// Drops the trailing ", " left after the last name.
					title.delete(title.length() - 2, title.length());
					btn.setText(title);
				} else {
					btn.setText(String.format(getString(R.string.appointments_request_selected_service_format),""+selectedServices.size()));
				}
			} else {
				btn.setText(R.string.invoices_select_services);
			}
		}
	}
	
}
