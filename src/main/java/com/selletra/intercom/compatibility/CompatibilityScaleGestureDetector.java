/*
 * Wraps the platform pinch detector. Touch events go in through onTouchEvent, the detector calls
 * onScale back on this object, and onScale passes this wrapper to the listener, which reads the
 * factor through getScaleFactor. After destroy, onTouchEvent and getScaleFactor must not be
 * called, as the detector is gone.
 */
package com.selletra.intercom.compatibility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Passes touch events to the platform's ScaleGestureDetector and reports each scale event to a
 * CompatibilityScaleGestureListener.
 */
public class CompatibilityScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private ScaleGestureDetector detector;
	private CompatibilityScaleGestureListener listener;

	public CompatibilityScaleGestureDetector(Context context) {
		detector = new ScaleGestureDetector(context, this);
	}

	public void setOnScaleListener(CompatibilityScaleGestureListener newListener) {
		listener = newListener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// With no listener the event counts as not handled, so the platform detector keeps
		// accumulating the factor.
		return listener != null && listener.onScale(this);
	}

	public float getScaleFactor() {
		return detector.getScaleFactor();
	}

	public void destroy() {
		listener = null;
		detector = null;
	}
}
