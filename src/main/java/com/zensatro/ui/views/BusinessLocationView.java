/*
 * Builds a read-only card for one business location and fills it once, in the constructor, from
 * the given location and address flag. The location_view layout is inflated into this view, and
 * then each row is either filled or collapsed. The address and map button are shown together only
 * when showAddress is true, and the phone and fax rows each disappear together with their label
 * when the location lacks that value.
 */
package com.zensatro.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.model.BusinessLocation;

public class BusinessLocationView extends LinearLayout {
	TextView nameView;
    TextView addressView;
    TextView phoneView;
    TextView faxView;
    Button viewOnMapButton;
	
	public BusinessLocationView(Context context, BusinessLocation location, boolean showAddress) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.location_view, this);
		
        this.nameView = (TextView) findViewById(R.id.location_name);
        this.addressView = (TextView) findViewById(R.id.location_address);
        this.phoneView = (TextView) findViewById(R.id.location_phone);
        this.faxView = (TextView) findViewById(R.id.location_fax);
        this.viewOnMapButton = (Button)findViewById(R.id.btnViewOnMap);
        
        // Without a name, the name view keeps whatever text the layout gives it and stays visible.
        if (location.hasName()) {
            this.nameView.setText(location.getName());
        }
        if (showAddress) {
            this.addressView.setText(location.getFormattedAddress());
            // The formatted address is also stored as the map button's tag, so the string travels
            // with the button view.
            this.viewOnMapButton.setTag(location.getFormattedAddress());
        }
        else {
        	this.addressView.setVisibility(View.GONE);
        	this.viewOnMapButton.setVisibility(View.GONE);
        }
        
        if (location.hasPhone()) {
            this.phoneView.setText(location.getPhone());
        } else {
            // GONE is inherited from View, so BusinessLocationView.GONE equals View.GONE. The
            // label is hidden as well so that an empty caption does not remain.
            findViewById(R.id.location_phone_label).setVisibility(BusinessLocationView.GONE);
            this.phoneView.setVisibility(BusinessLocationView.GONE);
        }
        
        if (location.hasFax()) {
            this.faxView.setText(location.getFax());
        } else {
            findViewById(R.id.location_fax_label).setVisibility(BusinessLocationView.GONE);
            this.faxView.setVisibility(BusinessLocationView.GONE);
        }
	}
}
