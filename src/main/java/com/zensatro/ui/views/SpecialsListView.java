/*
 * A ListView that holds its own array of specials and an inner BaseAdapter reading that array, so
 * setSpecials only swaps the array and notifies the adapter. A null array becomes an empty one, so
 * counting, lookups and getExpired always find an array. Rows of special_list_item keep their
 * TextViews in a ViewHolder in the row's tag, so recycled rows skip the lookups.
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

import com.zensatro.R;
import com.zensatro.model.Special;
import com.zensatro.util.StringsUtils;

/**
 * The list of the business's specials, rows of special_list_item: name, active or expired, and
 * expiry date.
 *
 */
public class SpecialsListView extends ListView {

	LayoutInflater inflater;

	private SpecialAdapter specialAdapter;
	/**
	 * Starts empty so the list shows no rows before setSpecials is called.
	 */
	Special[] specials = new Special[0];

	public SpecialsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		specialAdapter = new SpecialAdapter();
		setAdapter(specialAdapter);
	}

	public void setSpecials(Special[] specials) {
		this.specials = specials == null ? new Special[0] : specials;
		specialAdapter.notifyDataSetChanged();
	}

	/**
	 * Indexes the array directly; an index out of range throws ArrayIndexOutOfBoundsException.
	 */
	public Special getSpecial(int index) {
		return specials[index];
	}

	/**
	 * @return how many of the specials have expired.
	 */
	public int getExpired() {
		// Counted afresh on each call by asking every special isExpired.
		int expired = 0;
		for (Special special : specials) {
			if (special.isExpired()) {
				expired++;
			}
		}
		return expired;
	}

	private class SpecialAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return specials.length;
		}

		@Override
		public Object getItem(int index) {
			return specials[index];
		}

		@Override
		public long getItemId(int index) {
			// The row's position serves as its id.
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			ViewHolder holder;
			// Only a freshly inflated row needs its views looked up; a recycled row brings its
			// holder in its tag.
			if (view == null) {
				view = inflater.inflate(R.layout.special_list_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.special_name);
				holder.status = (TextView) view.findViewById(R.id.lineExpire);
				holder.expiration = (TextView) view.findViewById(R.id.txtExpiratonDate);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Special special = specials[index];
			holder.name.setText(special.getName());
			// The status shows inactive for an expired special and active otherwise.
			holder.status.setText(special.isExpired() ? R.string.deals_inactive : R.string.deals_active);
			String expirationDate = special.getExpirationDate();
			// Without an expiry date the field is hidden, which also hides text left in a recycled
			// row.
			if (StringsUtils.isEmpty(expirationDate)) {
				holder.expiration.setVisibility(View.GONE);
			} else {
				holder.expiration.setText(getContext().getString(R.string.deals_expiration) + " " + expirationDate);
				holder.expiration.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	static class ViewHolder {
		TextView name;
		TextView status;
		TextView expiration;
	}
}
