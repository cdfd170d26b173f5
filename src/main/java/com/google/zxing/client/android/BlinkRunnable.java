/*
 * Switches the activity's result message view between visible and invisible on each run;
 * ScanStatusRunnable schedules it through a RepeatingTask every 1000 ms, so the message blinks.
 */
package com.google.zxing.client.android;

import android.view.View;

public class BlinkRunnable implements Runnable{

    public final ScanStatusRunnable scanStatusRunnable;

    public BlinkRunnable(ScanStatusRunnable scanStatusRunnable){
        this.scanStatusRunnable = scanStatusRunnable;
    }

    @Override
    public void run() {
        // Any state other than VISIBLE, GONE included, switches the view to VISIBLE.
        if(scanStatusRunnable.activity.resultMessageView.getVisibility() == View.VISIBLE)
            scanStatusRunnable.activity.resultMessageView.setVisibility(View.INVISIBLE);
        else
            scanStatusRunnable.activity.resultMessageView.setVisibility(View.VISIBLE);
    }
}
