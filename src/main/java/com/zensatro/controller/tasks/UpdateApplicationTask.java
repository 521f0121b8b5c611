/*
 * Refreshes the application description from the server and then, depending on which activity
 * asked, starts a follow-up request for that screen's data. doInBackground stops the
 * unread-messages service, reloads and stores the description, downloads its images and tab
 * labels, and restarts the service only when the description has messages. When a follow-up
 * request is started, refreshMore is set and the consumer hears the result through the callback.
 * Otherwise onPostExecute reports the result of the description reload itself.
 */
package com.zensatro.controller.tasks;

import android.content.Context;
import android.util.Log;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.UpdatableInterface;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.services.AppointmentsServices;
import com.zensatro.controller.services.InvoicingService;
import com.zensatro.controller.services.MessagingService;
import com.zensatro.controller.services.ServicesService;
import com.zensatro.controller.services.SpecialsService;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ApplicationDescription;
import com.zensatro.model.ResponseModel;
import com.zensatro.ui.activities.AbstractActivity;
import com.zensatro.ui.activities.AppointmentsActivity;
import com.zensatro.ui.activities.InvoicesActivity;
import com.zensatro.ui.activities.MessagesActivity;
import com.zensatro.ui.activities.ServicesActivity;
import com.zensatro.ui.activities.SpecialsActivity;

public class UpdateApplicationTask extends InitializeApplicationTask {

	private UpdatableInterface consumer;

	private Class<? extends AbstractActivity> actualActivity;
	/**
	 * Written on the background thread and read in onPostExecute; true means the callback, not
	 * onPostExecute, notifies the consumer.
	 */
	private boolean refreshMore = false;
	private WsCallBack callback;

	public UpdateApplicationTask(UpdatableInterface consumer, Class<? extends AbstractActivity> actualActivity, Context context) {
		super(null, context);
		this.actualActivity = actualActivity;
		this.consumer = consumer;
		// Adapts a service response to the consumer: a valid one passes its result to
		// onRefreshCompleted, anything else calls onRefreshFailed.
		this.callback = new WsCallBack() {

			public void setResponse(ResponseModel response) {
				if (response.isValid()) {
					UpdateApplicationTask.this.consumer.onRefreshCompleted(response.getResult());
				} else {
					UpdateApplicationTask.this.consumer.onRefreshFailed();
				}

			}
		};
	}

	@Override
	protected ResponseModel doInBackground(Object... params) {

		ResponseModel response = new ResponseModel();
		Log.d(getClass().getName(), "Updating ZensaTroClient");

		// The service is restarted below only after a successful reload whose description has
		// messages, so a failed reload leaves it stopped.
		Application.getInstance().getGetUnreadService().stop();

		// application data
		if (!updateApplicationDescription()) {
			// 400 marks the failed reload so onPostExecute reports failure.
			response.setStatusCode(400);
		} else {
			downloadImages(ZensaTroClient.getInstance().getApplicationDescription());
			// Tab bar names downloading
			ZensaTroClient.getInstance().setTabsLabels(requestTabLabels());
			if (ZensaTroClient.getInstance().getApplicationDescription().hasMessages()){ 
				Application.getInstance().getGetUnreadService().start(Application.getInstance());
				}
			
			if (actualActivity.equals(AppointmentsActivity.class)) {
				if (ZensaTroClient.getInstance().isAuthenticated()) {
					if (ZensaTroClient.getInstance().isClient()) {
						AppointmentsServices.requestCustomerAppointments(callback, context);
						refreshMore = true;
					} else {
						// params[0] and params[1] must be Integers passed to execute(); without
						// them the index or the cast throws.
						AppointmentsServices.requestVendorAppointments(callback,((Integer)params[0]).intValue(),((Integer)params[1]).intValue(),context);
						refreshMore = true;
					}
				}
			} else if (actualActivity.equals(InvoicesActivity.class)) {
				if (ZensaTroClient.getInstance().isAuthenticated()) {
					if (ZensaTroClient.getInstance().isClient()) {
						InvoicingService.requestCustomerInvoices(callback, context);
						refreshMore = true;
					} else {
						InvoicingService.requestBusinessInvoices(callback, context);
						refreshMore = true;
					}
				}

			} else if (actualActivity.equals(SpecialsActivity.class)) {
				if (ZensaTroClient.getInstance().isAuthenticated()) {
					SpecialsService.requestBusinessSpecials(callback, context);
					refreshMore = true;
				}

			} else if (actualActivity.equals(MessagesActivity.class)) {
				if (ZensaTroClient.getInstance().isAuthenticated()) {
					MessagingService.requestMessages(callback, context);
					// UI is refreshed inside the ws callback
					refreshMore = true;
				}

			} else if (actualActivity.equals(ServicesActivity.class)) {

				// update for services
				ServicesService.getCatalog(callback, context);

				// The services catalog is requested whether or not the user is authenticated.
				refreshMore = true;

			}
		}

		return response;
	}

	/**
	 * POST ACTIONS
	 */
	@Override
	protected void onPostExecute(ResponseModel response) {
		if (!refreshMore) {
			// A successful reload leaves the status code untouched here, and a status of 0 is also
			// treated as success.
			if (response.isValid() || response.getStatusCode() == 0) {
				consumer.onRefreshCompleted(response);
			} else {
				consumer.onRefreshFailed();
			}

		}
	}

	private boolean updateApplicationDescription() {
		boolean updated = false;
		ApplicationDescription applicationDescription = null;
		// The application id comes from the R.integer.application_id resource and replaces "ID" in
		// the endpoint template.
		int applicationId = Application.getInstance().getStaticResources().getInteger(R.integer.application_id);

		String endpoint = WsConfig.APPLICATION.replace("ID", applicationId + "");

		endpoint = getAuthorizedUrl(endpoint);

		try {

			ResponseModel response = doGet(endpoint, ApplicationDescription.class);

			// Exceptions are printed and swallowed; the description is stored only when it is
			// non-null and valid, so a bad reply keeps the previous one.
			if (response.isValid()) {
				applicationDescription = (ApplicationDescription) response.getResult();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (applicationDescription != null && applicationDescription.isValid()) {
			ZensaTroClient.getInstance().setApplicationDescription(applicationDescription);
			updated = true;
		}

		return updated;
	}

	@Override
	protected ResponseModel call() {
		// Returns null because this task does its work in doInBackground instead.
		return null;
	};

}
