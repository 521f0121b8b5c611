/*
 * Shows one Special's name, description, terms and expiry in layout special_view, inflated into
 * this view itself, and runs a redeem popup. showPopup clears the old image, shows the spinner,
 * cancels any earlier request and asks SpecialsService.requestQRCode for a QR code, passing this
 * view as the BitmapConsumer that gets the result in setBitmap. hidePopup cancels the pending
 * request, and setSpecial calls it first, so the popup never stays open on an earlier special.
 * setSpecial has to be called before showPopup and setBitmap, since both read the special.
 */
package com.zensatro.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.controller.BitmapConsumer;
import com.zensatro.controller.services.SpecialsService;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Special;
import com.zensatro.util.StringsUtils;

/**
 * The detail of a special (layout special_view): name, description, terms and expiry, with a
 * redeem button whose popup shows the logged-in customer's QR code for the special.
 *
 */
public class SpecialView extends RelativeLayout implements BitmapConsumer {
	private static final String TAG = "ZensaTro.SpecialView";

	TextView name;
	TextView description;
	TextView terms;
	TextView expirationDate;
	View expirationLine;
	View popup;
	ImageView qrCode;
	View spinner;

	private Special special;
	/**
	 * The pending QR code request, or null when none runs; kept so that a new request or closing
	 * the popup can cancel it.
	 */
	private AsyncTask<Object, Integer, ResponseModel> qrCodeTask;

	public SpecialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.special_view, this);
		name = (TextView) findViewById(R.id.special_name);
		description = (TextView) findViewById(R.id.special_description);
		terms = (TextView) findViewById(R.id.special_terms);
		expirationDate = (TextView) findViewById(R.id.txtExpiratonDate);
		expirationLine = findViewById(R.id.lineExpire);
		popup = findViewById(R.id.qrcode_overlay);
		qrCode = (ImageView) findViewById(R.id.qrcode);
		spinner = findViewById(R.id.special_spinner);
		// a tap on the popup closes it
		popup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hidePopup();
			}
		});
	}

	public void setSpecial(Special special) {
		hidePopup();
		this.special = special;
		name.setText(special.getName());
		description.setText(special.getDescription());
		terms.setText(special.getTerms());
		String expiration = special.getExpirationDate();
		// With no expiry the whole expiry line is hidden, not just its text.
		if (StringsUtils.isEmpty(expiration)) {
			expirationLine.setVisibility(GONE);
		} else {
			expirationDate.setText(expiration);
			expirationLine.setVisibility(VISIBLE);
		}
	}

	/**
	 * Shows the redeem popup and fetches the logged-in customer's QR code for the special.
	 */
	public void showPopup() {
		qrCode.setImageBitmap(null);
		spinner.setVisibility(VISIBLE);
		popup.setVisibility(VISIBLE);
		if (qrCodeTask != null) {
			// cancel(false) marks the running request cancelled without interrupting its thread.
			qrCodeTask.cancel(false);
		}
		qrCodeTask = SpecialsService.requestQRCode(this, special, getContext());
	}

	public void hidePopup() {
		if (qrCodeTask != null) {
			qrCodeTask.cancel(false);
			qrCodeTask = null;
		}
		popup.setVisibility(GONE);
	}

	public boolean popupIsShowing() {
		return popup.getVisibility() == VISIBLE;
	}

	/**
	 * Receives the QR code.
	 */
	@Override
	public void setBitmap(Bitmap bitmap) {
		// The request has finished, so there is nothing left for hidePopup to cancel.
		qrCodeTask = null;
		spinner.setVisibility(GONE);
		// A null bitmap leaves the image empty with the spinner hidden; only a warning is logged.
		if (bitmap == null) {
			Log.w(TAG, "no QR code for special " + special.getId());
		}
		qrCode.setImageBitmap(bitmap);
	}
}
