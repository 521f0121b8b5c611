/*
 * Builds an invoice from a form and submits it through InvoicingService, closing the screen once
 * the response is valid. A view flipper switches between the form page and a checklist of services
 * loaded from the ZensaTroClient singleton. Pressing back on the checklist writes the checked
 * services into a text field, and save appends that text to the description. The customer is
 * either an Account returned from SelectAccountActivity through onActivityResult, or an email
 * typed into the customer field. The nested adapter keeps a boolean array, parallel to the service
 * array, that records which rows are checked.
 */
package com.zensatro.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.InvoicingService;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Appointment;
import com.zensatro.model.Invoice;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Service;
import com.zensatro.model.User;
import com.zensatro.ui.components.AnimatedViewFlipper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateInvoiceActivity extends AbstractActivity {

	public static final String TAG = "ZensaTro.CreateInvoiceActivity";

	/**
	 * save reads this text, prefixes the currency symbol if it is missing, and hands it to
	 * Invoice.setAmount for parsing.
	 */
	TextView amountField;

	/**
	 * selected customer. may not necessarily be assigned. if not assigned use the customerField contents.
	 */
	Account customer;

	/**
	 * customer name field. if no customer was picked, it holds the destination email.
	 */
	TextView customerField;

	TextView descriptionField;

	DatePicker datePicker;

	/**
	 * container of the date of the service
	 */
	Calendar dateOfService = Calendar.getInstance();

	Button saveButton;

	EditText tipField;

	TextView totalField;

	/* Services Variables */
	private ListView serviceListView = null;

	/**
	 * Its checked state is read by onBackPressed to build the summary of selected services.
	 */
	private ServiceListAdapter serviceListAdapter = null;

	private AnimatedViewFlipper viewFlipper = null;

	/**
	 * Written only when onBackPressed leaves the checklist page; save appends its text to the
	 * description.
	 */
	private EditText serviceListTextView = null;

	/**
	 * requestCode and resultCode are not checked, so any returned intent carrying an "account"
	 * bundle replaces the current customer.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// no result data when the account picker was left without a selection
		if (data == null) return;
		Bundle bundle = data.getBundleExtra("account");
		if (bundle != null) {
			customer = Account.fromBundle(bundle);
			Log.d(TAG, "selected customer : " + customer);
			// From here on, save uses the Account rather than the field text, so the name shown is
			// not treated as an email.
			customerField.setText(customer.getName());
		}
	}

	/**
	 * The save button stays hidden while the checklist is shown, and onBackPressed makes it
	 * visible again.
	 */
	public void onClickSelectServices(View v) {
		viewFlipper.showNext();
		saveButton.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// set up the activity.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_invoice);
		showHeaderImage();
		showBackButton();

		LayoutInflater layInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and handed to AbstractActivity.addActionButton.
		saveButton = (Button)layInflater.inflate(R.layout.save_button, null);
		this.addActionButton(saveButton);

		viewFlipper = (AnimatedViewFlipper)findViewById(R.id.view_flipper);
		viewFlipper.setDisplayedChild(0);

		customerField = (TextView)findViewById(R.id.customer_field);

		amountField = (TextView)findViewById(R.id.amount_field);
		descriptionField = (TextView)findViewById(R.id.description_field);

		// Load services from controller and put them in the view
		serviceListView = (ListView)findViewById(R.id.newInvoice_serviceList);
		View header = layInflater.inflate(R.layout.invoice_service_list_header, null);
		// The header is added before setAdapter, which older Android versions require for list
		// header views.
		serviceListView.addHeaderView(header);
		// Services are fetched once per activity creation, so checked state starts empty each
		// time.
		Service[] serviceList = ZensaTroClient.getInstance().getServices();
		serviceListAdapter = new ServiceListAdapter(this, serviceList);
		serviceListView.setAdapter(serviceListAdapter);

		serviceListTextView = (EditText)findViewById(R.id.selectedServiceListTextView); // holds the selected
																						// service list

		Calendar cal = Calendar.getInstance(); // get the current date for the date picker
		datePicker = (DatePicker)findViewById(R.id.date_picker);
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based like Calendar.MONTH, so it passes straight
						// through; the time of day is left as it was at creation.
						dateOfService.set(year, monthOfYear, dayOfMonth);
					}
				});
		dateOfService.setTime(new Date());

	}

	@Override
	public void onBackPressed() {
		// On the checklist page, back returns to the form instead of closing; checked services A
		// and B produce the text "A: <price>, B: <price>".
		if (viewFlipper.getCurrentView().getId() == R.id.newInvoice_serviceListContainer) {
			viewFlipper.showPrevious();
			saveButton.setVisibility(View.VISIBLE);
			// Set text with the list of all the selected services
			StringBuilder retval = new StringBuilder("");
			for (Service s : serviceListAdapter.getCheckedServices()) {
				// The separator is added only between entries, so one service gives no comma and
				// no checked services gives an empty string, which save then skips.
				if (retval.length() != 0) {
					retval.append(", ");
				}
				retval.append(s.getName() + ": " + s.getPriceAsCurrency());
			}
			serviceListTextView.setText(retval.toString());
		}
		else {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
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
	 * The request code 0 is not distinguished in onActivityResult.
	 */
	public void pickCustomer(View v) {
		Log.d(TAG, "pick a customer");
		Intent i = new Intent(CreateInvoiceActivity.this, SelectAccountActivity.class);
		i.putExtra(SelectAccountActivity.SHOW_ALL_KEY, false);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, 0);
	}

	public void save(View v) {

		Log.d(TAG, "create an invoice");
		Invoice invoice = new Invoice();
		String customerEmail = null;
		// Without a picked Account, the field text is used as the email; only its length is
		// checked, so "a@b" (3 characters) is rejected with a toast and nothing is sent.
		if (customer == null) {
			customerEmail = customerField.getText().toString();
			if (customerEmail.length() < 4) {
				Toast.makeText(CreateInvoiceActivity.this,
						R.string.invoices_no_customer_selected_message, Toast.LENGTH_LONG).show();
				return;
			}
			invoice.setCustomerEmail(customerEmail);
		}
		else {
			invoice.setCustomer(customer);
			// The Account must carry a User here; the invoice takes that user's id and email.
			User u = customer.getUser();
			invoice.setCustomerId(u.getId());
			invoice.setCustomerEmail(u.getEmail());
		}

		String amount = amountField.getText().toString();

		// try to parse the amount
		try {
			// With currency symbol S, input "25" becomes S followed by "25" before parsing; a
			// ParseException from setAmount shows a toast and aborts the save.
			if (!amount.contains(getString(R.string.common_money_symbol))) amount = getString(R.string.common_money_symbol) + amount;
			invoice.setAmount(amount);
		}
		catch (ParseException e) {
			Log.d(TAG, "parseException for " + amount);
			Toast.makeText(CreateInvoiceActivity.this, R.string.invoices_check_amount,
					Toast.LENGTH_LONG).show();
			return;
		}

		String description = descriptionField.getText().toString();
		// Also get the list of selected services and append it to the description of this invoice.
		String temp = serviceListTextView.getText().toString();
		// The service list text is filled with the list of used services in this format:
		// Service1: $price1, Service2: $price2, Service3: $price3...
		if (temp != null && temp.length() > 0) {
			// Two spaces join the typed text and the summary, so "Trim" with "A: x" becomes "Trim
			// A: x".
			description += "  " + temp;
		}
		invoice.setDescription(description);

		String dateString = Appointment.forRails(dateOfService.getTime());
		invoice.setDateOfService(dateString);

		// The spinner is optional in the layout; it stays visible until the callback hides it,
		// whichever way the request ends.
		View spinner = this.findViewById(R.id.spinner);
		if (spinner != null) spinner.setVisibility(View.VISIBLE);

		
		final CreateInvoiceActivity activity = this;
		// On failure only a toast is shown and the form stays open, so the user can correct it and
		// save again.
		InvoicingService.requestCreateInvoice(new WsCallBack() {

			@Override
			public void setResponse(ResponseModel response) {

				if (spinner != null) spinner.setVisibility(View.GONE);
				if (response.isValid()) {
					Invoice invoice = (Invoice)response.getResult();
					Log.d(TAG, "success : " + invoice);
					Toast.makeText(activity, R.string.invoices_creation_success_status,
							Toast.LENGTH_SHORT).show();
					activity.finish();
				}
				else {
					Log.e(TAG, "invoice failed : " + response.getError());
					Toast.makeText(activity,
							R.string.invoices_creation_failure_message, Toast.LENGTH_LONG).show();
				}
			}
		}, invoice, this);
	}
	
	/**
	 * Row indices in checkedList match those in serviceList, so each check belongs to a service
	 * rather than to a row view.
	 */
	private static final class ServiceListAdapter extends BaseAdapter {
		private Service[] serviceList = null;

		private boolean[] checkedList = null;

		private LayoutInflater inflater = null;

		public ServiceListAdapter(Context context, Service[] serviceList) {
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			setServiceList(serviceList);
		}

		public boolean[] getCheckedList() {
			return this.checkedList;
		}

		/**
		 * Walks the array in index order, so services come back in list order regardless of the
		 * order they were checked.
		 */
		public List<Service> getCheckedServices() {
			List<Service> retval = new ArrayList<Service>();
			for (int i = 0; i < checkedList.length; i++) {
				if (checkedList[i]) {
					retval.add(serviceList[i]);
				}
			}
			return retval;
		}

		@Override
		public int getCount() {
			// A null service array gives an empty list rather than an exception.
			return (this.serviceList == null ? 0 : this.serviceList.length);
		}

		@Override
		public Object getItem(int position) {
			return this.serviceList[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Sums the raw price field of each checked service.
		 */
		public double getServiceTotal() {
			double retval = 0.0d;
			for (int i = 0; i < serviceList.length; i++)
				if (checkedList[i]) retval += serviceList[i].price;
			return retval;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Service service = serviceList[position];
			ServiceViewHolder vh;
			// The listener is attached once, when a row view is first made; it finds the row's
			// current position through the holder on the parent's tag because recycled rows get a
			// new vh.position.
			if (convertView == null) { // No view provided, we make a new one
				convertView = inflater.inflate(R.layout.invoice_service_list_item, null);
				vh = new ServiceViewHolder();
				vh.checkbox = (CheckBox)convertView.findViewById(R.id.invoiceServiceListItem_checkbox);
				vh.checkbox.setTag(Integer.valueOf(position));
				vh.text = (TextView)convertView.findViewById(R.id.invoiceServiceListItem_text);
				vh.position = position;

				vh.price = (TextView)convertView.findViewById(R.id.invoiceServiceListItem_price);
				vh.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// Updates the checked state and the look of the row
					public void onCheckedChanged(CompoundButton guiChecklist, boolean setNewCheck) {
						View parent = (View)guiChecklist.getParent();
						ServiceViewHolder viewHldr = (ServiceViewHolder)parent.getTag();
						int checkPosition = (Integer)guiChecklist.getTag();
						// Writing by the holder's position keeps the check with the service even
						// after the row view is reused for another position.
						checkedList[viewHldr.position] = setNewCheck;

						if (setNewCheck == true) {
							if (viewHldr.price.isEnabled() == false) {
								viewHldr.price.setEnabled(setNewCheck);
							}
							if (viewHldr.price.isFocusable() == false) {
								viewHldr.price.setFocusable(setNewCheck);
							}
							if (viewHldr.price.isFocusableInTouchMode() == false) {
								viewHldr.price.setFocusableInTouchMode(setNewCheck);
							}
							viewHldr.text.setTextColor(Color.BLACK);
							viewHldr.price.setTextColor(Color.BLACK);
						}
						else {
							viewHldr.price.setEnabled(false);
							viewHldr.price.setFocusable(false);
							viewHldr.price.setFocusableInTouchMode(false);
							viewHldr.text.setTextColor(Color.GRAY);
							viewHldr.price.setTextColor(Color.GRAY);
						}
					}
				});
				convertView.setTag(vh);
			}
			else {
				vh = (ServiceViewHolder)convertView.getTag();
				// Must be updated before setChecked below, since setChecked can fire the listener,
				// which writes to checkedList[vh.position].
				vh.position = position;
			}
			vh.text.setText(service.getName());
			// On a recycled row this may fire the listener; because position was already updated,
			// it writes back the same value it read.
			vh.checkbox.setChecked(checkedList[position]); // sets value of checkbox
			vh.price.setText(service.getPriceAsCurrency());
			// Colours are set here as well because the listener runs only when the checked state
			// actually changes.
			if (checkedList[position] == true) {
				vh.text.setTextColor(Color.BLACK);
				vh.price.setTextColor(Color.BLACK);
			}
			else {
				vh.text.setTextColor(Color.GRAY);
				vh.price.setTextColor(Color.GRAY);
			}
			return convertView;
		}

		/**
		 * Replacing the list also clears every check, with a null list giving an empty array.
		 */
		public void setServiceList(Service[] serviceList) {
			this.serviceList = serviceList;
			if (this.serviceList == null) this.checkedList = new boolean[0];
			else {
				this.checkedList = new boolean[this.serviceList.length];
				for (int i = 0; i < this.checkedList.length; i++)
					this.checkedList[i] = false;
			}
		}

	}

	private static final class ServiceViewHolder {
		CheckBox checkbox = null;
		TextView text = null;
		TextView price = null;
		/**
		 * Stays -1 until getView assigns the row's position.
		 */
		int position = -1;
	}

}
