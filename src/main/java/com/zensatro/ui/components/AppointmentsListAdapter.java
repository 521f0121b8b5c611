package com.zensatro.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the appointment list (history and not completed)
 */
public class AppointmentsListAdapter extends BaseAdapter {
	
	private List<Appointment> appointments = new ArrayList<Appointment>();
	private boolean showDate;
	private LayoutInflater inflater = null;
	
	/**
	 * Constructor of the adapter
	 * @param context - Context
	 * @param showDate - boolean flag that indicates whether the date must be shown
	 */
	public AppointmentsListAdapter(Context context, boolean showDate) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.showDate = showDate;
	}
	
	/**
	 * Sets the list of appointments
	 * @param appointments - appointments list
	 */
	public void setAppointments(List<Appointment> appointments) {
		this.appointments = appointments;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Retrieves the count of internal list of appointments
	 * @return Integer indicating the size of the internal list
	 */
	public int getCount() {
		return (appointments != null) ? appointments.size() : 0;
	}
	
	/**
	 * Retrieves the appointment for the specified position, where the current view of the adapter
	 * is currently located
	 * @param position - position.
	 * @param convertView - the current view of the adapter
	 * @param parent - parent perform
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder viewHolder;
		 
		if (row == null) {
			row = inflater.inflate(R.layout.row_appointment, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) row.findViewById(R.id.appointmentTitle);
			viewHolder.time = (TextView) row.findViewById(R.id.appointmentDate);
			viewHolder.date = (TextView) row.findViewById(R.id.groupLabel);
			viewHolder.lineDate = row.findViewById(R.id.lineLabel);
			viewHolder.deleteButton = (CustomButton) row.findViewById(R.id.btnDelete);
			viewHolder.editButton = (CustomButton) row.findViewById(R.id.btnEdit);
			viewHolder.clickeableLayout = (LinearLayout) row.findViewById(R.id.layoutAppointment);
			row.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) row.getTag();
		}

		Appointment appointment = appointments.get(position);

		viewHolder.name.setText(appointment.getServiceName());
		
		if(ZensaTroClient.getInstance().isVendor()) {
			if(appointment.getCustomer()!=null) {
				viewHolder.time.setText(appointment.getTime().toLowerCase() +" - " + appointment.getCustomer().getFormattedName());
			}
			else {
				viewHolder.time.setText(appointment.getTime().toLowerCase());
			}
			viewHolder.date.setText(appointment.getDate());
		}
		else {
			viewHolder.date.setText(appointment.getDate());
			viewHolder.time.setText(appointment.getServiceDuraton() + appointment.getTime().toLowerCase());
		}
		
		// Ensures that the group label (group date) is shown only for the first appointment in a group
		if (!showDate) {
			viewHolder.date.setVisibility(View.GONE);
			viewHolder.lineDate.setVisibility(View.GONE);
		} else {
			if (position > 0) {
				if (appointments.get(position - 1).getDate().equals(appointment.getDate())) {
					viewHolder.date.setVisibility(View.GONE);
					viewHolder.lineDate.setVisibility(View.GONE);
				} else {
					viewHolder.date.setVisibility(View.VISIBLE);
					viewHolder.lineDate.setVisibility(View.VISIBLE);
				}
			} else {
				viewHolder.date.setVisibility(View.VISIBLE);
				viewHolder.lineDate.setVisibility(View.VISIBLE);
			}
		}

		viewHolder.deleteButton.setTag(Integer.valueOf(position));
		viewHolder.editButton.setTag(Integer.valueOf(position));
		viewHolder.clickeableLayout.setTag(Integer.valueOf(position));
		
		return row;
	}

	/**
	 * Retrieve the appointment at the specified position
	 * @param position - position
	 */
	public Object getItem(int position) {
		return appointments.get(position);
	}

	/**
	 * Retrieves the id of the appointment at the specified position
	 * @param position - position
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Retrieves the appointment at the specified position
	 * @param position - position
	 * @return Appointment
	 */
	public Appointment getAppointment(int position) {
		return appointments.get(position);
	}
	
	/**
	 * Removes the appointment from the adapter list
	 * @param appointment - Appointment to be removed
	 */
	public void removeAppointment(Appointment appointment) {
		appointments.remove(appointment);
		this.notifyDataSetChanged();
	}
	
	/**
	 * View holder
	 */
	public static class ViewHolder {
		TextView name;
		TextView time;
		TextView date;
		View lineDate;
		CustomButton deleteButton;
		CustomButton editButton;
		LinearLayout clickeableLayout;
	}
}
