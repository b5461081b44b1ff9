package br.com.renrabex.taxifonecliente.valueobject;

/**
 * Reply of the Google Places details web service: status and result.
 */
public class GooglePlaceDetailsResponse {
    private String status;
    private GooglePlaceDetailsResult result;

    public String getStatus() {
        return status;
    }

    public GooglePlaceDetailsResult getResult() {
        return result;
    }
}
