package com.zensatro.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import com.zensatro.R;

/**
 * A time slot of the appointment scheduler (layout time_button): its background shows whether
 * it is the chosen slot. The caller keeps the chosen button and its time string in the tag.
 *
 */
public class TimeButton extends CustomButton {

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTimeSelected() {
		setSelected(true);
		setBackgroundResource(R.drawable.time_slot_button_selected);
	}

	public void setTimeUnSelected() {
		setSelected(false);
		setBackgroundResource(R.drawable.time_slot_button);
	}
}
