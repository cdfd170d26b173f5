package app.scan.capture;

import android.view.View;
import android.view.animation.Animation;

import com.google.zxing.client.android.CaptureActivity;

/**
 * Internal listener for capture animation
 */
public class ScanAnimationListener implements Animation.AnimationListener {
	public final CaptureActivity activity;

	public ScanAnimationListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Undoes what CaptureResultHandler set up before starting the animation: it made
	 * backgroundView visible and turned viewfinder drawing off.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// make sure the capture activity's background is hidden when animation completes
		activity.backgroundView.setVisibility(View.INVISIBLE);
		// show the viewfinder view
		activity.viewfinderView.laserVisible = true;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
