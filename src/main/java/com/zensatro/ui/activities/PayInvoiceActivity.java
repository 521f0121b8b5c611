/*
 * Shows one invoice's details and, when an authenticated client views an unpaid invoice, lets them
 * pay it through an express checkout page shown in an embedded web view. The invoice either
 * arrives serialized in the intent or is fetched by id through InvoicingService, and both routes
 * end in setInvoice, which fills the fields and picks the paid or unpaid styling. Paying takes two
 * requests: payWithPayPal asks the service to start a checkout and stores the returned Checkout,
 * then showWebView loads its purchase page and watches each page start, sending the finish request
 * on the success URL and hiding the page on the cancel URL. The checkout field and the
 * isProcessingPayment flag are the state these callbacks share.
 */
package com.zensatro.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.InvoicingService;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Checkout;
import com.zensatro.model.Invoice;
import com.zensatro.model.ResponseModel;
import com.zensatro.util.StringsUtils;

public class PayInvoiceActivity extends AbstractActivity {

	TextView customerField;
	TextView descriptionField;
	TextView serviceField;
	TextView dateField;
	TextView amountField;
	TextView taxField;
	TextView totalField;
	ImageView stampImage;
	ImageView iconImage;
	LinearLayout buttonHolder;
	WebView payWebView;
	View payProgress;
	Invoice invoice;

	Checkout checkout;

	/**
	 * Stops the finish request from being sent twice if the success URL starts loading more than
	 * once; it is set when the request goes out and cleared in every branch of its response.
	 */
	Boolean isProcessingPayment = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_invoice);
		showHeaderImage();
		setTitle(R.string.invoices_invoice_information);

		showBackButton();
		customerField = (TextView) findViewById(R.id.invoice_info_customer);
		StringsUtils.putTwoDots(this, R.id.invoice_info_customer_label, R.string.invoices_customer);
		descriptionField = (TextView) findViewById(R.id.invoice_info_description);
		StringsUtils.putTwoDots(this, R.id.invoice_info_description_label, R.string.invoices_description);
		serviceField = (TextView) findViewById(R.id.invoice_info_service);
		StringsUtils.putTwoDots(this, R.id.invoice_info_service_label, R.string.invoices_service);
		dateField = (TextView) findViewById(R.id.invoice_info_date);
		StringsUtils.putTwoDots(this, R.id.invoice_info_date_label, R.string.invoices_date_service);
		amountField = (TextView) findViewById(R.id.invoice_info_amount);
		StringsUtils.putTwoDots(this, R.id.invoice_info_amount_label, R.string.invoices_due_amount);
		StringsUtils.putTwoDots(this, R.id.invoice_info_tax_label, R.string.invoices_tax);
		// The tax label is then given its text directly as the string followed by a colon, so this
		// text replaces whatever putTwoDots set on it.
		TextView taxLabel = (TextView) findViewById(R.id.invoice_info_tax_label);
		taxLabel.setText(getString(R.string.invoices_tax) + ":");
		totalField = (TextView) findViewById(R.id.invoice_info_total);
		stampImage = (ImageView) findViewById(R.id.paid_stamp);
		iconImage = (ImageView) findViewById(R.id.iconPaidUnpaid);

		payProgress = findViewById(R.id.pay_progress);
		payWebView = (WebView) findViewById(R.id.pay_webview);

		taxField = (TextView) findViewById(R.id.invoice_info_tax);
		buttonHolder = (LinearLayout) findViewById(R.id.button_holder);

		// A serialized invoice in the intent wins over an id; with neither extra the fields keep
		// their layout defaults.
		if (getIntent().hasExtra("invoice")) {
			invoice = (Invoice) getIntent().getSerializableExtra("invoice");
			setInvoice(invoice);
		}
		else if (getIntent().hasExtra("InvoiceID")){
			String invoiceId = getIntent().getStringExtra("InvoiceID");
			// The id is removed from the intent once read, so a later look at this same intent no
			// longer finds it.
			getIntent().removeExtra("InvoiceID");
			showDoneButton();
			showSpinner(this);
			InvoicingService.requestInvoiceById(
					new WsCallBack() {

						@Override
						public void setResponse(ResponseModel response) {
							hideSpinner(PayInvoiceActivity.this);
							// On an invalid response only the spinner is hidden and the fields
							// stay empty, with no message shown.
							if (response.isValid()) {
								invoice = (Invoice) response.getResult();
								setInvoice(invoice);
							}
						}
					}, invoiceId, this);
		}
	}

	/**
	 * Back first walks the checkout page's own history, then hides the page and re-enables the pay
	 * button, and only leaves the activity when the web view is not showing.
	 */
	@Override
	public void onBackPressed(){
		if (payWebView != null && payWebView.getVisibility() == View.VISIBLE && payWebView.canGoBack()) {
			payWebView.goBack();
		} else if (payWebView != null && payWebView.getVisibility() == View.VISIBLE) {
			payWebView.setVisibility(View.INVISIBLE);
			findViewById(R.id.btnPayPal).setEnabled(true);
		} else {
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
	 * Empty services detail hides the whole service row. Paid invoices get green styling; unpaid
	 * ones get red styling only for an authenticated client, and the pay button shows only if
	 * PayPal is enabled and the amount is above zero, so an unpaid invoice of 0 leaves it
	 * INVISIBLE, still taking its space. Other users keep the layout's default stamp, icon and
	 * button.
	 */
	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
		customerField.setText(invoice.getCustomerString());
		descriptionField.setText(invoice.getDescription());
		String servicesDetail = invoice.getServicesDetail();
		if (StringsUtils.isEmpty(servicesDetail)) {
			findViewById(R.id.layoutService).setVisibility(View.GONE);
		} else {
			serviceField.setText(servicesDetail);
		}
		dateField.setText(invoice.getDateOfService());
		amountField.setText(invoice.getSubTotalString());
		taxField.setText(invoice.getTaxAmountString());
		totalField.setText(invoice.getTotalString());
		if (invoice != null) {
			if (invoice.isPaid()) {
				stampImage.setImageResource(R.drawable.paid);
				iconImage.setImageResource(R.drawable.good);
				totalField.setBackgroundResource(R.drawable.round_rect_green_line);
				totalField.setTextColor(getResources().getColor(R.color.green));
			} else if (ZensaTroClient.getInstance().isAuthenticated() && ZensaTroClient.getInstance().isClient()) {
				stampImage.setImageResource(R.drawable.unpaid);
				iconImage.setImageResource(R.drawable.bad);
				totalField.setBackgroundResource(R.drawable.round_rect_red_line);
				totalField.setTextColor(getResources().getColor(R.color.red));
				if (ZensaTroClient.getInstance().getApplicationDescription().isPaypalEnabled() && invoice.getAmount() > 0) {
					findViewById(R.id.btnPayPal).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.btnPayPal).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void showWebView() {
		// The client is installed before loadUrl so that the very first page start is already
		// watched.
		payWebView.getSettings().setJavaScriptEnabled(true);
		payWebView.setWebViewClient(new WebViewClient() {

			// Watches for the checkout's success or cancel redirect to finish the payment flow
			@SuppressWarnings("deprecation")
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.toLowerCase().startsWith(checkout.success_redirect_url.toLowerCase()) && !isProcessingPayment) {
					isProcessingPayment = true;
					payWebView.setVisibility(View.INVISIBLE);

					payProgress.setVisibility(View.VISIBLE);
					InvoicingService.requestFinishExpressCheckoutTask(
							new WsCallBack() {

								@Override
								public void setResponse(ResponseModel response) {
									if (response.isValid()) {
										// If the cast throws, the trace is printed and the freshly
										// built Invoice is the one checked for isPaid.
										Invoice invoice = new Invoice();
										try {
											invoice = (Invoice) response.getResult();
										} catch (Exception e) {
											e.printStackTrace();
										}
										payProgress.setVisibility(View.INVISIBLE);
										if (invoice.isPaid()) {
											Toast.makeText(PayInvoiceActivity.this, R.string.invoices_payment_complete, Toast.LENGTH_SHORT).show();
											// A confirmed payment closes the screen; an unpaid
											// result re-enables the pay button so the user can try
											// again.
											finish();
										} else {
											Toast.makeText(PayInvoiceActivity.this, R.string.user_error_occurred, Toast.LENGTH_LONG).show();
											findViewById(R.id.btnPayPal).setEnabled(true);
										}
										isProcessingPayment = false;
									} else {
										payProgress.setVisibility(View.INVISIBLE);
										Toast.makeText(PayInvoiceActivity.this, R.string.user_error_occurred, Toast.LENGTH_LONG).show();
										findViewById(R.id.btnPayPal).setEnabled(true);
										isProcessingPayment = false;
									}
								}
							}, PayInvoiceActivity.this.invoice, PayInvoiceActivity.this);
				}
				if (url.startsWith(checkout.cancel_redirect_url)) {
					payWebView.setVisibility(View.INVISIBLE);
					findViewById(R.id.btnPayPal).setEnabled(true);
				}
			}
		});
		// The page starts loading before the view is shown and focused.
		payWebView.loadUrl(checkout.getPurchaseURL());
		payWebView.setVisibility(View.VISIBLE);
		payWebView.requestFocus(View.FOCUS_DOWN);
	}

	/**
	 * The pressed button is disabled to block a second start; it is enabled again when starting
	 * fails, when back or the cancel URL hides the page, or when finishing fails.
	 */
	public void payWithPayPal(final View view) {
		view.setEnabled(false);
		payProgress.setVisibility(View.VISIBLE);
		InvoicingService.requestStartExpressCheckoutTask(
				new WsCallBack() {

					@Override
					public void setResponse(ResponseModel response) {
						payProgress.setVisibility(View.INVISIBLE);
						// A default Checkout stands in when the response is invalid, so isValid
						// can still be asked and leads to the failure toast.
						checkout = new Checkout();
						if (response.isValid()) {
							checkout = (Checkout) response.getResult();
						}
						if (checkout.isValid()) {
							showWebView();
						} else {
							Toast.makeText(PayInvoiceActivity.this, R.string.invoices_unable_to_begin_payment, Toast.LENGTH_SHORT).show();
							view.setEnabled(true);
						}
					}
				}, invoice, this);
	}

}
