/*
 * Hosts a CallTaxiFragment under a toolbar and reuses the instance the fragment manager restored
 * when one exists under its class-name tag. Both the up button and the back key forward to the
 * fragment's onBackPressed, so the fragment field must be set in onCreate before either can run.
 * The static show method packs the request, the address and destination, and optional config and
 * link data into the launch intent under the fragment's extra keys, then starts the activity.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.valueobject.CallTaxiLinkData;
import br.com.renrabex.taxifonecliente.view.CallTaxiFragment;

public class CallTaxiActivity extends ConfigTrackingActivity {

	private Toolbar toolbar;
	private CallTaxiFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_conteiner);

		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Inicia uma nova transação de fragmentos.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// After a configuration change the fragment manager has already restored the fragment.
		fragment = (CallTaxiFragment) getSupportFragmentManager().findFragmentByTag(CallTaxiFragment.class.getName());
		if (fragment == null) {
			fragment = new CallTaxiFragment();

			transaction.add(R.id.fragment_container, fragment, CallTaxiFragment.class.getName());
		}
		// Committed even when nothing was added, which just makes an empty transaction.
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:

				// Up lets the fragment react as it does for the back key, then closes the screen
				// directly.
				fragment.onBackPressed();
				finish();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		fragment.onBackPressed();
	}

	/**
	 * Inicia a tela fornecendo o request para a chamada do taxi.
	 */
	public static void show(
		CallTaxiRequest request,
		Address address,
		Address destination,
		ConfigResponse configResponse,
		CallTaxiLinkData callTaxiLinkData,
		Context context) {

		Intent intent = new Intent(context, CallTaxiActivity.class);

		intent.putExtra(CallTaxiFragment.EXTRA_REQUEST, request);
		intent.putExtra(CallTaxiFragment.EXTRA_ADDRESS, address);
		intent.putExtra(CallTaxiFragment.EXTRA_DESTINATION, destination);

		// The optional extras are left out when null, while the request and both addresses are
		// always written, even if null.
		if (configResponse != null) {
			intent.putExtra(CallTaxiFragment.EXTRA_CONFIG, configResponse);
		}

		if (callTaxiLinkData != null) {
			intent.putExtra(CallTaxiFragment.EXTRA_CALL_TAXI_LINK_DATA, callTaxiLinkData);
		}

		context.startActivity(intent);
	}

}
