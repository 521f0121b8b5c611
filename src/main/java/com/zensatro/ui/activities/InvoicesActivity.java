/*
 * Shows the client's invoices in a list that the search field filters as the user types. onCreate
 * builds the views, links the search field to the adapter's filter and adds an add button only for
 * an authenticated vendor. Each onResume shows a spinner and requests invoices: business invoices
 * for a vendor, with this activity as the callback, or customer invoices through an anonymous
 * callback. Both callbacks, and doAfterRefresh, hand the array to showList, which either fills the
 * adapter and footer or shows the no-invoices message. Tapping a row opens the payment screen for
 * that invoice.
 */
package com.zensatro.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.InvoicingService;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Invoice;
import com.zensatro.model.ResponseModel;
import com.zensatro.ui.components.InvoicesListAdapter;
import com.zensatro.util.StringsUtils;

public class InvoicesActivity extends AbstractMenuActivity implements
		AdapterView.OnItemClickListener, WsCallBack {

	private InvoicesListAdapter invoiceListAdapter;
	private ListView listView;
	private EditText searchField;
	private Invoice invoice;
	private ImageButton addButton;

	public void add(View view) {
		Intent intent = new Intent(this, CreateInvoiceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Filters on every change, so no separate submit is needed; it uses invoiceListAdapter, which
	 * onCreate assigns before the user can type.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			invoiceListAdapter.getFilter().filter(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoices);

		initMenu();
		showHeaderImage();
		setTabTitle((TextView) findViewById(R.id.txtTitle), "invoices");

		setTabTitle((TextView) findViewById(R.id.txtTitleBottomBar), "invoices");

		// The button is inflated with no parent and is only attached through addActionButton, so
		// non-vendors never see it.
		addButton = (ImageButton) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.add_button, null);
		searchField = (EditText) findViewById(R.id.search_field);
		searchField.addTextChangedListener(textWatcher);

		searchField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// The event is null for soft-keyboard actions that carry no key event, so
						// those return false and keep their default handling.
						if (event != null
						// has the enter key been pressed?
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							// Enter only hides the keyboard, since the watcher has already
							// filtered the list.
							InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							in.hideSoftInputFromWindow(searchField
									.getApplicationWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							handled = true;

						}
						return handled;
					}
				});
		invoiceListAdapter = new InvoicesListAdapter(this);
		listView = (ListView) findViewById(R.id.listInvoices);
		listView.setAdapter(invoiceListAdapter);
		listView.setOnItemClickListener(this);

		if (ZensaTroClient.getInstance().isAuthenticated()
				&& ZensaTroClient.getInstance().isVendor()) {
			addActionButton(addButton);
		}

		setFooterAndSearchBarColor();

	}

	/**
	 * Each bar colour is applied only when the theme exists and its colour string is non-empty;
	 * otherwise the layout's own colour stays. It runs again after a refresh, so a theme that
	 * arrives later is picked up.
	 */
	private void setFooterAndSearchBarColor() {
		if (ZensaTroClient.getInstance().getApplicationDescription()
				.getTheme() != null
				&& !StringsUtils.isEmpty(ZensaTroClient.getInstance()
						.getApplicationDescription().getTheme().darker_primary_color)) {
			mLayout.findViewById(R.id.layout_footer_bar).setBackgroundColor(
					ZensaTroClient.getInstance().getApplicationDescription()
							.getTheme().getFormattedDarkerColor());
		}

		if (ZensaTroClient.getInstance().getApplicationDescription()
				.getTheme() != null
				&& !StringsUtils.isEmpty(ZensaTroClient.getInstance()
						.getApplicationDescription().getTheme().ligher_primary_color)) {
			mLayout.findViewById(R.id.layoutSearch).setBackgroundColor(
					ZensaTroClient.getInstance().getApplicationDescription()
							.getTheme().getFormattedLigherColor());
		}

	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		invoice = invoiceListAdapter.getInvoice(position);
		Intent intent = new Intent(this, PayInvoiceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("invoice", invoice);
		this.startActivity(intent);
		// Clearing the text fires the watcher, which removes the filter for when the user returns.
		searchField.setText("");
	}
	
	/**
	 * A null or empty array changes the views only while online; offline, whatever was shown
	 * before stays on screen. With data, the footer reads the invoices_total text, a colon, the
	 * unpaid count, the unpaid text, the "of" text and the total. For 3 unpaid of 10 invoices,
	 * that is "…: 3 … … 10".
	 */
	private void showList(Invoice[] invoices){
		if (invoices == null || invoices.length == 0) {
			if (Application.getInstance().isOnline()) {
				findViewById(R.id.txtNoInvoices).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_footer_bar).setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			}
		} else {
			listView.setVisibility(View.VISIBLE);
			findViewById(R.id.txtNoInvoices).setVisibility(View.GONE);
			invoiceListAdapter.setInvoices(invoices);
			findViewById(R.id.layout_footer_bar).setVisibility(View.VISIBLE);

			TextView textView = (TextView) findViewById(R.id.txtStatusBottomBar);

			if (textView != null) {
				StringBuffer sb = new StringBuffer(
						getString(R.string.invoices_total) + ":");
				// Both counts are read from the adapter after setInvoices, so they describe the
				// array just loaded.
				int total = invoiceListAdapter.getCount();
				int unpaid = invoiceListAdapter.getUnpaid();
				sb.append(" ");
				sb.append(unpaid + " ");
				sb.append(getString(R.string.invoices_footer_info_unpaid));
				sb.append(" ");
				sb.append(getString(R.string.invoices_footer_info_unpaid_of));
				sb.append(" ");
				sb.append("" + total);
				textView.setText(sb.toString());
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();

		// The spinner is shown on every resume, so returning from the payment or create screens
		// reloads the list.
		if (ZensaTroClient.getInstance().isVendor()) {
			showSpinner(this);
			InvoicingService.requestBusinessInvoices(this,this);
		} else {
			showSpinner(this);
			InvoicingService.requestCustomerInvoices(
					new WsCallBack() {

						public void setResponse(ResponseModel response) {
							AbstractActivity.hideSpinner(InvoicesActivity.this);
							if (response.isValid()) {
								Invoice[] invoices = (Invoice[]) response.getResult();
								showList(invoices);
							}
						}
					}, this);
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
	 * An invalid response only hides the spinner and leaves the current list as it is.
	 */
	public void setResponse(ResponseModel response) {
		hideSpinner(this);
		if (response.isValid()) {
			Invoice[] invoices = (Invoice[]) response.getResult();
			showList(invoices);
		}
		
	}

	@Override
	public void doAfterRefresh(Object object) {
		setFooterAndSearchBarColor();
		// A refresh result that is not an Invoice[] is ignored after the colours are reapplied,
		// and the list keeps its old contents.
		if (object != null) {
			try {
				Invoice[] invoices = (Invoice[]) object;
				showList(invoices);
			} catch (ClassCastException e) {
			}

		}
		
	}

	@Override
	public Object[] getRefreshParams() {
		return null;
	}

}
