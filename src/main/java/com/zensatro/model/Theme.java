package com.zensatro.model;

import android.graphics.Color;

/**
 * Colours of the business's branding.
 *
 */
public class Theme {
	public String primary_color;
	public String ligher_primary_color;
	public String darker_primary_color;

	public int getFormattedPrimaryColor() {
		return parse(primary_color);
	}

	public int getFormattedLigherColor() {
		return parse(ligher_primary_color);
	}

	public int getFormattedDarkerColor() {
		return parse(darker_primary_color);
	}

	private static int parse(String color) {
		return Color.parseColor(color.startsWith("#") ? color : "#" + color);
	}
}
