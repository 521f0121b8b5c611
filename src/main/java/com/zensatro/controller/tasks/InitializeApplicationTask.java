package com.zensatro.controller.tasks;

import android.content.Context;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.LaunchConsumer;
import com.zensatro.controller.WsConfig;
import com.zensatro.model.ApplicationDescription;
import com.zensatro.model.CustomMenuTab;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.util.ImageDownloader;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the application description, its images and the menu labels, then tells the launcher.
 *
 */
public class InitializeApplicationTask extends AbstractWsAsyncCall {
	private LaunchConsumer launchConsumer;

	public InitializeApplicationTask(LaunchConsumer launchConsumer, Context context) {
		super(null, null, true, context);
		this.launchConsumer = launchConsumer;
	}

	@Override
	protected ResponseModel call() {
		int applicationId = Application.getInstance().getStaticResources().getInteger(R.integer.application_id);
		String endpoint = getAuthorizedUrl(WsConfig.APPLICATION.replace(WsConfig.ID, applicationId + ""));
		ResponseModel response = doGet(endpoint, ApplicationDescription.class);
		ApplicationDescription applicationDescription = (ApplicationDescription) response.getResult();
		if (response.isValid() && applicationDescription != null && applicationDescription.isValid()) {
			ZensaTroClient.init(applicationDescription);
			downloadImages(applicationDescription);
			ZensaTroClient.getInstance().setTabsLabels(requestTabLabels());
		}
		return response;
	}

	/**
	 * Download the splash, header and business images of the description.
	 */
	protected void downloadImages(ApplicationDescription applicationDescription) {
		ZensaTroClient client = ZensaTroClient.getInstance();
		client.setSplashImage(ImageDownloader.getBitmapFromURL(applicationDescription.getSplashImage()));
		client.setHeaderImage(ImageDownloader.getBitmapFromURL(applicationDescription.getHeaderImage()));
		client.setBusinessImage(ImageDownloader.getBitmapFromURL(applicationDescription.getBusinessImage()));
	}

	/**
	 * @return the business's names of the menu entries by their identifier; empty when not loaded.
	 */
	protected Map<String, String> requestTabLabels() {
		Map<String, String> labels = new HashMap<String, String>();
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		ResponseModel response = doGet(getAuthorizedUrl(WsConfig.GET_MENU_NAMES.replace(WsConfig.ID, businessId + "")),
				CustomMenuTab[].class);
		if (response.isValid() && response.getResult() != null) {
			for (CustomMenuTab tab : (CustomMenuTab[]) response.getResult()) {
				labels.put(tab.identifier, tab.value);
			}
		}
		return labels;
	}

	@Override
	protected void onPostExecute(ResponseModel response) {
		if (launchConsumer != null) {
			launchConsumer.launchComplete();
		}
	}
}
