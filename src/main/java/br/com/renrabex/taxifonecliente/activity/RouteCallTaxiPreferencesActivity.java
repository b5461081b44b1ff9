/*
 * Edits the per-ride preferences of a CallTaxiRequest passed in as a serializable extra. One view
 * is built for each route option of the car type: a spinner for "list" and a checkbox for
 * "boolean". Options of any other type are skipped, and each view is prefilled from the request's
 * existing preference. save walks the container, writes each view's key and value back into the
 * request, and sets it as the RESULT_OK extra. The OK button, the up arrow and back all call save
 * before closing, so every one of these exits returns the edited request.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.RouteOption;
import br.com.renrabex.taxifonecliente.view.PreferenceCheckBoxView;
import br.com.renrabex.taxifonecliente.view.PreferenceSpinnerView;
import br.com.renrabex.taxifonecliente.view.PreferenceView;

public class RouteCallTaxiPreferencesActivity extends AppCompatActivity {

    /**
     * The same key names the input extra and the result extra, so the caller reads the edited
     * request back under the name it used to send it.
     */
    public static final String EXTRA_CALL_TAXI_REQUEST = RouteCallTaxiPreferencesActivity.class.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";

    private Toolbar toolbar;
    private CallTaxiRequest callTaxiRequest;
    private LinearLayout containerLinearLayout;
    private Button okButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.route_call_taxi_preferences_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        containerLinearLayout = findViewById(R.id.containerLinearLayout);
        okButton = findViewById(R.id.okButton);

        // The caller must supply this extra; the loop below dereferences the request and its car
        // type straight away.
        callTaxiRequest = (CallTaxiRequest) getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);
        for (RouteOption option : callTaxiRequest.getRouteCarType().getOptions()) {
            if ("list".equals(option.getType())) {
                PreferenceSpinnerView preferenceSpinnerView = new PreferenceSpinnerView(this);
                // The label is used when present. A null or empty label falls back to the option
                // name.
                preferenceSpinnerView.setTitle(StringUtils.isNotNullOrEmpty(option.getLabel()) ? option.getLabel() : option.getName());
                // The key is the option name, so save writes each value back under the same name
                // that getPreference read here.
                preferenceSpinnerView.setKey(option.getName());
                preferenceSpinnerView.setItems(option.getValues());
                Object preference = callTaxiRequest.getPreference(option.getName());
                if (preference != null) {
                    preferenceSpinnerView.setValue(preference.toString());
                }
                preferenceSpinnerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                containerLinearLayout.addView(preferenceSpinnerView);
            } else if ("boolean".equals(option.getType())) {
                PreferenceCheckBoxView preferenceCheckBoxView = new PreferenceCheckBoxView(this);
                preferenceCheckBoxView.setTitle(StringUtils.isNotNullOrEmpty(option.getLabel()) ? option.getLabel() : option.getName());
                preferenceCheckBoxView.setKey(option.getName());
                Object preference = callTaxiRequest.getPreference(option.getName());
                if (preference != null) {
                    // Boolean.valueOf turns "true" in any letter case into true and any other
                    // string, for example "yes", into false.
                    preferenceCheckBoxView.setValue(Boolean.valueOf(preference.toString()));
                }
                preferenceCheckBoxView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                containerLinearLayout.addView(preferenceCheckBoxView);
            }
        }

        okButton.setOnClickListener(v -> {
            save();
            finish();
        });
    }

    private void save() {
        for (int i = 0; i < containerLinearLayout.getChildCount(); i++) {
            View child = containerLinearLayout.getChildAt(i);
            // The instanceof check skips any child that is not a preference view, so only option
            // views are read back.
            if (child instanceof PreferenceView) {
                PreferenceView preferenceView = (PreferenceView) child;
                // Every value is stored as a string; a checked box becomes "true", which
                // Boolean.valueOf reads back the next time the screen opens.
                callTaxiRequest.setPreference(preferenceView.getKey(), preferenceView.getValue().toString());
            }
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_CALL_TAXI_REQUEST, callTaxiRequest);
        // The result is only set here. Each exit path must call save before finishing, or the
        // caller gets no edited request.
        setResult(RESULT_OK, resultIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow saves like the OK button, so leaving by the toolbar does not
                // discard edits.
                save();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // the result must be set before the activity finishes
        save();
        super.onBackPressed();
    }
}
