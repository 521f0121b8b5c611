/*
 * A DatePicker that, after construction, walks down its child views to three rows and gives the
 * text field in each row a 17sp size and the application font. changeFont expects a fixed nesting:
 * the first child, then that child's first child, holding three LinearLayouts whose second child
 * is an EditText.
 */
package com.zensatro.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zensatro.Application;

public class CustomDatePicker extends DatePicker {

	public CustomDatePicker(Context context) {
		super(context);
		changeFont();
	}
	
	public CustomDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		changeFont();
	}

	public CustomDatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		changeFont();
	}
	
	private void changeFont() {
		// Any cast failure or missing child is caught and ignored. Rows reached before the failure
		// keep the new font, and later rows keep the default look.
		try {
			LinearLayout rootView = (LinearLayout) getChildAt(0);
			rootView = (LinearLayout) rootView.getChildAt(0);

			LinearLayout idView = (LinearLayout) rootView.getChildAt(0);
			setNumberPicker(idView);

			idView = (LinearLayout) rootView.getChildAt(1);
			setNumberPicker(idView);

			idView = (LinearLayout) rootView.getChildAt(2);
			setNumberPicker(idView);
		} catch (Exception ignore) {
		}
	}

	private void setNumberPicker(LinearLayout ll) {
		EditText ed = (EditText) ll.getChildAt(1);
		// The size is given in scaled pixels, so it follows the user's font-size setting.
		ed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		ed.setTypeface(Application.getInstance().getFont());
	}

}
