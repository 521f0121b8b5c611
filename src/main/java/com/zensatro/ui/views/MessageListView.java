package com.zensatro.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Message;
import com.zensatro.ui.components.CustomButton;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipeable message list with text search and an unread count pushed to the application and an
 * optional badge.
 */
public class MessageListView extends SwipeListView {

	LayoutInflater inflater;
	
	/**
	 * originalMessagesArray is the full set and messages is the currently shown, possibly
	 * filtered, set. Both start empty rather than null.
	 */
	Message[] originalMessagesArray = new Message[0];
	Message[] messages = new Message[0];

	private int unreadMessages = 0;
	TextView unreadMessagesBadge;
	private MessageAdapter messageAdapter;
	private boolean messagesSetted = false;


	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout(context);
	}

	public MessageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupLayout(context);
	}


	private void setupLayout(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		messageAdapter = new MessageAdapter();
		setAdapter(messageAdapter);
	}



	/**
	 * Resets both arrays, so any active filter is dropped until setFilter is called again.
	 */
	public void setMessages(Message[] messages) {
		originalMessagesArray = messages;
		this.messages = messages;
		this.messagesSetted = true;
		updateUnreadMessagesBadge();
		messageAdapter.notifyDataSetChanged();
	}



	/**
	 * Counts over the shown set. Called from setMessages this equals the full set, but after
	 * filtering it counts only matching messages.
	 */
	public void updateUnreadMessagesBadge() {
		unreadMessages = 0;
		// Check how many messages are unread
		for (Message message : messages) {
			if (!message.getRead()) {
				unreadMessages += 1;
			}
		}
		// Set the value in the application to show notification icon at tabs and sliding menu list
		Application.getInstance().setUnReadMessages(unreadMessages);
		// The application count is updated even when no badge is attached.
		if (unreadMessagesBadge != null) {
			if (unreadMessages > 0) {
				unreadMessagesBadge.setText("" + unreadMessages);
				unreadMessagesBadge.setVisibility(TextView.VISIBLE);
			}
			else {
				unreadMessagesBadge.setText("");
				unreadMessagesBadge.setVisibility(TextView.GONE);
			}
		}
	}

	public void setUnreadMessagesBadge(TextView badge) {
		unreadMessagesBadge = badge;
	}

	/**
	 * Filter.filter runs asynchronously. messages changes only when results are published on the
	 * UI thread, after this returns.
	 */
	public void setFilter(CharSequence filter) {
		messageAdapter.getFilter().filter(filter);
	}

	/**
	 * The index is into the shown set, so list positions and button tags map straight to it.
	 */
	public Message getMessage(int messageIdx) {
		return messages[messageIdx];
	}

	public int getUnreadMessages() {
		return unreadMessages;
	}

	public boolean isMessagesSetted() {
		return this.messagesSetted;
	}


	private class MessageAdapter extends BaseAdapter implements Filterable {
		private CustomFilter customFilter;
		
		@Override
		public int getCount() {
			return (messages == null ? 0 : messages.length);
		}

		@Override
        public View getView(int index, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.row_message, null);
				holder = new ViewHolder();
				holder.subject = (TextView) view.findViewById(R.id.textLeft1);
				holder.date = (TextView) view.findViewById(R.id.textRight1);
				holder.time = (TextView) view.findViewById(R.id.textRight2);
				holder.body = (TextView) view.findViewById(R.id.textLeft2);
				holder.customer = (TextView) view.findViewById(R.id.textLeft3);
				holder.imgRead = (ImageView) view.findViewById(R.id.imgReadUnread);
				holder.layoutMessage = (RelativeLayout) view.findViewById(R.id.front);
				holder.makeAppointmentButton = (CustomButton) view.findViewById(R.id.btnMakeAppointment);
				// Hidden only when the row is first inflated and never reset on reuse, which holds
				// only while hasAppointments stays the same.
				if (!ZensaTroClient.getInstance().hasAppointments()) {
					holder.makeAppointmentButton.setVisibility(View.GONE);
				}
				holder.replyButton = (CustomButton) view.findViewById(R.id.btnReply);
				holder.deleteButton = (CustomButton) view.findViewById(R.id.btnDelete);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Message message = messages[index];
			
			// highlight unread messages
			if (!message.getRead()) {
				holder.imgRead.setImageResource(R.drawable.mail);
				holder.layoutMessage.setBackgroundResource(R.color.row_service_background);
			} else {
				holder.imgRead.setImageResource(R.drawable.mail_open);
				holder.layoutMessage.setBackgroundColor(Color.WHITE);
			}
			holder.subject.setText(message.getSubject());
			holder.date.setText(message.getDate());
			holder.time.setText(message.getTime());
			holder.body.setText(message.getBody());
			// Button tags carry the index into the shown set for use with getMessage.
			holder.makeAppointmentButton.setTag(index);
			holder.replyButton.setTag(index);
			holder.deleteButton.setTag(index);
			// The customer name is shown only to vendors, and only when the customer has contact
			// info.
			if (ZensaTroClient.getInstance().isVendor() && message.getCustomer() != null && message.getCustomer().getContactInfo() != null) {
				holder.customer.setVisibility(View.VISIBLE);
				holder.customer.setText(message.getCustomer().getName());
			} else {
				holder.customer.setVisibility(View.GONE);
			}
			
			// A recycled row hands the same ImageView to whichever message is bound to it last.
			message.setView(holder.imgRead);
			return view;
        }
		
		@Override
        public Object getItem(int idx) {
			return messages[idx];
        }

		@Override
        public long getItemId(int idx) {
			// Ids are positions, so they change whenever the filter changes the shown set.
			return idx;
        }

		@Override
        public boolean isEmpty() {
			return messages.length == 0;
        }

		@Override
        public Filter getFilter() {
            if(customFilter == null){
                customFilter = new CustomFilter();
            }
            return customFilter;
        }
		
		public class CustomFilter extends Filter {
	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults results = new FilterResults();
	            if(constraint.length() == 0){
	                results.values = originalMessagesArray;
	                results.count = originalMessagesArray.length;
	            } else {
	                List<Message> filteredList = new ArrayList<Message>();
	                String filterString = constraint.toString().toLowerCase();
	                for(Message m : originalMessagesArray){
	                    if(m.getSubject().toLowerCase().contains(filterString) || m.getBody().toLowerCase().contains(filterString)){
                            filteredList.add(m);
                        }
	                }
	                Message[] filteredArray = filteredList.toArray(new Message[filteredList.size()]);
	                results.values = filteredArray;
	                results.count = filteredArray.length;
	            }
	            return results;
	        }
	        
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	        	// Only the shown set is replaced. originalMessagesArray stays intact so clearing
	        	// the filter restores it.
	        	messages = (Message[]) results.values;
	            notifyDataSetChanged();
	        }
	    }
	}




	static class ViewHolder {
		TextView subject;
		TextView date;
		TextView time;
		TextView body;
		TextView customer;
		ImageView imgRead;
		RelativeLayout layoutMessage;
		CustomButton makeAppointmentButton;
		CustomButton replyButton;
		CustomButton deleteButton;
	}

}
