package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.view.CreditCardListFragment;

/**
 * The saved credit cards (CreditCardListFragment); adding one opens CreditCardAddScanActivity.
 */
public class CreditCardListActivity extends ConfigTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conteiner);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.credit_cards);

        String fragmentTag = CreditCardListFragment.class.getName();
        if (getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new CreditCardListFragment(), fragmentTag)
                    .commit();
        }
    }

    /**
     * Cards are kept whole on the device when the config lists card brands; without brands and
     * with iPag tokens on, the card is tokenised at iPag (as CallTaxiPaymentActivity does). The
     * fragment reloads the list when this screen resumes.
     */
    public void addCreditCard() {
        ConfigResponse config = Preferences.getConfigResponse();
        Intent intent = new Intent(this, CreditCardAddScanActivity.class);
        if (config.getBandeirasCCred().isEmpty() && PaymentService.isCreditCardIpagTokenEnabled(config)) {
            intent.putExtra(CreditCardAddScanActivity.EXTRA_MODE, CreditCardAddScanActivity.MODE_IPAG_CARD_TOKEN);
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
