/*
 * Lets the user adjust the options of a taxi request before it is sent. It reads the request from
 * the launching intent and the configuration from Preferences, shows only the controls that
 * configuration enables, and preloads them with the request's current values. It then writes the
 * chosen values back into the same request object. Every exit path (the OK button, the toolbar up
 * arrow and the back key) runs save, which puts the updated request under EXTRA_CALL_TAXI_REQUEST
 * in a RESULT_OK result, so the caller gets the request back even when nothing was changed.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

public class CallTaxiPreferencesActivity extends AppCompatActivity {

    private LinearLayout layoutPassengers;
    private Spinner passengersSpinner;
    private LinearLayout layoutVolumes;
    private Spinner volumesSpinner;
    private CheckBox accessibilityCheckBox;
    private CheckBox airConditionerCheckBox;
    private CheckBox taxiOpcionalCheckbox;
    private CheckBox taxiEspecialCheckBox;
    private LinearLayout carTypeLayout;
    private Spinner carTypeSpinner;
    private LinearLayout driverLanguageLayout;
    private Spinner driverLanguageSpinner;

    /**
     * Key for the serialized CallTaxiRequest in both directions: the caller puts the request in
     * under this key, and the result intent returns it under the same key. It is built from the
     * simple class name, giving CallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST.
     */
    public static String EXTRA_CALL_TAXI_REQUEST = CallTaxiPreferencesActivity.class.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";

    private Toolbar toolbar;
    /**
     * Request taken from the intent; save changes this same instance and sends it back, so fields
     * whose controls are hidden keep the values the caller passed in.
     */
    private CallTaxiRequest request;
    /**
     * Configuration read once in onCreate; onCreate and save check the same flags, so a control is
     * read back only when it was also shown.
     */
    private ConfigResponse config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_taxi_preferences_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layoutPassengers = findViewById(R.id.layout_passengers);
        passengersSpinner = findViewById(R.id.spinner_passengers);

        layoutVolumes = findViewById(R.id.layout_volumes);
        volumesSpinner = findViewById(R.id.spinner_volumes);
        accessibilityCheckBox = findViewById(R.id.checkBoxAccessibility);
        airConditionerCheckBox = findViewById(R.id.airConditionerCheckBox);
        taxiOpcionalCheckbox = findViewById(R.id.taxiOpcionalCheckBox);
        taxiEspecialCheckBox = findViewById(R.id.taxiEspecialCheckBox);
        carTypeLayout = findViewById(R.id.carTypeLayout);
        carTypeSpinner = findViewById(R.id.carTypeSpinner);
        driverLanguageLayout = findViewById(R.id.driverLanguageLayout);
        driverLanguageSpinner = findViewById(R.id.driverLanguageSpinner);

        // Both must be loaded before any control is filled in, since every block below reads from
        // config and request.
        config = Preferences.getConfigResponse();
        request = (CallTaxiRequest) getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);

        if (config.showQtdePassageiros()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, config.getMaxpassageirosList().toArray(
                    new String[]{}));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            passengersSpinner.setAdapter(adapter);
            // Spinner items are strings, so the stored passenger count is turned into text to find
            // its position; for example a count of 3 selects the item "3" wherever it sits in the
            // list.
            passengersSpinner.setSelection(config.getMaxpassageirosList().indexOf(String.valueOf(request.getPassangers())));
        } else {
            layoutPassengers.setVisibility(View.GONE);
        }

        if (config.showQtdeBagagens()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, config.getMaxbagagensList().toArray(
                    new String[]{}));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            volumesSpinner.setAdapter(adapter);
            volumesSpinner.setSelection(config.getMaxbagagensList().indexOf(String.valueOf(request.getVolumes())));
        } else {
            layoutVolumes.setVisibility(View.GONE);
        }

        // The label comes from the configuration when it supplies one; otherwise the text from the
        // layout stays.
        if (!StringUtils.isNullOrEmpty(config.getTaxiAcessivel())) {
            accessibilityCheckBox.setText(config.getTaxiAcessivel());
        }

        accessibilityCheckBox.setVisibility(config.showAccessibility() ? View.VISIBLE : View.GONE);
        accessibilityCheckBox.setChecked(request.isAccessibility());

        airConditionerCheckBox.setVisibility(config.showAirConditioner() ? View.VISIBLE : View.GONE);
        airConditionerCheckBox.setChecked(request.isAirConditioner());

        if (!StringUtils.isNullOrEmpty(config.getTaxiOpcional())) {
            taxiOpcionalCheckbox.setText(config.getTaxiOpcional());
        }
        taxiOpcionalCheckbox.setVisibility(config.showTaxiOpcional() ? View.VISIBLE : View.GONE);
        // The stored state is applied before the listener is attached, so restoring a checked
        // value from the request does not pop up the message.
        taxiOpcionalCheckbox.setChecked(request.isTaxiOpcional());
        // Prompts only when the box becomes checked: unchecking returns at once, and an empty
        // message shows no dialog at all.
        taxiOpcionalCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (!checked) {
                    return;
                }
                String msg = config.getTaxiOpcionalMsg();
                if (StringUtils.isNullOrEmpty(msg)) {
                    return;
                }
                // A message that contains a question mark is treated as a question, where Yes
                // keeps the box checked and No unchecks it; any other message is shown as a plain
                // notice with only an OK button.
                if (msg.contains("?")) {
                    new AlertDialog.Builder(CallTaxiPreferencesActivity.this).setTitle(R.string.attention).setMessage(msg).setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            // Unchecking fires the listener again with checked false, which
                            // returns at once, so no second dialog appears.
                            taxiOpcionalCheckbox.setChecked(false);
                        }
                    }).show();
                } else {
                    new AlertDialog.Builder(CallTaxiPreferencesActivity.this).setTitle(R.string.attention).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });

        if (!StringUtils.isNullOrEmpty(config.getTaxiEspecial())) {
            taxiEspecialCheckBox.setText(config.getTaxiEspecial());
        }
        taxiEspecialCheckBox.setVisibility(config.showTaxiEspecial() ? View.VISIBLE : View.GONE);
        taxiEspecialCheckBox.setChecked(request.isTaxiEspecial());
        // Same prompt rules as the optional-taxi box, driven by the special-taxi message instead.
        taxiEspecialCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (!checked) {
                    return;
                }
                String msg = config.getTaxiEspecialMsg();
                if (StringUtils.isNullOrEmpty(msg)) {
                    return;
                }
                if (msg.contains("?")) {
                    new AlertDialog.Builder(CallTaxiPreferencesActivity.this).setTitle(R.string.attention).setMessage(msg).setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            taxiEspecialCheckBox.setChecked(false);
                        }
                    }).show();
                } else {
                    new AlertDialog.Builder(CallTaxiPreferencesActivity.this).setTitle(R.string.attention).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });

        // An empty car type list hides the whole row; otherwise the request's current type, when
        // it has one, is preselected by matching its text against the list.
        List<String> carTypeList = config.getCarTypeList();
        if(carTypeList.isEmpty()) {
            carTypeLayout.setVisibility(View.GONE);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, carTypeList.toArray(new String[]{}));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            carTypeSpinner.setAdapter(adapter);
            if(request.getCarType() != null) {
                carTypeSpinner.setSelection(carTypeList.indexOf(String.valueOf(request.getCarType())));
            }
        }

        // Same handling as car types: an empty list hides the row, and a language already on the
        // request is preselected by its text.
        List<String> driverLanguageList = config.getDriverLanguageList();
        if(driverLanguageList.isEmpty()) {
            driverLanguageLayout.setVisibility(View.GONE);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, driverLanguageList.toArray(new String[]{}));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            driverLanguageSpinner.setAdapter(adapter);
            if(request.getDriverLanguage() != null) {
                driverLanguageSpinner.setSelection(driverLanguageList.indexOf(String.valueOf(request.getDriverLanguage())));
            }
        }

        // Save sets the result before finish, so the caller receives the edited request.
        findViewById(R.id.okButton).setOnClickListener(view -> {
            save();
            finish();
        });
    }

    /**
     * Copies each visible control's value into request. Each copy is guarded by the same config
     * check used in onCreate, so hidden controls leave their request fields untouched. Counts are
     * parsed back from their string items, so "2" becomes 2. It ends by setting RESULT_OK with the
     * updated request, so calling it more than once only replaces the result.
     */
    private void save() {
        if (config.showQtdeBagagens()) {
            request.setVolumes(Integer.parseInt(volumesSpinner.getSelectedItem().toString()));
        }
        if (config.showQtdePassageiros()) {
            request.setPassangers(Integer.parseInt(passengersSpinner.getSelectedItem().toString()));
        }
        if (config.showAccessibility()) {
            request.setAccessibility(accessibilityCheckBox.isChecked());
        }
        if (config.showAirConditioner()) {
            request.setAirConditioner(airConditionerCheckBox.isChecked());
        }
        if (config.showTaxiOpcional()) {
            request.setTaxiOpcional(taxiOpcionalCheckbox.isChecked());
        }
        if (config.showTaxiEspecial()) {
            request.setTaxiEspecial(taxiEspecialCheckBox.isChecked());
        }
        if(!config.getCarTypeList().isEmpty()) {
            request.setCarType((String) carTypeSpinner.getSelectedItem());
        }
        if(!config.getDriverLanguageList().isEmpty()) {
            request.setDriverLanguage((String) driverLanguageSpinner.getSelectedItem());
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
        setResult(RESULT_OK, intent);
    }

    /**
     * The toolbar up arrow saves before finishing, so it returns the edited request just as the OK
     * button does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before the activity finishes
        goBack();
        super.onBackPressed();
    }

    /**
     * Shared exit step for back and up navigation; it only calls save.
     */
    private void goBack() {
        save();
    }

}
