package com.zensatro.model;

import java.io.Serializable;

/**
 * A service of the business's catalogue, with its description, images and cart setting.
 *
 */
public class ServiceExtended extends Service {
	String description;
	boolean shopping_cart_enabled;
	Images images;

	/**
	 * Addresses of the pictures of a service.
	 */
	public static class Images implements Serializable {
		String thumb;
		String large;

		public String getThumb() {
			return thumb;
		}

		public String getLarge() {
			return large;
		}
	}

	public String getDescription() {
		return description;
	}

	public boolean hasPrice() {
		return price > 0;
	}

	public boolean isShopping_cart_enabled() {
		return shopping_cart_enabled;
	}

	public Images getImages() {
		return images;
	}
}
