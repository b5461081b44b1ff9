/*
 * A selectable row for a payment option, showing a title, a price, a check image and an optional
 * text input. The selected flag drives the check image, the title's weight and colour, and, when
 * input is enabled, whether the input is shown and focused. Clicks land on the description area:
 * they may select the row first and are then forwarded to the listener stored by
 * setOnClickListener, which receives this whole view. The two-argument constructor reads XML
 * attributes, inflates the layout and calls init, which wires the clicks and starts the row
 * unselected. Callers can attach any object with setValue to tell the options apart.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;

public class PaymentSelectableView extends LinearLayout {
    private String title = "";
    private boolean clickable = true;
    private boolean autoSelect = true;
    private boolean readonly = false;
    private boolean showInput = false;
    private String inputHint = "";
    private boolean selected;
    private OnClickListener onClickListener;
    private LinearLayout contentLayout;
    private ImageView selectedImageView;
    private LinearLayout descriptionLayout;
    private TextView titleTextView;
    private TextView priceTextView;
    private EditText inputEditText;

    private Object value;

    public PaymentSelectableView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.payment_selectable_view, this);
        contentLayout = findViewById(R.id.contentLayout);
        selectedImageView = findViewById(R.id.selectedImageView);
        descriptionLayout = findViewById(R.id.descriptionLayout);
        titleTextView = findViewById(R.id.titleTextView);
        priceTextView = findViewById(R.id.priceTextView);
        inputEditText = findViewById(R.id.valueEditText);
    }

    public PaymentSelectableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both default style arguments are 0, so only attributes set on the tag or through the
        // theme are read; getString gives null for an unset title or hint.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PaymentSelectableView, 0, 0);
        title = a.getString(R.styleable.PaymentSelectableView_title);
        clickable = a.getBoolean(R.styleable.PaymentSelectableView_clickable, true);
        autoSelect = a.getBoolean(R.styleable.PaymentSelectableView_autoSelect, true);
        readonly = a.getBoolean(R.styleable.PaymentSelectableView_readonly, false);
        showInput = a.getBoolean(R.styleable.PaymentSelectableView_showInput, false);
        inputHint = a.getString(R.styleable.PaymentSelectableView_inputHint);

        LayoutInflater.from(context).inflate(R.layout.payment_selectable_view, this);
        contentLayout = findViewById(R.id.contentLayout);
        selectedImageView = findViewById(R.id.selectedImageView);
        descriptionLayout = findViewById(R.id.descriptionLayout);
        titleTextView = findViewById(R.id.titleTextView);
        priceTextView = findViewById(R.id.priceTextView);
        inputEditText = findViewById(R.id.valueEditText);
        // init must come after inflation because it reads the child views found just above.
        init(context);
    }

    /**
     * Copies the attribute-derived fields into the child views and installs the click handling, so
     * later changes to clickable, readonly or autoSelect's mode choice do not rewire it.
     */
    public void init(Context context) {
        titleTextView.setText(title);
        priceTextView.setText("");

        if (clickable) {
            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectableItemBackground to a drawable resource id, giving the
            // description area the theme's touch feedback.
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            descriptionLayout.setBackgroundResource(outValue.resourceId);
            // A read-only row forwards clicks but never changes its own selection.
            if (readonly) {
                descriptionLayout.setOnClickListener(v -> {
                    if (onClickListener != null) {
                        // Passes this view rather than the inner layout, so listeners can read
                        // getValue or isSelected from the argument.
                        onClickListener.onClick(this);
                    }
                });
            } else {
                descriptionLayout.setOnClickListener(v -> {
                    // Clicking an already selected row does not deselect it, so it behaves like a
                    // radio option; deselection comes only from callers calling
                    // setSelected(false).
                    if (autoSelect && !selected) {
                        setSelected(true);
                    }
                    if (onClickListener != null) {
                        onClickListener.onClick(this);
                    }
                });
            }
        }

        if (!showInput) {
            inputEditText.setVisibility(GONE);
        }
        // A missing hint attribute arrives as null and is shown as an empty hint.
        inputEditText.setHint(inputHint != null ? inputHint : "");
        // Every row starts unselected, which also hides the input field when showInput is on.
        setSelected(false);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isClickable() {
        return clickable;
    }

    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isShowInput() {
        return showInput;
    }

    public void setShowInput(boolean showInput) {
        this.showInput = showInput;
    }

    public String getInputHint() {
        return inputHint;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean newSelected) {
        this.selected = newSelected;
        // INVISIBLE, unlike GONE, keeps the image's space reserved, so toggling selection does not
        // shift the title.
        selectedImageView.setVisibility(newSelected ? VISIBLE : INVISIBLE);
        titleTextView.setTypeface(null, newSelected ? Typeface.BOLD : Typeface.NORMAL);
        int color = newSelected ?  getResources().getColor(android.R.color.black) : getResources().getColor(R.color.primary_text_gray);
        titleTextView.setTextColor(color);

        // showInput is read on each call, so a setShowInput change shows up on the next
        // setSelected.
        if (showInput) {
            inputEditText.setVisibility(newSelected ? VISIBLE : GONE);
            if (newSelected) {
                // Set again on each selection; when the field gains focus and the context is an
                // Activity, its window is asked to keep the soft keyboard visible.
                inputEditText.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus) {
                        Context c = getContext();
                        if (c instanceof Activity) {
                            ((Activity) c).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                // Focusing the field triggers the listener above, so selecting a row with input
                // both shows the field and requests the keyboard.
                inputEditText.requestFocus();
            }
        } else {
            inputEditText.setVisibility(GONE);
        }
    }

    /**
     * The argument is in dp. It is converted to pixels with rounding, for example
     * 16 dp at density 1.5 gives (int)(24.5) = 24 px. Top, right and bottom padding are reset to
     * 0.
     */
    public void setLeftPadding(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        int pixel = (int) (dp * scale + 0.5f);
        contentLayout.setPadding(pixel, 0, 0, 0);
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setInputType(int inputType) {
        inputEditText.setInputType(inputType);
    }

    public String getInputValue() {
        return inputEditText.getText().toString();
    }

    public void setInputValue(String value) {
        inputEditText.setText(value);
    }

    /**
     * Updates only the TextView; getTitle still returns the value read from the attributes.
     */
    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setPrice(Spanned spanned) {
        priceTextView.setText(spanned);
    }

    /**
     * Sets both the field and the stored hint, so getInputHint matches what is shown.
     */
    public void setInputHint(String inputHint) {
        inputEditText.setHint(inputHint);
        this.inputHint = inputHint;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public void setTitleTextView(TextView titleTextView) {
        this.titleTextView = titleTextView;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }
}
