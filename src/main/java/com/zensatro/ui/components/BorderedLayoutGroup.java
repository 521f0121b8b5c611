/*
 * A LinearLayout that gets the bordered_layout_group drawable as its background from both
 * constructors, and pads each child passed to the single-argument addView.
 */
package com.zensatro.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zensatro.R;

public class BorderedLayoutGroup extends LinearLayout {

	public BorderedLayoutGroup(Context context) {
		super(context);
		loadBorder();
	}
	
	public BorderedLayoutGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBorder();
	}
	
	private void loadBorder() {
		setBackgroundResource(R.drawable.bordered_layout_group);
	}
	
	@Override
	public void addView(View child) {
		super.addView(child);
		if(getChildCount()>1) {
			
		}
		// Padding is in raw pixels: 23 on the left and 8 on the other sides. Other addView
		// overloads are not overridden, so children added through them keep their own padding.
		child.setPadding(23, 8, 8, 8);
	}
}
