/*
 * Preference row backed by one check box, whose label is the title and whose checked state is the
 * Boolean value.
 */
package br.com.renrabex.taxifonecliente.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import br.com.renrabex.taxifonecliente.R;

public class PreferenceCheckBoxView extends PreferenceView<Boolean> {

    private CheckBox checkBox;

    public PreferenceCheckBoxView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.preference_checkbox_view, this);
        checkBox = findViewById(R.id.checkBox);
    }

    @Override
    public void setTitle(String title) {
        checkBox.setText(title);
    }

    @Override
    public Boolean getValue() {
        return checkBox.isChecked();
    }

    @Override
    public void setValue(Boolean isChecked) {
        // A null value is shown as unchecked, and getValue then returns false, never null.
        checkBox.setChecked(isChecked != null ? isChecked : false);
    }
}
