/*
 * Runs on the activity's thread and drives the scan loop: it starts a DecodeThread, asks the
 * camera for preview frames, and reacts to the decode_succeeded, decode_failed and restart_preview
 * replies. Reads whose format ordinal is 2 or 8 are held back until three have arrived, and then a
 * vote over the last three candidates picks the value to report. An accepted result beeps or
 * vibrates, is drawn onto a thumbnail, is broadcast inside the app package and plays a capture
 * animation. It also schedules restart_preview, which starts the next round of frame requests.
 */
package app.scan.capture;

import a.a.a.a_2;
import a.a.a.n;
import a.a.a.p;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.oldcamera.CameraManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class handles all the messaging which comprises the state machine
 *  for capture.
 */
public final class CaptureResultHandler extends Handler {

	public static final String TAG = CaptureResultHandler.class.getSimpleName();

	public final CaptureActivity activity;
	public final DecodeThread decodeThread;
	public final CameraManager cameraManager;

	/**
	 * The state starts as SUCCESS so that the first restart_preview begins previewing.
	 * restart_preview is ignored in any other state, so a duplicate restart cannot queue a second
	 * frame request.
	 */
	public DecodeState state;

	public int sameResultCount = 0;
	/**
	 * Ring buffer of the last three reads, written at candidateIndex, which cycles 0, 1, 2, 0 and
	 * overwrites the oldest slot.
	 */
	public ScanCandidate[] candidates = new ScanCandidate[3];
	public int candidateIndex = 0;

	public enum DecodeState {
		PREVIEW, SUCCESS, DONE
	}

	public CaptureResultHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
		this.activity = activity;
		decodeThread  = new DecodeThread(activity, activity.getViewfinderView(), decodeMode);
		decodeThread.start();
		state = DecodeState.SUCCESS;

		for (int idx = 0; idx < 3; ++idx) {
			// Filling every slot up front means the vote below never meets a null candidate or a
			// null format.
			candidates[idx] = new ScanCandidate();
		}

		// Start ourself capturing previewing
		this.cameraManager = cameraManager;
		cameraManager.setPreviewHandler(this);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			Log.d(TAG, "Got restart preview message");
			if (state == DecodeState.SUCCESS) {
				state = DecodeState.PREVIEW;
				cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
				activity.viewfinderView.invalidate();
			}
		} else if (message.what == R.id.decode_succeeded) {
			n rawResult = (n) message.obj;
			Log.d(TAG, "Got result. " + rawResult.d + " #" + sameResultCount + ": " + rawResult.a);
			var candidate = candidates[candidateIndex];
			candidate.text   = rawResult.a;
			candidate.format = rawResult.d;

			candidateIndex = (candidateIndex + 1) % 3;
			n finalResult = rawResult;

			int formatOrdinal = rawResult.d.ordinal();
			// Only ordinals 2 and 8 go through the repeat check; any other format is accepted on
			// its first read.
			if (formatOrdinal == 2 || formatOrdinal == 8) {

				// Show same result a few times to be sure we have the correct value
				if (++sameResultCount < 3) {
					finalResult = null;
				} else {
					HashMap<ScanCandidate, Integer> resultFormats = new HashMap<>();
					for (int idx = 0; idx < 3; ++idx) {
						candidate = candidates[idx];
						int candidateOrdinal = candidate.format.ordinal();
						// The vote first counts only slots whose format ordinal is neither 2 nor
						// 8. For example, slots ("A", X), ("A", X), ("B", ordinal 2) count A
						// twice, so A wins.
						if (candidateOrdinal != 2 && candidateOrdinal != 8) {
							if (resultFormats.containsKey(candidate)) {
								var freq = resultFormats.get(candidate);
								resultFormats.put(candidate, freq + 1);
							} else {
								resultFormats.put(candidate, 1);
							}
						}
					}

					// Count the most dominant result
					var mostFrequent = mostFrequent(resultFormats);
					// When all three slots have ordinal 2 or 8, the filtered map is empty and
					// every slot is counted instead. With three distinct values each counts 1, and
					// the first key the map yields wins.
					if (mostFrequent == null) {
						// Nothing left after filtering, count all candidates instead
						var resultNoFilter = new HashMap<ScanCandidate, Integer>();
						for (int idx = 0; idx < 3; ++idx) {
							candidate = candidates[idx];
							if (resultNoFilter.containsKey(candidate)) {
								var freq = resultNoFilter.get(candidate);
								resultNoFilter.put(candidate, freq + 1);
							} else {
								resultNoFilter.put(candidate, 1);
							}
						}
						mostFrequent = mostFrequent(resultNoFilter);
					}

					if (mostFrequent != null) {
						// finalResult is still the same object as rawResult, so the winner
						// overwrites a and d on the message's own result.
						finalResult.a = mostFrequent.text;
						finalResult.d = mostFrequent.format;
					} else {
						// no dominant candidate, keep scanning
						finalResult = null;
					}

				}
			}

			if (finalResult != null) {
				// Reset count and continue
				sameResultCount = 0;
				state = DecodeState.SUCCESS;
				Bitmap barcode = null;
				float scaleFactor = 1.0f;
				Bundle bundle = message.getData();
				if (bundle != null) {
					int[] thumbnail = bundle.getIntArray(DecodeThread.BARCODE_THUMBNAIL);
					int thumbnailWidth = bundle.getInt(DecodeThread.BARCODE_THUMBNAIL_WIDTH);
					int thumbnailHeight = bundle.getInt(DecodeThread.BARCODE_THUMBNAIL_HEIGHT);
					int sourceWidth = bundle.getInt(DecodeThread.BARCODE_SOURCE_WIDTH);

					if (thumbnail != null) {
						// The Canvas.setBitmap call below needs a mutable bitmap, hence the copy.
						// scaleFactor maps decoder coordinates onto the thumbnail; DecodeHandler
						// halves the source width, so 640 gives a 320-wide thumbnail and a factor
						// of 0.5.
						barcode = Bitmap.createBitmap(thumbnail, 0, thumbnailWidth, thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
						// Mutable copy:
						barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
						scaleFactor = (float) thumbnailWidth / sourceWidth;
					}
				}

				Log.d(TAG, "Return result: " + finalResult.a);
				activity.batteryReceiver.onActivity();
				// Beep, vibration and point drawing happen only when the message carried a
				// thumbnail; the broadcast and the scheduled restart still happen without one.
				if (barcode != null) {
					BeepManager beepManager = activity.beepManager;
					if (beepManager.playBeep && beepManager.mediaPlayer != null) {
						beepManager.mediaPlayer.start();
					}

					if (beepManager.vibrate) {
						var vibrator = (Vibrator) beepManager.activity.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(200L);
					}
					final p[] points = finalResult.c;
					if (points != null && points.length > 0) {

						// This is externally managed
						activity.canvas.setBitmap(barcode);

						// Two points are drawn as one 4 px line. Four points on UPC_A or EAN_13
						// become two hairlines (stroke width 0). Any other count becomes 10 px
						// dots, each scaled by scaleFactor, with null points skipped.
						if (points.length == 2) {
							activity.paint.setStrokeWidth(4.0f);
							CaptureActivity.drawResultLine(activity.canvas, activity.paint, points[0], points[1], scaleFactor);
						} else if (points.length == 4 &&
								(finalResult.d == a_2.UPC_A ||
											finalResult.d == a_2.EAN_13)) {
							activity.paint.setStrokeWidth(0.0f);
							// Hacky special case -- draw two lines, for the barcode and metadata
							CaptureActivity.drawResultLine(activity.canvas, activity.paint, points[0], points[1], scaleFactor);
							CaptureActivity.drawResultLine(activity.canvas, activity.paint, points[2], points[3], scaleFactor);
						} else {
							activity.paint.setStrokeWidth(10.0f);
							for (p point : points) {
								if (point != null) {
									activity.canvas.drawPoint(scaleFactor * point.a_4, scaleFactor * point.b, activity.paint);
								}
							}
						}
					}
				}

				// Send an implicit intent for BarcodeBroadcastReceiver
				Intent intent = new Intent();
				intent.setAction("com.zxing.scanner.BARCODE_RECEIVED");
				intent.putExtra("BARCODE_RECEIVED", finalResult.a);
				intent.setPackage(activity.getPackageName());

				// From API 24 the intent is resolved against this package's receivers and sent
				// once to each as an explicit broadcast, so nothing is sent if none match. Older
				// releases send the package-scoped intent once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					List<ResolveInfo> queryBroadcastReceivers = activity.getPackageManager().queryBroadcastReceivers(intent, 0);
					for (ResolveInfo resolveInfo : queryBroadcastReceivers) {
						intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
						activity.sendBroadcast(intent);
					}
				} else {
					activity.sendBroadcast(intent);
				}

				if (activity.resultHandler != null) {
					// Two seconds later restart_preview moves the state from SUCCESS back to
					// PREVIEW and requests the next frame.
					activity.resultHandler.sendEmptyMessageDelayed(R.id.restart_preview, 2000L);
				}

				activity.showStatusMessage();

				Rect rect = activity.viewfinderView.getFrame();
				RelativeLayout.LayoutParams animLayout = new RelativeLayout.LayoutParams(rect.width() + 1, rect.height() + 1);
				animLayout.leftMargin = rect.left;
				animLayout.topMargin = rect.top;
				activity.backgroundView.setLayoutParams(animLayout);
				activity.backgroundView.setImageBitmap(barcode);
				activity.animationWrapper.removeAllViews();
				activity.animationWrapper.addView(activity.backgroundView);
				activity.backgroundView.setVisibility(View.VISIBLE);

				Animation capturedAnimation = AnimationUtils.loadAnimation(activity, R.animator.scan_animation);
				capturedAnimation.setAnimationListener(new ScanAnimationListener(activity));
				// The laser stays hidden until ScanAnimationListener, at the end of this
				// animation, hides the overlay and turns the laser back on.
				activity.backgroundView.startAnimation(capturedAnimation);
				// hide the viewfinder view
				activity.viewfinderView.laserVisible = false;
			} else {
				cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			}
		} else if (message.what == R.id.decode_failed) {
			// A failed frame breaks the run, so the repeat count for ordinals 2 and 8 starts again
			// from zero.
			sameResultCount = 0;
			// We're decoding as fast as possible, so when one decode fails, start another.
			state = DecodeState.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		}
	}

	/**
	 * Returns the key with the highest count, or null for an empty map. Only a strictly larger
	 * count replaces the leader, so ties go to whichever key HashMap iteration yields first.
	 */
	public final ScanCandidate mostFrequent(HashMap<ScanCandidate, Integer> resultFormats) {
		int maxCount = 0;
		ScanCandidate maxEntry = null;

		for (Map.Entry<ScanCandidate, Integer> entry : resultFormats.entrySet()) {
			if (entry.getValue() > maxCount) {
				maxEntry = entry.getKey();
				maxCount = entry.getValue();
			}
		}

		return maxCount > 0 ? maxEntry : null;

	}

	public static class ScanCandidate {
		public String text;
		public a_2 format;

		public ScanCandidate() {
			text   = "";
			format = a_2.CODE_39;
		}

		/**
		 * Equality on text and format lets the vote's HashMap merge identical reads into one key,
		 * and hashCode uses the same two fields.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}

			if (o == this) {
				return true;
			}

			if (!(o instanceof ScanCandidate)) {
				return false;
			}

			var scan = (ScanCandidate) o;
			return (Objects.equals(scan.text, text) && scan.format == format);
		}

		@Override
		public int hashCode() {
			return Objects.hash(text, format);
		}
	}

}
