package com.zensatro.controller.services;

import android.content.Context;
import android.os.AsyncTask;

import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.GetWsAsyncCall;
import com.zensatro.controller.tasks.PostWsAsyncCall;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Checkout;
import com.zensatro.model.Invoice;
import com.zensatro.model.ResponseModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Models request methods that regards invoices
 */
@SuppressWarnings("unchecked")
public class InvoicingService {

	/**
	 * Request business invoices
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestBusinessInvoices(
			WsCallBack wsCallBack, Context context) {
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
    	String endPoint = WsConfig.BUSINESS_INVOICES.replace("ID", businessId+"");
    	AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<Invoice[]>(endPoint, wsCallBack, true, 
				Invoice[].class,context);
   	 	task.execute();
		return task; 
	}

	/**
	 * Request create invoice
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task 
	 * @param invoice invoice's details 
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestCreateInvoice(
			WsCallBack wsCallBack, Invoice invoice, Context context) {
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.BUSINESS_INVOICES.replace("ID", businessId+"");

		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("invoice[description]", invoice.getDescription()+""));
		if (invoice.getCustomer()!=null)
			nameValuePairs.add(new BasicNameValuePair("invoice[customer_id]", invoice.getCustomer().getUser().getId()+""));
		nameValuePairs.add(new BasicNameValuePair("invoice[customer_email]", invoice.getCustomerEmail()+""));
		nameValuePairs.add(new BasicNameValuePair("invoice[date_of_service]", invoice.getDateOfServiceWithTime()));
		nameValuePairs.add(new BasicNameValuePair("invoice[business_id]", businessId+""));
		nameValuePairs.add(new BasicNameValuePair("invoice[amount]", invoice.getAmount()+""));

		AsyncTask<Object, Integer, ResponseModel> task = new PostWsAsyncCall<Invoice>(endPoint, wsCallBack, true,
				nameValuePairs, Invoice.class, context);
   	 	task.execute();
		return task; 
	}

	/**
	 * Request customer invoices
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task 
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestCustomerInvoices(
			WsCallBack wsCallBack, Context context) {

		int customerId = ZensaTroClient.getInstance().getUser_id();
		String get_customer = WsConfig.CUSTOMER_INVOICES.replace("CUSTOMER", customerId+"");
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		get_customer = get_customer.replace("ID", businessId+"");
		AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<Invoice[]>(get_customer, wsCallBack, true, 
					Invoice[].class,context);
   	 	task.execute();
		return task; 
	}

	/**
	 * Request an invoice by id
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task 
	 * @param invoiceId invoice identifier
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestInvoiceById(
			WsCallBack wsCallBack, String invoiceId, Context context) {

		String endPoint = WsConfig.INVOICE_BY_ID.replace("INVOICE_ID", invoiceId);
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		endPoint = endPoint.replace("ID", businessId+"");
		AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<Invoice>(endPoint, wsCallBack, true, 
					Invoice.class,context);
   	 	task.execute();
		return task; 
	}

	/**
	 * Request finish express checkout using PayPal API
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param invoice invoice's details
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestFinishExpressCheckoutTask(
			WsCallBack wsCallBack, Invoice invoice, Context context) {
		
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.PAYPAL_COMPLETE.replace("ID", businessId+"");
		endPoint = endPoint.replace("INVOICE", invoice.getId());
		AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<Invoice>(endPoint, wsCallBack, true,
				Invoice.class,context);
		
   	 	task.execute();
		return task; 
	}

	/**
	 * Request start express checkout using PayPal API
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param invoice invoice's details
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestStartExpressCheckoutTask(
			WsCallBack wsCallBack, Invoice invoice, Context context) {
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.PAYPAL_START.replace("ID", businessId+"");
		endPoint = endPoint.replace("INVOICE", invoice.getId());
		AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<Checkout>(endPoint, wsCallBack, true,
				Checkout.class,context);
		
   	 	task.execute();
		return task; 
	}
	
}
