package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.drawer.NavigationDrawerFragment;

/**
 * The main screen: hosts the map (MapFragment, from the layout) under a toolbar, with the
 * navigation drawer. A message under EXTRA_IN_MESSAGE is shown by MapFragment.
 */
public class MapActivity extends AppCompatActivity {

    public static final String EXTRA_IN_MESSAGE = MapActivity.class.getName() + ".EXTRA_IN_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigationDrawerFragment);
        navigationDrawerFragment.setup(R.id.navigationDrawerFragment, findViewById(R.id.drawerLayout), toolbar);
    }
}
