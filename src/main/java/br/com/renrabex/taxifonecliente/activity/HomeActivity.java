/*
 * Hosts the main screen's fragments and keeps the configuration refreshed while the screen is
 * visible. On a fresh start, onCreate reads the cached ConfigResponse from preferences and puts
 * one first fragment into the container. That fragment is one supplied by a subclass through
 * addFirstFragment, the call status screen when the configuration reports a ride in progress, or
 * else the map. A ConfigTracker is started in onResume and stopped in onPause. The menu icon
 * resource comes from the number of scheduled rides in the configuration.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.ConfigTracker;
import br.com.renrabex.taxifonecliente.view.CallStatusFragment;
import br.com.renrabex.taxifonecliente.view.MapFragment;

public class HomeActivity extends AppCompatActivity {

    /**
     * Drawable chosen by getMenuIconResource; it is only stored here.
     */
    private int menuIcon;

    private ConfigResponse configuration;
    private ConfigTracker configTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        // Read before the fragment choice and the icon computation below, which both call methods
        // on it.
        configuration = PreferencesUtils.getObject("config", ConfigResponse.class);

        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager restores the earlier fragments, so adding again
            // would stack duplicates. This return also skips the menu icon computation at the end
            // of onCreate.
            if (savedInstanceState != null) {
                return;
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (addFirstFragment(fragmentTransaction)) {
                fragmentTransaction.commit();
            } else if (configuration.isTemPedidoEmAndamento()) {
                CallStatusFragment callStatusScreenFragment = new CallStatusFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, callStatusScreenFragment, "call_status");
                ft.commit();

            } else {
                MapFragment mapFragment = new MapFragment();
                fragmentTransaction.add(R.id.fragment_container, mapFragment, "home");
                fragmentTransaction.commit();
                // A separate empty transaction, recorded on the back stack under "home", after the
                // map was added without one.
                getSupportFragmentManager().beginTransaction().addToBackStack("home").commit();
            }
        }

        menuIcon = getMenuIconResource(configuration.getQtdePedidosAgendadosAsInt());
    }

    /**
     * A screen that extends this home to host another first fragment adds it here and returns true.
     */
    protected boolean addFirstFragment(FragmentTransaction transaction) {
        // The default hosts no extra fragment, so onCreate falls through to the choice based on
        // the configuration.
        return false;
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

    public void startTrackingConfig() {
        // Stops a tracker that is still running before replacing it, so at most one tracker
        // started here runs at a time.
        if (configTracker != null && !configTracker.isStopped())
            configTracker.stopTracking();

        configTracker = new ConfigTracker(this);
        configTracker.startTracking();
    }

    public void stopTrackingConfig() {
        if (configTracker == null) return;
        configTracker.stopTracking();
        configTracker = null;
    }

    /**
     * If no tracker exists, for example while paused, one is created but not started. The next
     * onResume replaces it with a fresh tracker.
     */
    public void setForceConfigUpdate(boolean force) {
        if (configTracker == null)
            configTracker = new ConfigTracker(this);

        configTracker.setForceConfigUpdate(force);
    }

    public void goToHome() {
    }

    /**
     * Example: a count of 0 or less gives ic_menu, 1 gives ic_menu_um, and 2 or more gives
     * ic_menu_um_mais.
     */
    private int getMenuIconResource(int qtdeAgendamentos) {
        if (qtdeAgendamentos < 1)
            return R.drawable.ic_menu;
        else if (qtdeAgendamentos == 1)
            return R.drawable.ic_menu_um;

        return R.drawable.ic_menu_um_mais;
    }

    public void updateMenuButton(int qtdeAgendamentos) {
        menuIcon = getMenuIconResource(qtdeAgendamentos);
    }

    public void updateMenuButton() {
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        int menuResource = getMenuIconResource(config.getQtdePedidosAgendadosAsInt());
        // Skips the assignment when the icon derived from the stored configuration has not
        // changed.
        if (menuResource == menuIcon) return;

        menuIcon = menuResource;
    }

    public void addMenuButton() {
    }

    public void removeMenuButton() {
    }

    public void setActionBarTitle(String aTitle) {
    }

    public void setActionBarLeftButtonToGoHomeFromFragmentAction() {
    }

    public void setActionBarLeftButtonToGoBack()
    {
    }

    public void setActionBarLeftButtonToNoAction()
    {
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // While the call status fragment is present the back key does nothing, so the user cannot
        // leave that screen this way.
        Fragment fragment = fm.findFragmentByTag("call_status");

        if (fragment != null) {
            return;
        }

        super.onBackPressed();
    }

    private void addFragment(Bundle savedInstanceState, Class<?> fragmentClass, String tag) {
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return;
            }
            Fragment newFragment;
            try {
                newFragment = (Fragment) fragmentClass.newInstance();
                newFragment.setArguments(getIntent().getExtras());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            } catch (InstantiationException e) {
                e.printStackTrace();
                return;
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.fragment_container, newFragment, tag);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Calls the superclass directly, so unlike the device back key it still works while the call
     * status fragment is shown.
     */
    public void onActionBack(View view) {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_screen_menu, menu);
        return true;
    }

    class GoHomeFromFragmentAction {

        GoHomeFromFragmentAction() {

        }
    }

}
