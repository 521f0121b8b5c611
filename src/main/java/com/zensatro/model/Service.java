package com.zensatro.model;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.util.NumbersUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A service the business offers.
 *
 */
public class Service implements Serializable {
	int id;
	String name;
	public float price;
	/** Length in minutes, 0 when unknown. */
	int duration;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean hasDuration() {
		return duration > 0;
	}

	public String getDurationString() {
		return duration + " min";
	}

	public String getPriceAsCurrency() {
		return Application.getInstance().getStaticResources().getString(R.string.common_money_symbol) + NumbersUtils.formatCurrency(price);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * @param services services to offer
	 * @return one label per service, in list order.
	 */
	public static CharSequence[] asItems(List<Service> services) {
		CharSequence[] items = new CharSequence[services.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = services.get(i).toString();
		}
		return items;
	}
}
