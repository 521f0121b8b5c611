/*
 * Supplies a list view with one row per ServiceExtended item, using a shopping-cart or plain row
 * layout chosen once by the constructor flag. getView inflates a row only when no recycled view is
 * passed in, keeps the row's child views in a holder stored as the view's tag, and then rebinds
 * every field for the current position. The data arrives later through setServiceList, and until
 * then the adapter reports zero rows.
 */
package com.zensatro.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.model.ServiceExtended;
import com.zensatro.util.StringsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ServiceListAdapter extends BaseAdapter {

	private List<ServiceExtended> serviceList = null;
	private LayoutInflater inflater = null;
	/**
	 * Fixed for the adapter's life, this flag picks the row layout and decides whether the delete
	 * button is looked up and bound.
	 */
	private boolean isShoppingCart = false;
	private Context context;
	
	public ServiceListAdapter(Context context, boolean isShoppingCart) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isShoppingCart = isShoppingCart;
		this.context = context;
	}
	
	public int getCount() {
		// A list that was never set counts as empty, so no rows are requested before
		// setServiceList.
		return serviceList == null ? 0 : serviceList.size();
	}

	public Object getItem(int position) {
		return serviceList.get(position);
	}

	public long getItemId(int position) {
		return serviceList.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ServiceExtended s = serviceList.get(position);
		ServiceViewHolder holder;

		// A recycled row already carries its holder in the tag, so inflating and findViewById run
		// only for new rows.
		if (convertView == null) {
			if (isShoppingCart) {
				convertView = inflater.inflate(R.layout.row_shopping_cart, null);
			}
			else {
				convertView = inflater.inflate(R.layout.row_service, null);
			}
			holder = new ServiceViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.imgService);
			holder.name = (TextView) convertView.findViewById(R.id.service_menu_item_name);
			holder.price = (TextView) convertView.findViewById(R.id.service_menu_item_price);
			holder.description = (TextView) convertView.findViewById(R.id.service_menu_item_description);
			if (isShoppingCart) {
				// Only the cart layout is searched for a delete button, so in plain rows this
				// holder field stays null.
				holder.deleteButton = (Button) convertView.findViewById(R.id.btnDelete);
			}
			holder.priceLabel = (TextView) convertView.findViewById(R.id.txtPrice);
			holder.priceLayout = (LinearLayout) convertView.findViewById(R.id.layoutPrice);
			holder.priceLine = convertView.findViewById(R.id.linePrice);
			convertView.setTag(holder);
		} else {
			holder = (ServiceViewHolder) convertView.getTag();
		}
		// set alternating row backgrounds
		if (position%2 == 1) {
			convertView.setBackgroundResource(R.color.row_service_background);
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}
		if (holder.image != null && s.getImages() != null && !StringsUtils.isEmpty(s.getImages().getThumb())) {
			ImageLoader.getInstance().displayImage(s.getImages().getThumb(), holder.image);
		}
		else {
			holder.image.setImageResource(R.drawable.no_image);
		}
		holder.name.setText(s.getName());
		holder.description.setText(s.getDescription());
		if (isShoppingCart) {
			holder.description.setTextColor(context.getResources().getColor(R.color.gray_font));
			// The button is tagged with the row position on every bind, because a recycled row can
			// move to another position.
			holder.deleteButton.setTag(position);
		}
		else {
			holder.description.setTextColor(Color.BLACK);
		}
		if (s.hasPrice()) {
			holder.priceLabel.setText(R.string.services_price);
			// The localized label is read back and a colon appended, so the label shows the string
			// resource followed by ":".
			holder.priceLabel.setText(holder.priceLabel.getText() + ":");
			holder.price.setText(s.getPriceAsCurrency());
			holder.priceLayout.setVisibility(View.VISIBLE);
			holder.priceLine.setVisibility(View.VISIBLE);
		}
		else {
			// The price text is cleared as well as hidden, so a recycled row keeps no stale price.
			holder.price.setText("");
			holder.priceLayout.setVisibility(View.GONE);
			holder.priceLine.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void setServiceList(List<ServiceExtended> serviceList) {
		this.serviceList = serviceList;
	}

	public List<ServiceExtended> getServiceList() {
		return serviceList;
	}

	private class ServiceViewHolder {
		ImageView image = null;
		TextView name = null;
		TextView priceLabel = null;
		LinearLayout priceLayout = null;
		View priceLine = null;
		TextView description = null;
		TextView price = null;
		Button deleteButton = null;
	}

}
