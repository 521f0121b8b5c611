package com.zensatro.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image of the full-screen gallery: it fits the view, zooms with a pinch and pans with a
 * finger while zoomed. Unzoomed, horizontal drags are left to the pager.
 *
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	private final Matrix imageMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final RectF imageBounds = new RectF();

	/** Zoom relative to the fitted image. */
	private float zoom = 1f;
	private float lastX;
	private float lastY;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Zoom stays between 1 (fitted) and 4 times the fitted size. The matrix is scaled
				// by the ratio actually applied: at zoom 3.5 a pinch factor of 1.5 gives 4, so the
				// factor is 4 / 3.5 ≈ 1.14. At a limit the factor is 1 and nothing moves.
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			// An unzoomed drag may be taken by the parent, so the pager can swipe. A zoomed drag
			// keeps the whole gesture here for panning.
			getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
			break;
		case MotionEvent.ACTION_MOVE:
			// The image doesn't pan during a pinch. The scale detector already moves it about the
			// focus point.
			if (zoom > 1f && !scaleDetector.isInProgress()) {
				imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInView();
			}
			// The last point is updated even when nothing pans. Otherwise the first pan after
			// zooming in would jump by the whole distance moved meanwhile.
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts a pinch, which the parent must not take, even unzoomed.
			getParent().requestDisallowInterceptTouchEvent(true);
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// pan on from the finger that becomes the first one
			int first = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(first);
			lastY = event.getY(first);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		// Every event is consumed so the rest of the gesture keeps coming to this view.
		return true;
	}

	/**
	 * Centres the whole image in the view, unzoomed.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		// Nothing is fitted until both the view and the image have a size, which avoids dividing
		// by zero. onSizeChanged fits again once the view is laid out.
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
				(float) getHeight() / drawable.getIntrinsicHeight());
		imageMatrix.setScale(scale, scale);
		imageMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2,
				(getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
		// Fitting resets the zoom, so the clamp in onScale stays relative to the fitted scale.
		zoom = 1f;
		setImageMatrix(imageMatrix);
	}

	/**
	 * Keeps the image centred where it is smaller than the view, and its edges at the view's
	 * edges where it is larger.
	 */
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		imageMatrix.mapRect(imageBounds);
		imageMatrix.postTranslate(offset(imageBounds.left, imageBounds.right, getWidth()),
				offset(imageBounds.top, imageBounds.bottom, getHeight()));
		setImageMatrix(imageMatrix);
	}

	private static float offset(float start, float end, int size) {
		// The image is smaller than the view, so it is centred. Image width 200 at left 20 in a
		// view of 300: (300 - 200) / 2 - 20 = 30, which moves the left edge to 50.
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		// The image is larger than the view, so a gap at either edge is closed. Left edge at 10
		// gives -10.
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
