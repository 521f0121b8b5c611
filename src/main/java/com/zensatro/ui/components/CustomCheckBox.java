/*
 * A CheckBox whose three constructors all replace its typeface with the font from
 * Application.getInstance().getFont(), whether it is built in code or inflated from XML.
 */
package com.zensatro.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.zensatro.Application;

public class CustomCheckBox extends CheckBox {
	
	public CustomCheckBox(Context context) {
		super(context);
		// This runs after super, so it replaces any typeface that the style or attributes set.
		setTypeface(Application.getInstance().getFont());
	}
	
	public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(Application.getInstance().getFont());
	}
	
	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Application.getInstance().getFont());
	}

}
