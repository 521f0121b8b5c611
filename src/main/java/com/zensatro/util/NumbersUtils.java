package com.zensatro.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Money amounts.
 *
 */
public class NumbersUtils {

	/**
	 * @return the amount with two decimals, without the money symbol.
	 */
	public static String formatCurrency(float amount) {
		return String.format(Locale.US, "%.2f", amount);
	}

	public static Number parse(String amount) throws ParseException {
		return NumberFormat.getNumberInstance(Locale.US).parse(amount);
	}
}
