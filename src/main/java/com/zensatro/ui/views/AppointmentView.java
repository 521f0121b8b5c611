/*
 * Displays one appointment as a card whose contact block depends on who is using the app. The
 * constructor inflates the appointment_view layout into this view and caches its text views, and
 * setAppointment fills them. The singleton client's vendor flag selects the block: vendors see the
 * appointment's customer, others see the client's business.
 */
package com.zensatro.ui.views;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Appointment;
import com.zensatro.model.Business;
import com.zensatro.model.Customer;

public class AppointmentView extends RelativeLayout {
	TextView time;
	TextView group;
	TextView title;
	TextView date;
	TextView name;
	TextView address;
	TextView phone;
	TextView email;
	
	
	public AppointmentView(Context context) {
		super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.appointment_view, this);

        // These lookups only work after inflate has attached the layout's children to this view.
        group = (TextView) findViewById(R.id.groupLabel);
        title = (TextView) findViewById(R.id.appointmentTitle);
        date = (TextView) findViewById(R.id.appointmentDate);
        name = (TextView) findViewById(R.id.name);
        address = (TextView) findViewById(R.id.address);
        phone = (TextView) findViewById(R.id.phone);
        email = (TextView) findViewById(R.id.email);
	}

	
	public void setAppointment(Appointment appointment) {
		// The group label gets the appointment's date and the date view gets its time, so the card
		// reads date, then title, then time.
		group.setText(appointment.getDate());
		title.setText(appointment.getTitle());
		date.setText(appointment.getTime());
		// If the user is a vendor, show the customer's info
		if (ZensaTroClient.getInstance().isVendor()) {
			Customer customer = appointment.getCustomer();
			if (customer != null) {
				name.setText(customer.getFormattedName());
				address.setText(customer.getFormattedAddress());
				// Linkify scans the text already set, so each addLinks call must follow its
				// setText; it turns map addresses, phone numbers or email addresses into tappable
				// links.
				Linkify.addLinks(address, Linkify.MAP_ADDRESSES);
				phone.setText(customer.getFormattedPhone());
				Linkify.addLinks(phone, Linkify.PHONE_NUMBERS);
				email.setText(customer.email);
				Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);
			}
			else {
				// Clearing the texts keeps an earlier appointment's customer from staying visible
				// when this view is filled again for an appointment without a customer.
				name.setText("");
				address.setText("");
				phone.setText("");
				email.setText("");
			}
		} 
		// If the user is a customer, show the business info
		else {
			Business business = ZensaTroClient.getInstance().getBusiness();
			name.setText(business.getName());
			if (business.showAddress()) {
				address.setText(business.getFormattedAddress());
				Linkify.addLinks(address, Linkify.MAP_ADDRESSES);
				address.setVisibility(View.VISIBLE);
			}
			else {
				// The address row is collapsed rather than left blank, and further down the email
				// row is hidden, because the business block shows only name, address and phone.
				address.setVisibility(View.GONE);
			}
			phone.setText(business.getPhone());
			Linkify.addLinks(phone, Linkify.PHONE_NUMBERS);
			email.setVisibility(View.GONE);
		}
	}
}
