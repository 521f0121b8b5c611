/*
 * Lists every business location of the client and shows a map for one address at a time. setValues
 * adds a BusinessLocationView per location and maps the first one, while viewOnMap maps the
 * address stored in a tapped view's tag. showLocationOnMap geocodes the address off the UI thread
 * and writes the coordinates into a map HTML template shown in a WebView. The remaining click
 * handlers open an SMS to the business mobile number or the phone dialer.
 */
package com.zensatro.ui.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Business;
import com.zensatro.model.BusinessLocation;
import com.zensatro.ui.views.BusinessLocationView;
import com.zensatro.util.StringsUtils;

import java.io.IOException;
import java.util.List;

public class LocationsActivity extends AbstractActivity {
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locations);
		showHeaderImage();
		setTitle(R.string.dictionary_icon_contact);
		showBackButton();
		setValues();
	}

	private void setValues() {
		BusinessLocation[] locations = ZensaTroClient.getInstance()
				.getLocations();
		LinearLayout layoutOthers = (LinearLayout) findViewById(R.id.layoutOthersAddress);
		// Clearing first keeps repeated calls from stacking duplicate location views.
		layoutOthers.removeAllViews();
		boolean first = true;
		// With no locations the list stays empty and the map is never loaded.
		if (locations != null && locations.length > 0) {
			for (BusinessLocation location : locations) {

				BusinessLocationView locationView = new BusinessLocationView(
						this, location, ZensaTroClient.getInstance()
								.showAddress());
				layoutOthers.addView(locationView);

				if (first) {
					showLocationOnMap(location.getFormattedAddress());
					first = false;
				}

			}
		}
	}

	public void viewOnMap(View view) {

		// When offline, the map is not refreshed and a toast is shown instead.
		if (!Application.getInstance().isOnline()) {
			Toast.makeText(this, R.string.loading_screen_no_connection_message,
					Toast.LENGTH_LONG).show();
		} else {
			// The tapped view must be a TextView whose tag holds the address to look up.
			String locationName = ((TextView) view).getTag().toString();
			showLocationOnMap(locationName);
		}
	}

	private void showLocationOnMap(final String locationName) {
		ZensaTroClient.getInstance().getBusiness();
		// the geocoder looks the address up over the network: off the UI thread
		new AsyncTask<Void, Void, Address>() {
			private boolean failed = false;

			@Override
			protected Address doInBackground(Void... params) {
				Address address = null;
				try {
					Geocoder geocoder = new Geocoder(LocationsActivity.this);
					// Asks for at most one match and keeps only the first.
					List<Address> addresses = geocoder.getFromLocationName(
							locationName, 1);
					if (addresses != null && !addresses.isEmpty()) {
						address = addresses.get(0);
					}
				} catch (IOException e) {
					failed = true;
				}
				return address;
			}

			@Override
			protected void onPostExecute(Address address) {
				// The map is still drawn after a failure, using the zero coordinates below.
				if (failed) {
					Toast.makeText(LocationsActivity.this, R.string.user_error_occurred,
							Toast.LENGTH_LONG).show();
				}
				// Zero coordinates are kept when no address was found or the lookup failed, so an
				// unknown address yields a map at latitude 0, longitude 0.
				double latitude = 0;
				double longitude = 0;
				if (address != null) {
					latitude = address.getLatitude();
					longitude = address.getLongitude();
				}
				WebView webview = (WebView) findViewById(R.id.webViewMap);
				webview.getSettings().setJavaScriptEnabled(true);
				String html = StringsUtils.readMapHTML(LocationsActivity.this);
				// replaceAll substitutes every occurrence of each placeholder word in the
				// template; a latitude of 48.85 becomes the text "48.85".
				html = html.replaceAll("LATITUDE", latitude + "");
				html = html.replaceAll("LONGITUDE", longitude + "");
				webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				((ScrollView) findViewById(R.id.scrollLoactions)).smoothScrollTo(0, 0);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onMessageClick(View view) {

		Business business = ZensaTroClient.getInstance().getBusiness();
		// ACTION_SENDTO with an sms: URI opens a messaging app addressed to the business mobile
		// number.
		Intent intent = new Intent(
				Intent.ACTION_SENDTO,
				Uri.parse("sms:"
						+ business.getMobile())
						);

		startActivity(intent);
	}

	public void onPhoneClick(View view) {
		// Dials the text shown on the tapped view, so that view must be a TextView holding the
		// number; ACTION_DIAL only fills in the dialer without placing the call.
		String tel = ((TextView) view).getText().toString();
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		startActivity(i);

	}
}
