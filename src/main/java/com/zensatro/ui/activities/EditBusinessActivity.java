/*
 * Edits a business profile across about, contact and social tabs, filling the fields from the
 * editable Business copy supplied by ZensaTroClient. Tapping a weekday row opens
 * EditBusinessHoursActivity for that day, and onResume redraws every day's hours from the client's
 * current business when the screen returns. save copies the field text into the copy, asks the
 * stored business for the differing name/value pairs and sends only those. setResponse stores the
 * business returned by the server, and onBackPressed asks for confirmation while the fields differ
 * from the copy.
 */
package com.zensatro.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.BusinessService;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ApplicationDescription;
import com.zensatro.model.Business;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Weekday;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class EditBusinessActivity extends AbstractActivity implements WsCallBack {

	/**
	 * Seven entries, indexed 0 for Monday through 6 for Sunday; loaded in onResume.
	 */
	Weekday[] businessHours = null;

	/**
	 * Working copy that save overwrites with the field text; needsUpdate compares the fields
	 * against it, so after a save a back press no longer prompts.
	 */
	Business businessEdit;

	ApplicationDescription applicationEdit;

	TextView about;
	TextView street;
	TextView city;
	TextView state;
	TextView zip;
	TextView phone;
	TextView fax;

	TextView twitter;
	TextView facebook;

	Button saveButton;

	View spinner;

	/**
	 * Inflates the custom tab indicator and sets its label; a null parent is passed because
	 * TabHost attaches it.
	 */
	private View getView(String txt) {
		View tabView = LayoutInflater.from(this).inflate(R.layout.app_tab, null);
		TextView textView = (TextView) tabView.findViewById(R.id.tabsText);
		textView.setText(txt);
		return tabView;
	}

	public void onClickHoursRow(View view) {
		if (view != null) {
			// Row ids map to the same Monday-first indices as businessHours; an unknown id leaves
			// -1 and nothing is launched.
			int dayOfWeek = -1;
			switch (view.getId()) {
				case R.id.edit_mondayRow:
					dayOfWeek = 0;
					break;
				case R.id.edit_tuesdayRow:
					dayOfWeek = 1;
					break;
				case R.id.edit_wednesdayRow:
					dayOfWeek = 2;
					break;
				case R.id.edit_thursdayRow:
					dayOfWeek = 3;
					break;
				case R.id.edit_fridayRow:
					dayOfWeek = 4;
					break;
				case R.id.edit_saturdayRow:
					dayOfWeek = 5;
					break;
				case R.id.edit_sundayRow:
					dayOfWeek = 6;
					break;
			}
			if (dayOfWeek >= 0) {
				Intent intent = new Intent(this, EditBusinessHoursActivity.class);
				intent.putExtra(EditBusinessHoursActivity.EXTRA_DAY_OF_WEEK, dayOfWeek);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_business);

		showHeaderImage();

		this.applicationEdit = ZensaTroClient.getInstance().getApplicationForEditing();
		this.businessEdit = applicationEdit.getBusiness();

		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
		tabs.setup();

		TabSpec spec = tabs.newTabSpec("edit_about");
		spec.setContent(R.id.edit_about);
		spec.setIndicator(getView(getString(R.string.home_about_tab)));
		tabs.addTab(spec);
		TextView aboutTextView = (TextView) findViewById(R.id.edit_about);
		aboutTextView.setText(ZensaTroClient.getInstance().getAboutString());

		spec = tabs.newTabSpec("edit_contact");
		spec.setContent(R.id.edit_contact);
		spec.setIndicator(getView(getString(R.string.home_contact_tab)));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("edit_social");
		spec.setContent(R.id.edit_social);
		spec.setIndicator(getView(getString(R.string.home_social_tab)));
		tabs.addTab(spec);

		twitter = (TextView) findViewById(R.id.edit_social_twitter);
		twitter.setText(businessEdit.getTwitterUsername());

		facebook = (TextView) findViewById(R.id.edit_social_facebook);
		facebook.setText(businessEdit.getFacebookUsername());

		// Client accounts get no social tab content, though its fields are still compared and
		// saved with their loaded values.
		if (ZensaTroClient.getInstance().isClient()) {
			findViewById(R.id.edit_social).setVisibility(View.GONE);
		}

		about = (TextView) findViewById(R.id.edit_about);
		street = (TextView) findViewById(R.id.edit_street);
		city = (TextView) findViewById(R.id.edit_city);
		state = (TextView) findViewById(R.id.edit_state);
		zip = (TextView) findViewById(R.id.edit_zip);
		phone = (TextView) findViewById(R.id.edit_phone);
		fax = (TextView) findViewById(R.id.edit_fax);

		about.setText(businessEdit.getDescription());
		street.setText(businessEdit.getStreet());
		city.setText(businessEdit.getCity());
		state.setText(businessEdit.getState());
		zip.setText(businessEdit.getZip());
		phone.setText(businessEdit.getPhone());
		fax.setText(businessEdit.getFax());

		spinner = findViewById(R.id.spinner);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The save button comes from its own layout and is handed to addActionButton instead of
		// living in the activity layout.
		saveButton = (Button) inflater.inflate(R.layout.save_button, null);
		addActionButton(saveButton);

		showBackButton();
	}

	@Override
	public void onBackPressed() {
		if (needsUpdate()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed by back or outside taps, so the user must choose:
			// continue drops the edits and finishes, cancel closes only the dialog.
			builder.setMessage(R.string.home_discard_changes_message).setCancelable(false)
					.setPositiveButton(R.string.common_continue, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							EditBusinessActivity.this.finish();
						}
					}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							dialog.dismiss();
						}
					});
			builder.show();
		} else {
			finish();
		}
	}

	@Override
	public void onResume() {
		// Re-read on each resume so hours saved by EditBusinessHoursActivity appear on return;
		// getHours must hold all seven days.
		Business business = ZensaTroClient.getInstance().getBusiness();
		this.businessHours = business.getHours();

		((TextView) findViewById(R.id.edit_sunHours)).setText(businessHours[6].getOpen() ? businessHours[6].getFormattedHours() : getString(R.string.menu_sign_alt_close));
		((TextView) findViewById(R.id.edit_monHours)).setText(businessHours[0].getOpen() ? businessHours[0].getFormattedHours() : getString(R.string.menu_sign_alt_close));
		((TextView) findViewById(R.id.edit_tueHours)).setText(businessHours[1].getOpen() ? businessHours[1].getFormattedHours() : getString(R.string.menu_sign_alt_close));
		((TextView) findViewById(R.id.edit_wedHours)).setText(businessHours[2].getOpen() ? businessHours[2].getFormattedHours() : getString(R.string.menu_sign_alt_close));
		((TextView) findViewById(R.id.edit_thuHours)).setText(businessHours[3].getOpen() ? businessHours[3].getFormattedHours() : getString(R.string.menu_sign_alt_close));
		((TextView) findViewById(R.id.edit_friHours)).setText(businessHours[4].getOpen() ? businessHours[4].getFormattedHours() : getString(R.string.menu_sign_alt_close));
		((TextView) findViewById(R.id.edit_satHours)).setText(businessHours[5].getOpen() ? businessHours[5].getFormattedHours() : getString(R.string.menu_sign_alt_close));

		// Closed days show the alternate closed text instead of formatted hours.
		super.onResume();

	}

	public void save(View view) {
		updateEdit();
		spinner.setVisibility(View.VISIBLE);
		// getUpdate diffs the stored business against the edited copy and yields only the changed
		// fields; with none, no request is sent.
		Business business = ZensaTroClient.getInstance().getApplicationDescription().getBusiness();
		List<BasicNameValuePair> nameValuePairs = business.getUpdate(businessEdit);
		if (nameValuePairs.size() != 0) {
			BusinessService.requestBusinessUpdate(this, nameValuePairs, this);
		}
	}

	public void setResponse(ResponseModel responseModel) {
		spinner.setVisibility(View.INVISIBLE);
		if (responseModel.isValid()) {
			// The server's Business replaces the stored one, so the next diff is taken against the
			// saved state.
			ZensaTroClient.getInstance().getApplicationDescription().setBusiness((Business) responseModel.getResult());
			Toast.makeText(this, R.string.home_changes_saved, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.home_edit_business_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every field, including the two social names, is copied even when unchanged; getUpdate
	 * filters what actually differs.
	 */
	private void updateEdit() {
		businessEdit.setDescription(about.getText().toString());
		businessEdit.setStreet(street.getText().toString());
		businessEdit.setCity(city.getText().toString());
		businessEdit.setState(state.getText().toString());
		businessEdit.setZip(zip.getText().toString());
		businessEdit.setPhone(phone.getText().toString());
		businessEdit.setFax(fax.getText().toString());
		businessEdit.setTwitterUsername(twitter.getText().toString());
		businessEdit.setFacebookUsername(facebook.getText().toString());
	}

	private boolean needsUpdate() {
		// The chain stops at the first differing field; a null stored value never equals the field
		// text, so it counts as a change.
		boolean needsUpdate = false;
		if (!this.about.getText().toString().equals(businessEdit.getDescription())) {
			needsUpdate = true;
		} else if (!this.street.getText().toString().equals(businessEdit.getStreet())) {
			needsUpdate = true;
		} else if (!this.city.getText().toString().equals(businessEdit.getCity())) {
			needsUpdate = true;
		} else if (!this.state.getText().toString().equals(businessEdit.getState())) {
			needsUpdate = true;
		} else if (!this.zip.getText().toString().equals(businessEdit.getZip())) {
			needsUpdate = true;
		} else if (!this.phone.getText().toString().equals(businessEdit.getPhone())) {
			needsUpdate = true;
		} else if (!this.fax.getText().toString().equals(businessEdit.getFax())) {
			needsUpdate = true;
		} else if (!this.twitter.getText().toString().equals(businessEdit.getTwitterUsername())) {
			needsUpdate = true;
		} else if (!this.facebook.getText().toString().equals(businessEdit.getFacebookUsername())) {
			needsUpdate = true;
		}
		return needsUpdate;
	}

}
