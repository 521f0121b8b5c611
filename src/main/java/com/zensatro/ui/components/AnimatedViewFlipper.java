/*
 * Sets the flipper's in and out animations just before each page change, so forward moves use the
 * push-left pair and backward moves use the push-right pair. The four animations are loaded once
 * per instance from the view's context, and each show call installs its pair before handing the
 * change to ViewFlipper.
 */
package com.zensatro.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.zensatro.R;

/**
 * {@link ViewFlipper} subclass implementing animations
 */
public class AnimatedViewFlipper extends ViewFlipper {
	
	/**
	 * Field initializers run after the super constructor has stored the context, so getContext()
	 * is usable here; the same four Animation objects are reused on every flip.
	 */
	final Animation nextInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in);
    final Animation nextOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_out);
    final Animation previousInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_in);
    final Animation previousOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_out);
	
	public AnimatedViewFlipper(Context context) {
		super(context);
	}
	public AnimatedViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void showNext() {
        // Both animations must be set before super.showNext(), because ViewFlipper plays whichever
        // animations are current when it switches the displayed child.
        setInAnimation(nextInAnimation);
        setOutAnimation(nextOutAnimation);
        super.showNext();
    }

	@Override
    public void showPrevious() {
        setInAnimation(previousInAnimation);
        setOutAnimation(previousOutAnimation);
        super.showPrevious();
    }

}
