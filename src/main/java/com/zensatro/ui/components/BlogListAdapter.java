/*
 * Fills blog_list_item rows from an ArrayAdapter of RSSItem posts, showing each post's headline,
 * content and publish date. getView reuses a recycled row when given one, otherwise inflates a new
 * row.
 */
package com.zensatro.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.model.RSSItem;

import java.text.DateFormat;
import java.util.Date;

/**
 * Rows of blog_list_item for the posts of the business's blog: headline, date and content.
 *
 */
public class BlogListAdapter extends ArrayAdapter<RSSItem> {

	private final DateFormat dateFormat;

	public BlogListAdapter(Context context) {
		super(context, R.layout.blog_list_item);
		// Date format taken once from the device's own date settings, so dates follow the user's
		// order and separators.
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.blog_list_item, parent, false);
		}

		TextView blogItemContent = (TextView) row.findViewById(R.id.blog_item_content);
		TextView blogItemTitle = (TextView) row.findViewById(R.id.blog_item_headline);
		TextView blogItemDate = (TextView) row.findViewById(R.id.blog_item_date);

		RSSItem item = getItem(position);
		blogItemTitle.setText(item.getTitle());
		blogItemContent.setText(item.getContent());

		Date pubDate = item.getPubDate();
		// A post with no publish date shows an empty date field instead of a stale one from a
		// recycled row.
		blogItemDate.setText(pubDate == null ? "" : dateFormat.format(pubDate));

		return row;
	}
}
