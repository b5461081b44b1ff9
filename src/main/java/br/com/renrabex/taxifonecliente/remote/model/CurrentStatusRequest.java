/*
 * A request for the customer's current status. It carries identity fields, counters of geocoding
 * and autocomplete lookups, and the customer's position. getParams copies these into the parent's
 * parameter map under fixed keys, and each value goes in even when it is null.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

public class CurrentStatusRequest extends AndroidRequest {


    private String companyId;
    private String re;
    private String mobile;

    /**
     * Número de consultas a API de autocomplete
     */
    private Long placeAutocompleteCallCount;

    /**
     * Número de consultas a API de georeverse com a chave
     */
    private Long geocodeWithKeyCallCount;

    /**
     * Número de consultas a API de georeverse sem a chave
     */
    private Long geocodeWithoutKeyCallCount;

    private Long foursquareVenuesSearchCallCount;

    /**
     * Posição do cliente
     */
    private Double customerLat;
    /**
     * Paired with customerLat. Both are sent as customer_lat and customer_lng and stay null until
     * set.
     */
    private Double customerLng;

    /**
     * Leaves every field null; the three-argument constructor calls it first.
     */
    public CurrentStatusRequest() {

    }

    /**
     * Sets only the identity fields. The counters and the position stay null unless their setters
     * are called before getParams.
     */
    public CurrentStatusRequest(String companyId, String re, String mobile) {
        this();
        this.companyId = companyId;
        this.re = re;
        this.mobile = mobile;
    }

    /**
     * Reads the identity fields through their getters, so a subclass that overrides them changes
     * what is sent. The keys mix lowercase "companyid", camelCase counter names and snake_case
     * coordinates; keep each spelling as it is, because the map keys are the parameter names. The
     * counts are Long objects and are put as they are, so an unset counter goes in as null rather
     * than zero.
     */
    @Override
    public Map<String, Object> getParams()
    {
        Map<String,Object> params = super.getParams();
        params.put("companyid", getCompanyId());
        params.put("re",getRe());
        params.put("mobile", getMobile());

        params.put("placeAutocompleteCallCount", placeAutocompleteCallCount);
        params.put("geocodeWithKeyCallCount", geocodeWithKeyCallCount);
        params.put("geocodeWithoutKeyCallCount", geocodeWithoutKeyCallCount);

        params.put("customer_lat", customerLat);
        params.put("customer_lng", customerLng);

        return params;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getRe() {
        return re;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Long getFoursquareVenuesSearchCallCount() {
        return foursquareVenuesSearchCallCount;
    }

    public void setFoursquareVenuesSearchCallCount(Long foursquareVenuesSearchCallCount) {
        this.foursquareVenuesSearchCallCount = foursquareVenuesSearchCallCount;
    }

    public Long getPlaceAutocompleteCallCount() {
        return placeAutocompleteCallCount;
    }

    public void setPlaceAutocompleteCallCount(Long placeAutocompleteCallCount) {
        this.placeAutocompleteCallCount = placeAutocompleteCallCount;
    }

    public Long getGeocodeWithKeyCallCount() {
        return geocodeWithKeyCallCount;
    }

    public void setGeocodeWithKeyCallCount(Long geocodeWithKeyCallCount) {
        this.geocodeWithKeyCallCount = geocodeWithKeyCallCount;
    }

    public Long getGeocodeWithoutKeyCallCount() {
        return geocodeWithoutKeyCallCount;
    }

    public void setGeocodeWithoutKeyCallCount(Long geocodeWithoutKeyCallCount) {
        this.geocodeWithoutKeyCallCount = geocodeWithoutKeyCallCount;
    }

    public Double getCustomerLat() {
        return customerLat;
    }

    public void setCustomerLat(Double customerLat) {
        this.customerLat = customerLat;
    }

    public Double getCustomerLng() {
        return customerLng;
    }

    public void setCustomerLng(Double customerLng) {
        this.customerLng = customerLng;
    }

}
