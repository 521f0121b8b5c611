/*
 * Shows the entries of an RSS feed as a list and opens an entry's link when it is tapped. A caller
 * sets the feed address with setUrl and then calls refresh, which loads the feed on a background
 * thread and then, on the UI thread, replaces the contents of both the adapter and the parallel
 * items list. Click handling reads from that items list, so the two must stay in the same order.
 */
package com.zensatro.ui.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;
import org.mcsoxford.rss.RSSReaderException;

public class BlogListView extends ListView implements AdapterView.OnItemClickListener {
	
	private Adapter adapter;
	/**
	 * Filled alongside the adapter and in the same order, so a clicked row index maps to the same
	 * feed entry.
	 */
	private List<RSSItem> items;
	
	private RSSReader reader;
	private String url;
	
	public BlogListView(Context context) {
		super(context);
		init();
	}
	
	public BlogListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BlogListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Shared by all three constructors, so the list, adapter, reader and click listener exist
	 * however the view is created, including from a layout file.
	 */
	private void init() {
		items = new ArrayList<RSSItem>();
		adapter = new Adapter(getContext());
		setAdapter(adapter);
		reader = new RSSReader();
		setOnItemClickListener(this);
	}
	
	public void setUrl(String s) {
		url = s;
	}
	
	public void refresh() {
		// With no address set, refresh does nothing and the current rows stay.
		if (url != null) {
			new AsyncTask<Void, Void, RSSFeed>() {

				@Override
				protected RSSFeed doInBackground(Void... params) {
					try {
						return reader.load(url);
					} catch (RSSReaderException e) {
						// A failed load becomes null, so onPostExecute shows the error toast and
						// keeps the old rows.
						return null;
					}
				}

				@Override
				protected void onPostExecute(RSSFeed feed) {
					if (feed != null) {
						// Both collections are cleared before refilling, so a repeated refresh
						// replaces the entries instead of appending to them.
						adapter.clear();
						items.clear();
						
			            for (RSSItem item : feed.getItems()) {
			            	adapter.add(item);
			            	items.add(item);
						}
					} else {
						Toast.makeText(getContext(), R.string.blog_alert_fetching_error_message, Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		}
	}
	
	static public class Adapter extends ArrayAdapter<RSSItem> {
		
		private DateFormat dateFormat;
		
		public Adapter(Context context) {
			super(context, R.layout.blog_list_item);
			dateFormat = android.text.format.DateFormat.getDateFormat(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			if (row == null) {
				// The context must be an Activity, because the inflater is taken from it through a
				// cast.
				row = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.blog_list_item, parent, false);
				row.setTag(this);
			}
			
			TextView blogItemContent = (TextView) row.findViewById(R.id.blog_item_content);
			TextView blogItemTitle = (TextView) row.findViewById(R.id.blog_item_headline);
			TextView blogItemDate = (TextView) row.findViewById(R.id.blog_item_date);
			
			RSSItem item = getItem(position);
			blogItemTitle.setText(item.getTitle());
			blogItemContent.setText(item.getContent());
			
			Date pubDate = item.getPubDate();
			// Entries without a publication date show an empty date field.
			blogItemDate.setText(pubDate == null ? "" : dateFormat.format(pubDate));
			
			return row;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adView, View view, int row, long id) {
		RSSItem item = items.get(row);
		
		if (item != null) {
			Uri itemUri = item.getLink();
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, itemUri));
		}
	}
}
