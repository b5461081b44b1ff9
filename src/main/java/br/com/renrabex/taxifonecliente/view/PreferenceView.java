package br.com.renrabex.taxifonecliente.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Base of the ride option views: a vertical layout that shows one option, named by its key, and
 * holds its value.
 */
public abstract class PreferenceView<T> extends LinearLayout {

    private String key;

    public PreferenceView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public abstract void setTitle(String title);

    public abstract T getValue();

    public abstract void setValue(T value);

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
