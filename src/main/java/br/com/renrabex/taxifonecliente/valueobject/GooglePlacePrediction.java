/*
 * Gson reads a prediction through the no-argument constructor and the annotated fields. The
 * three-argument constructor builds one in code with the same values.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

/**
 * One autocomplete prediction: place_id, description and structured_formatting.
 */
public class GooglePlacePrediction {
    @SerializedName("place_id")
    private String placeId;
    private String description;
    @SerializedName("structured_formatting")
    private GooglePlaceStructuredFormatting structuredFormatting;

    /**
     * Gson uses this when it reads JSON. All fields stay null until it fills them.
     */
    public GooglePlacePrediction() {
    }

    /**
     * Each value is stored as given, with no null checks.
     */
    public GooglePlacePrediction(String placeId, String description,
                                 GooglePlaceStructuredFormatting structuredFormatting) {
        this.placeId = placeId;
        this.description = description;
        this.structuredFormatting = structuredFormatting;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getDescription() {
        return description;
    }

    public GooglePlaceStructuredFormatting getStructuredFormatting() {
        return structuredFormatting;
    }
}
