/*
 * Declares one onScale callback that receives the scale gesture detector and returns a boolean
 * result.
 */
package com.selletra.intercom.compatibility;

public interface CompatibilityScaleGestureListener {
	public boolean onScale(CompatibilityScaleGestureDetector detector);
}
