/*
 * Shows the list of info pages inside a fragment. Creating the view, and each call to refresh,
 * asks InfoPagesService for the pages with this fragment as the callback. A valid response is cast
 * to an InfoPage array and bound to the list through the inner adapter. A tap then forwards the
 * chosen page to the hosting InfoPagesActivity.
 */
package com.zensatro.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.InfoPagesService;
import com.zensatro.model.InfoPage;
import com.zensatro.model.ResponseModel;

public class InfoPagesListActivity extends Fragment implements WsCallBack {

	public final static String CONTENT = "content";
	private ListView listView;
	/**
	 * Kept so the click listener can map a list position back to its page; it is replaced on each
	 * valid response.
	 */
	private InfoPage[] mInfoPages;

	private class InfoPagesAdapter extends ArrayAdapter<InfoPage> {

		public InfoPagesAdapter(Context context, InfoPage[] infoPages) {
			super(context, R.layout.info_page_list_item, R.id.info_page_name, infoPages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // The base adapter fills info_page_name from the item's toString, so the text is
	        // overwritten below with the page name.
	        View view = super.getView(position, convertView, parent);

			InfoPage infoPage = getItem(position);

			if (infoPage != null) {
				TextView pageName = (TextView) view.findViewById(R.id.info_page_name);
				pageName.setText(infoPage.getName());
			}

			return view;
		}
	}

	private void displayInfoPagesList(InfoPage[] infoPages) {
		mInfoPages = infoPages;
		listView.setAdapter(new InfoPagesAdapter(getActivity(), infoPages));
		
		// The host activity must be an InfoPagesActivity, because the click handler casts
		// getActivity to that type.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				((InfoPagesActivity) getActivity()).showInfoPageWebView(mInfoPages[position]);
			}
		});
		
		listView.setVisibility(View.VISIBLE);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getLayoutInflater(savedInstanceState).inflate(R.layout.info_pages_layout, container, false);
		listView = (ListView) view.findViewById(R.id.info_pages_list);
		InfoPagesService.requestInfoPages(this, getActivity());
		return view;
	}

	public void refresh() {
		InfoPagesService.requestInfoPages(this, getActivity());
	}

	@Override
	public void setResponse(ResponseModel response) {
		// An invalid response is ignored, leaving the list and its adapter as they were.
		if(response.isValid())
		{
			InfoPage[] infoPages= (InfoPage[])response.getResult();
			displayInfoPagesList(infoPages);
		}
	}
}
