/*
 * Draws the finger's strokes in red over an optional picture. Each stroke is a Path kept in a
 * list, and onDraw paints a white background, the picture fitted and centred, then every stroke.
 * onTouchEvent starts a stroke on touch down, extends it with quadratic curves through midpoints
 * on move, ends it on up, and invalidates after each handled event. The drawing cache is turned on
 * so that the composited picture and strokes can be read back; clear drops the strokes but keeps
 * the picture.
 */
package com.zensatro.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the finger's strokes over a picture, for marking up a photo before it is sent. Its
 * drawing cache holds the picture and the strokes.
 *
 */
@SuppressWarnings("deprecation")
public class TelestratorView extends View {
	private static final String TAG = "ZensaTro.TelestratorView";

	/** Width of a stroke, in dp. */
	private static final float STROKE_WIDTH_DP = 4;

	/**
	 * In drawing order; the stroke being drawn is already in the list, so onDraw shows it as it
	 * grows.
	 */
	private final List<Path> strokes = new ArrayList<Path>();
	/**
	 * Null between gestures and after clear, so moves without a preceding touch down add nothing.
	 */
	private Path currentStroke;
	/**
	 * The previous touch point, used as the control point of the next curve.
	 */
	private float lastX;
	private float lastY;

	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF bitmapBounds = new RectF();
	private Bitmap backgroundBitmap;

	public TelestratorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokePaint.setColor(Color.RED);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		// Converts dp to pixels: at density 2.0 the stroke is 8 px wide.
		strokePaint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
		setDrawingCacheEnabled(true);
	}

	/**
	 * @param bitmap the picture to draw over, fitted to the view; none when null.
	 */
	public void setBackground(Bitmap bitmap) {
		Log.d(TAG, bitmap == null ? "no picture" : "picture " + bitmap.getWidth() + "x" + bitmap.getHeight());
		backgroundBitmap = bitmap;
		invalidate();
	}

	/**
	 * Removes every stroke.
	 */
	public void clear() {
		strokes.clear();
		currentStroke = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (backgroundBitmap != null && backgroundBitmap.getWidth() > 0 && backgroundBitmap.getHeight() > 0) {
			// The smaller ratio fits the whole picture inside the view: a 1000x500 picture in a
			// 500x500 view gets scale 0.5, drawn 500x250 from top 125 to bottom 375.
			float scale = Math.min((float) getWidth() / backgroundBitmap.getWidth(),
					(float) getHeight() / backgroundBitmap.getHeight());
			float width = backgroundBitmap.getWidth() * scale;
			float height = backgroundBitmap.getHeight() * scale;
			bitmapBounds.set((getWidth() - width) / 2, (getHeight() - height) / 2,
					(getWidth() + width) / 2, (getHeight() + height) / 2);
			canvas.drawBitmap(backgroundBitmap, null, bitmapBounds, bitmapPaint);
		}
		for (Path stroke : strokes) {
			canvas.drawPath(stroke, strokePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			currentStroke = new Path();
			currentStroke.moveTo(x, y);
			strokes.add(currentStroke);
			break;
		case MotionEvent.ACTION_MOVE:
			if (currentStroke != null) {
				// Curves to the midpoint of the last and current points with the last point as
				// control, which smooths out the corners between touch samples.
				currentStroke.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (currentStroke != null) {
				// The curves end at midpoints, so a straight line carries the stroke to the
				// finger's final point.
				currentStroke.lineTo(x, y);
				currentStroke = null;
			}
			break;
		default:
			// Other actions are not consumed and skip both the position update and the redraw.
			return false;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}
}
