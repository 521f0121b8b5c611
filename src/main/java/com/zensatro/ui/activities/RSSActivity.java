/*
 * Shows the posts of the business's blog feed in a list and opens a tapped post's link in a
 * viewing activity. onCreate builds the screen, reads the feed URL, attaches the adapter and
 * starts the first fetch. Each fetch goes through getFeed, which shows a spinner and runs
 * GetFeedTask with this activity as its callback. setResponse then hides the spinner and either
 * fills the list or reports the failure.
 */
package com.zensatro.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.tasks.GetFeedTask;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.RSSFeed;
import com.zensatro.model.RSSItem;
import com.zensatro.model.ResponseModel;
import com.zensatro.ui.components.BlogListAdapter;

public class RSSActivity extends AbstractMenuActivity implements WsCallBack {
	private BlogListAdapter adapter;

	private ListView itemList;
	private String feedUrl;

	private ImageButton refreshButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rss);
		initMenu();
		showHeaderImage();

		setTabTitle((TextView) findViewById(R.id.txtTitle), "blogs");
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		refreshButton = (ImageButton) inflater.inflate(R.layout.refresh_button, null);
		addActionButton(refreshButton);

		// The URL must be set before getFeed below, because the task is built with it.
		feedUrl = ZensaTroClient.getInstance().getBusiness().getBlogUrl();
		itemList = (ListView) findViewById(R.id.rss_list);
		adapter = new BlogListAdapter(this);
		// The adapter is attached before the first fetch so that setResponse always has an adapter
		// to fill.
		itemList.setAdapter(adapter);
		getFeed();

		itemList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				RSSItem item = (RSSItem) adapter.getItem(position);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
				startActivity(intent);
			}

		});

	}

	@Override
	public void doAfterRefresh(Object object) {
		getFeed();
	}

	/**
	 * The View parameter matches the signature of a layout onClick handler and is not used.
	 */
	public void refreshBlog(View view) {
		getFeed();
	}

	private void getFeed() {
		showSpinner(this);
		GetFeedTask task = new GetFeedTask(this, feedUrl, this);
		task.execute();
	}

	@Override
	public void setResponse(ResponseModel response) {
		hideSpinner(this);
		// A response counts as a success only if it is valid and carries a result, which is then
		// cast to RSSFeed.
		if (response.isValid() && response.getResult() != null) {
			RSSFeed feed = (RSSFeed) response.getResult();
			// Clearing first makes a refresh replace the list instead of appending duplicates.
			adapter.clear();
			adapter.addAll(feed.getAllItems());
		} else {
			// A failure while online is treated as a parsing error; offline, the no-internet
			// screen opens instead.
			if (Application.getInstance().isOnline()) {
				Toast.makeText(this, R.string.blog_alert_parsing_error_message, Toast.LENGTH_LONG).show();
			} else {
				Intent i = new Intent(this, NoInternetActivity.class);
				startActivity(i);
			}
		}
	}

	@Override
	public Object[] getRefreshParams() {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
