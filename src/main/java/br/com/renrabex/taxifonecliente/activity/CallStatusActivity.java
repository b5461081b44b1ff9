/*
 * Hosts a CallStatusFragment under a toolbar with an up button, adding it only when the fragment
 * manager does not already hold one under its class-name tag. Leaving through either the up button
 * or the back key flags a forced config update on a new ConfigTracker.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.ConfigTracker;
import br.com.renrabex.taxifonecliente.view.CallStatusFragment;

public class CallStatusActivity extends AppCompatActivity {

	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_conteiner);

		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The class name doubles as the tag, so after recreation the restored fragment is found
		// and no second copy is added.
		String fragmentTag = CallStatusFragment.class.getName();

		// Verifica se o fragmento já foi adicionado.
		if (getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {

			// Inicia uma nova transação de fragmentos.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			CallStatusFragment fragment = new CallStatusFragment();

			transaction.add(R.id.fragment_container, fragment, fragmentTag);
			transaction.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_bar_icon_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:

				// Mirrors onBackPressed so both exit paths request the same forced config update.
				ConfigTracker configTracker = new ConfigTracker(this);
				configTracker.setForceConfigUpdate(true);

				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ConfigTracker configTracker = new ConfigTracker(this);
		configTracker.setForceConfigUpdate(true);
	}
}
