/*
 * Sends this device's GCM registration id to the web service for the signed-in user, and marks the
 * device registered on the server once the post succeeds. The endpoint is built here and stored in
 * the inherited url before the parent's post runs.
 */
package com.zensatro.controller.tasks;

import android.content.Context;
import android.util.Log;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsConfig;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ResponseModel;
import com.google.android.gcm.GCMRegistrar;

public class SendGCMRegisterIdTask extends PostWsAsyncCall {

	public SendGCMRegisterIdTask(Context context) {
		super(context);

	}

	@Override
	protected ResponseModel call() {
		ResponseModel response = null;
		try {
			int applicationId = Application.getInstance().getStaticResources().getInteger(R.integer.application_id);

			StringBuilder gcmEndpoint = new StringBuilder(WsConfig.ENDPOINT + "applications/" + applicationId + "/");
			// The path segment follows the user's role: vendors get vendor, everyone else
			// customer.
			if (ZensaTroClient.getInstance().isVendor()) {
				gcmEndpoint.append("vendor");
			} else {
				gcmEndpoint.append("customer");
			}
			gcmEndpoint.append("/" + ZensaTroClient.getInstance().getAuthentication().getUser().getId());
			gcmEndpoint.append("/pns/android-registration");
			gcmEndpoint.append("?registration_id=" + GCMRegistrar.getRegistrationId(Application.getInstance()));
			url = getAuthorizedUrl(gcmEndpoint.toString());
			// The parent's call posts to the url set just above, so that assignment must come
			// first.
			response = super.call();
			if (response != null && response.isValid()) {
				GCMRegistrar.setRegisteredOnServer(Application.getInstance(), true);
			}
		} catch (Exception e) {
			// Failures are only logged; response stays null if the error came before the post.
			Log.e(getClass().getName(), "Error sending RegisterId " + e.getMessage());
		}
		return response;
	}

}
