package br.com.renrabex.taxifonecliente.valueobject;

import java.util.List;

/**
 * Reply of the Google Places autocomplete web service: status and predictions[].
 */
public class GooglePlaceResponse {
    private String status;
    private List<GooglePlacePrediction> predictions;

    public String getStatus() {
        return status;
    }

    public List<GooglePlacePrediction> getPredictions() {
        return predictions;
    }
}
