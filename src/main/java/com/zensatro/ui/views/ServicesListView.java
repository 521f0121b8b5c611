/*
 * Lists services as plain text rows through an inner adapter that reads the enclosing view's
 * services array directly. setServices swaps the array and notifies the adapter, and each row
 * shows the result of the service's getId.
 */
package com.zensatro.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.model.Service;

public class ServicesListView extends ListView {

	LayoutInflater inflater;

	private ServiceAdapter serviceAdapter;
	/**
	 * An empty array makes the adapter report zero rows before setServices is called.
	 */
	Service[] services = new Service[0];





	public ServicesListView(Context context) {
		super(context);
		setupAdapter();
	}

	public ServicesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupAdapter();
	}



	public void cancelService(View view) {

	}

	public Service getService(int index) {
		return services[index];
	}

	public void selectService(View view) {
		TextView selectedItem = (TextView) getSelectedView();
		if (selectedItem != null) {
			String element = selectedItem.getText().toString();
		}
	}

	public void setServices(Service[] serv) {
		services = serv;
		// Notifying makes the list ask again for the count and the rows, now read from the new
		// array.
		serviceAdapter.notifyDataSetChanged();
	}






	private void setupAdapter() {
		serviceAdapter = new ServiceAdapter();
		setAdapter(serviceAdapter);
	}


	public class ServiceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (services == null ? 0 : services.length);
		}

		@Override
		public Object getItem(int idx) {
			return services[idx];
		}

		@Override
		public long getItemId(int idx) {
			// Row ids are simply the positions.
			return idx;
		}

		@Override
		public View getView(int idx, View view, ViewGroup parent) {
			// Rows are plain TextViews built in code and reused when the list passes one back.
			if (view == null) {
				view = new TextView(getContext());
			}

			Service s = services[idx];
			TextView tv = (TextView)view;
			tv.setText(s.getId());

			return view;
		}

	}
}
