/*
 * Preference row pairing a title with a spinner of string choices, whose value is the selected
 * string. setItems prepends a blank entry at index 0 to stand for no choice, and setValue(null)
 * selects it.
 */
package br.com.renrabex.taxifonecliente.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;

import java.util.ArrayList;
import java.util.List;

public class PreferenceSpinnerView extends PreferenceView<String> {

    private TextView titleTextView;
    private Spinner spinner;

    public PreferenceSpinnerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.preference_spinner_view, this);
        titleTextView = findViewById(R.id.titleTextView);
        spinner = findViewById(R.id.spinner);
    }

    @Override
    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setItems(List<String> items) {
        // Copies the caller's list so adding the blank entry neither changes it nor fails on an
        // unmodifiable list.
        items = new ArrayList<>(items);
        items.add(0, "");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items.toArray(new String[0]));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    @Override
    public String getValue() {
        // Returns the empty string when the blank first entry is selected.
        return (String) spinner.getSelectedItem();
    }

    @Override
    public void setValue(String text) {
        // setItems must have run before any setValue call, since the loop below reads the
        // spinner's adapter.
        if (text == null) {
            spinner.setSelection(0);
            return;
        }

        Adapter adapter = spinner.getAdapter();
        // The first equal entry wins; text matching no entry leaves the current selection
        // unchanged.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((String) adapter.getItem(i)).equals(text)) {
                spinner.setSelection(i);
                break;
            }
        }
    }
}
