/*
 * Runs in the background while the task is not cancelled and the speed view is shown. Each pass
 * reads the total received bytes, sleeps about a second, and then publishes the rate per second
 * divided by 1024. setSpeed receives each rate on the UI thread. Time comes from the
 * AlvilinSettingProxy clock.
 */
package com.alvilin.music.widget;

import android.net.TrafficStats;
import android.os.AsyncTask;

import com.alvilin.module.proxy.AlvilinSettingProxy;

class SpeedMonitorTask extends AsyncTask<Void, Float, Void> {
    final NetWorkSpeedText view;

    SpeedMonitorTask(NetWorkSpeedText view) {
        this.view = view;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        Long preReceiveByte = Long.valueOf(0);
        // isShown is read from this background thread on each pass, and the loop ends once the
        // view is hidden.
        while (!isCancelled() && view.isShown()) {
            long preTime = AlvilinSettingProxy.getInstance().currentTimeMillis();
            preReceiveByte = TrafficStats.getTotalRxBytes();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long deltaTime = AlvilinSettingProxy.getInstance().currentTimeMillis()
                    - preTime;
            // Dividing by the measured interval, not a fixed second, accounts for a sleep that
            // runs long or is cut short.
            float seconds = ((float) deltaTime) / 1000;
            // If the clock did not advance, nothing is published, which avoids dividing by zero.
            if (seconds > 0) {
                // For example, 512000 bytes over 1.25 s gives 512000 / 1.25 / 1024 = 400.
                float speed = (TrafficStats.getTotalRxBytes() - preReceiveByte) / seconds / 1024;
                publishProgress(speed);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        // Only the first value of each publish call is used.
        view.setSpeed(values[0]);
    }

}
