package com.google.zxing.client.android;

import android.graphics.Color;

/**
 * Runs on the UI thread's handler; reads resultVisible at run time and recolours resultMessageView
 * to green (result shown) or red (no result).
 */
public class ScanStatusRunnable implements Runnable{
    public final CaptureActivity activity;

    public ScanStatusRunnable(CaptureActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        if(activity.resultVisible) {
            activity.resultMessageView.setTextColor(Color.argb(255, 0, 255, 0));
        }else {
            activity.resultMessageView.setTextColor(Color.argb(255, 255, 0, 0));
            CaptureActivity.RepeatingTask blinkTask =
                    activity.new RepeatingTask(1000, new BlinkRunnable(this));
            CaptureActivity.blinkTask = blinkTask;
            // start blinking unless the task is already scheduled
            if (!blinkTask.active) {
                // The first blink tick comes 1000 ms after this post, and the task is also stored
                // in the static CaptureActivity.blinkTask.
                blinkTask.handler.postDelayed(blinkTask.repeatRunnable, 1000);
                blinkTask.active = true;
            }
        }
    }
}
