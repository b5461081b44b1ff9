package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.util.LangUtil;

/**
 * Adds a favourite address: the user picks the address on the address search screen, names it,
 * and it is saved in the database; the screen then returns RESULT_OK.
 */
public class FavoriteAddActivity extends AppCompatActivity {

    private static final String TAG = FavoriteAddActivity.class.getSimpleName();
    private static final int REQUEST_CODE_ADDRESS = 0;

    private TextView addressTextView;
    private EditText nameEditText;
    private Address address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_add_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addressTextView = findViewById(R.id.addressTextView);
        addressTextView.setOnClickListener(v -> startActivityForResult(
                new Intent(this, AddressSearchActivity.class), REQUEST_CODE_ADDRESS));
        nameEditText = findViewById(R.id.nameEditText);
        findViewById(R.id.saveButton).setOnClickListener(v -> save());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ADDRESS && resultCode == RESULT_OK && data != null) {
            address = data.getParcelableExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS);
            addressTextView.setText(AddressService.formatWithoutPlaceName(address));
        }
    }

    private void save() {
        String name = nameEditText.getText().toString().trim();
        if (address == null) {
            Toast.makeText(this, R.string.favorite_address_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (LangUtil.isNullOrEmpty(name)) {
            nameEditText.setError(getString(R.string.favorite_name_required));
            return;
        }

        TaxifoneAddress favorite = AddressService.toTaxifoneAddress(address);
        favorite.setName(name);
        favorite.setType(TaxifoneAddress.TYPE_FAVORITE);
        MainDB.getInstance().taxifoneAddressDao().insertCompl(favorite)
                .compose(AppSchedulers.completableIO())
                .subscribe(() -> {
                    setResult(RESULT_OK);
                    finish();
                }, e -> {
                    Log.e(TAG, "erro ao salvar favorito", e);
                    Toast.makeText(this, R.string.favorite_save_error, Toast.LENGTH_SHORT).show();
                });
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
