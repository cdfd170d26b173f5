package app.scan.capture;

import android.view.View;

import com.google.zxing.client.android.CaptureActivity;

/**
 * Finish the Capture Activity on button click
 *
 * @see android.view.View.OnClickListener
 */
public class FinishClickListener implements View.OnClickListener {
	public final CaptureActivity activity;

	public FinishClickListener(CaptureActivity activity) {
		this.activity = activity;
	}

	/**
	 * Finishes the activity; no result is set in this listener.
	 */
	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
