/*
 * Lets the user pick one account from a list loaded from a web service, with a search box that
 * narrows the list as they type. onCreate shows a spinner and requests the business customers.
 * setResponse sorts them by name, can put Account.ALL_CUSTOMERS first, and applies the current
 * search text again. The adapter shows the filtered list when there is one, else the full list,
 * and NameFilter replaces the filtered list after each change. Tapping a row stores that account
 * and finishes, and finish returns the launching intent with RESULT_OK.
 */
package com.zensatro.ui.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.BusinessService;
import com.zensatro.model.Account;
import com.zensatro.model.ResponseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Select an account, showing a list of them to allow for selection. The selected
 * account is stored in the 'account' param.
 */
public class SelectAccountActivity extends ListActivity implements WsCallBack, AdapterView.OnItemClickListener {
	
	ArrayList<Account> accounts = new ArrayList<Account>();
	/**
	 * Stays null until NameFilter first publishes; until then the adapter falls back to accounts.
	 */
	ArrayList<Account> filtered;
	ProgressBar spinner;
	AccountAdapter accountAdapter;
	EditText filterText;
	LayoutInflater inflater;
	Account selected;
	/**
	 * Taken from the SHOW_ALL_KEY intent extra, false by default; when true an all-customers entry
	 * heads the list.
	 */
	public boolean showAll;
	public static String SHOW_ALL_KEY = "show_all";
	
	
	NameFilter nameFilter = new NameFilter();


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		Intent intent = getIntent();
		if (selected != null) {
			// The extra is added only when a row was tapped, so leaving with back returns no
			// "account" extra.
			intent.putExtra("account", selected.asBundle());
		}
		// RESULT_OK is sent even when nothing was chosen, so a caller has to check for the
		// "account" extra itself.
		setResult(RESULT_OK, intent);
		super.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		showAll = getIntent().getBooleanExtra(SHOW_ALL_KEY, false);
		setContentView(R.layout.select_account);
		filterText = (EditText) findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);
		spinner = (ProgressBar) findViewById(R.id.spinner);
		spinner.setVisibility(View.VISIBLE);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		accountAdapter = new AccountAdapter();
		// The adapter starts with the empty accounts list, so the list shows no rows until
		// setResponse runs.
		setListAdapter(accountAdapter);
		// Requests to the WS all the business customers
		BusinessService.requestBusinessCustomers(this, this);

	}

	/**
	 * Filters the account list each time the search text changes
	 */
	private final TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filter.filter does the matching on a worker thread and calls publishResults on the
			// UI thread, so filtered only changes on the UI thread.
			nameFilter.filter(s);
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		filterText.removeTextChangedListener(filterTextWatcher);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The position counts rows in the list as shown, which may be filtered, so the adapter
		// maps it and accounts is not indexed directly.
		selected = (Account) accountAdapter.getItem(position);
		finish();
	}

	/* (non-Javadoc)
	 * @see com.zensatro.controller.WsCallBack#setResponse(com.zensatro.model.ResponseModel)
	 */
	@Override
	public void setResponse(ResponseModel response) {
		// The spinner is hidden for both valid and invalid responses; an invalid one leaves the
		// list empty.
		spinner.setVisibility(View.INVISIBLE);
		if (response.isValid()) {
			Account[] accoutnsArray = (Account[]) response.getResult();
			ArrayList<Account> accountList = new ArrayList<Account>(Arrays.asList(accoutnsArray));
			Collections.sort(accountList, new Comparator<Account>() {

				@Override
				public int compare(Account first, Account second) {
					// Names are compared ignoring case, so "bob" sorts before "Carol" even though
					// lowercase letters come after uppercase ones.
					return first.getName().compareToIgnoreCase(second.getName());
				}

			});
			if (showAll) {
				// This is inserted after sorting, so it stays at index 0 whatever its name.
				accountList.add(0, Account.ALL_CUSTOMERS);
			}
			accounts = accountList;
			accountAdapter.notifyDataSetChanged();
			// Any text typed before the data arrived is applied again; otherwise filtered would
			// still hold the result computed on the old, empty list.
			nameFilter.filter(filterText.getText());
		}
	}

	/* Adapter to manage the account list */
	private class AccountAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int length = 0;
			ArrayList<Account> items = getItems();
			if (items != null) {
				length = items.size();
			}
			return length;
		}

		@Override
		public Object getItem(int position) {
			ArrayList<Account> items = getItems();
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Get the selected items
		 * @return Filtered ArrayList or whole List (if no filter applied
		 */
		private final ArrayList<Account> getItems() {
			// Returns filtered when it is set; otherwise returns the full accounts list.
			return (filtered == null) ? accounts : filtered;
		}

		// Sets the name and the email to the UI
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// A recycled row already holds its ViewHolder in its tag, so only new rows are
			// inflated and looked up.
			if (view == null) {
				view = inflater.inflate(R.layout.account_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.accountName);
				holder.email = (TextView) view.findViewById(R.id.accountEmail);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Account account = (Account) getItem(position);

			holder.name.setText(account.getName());
			holder.email.setText(account.getUser().getEmail());
			return view;

		}

	}

	/* Private class to avoid using findViewById() */
	static class ViewHolder {

		TextView name;
		TextView email;

	}

	/* Filter to get elements searching by a prefix */
	private class NameFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {

			FilterResults results = new FilterResults();
			// An empty search returns the accounts list itself, so filtered then points at the
			// same list as accounts.
			if ((prefix == null) || (prefix.toString().length() <= 0)) {
				results.values = accounts;
				results.count = accounts.size();
			} else {
				// A constraint has been specified and there is a list to sort
				ArrayList<Account> accountFiltered = new ArrayList<Account>();
				String lowercasePrefix = prefix.toString().toLowerCase();

				for (Account account : accounts) {
					String accountName = account.getName();
					accountName = accountName.toLowerCase();
					// The name can match anywhere, not just at its start: the text "ann" keeps
					// "Joanna".
					if (accountName.contains(lowercasePrefix)) {
						accountFiltered.add(account);
					}
				}

				results.values = accountFiltered;
				results.count = accountFiltered.size();

			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) {
			// Replacing filtered changes what getItems returns, and notifying the adapter redraws
			// the list from it.
			filtered = (ArrayList<Account>) results.values;
			accountAdapter.notifyDataSetChanged();
		}
	}

}
