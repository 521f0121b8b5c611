/*
 * Keeps a per-user shopping cart in a SQLite table that ships as a bundled asset database, with
 * one row per user and service holding a quantity and a last-update time. The count and list reads
 * first empty the user's cart if it has gone a day without changes. Adding and deleting change a
 * service's quantity by one, reading the stored count before writing. Every query is limited to
 * the user id held by the ZensaTroClient singleton.
 */
package com.zensatro.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ServiceExtended;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Local database helper that keeps the shopping cart of the current user.
 *
 */
public class DatabaseHelper extends SQLiteAssetHelper {
	private static final String DATABASE_NAME = "ufmDb";
	private static final int DATABASE_VERSION = 1;
	private static final String SHOPPING_CART_TABLE = "shopping_cart";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Sums the count column over all of the user's rows, so rows with counts 2 and 3 give 5; an
	 * empty cart gives 0.
	 */
	public int countShoppingCartItems() {
		deleteExpiredShoppingCart();
		
		SQLiteDatabase db = getReadableDatabase();
		String sql = "Select count from " + SHOPPING_CART_TABLE + " where userID = '" + ZensaTroClient.getInstance().getUser_id() + "'";
		Cursor c = db.rawQuery(sql, null);

		int total = 0;
		if (c.moveToFirst()) {
			do {
				int size = c.getInt(0);
				total += size;
			} while (c.moveToNext());
		}
		c.close();
		return total;
	}
	
	/**
	 * The returned cursor stays open; the caller must close it.
	 */
	public Cursor getShoppingCartItems() {
		deleteExpiredShoppingCart();
		
		SQLiteDatabase db = getReadableDatabase();
		String sql = "Select * from " + SHOPPING_CART_TABLE + " where userID = '" + ZensaTroClient.getInstance().getUser_id() + "'";
		Cursor c = db.rawQuery(sql, null);
		return c;
	}
	
	public void addShoppingCartItem(ServiceExtended service) {
		
		SQLiteDatabase db = getReadableDatabase();
		
		// The count is read first, so the first add of a service stores 1 and a later add stores
		// the previous count plus one.
		int count = countItemsService(service);

		ContentValues cv = new ContentValues();
		cv.put("userID", ZensaTroClient.getInstance().getUser_id());
		cv.put("serviceID", service.getId());
		cv.put("count", count + 1);
		// Each add refreshes updatedAt, which resets the one-day expiry checked in
		// deleteExpiredShoppingCart.
		cv.put("updatedAt", System.currentTimeMillis());
		
		db.replace(SHOPPING_CART_TABLE, null, cv);
	}
	
	public void deleteExpiredShoppingCart() {
		SQLiteDatabase db = getReadableDatabase();
		// An aggregate with no GROUP BY yields one row even when the user has no items, so
		// moveToFirst succeeds on an empty cart.
		String sql = "Select MAX(updatedAt) as lastUpdate from " + SHOPPING_CART_TABLE + " where userID = '" + ZensaTroClient.getInstance().getUser_id() + "'";

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			long lastUpdate = cursor.getLong(cursor.getColumnIndex("lastUpdate"));
			// the cart expires one day after its last update
			if (lastUpdate < System.currentTimeMillis() - 24*60*60*1000) {
				deleteAllItems();
			}
		}
		cursor.close();
	}

	/**
	 * Returns 0 when the service has no row for this user.
	 */
	public int countItemsService(ServiceExtended service) {
		SQLiteDatabase db = getReadableDatabase();
		String sql = "Select count from " + SHOPPING_CART_TABLE + " where serviceID = '" + service.getId() + "' and userID = '" + ZensaTroClient.getInstance().getUser_id() + "'";
		Cursor c = db.rawQuery(sql, null);

		int size = 0;
		if (c.moveToFirst()) {
			  size = c.getInt(0);
		}
		c.close();
		return size;
	}
	
	public void deleteItem(ServiceExtended service) {
		int cant = countItemsService(service);
		
		SQLiteDatabase db = getReadableDatabase();
		// With a count of 3 the row is updated to 2; with a count of 1 or 0 the row is removed
		// instead.
		if (cant > 1) {
			ContentValues values = new ContentValues();
			values.put("count", cant - 1);
			db.update(SHOPPING_CART_TABLE, values, "serviceID = '" + service.getId() + "' and userID = '" + ZensaTroClient.getInstance().getUser_id() + "'", null);
		} else {
			db.delete(SHOPPING_CART_TABLE, "serviceID = '" + service.getId() + "' and userID = '" + ZensaTroClient.getInstance().getUser_id() + "'", null);
		}
	}
	
	public void deleteAllItems() {
		SQLiteDatabase db = getReadableDatabase();
		db.delete(SHOPPING_CART_TABLE, "userID = '" + ZensaTroClient.getInstance().getUser_id() + "'", null);
	}
}
