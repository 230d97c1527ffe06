/*
 * Lets the user zoom a picture with two fingers and move it with one. Each touch goes first to a
 * ScaleGestureDetector, whose listener scales the matrix by the pinch factor around the pinch's
 * focus point; a single-finger move outside a pinch translates the same matrix by the distance
 * since the last point. Both paths switch the view to matrix scaling on first use, starting from
 * the matrix the current scale type produced.
 */
package com.torlalin.carbeep.objects;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms by pinch and pans by drag.
 */
public class TouchImageView extends ImageView {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 4f;

	private Matrix matrix = new Matrix();
	/**
	 * Total zoom relative to the picture as first shown, kept between MIN_SCALE and MAX_SCALE.
	 */
	private float scale = 1f;
	private PointF last = new PointF();
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				usePanMatrix();
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				setImageMatrix(matrix);
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Resets the reference point to pointer 0 so the next one-finger move measures from
			// there.
			last.set(event.getX(0), event.getY(0));
			break;
		}
		return true;
	}

	/* Starts from the picture as it is shown now, the first time it is touched. */
	private void usePanMatrix() {
		if (getScaleType() != ScaleType.MATRIX) {
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			// Clamps the total zoom, then recomputes the step: at scale 3.5 a pinch factor of 2
			// would give 7, clamped to 4, so the step becomes 4 / 3.5 ≈ 1.14.
			float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
			factor = newScale / scale;
			scale = newScale;
			usePanMatrix();
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			setImageMatrix(matrix);
			return true;
		}
	}
}
