/*
 * Base activity that keeps a ConfigTracker running only while the screen is in the foreground:
 * onResume creates and starts a new tracker, and onPause stops it and drops it. It also inflates
 * the shared action bar menu for its subclasses, which can reach the tracker through the protected
 * field.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.ConfigTracker;

public class ConfigTrackingActivity extends AppCompatActivity {

    protected ConfigTracker configTracker;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_icon_menu, menu);
        return true;
    }

    /**
     * A tracker that is still running is stopped before a fresh one replaces it, so repeated calls
     * do not leave the old one active.
     */
    public void startTrackingConfig() {
        if (configTracker != null && !configTracker.isStopped()) {
            configTracker.stopTracking();
        }

        configTracker = new ConfigTracker(this);
        configTracker.startTracking();
    }

    public void stopTrackingConfig() {
        if (configTracker == null) {
            return;
        }
        configTracker.stopTracking();
        // Clearing the field makes a later stop call return early.
        configTracker = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        startTrackingConfig();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopTrackingConfig();
    }

}
