/*
 * Lists partners grouped by state, taken from the stored config response. onCreate groups the
 * partners into a map keyed by state code and fills the spinner with state names. It preselects
 * the app's current state when that state has partners. Each spinner selection converts the name
 * back to a code and rebuilds the list for that code, showing the empty-list label when that code
 * has no partners.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.Partner;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.view.adapter.PartnerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class PartnerListActivity extends ConfigTrackingActivity {

    private Toolbar toolbar;
    private Spinner stateSpinner;
    private ListView listView;
    private TextView noItemFoundTextView;

    /**
     * Maps state code to partners; it is built once in onCreate and read by showPartners on every
     * selection.
     */
    private LinkedHashMap<String, List<Partner>> partnerByState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partner_list_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        stateSpinner = findViewById(R.id.stateSpinner);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // The spinner holds names, so the selected name is mapped back to a code before
                // the lookup.
                String state = BrazilUtils.stateNameToCode(((String) parent.getSelectedItem()));
                showPartners(state);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listView = findViewById(R.id.listView);

        noItemFoundTextView = findViewById(R.id.noItemFoundTextView);
        // Stays hidden until a state is shown; if there are no partners at all, showStates returns
        // early and the label stays hidden over an empty list.
        noItemFoundTextView.setVisibility(View.GONE);

        partnerByState = Partner.partnersByState(Preferences.getConfigResponse().getParceiros());
        String state = TaxifoneClientApplication.getCurrentState();
        showStates(partnerByState, state);
    }

    private void showStates(LinkedHashMap<String, List<Partner>> partnerByState, String defaultState) {
        // With no partners, the spinner gets no adapter at all.
        if (partnerByState.isEmpty()) return;

        List<String> states = new ArrayList<>();
        for (String state : partnerByState.keySet()) {
            states.add(BrazilUtils.stateCodeToName(state));
        }

        // Sorting uses the display names, not the codes, so the order follows what the user reads.
        Collections.sort(states);

        // The placeholder is inserted after sorting so it stays first, which shifts every state by
        // one, e.g. the first sorted name sits at index 1.
        states.add(0, getString(R.string.select));

        ArrayAdapter<String> statesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, states.toArray(new String[0]));
        statesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(statesAdapter);

        String defaultStateName = BrazilUtils.stateCodeToName(defaultState);
        // Preselects only when the current state maps to a name in the list; otherwise the
        // placeholder stays selected.
        if (!StringUtils.isNullOrEmpty(defaultStateName) && states.contains(defaultStateName)) {
            stateSpinner.setSelection(states.indexOf(defaultStateName));
            // partners are keyed by state code, not by state name
            showPartners(defaultState);
        }
    }

    private void showPartners(String state) {
        // A null code becomes an empty key for the lookup; a missing key yields an empty list
        // below instead of null.
        if (state == null) state = "";

        List<Partner> partnerList = partnerByState.get(state);
        if (partnerList == null) {
            partnerList = new ArrayList<>();
        }

        // A new adapter on each call replaces the previous state's list.
        PartnerAdapter adapter = new PartnerAdapter(this, partnerList);
        listView.setAdapter(adapter);

        if (partnerList.isEmpty()) {
            noItemFoundTextView.setVisibility(View.VISIBLE);
        } else {
            noItemFoundTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
