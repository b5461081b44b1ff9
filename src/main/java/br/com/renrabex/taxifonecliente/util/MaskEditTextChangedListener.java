package br.com.renrabex.taxifonecliente.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

/**
 * Formats the text of an EditText with a mask while it is typed: each '#' of the mask takes the next
 * typed character, the other mask characters are put in between.
 */
public class MaskEditTextChangedListener implements TextWatcher {

    private final String mask;
    private final EditText editText;
    private final Set<String> symbols = new HashSet<>();
    private boolean isUpdating;

    public MaskEditTextChangedListener(String mask, EditText editText) {
        this.mask = mask;
        this.editText = editText;
        for (char c : mask.toCharArray()) {
            if (c != '#') {
                symbols.add(String.valueOf(c));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (isUpdating) {
            isUpdating = false;
            return;
        }
        String masked = Utils.mask(mask, Utils.unmask(s.toString(), symbols));
        isUpdating = true;
        editText.setText(masked);
        editText.setSelection(masked.length());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
