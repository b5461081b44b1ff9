/*
 * Two texts of a prediction, read by Gson through the annotated fields or set in code through the
 * two-argument constructor.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

/**
 * Main and secondary text of a prediction (main_text, secondary_text).
 */
public class GooglePlaceStructuredFormatting {
    @SerializedName("main_text")
    private String mainText;
    @SerializedName("secondary_text")
    private String secondaryText;

    /**
     * Used by Gson. Both texts stay null when a key is missing.
     */
    public GooglePlaceStructuredFormatting() {
    }

    public GooglePlaceStructuredFormatting(String mainText, String secondaryText) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
    }

    public String getMainText() {
        return mainText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }
}
