/*
 * Holds each choice of a taxi order in plain fields that the screens set one by one, and turns
 * them into one parameter map only when getParams is called. Fields without a value still go into
 * the map as null. The date, route car type, payment, card data and preference map add or replace
 * keys only when present. The class is Java-serializable through AndroidRequest, so it can travel
 * between screens and loses only the transient origin.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import android.location.Address;

import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The taxi order the screens build step by step (preferences, company data, payment) and pass
 * to one another as an extra; getParams gives its parameters for the call function. A null date
 * means "now", a date a scheduled ride.
 */
public class CallTaxiRequest extends AndroidRequest {

    /**
     * Values meant for requestType, sent as "request_type".
     */
    public static final String REQUEST_TYPE_PARTICULAR = "particular";
    public static final String REQUEST_TYPE_EMPRESA = "empresa";

    /**
     * Sent as "car_type" unless routeCarType is set; its type then replaces this value.
     */
    private String carType;
    private String requestType;
    /**
     * Kept as a Date and turned into text only in getParams.
     */
    private Date date;
    private String companyId;
    private String companyName;
    private Double routeDistanceInKm;
    private Integer routeTimeInMinutes;
    /**
     * Kept for the screens only; getParams does not send it.
     */
    private ValorBandeiradaResponse valorBandeiradaResponse;
    /**
     * Cost-centre tree ids, sent as "nivel1_id" and "nivel2_id".
     */
    private Long level1Id;
    private Long level2Id;
    /**
     * Cost-centre unit and department ids, sent as "unidade_id" and "departamento_id". A null
     * leaves the key with a null value.
     */
    private Long centroCustoUnidadeId;
    private Long centroCustoDepartamentoId;
    private String centroCusto;
    private String extra1;
    private String extra2;
    /**
     * Primitive, so an order that never set it sends 0. The same holds for volumes, and the flags
     * below are sent as false.
     */
    private int passangers;
    private int volumes;
    /**
     * The four options are sent as true/false booleans, not as "1"/"0" strings.
     */
    private boolean accessibility;
    private boolean airConditioner;
    private boolean taxiEspecial;
    private boolean taxiOpcional;
    private String driverLanguage;
    /**
     * Sent as "payment" and "payment_kind" only when set.
     */
    private RoutePriceValue payment;
    /**
     * Its own getParams map is merged into the order's parameters.
     */
    private CreditCardValues creditCard;
    /**
     * Sent as "ccred_option", apart from the creditCard map.
     */
    private String creditCardOption;
    private String numeroBoleto;
    private String senhaEticket;
    private Double estimatedValue;
    private String paypalBillingAgreementId;
    private String paypalCustomerId;
    private String paypalDeviceData;
    private String paypalUserCpf;
    private RouteCarType routeCarType;
    /**
     * Carried along for the screens and not part of the parameters.
     */
    private RouteData routeData;

    /**
     * Not serializable; the screens pass the addresses as extras of their own.
     */
    private transient Address origin;

    /**
     * The car type's own options (RouteOption name to chosen value), sent as they are.
     */
    private HashMap<String, String> preferences = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        // Starts from the base class's fresh map, which keeps insertion order. A later put on an
        // existing key changes the value but leaves the key where it was first added.
        Map<String, Object> params = super.getParams();
        params.put("car_type", carType);
        params.put("request_type", requestType);
        params.put("empresa_id", companyId);
        params.put("empresa_nome", companyName);
        // Distance and time are sent as the boxed values, null when never set.
        params.put("km", routeDistanceInKm);
        params.put("min", routeTimeInMinutes);
        params.put("nivel1_id", level1Id);
        params.put("nivel2_id", level2Id);
        params.put("unidade_id", centroCustoUnidadeId);
        params.put("departamento_id", centroCustoDepartamentoId);
        params.put("centro_custo", centroCusto);
        params.put("extra1", extra1);
        params.put("extra2", extra2);
        params.put("passengers", passangers);
        params.put("volumes", volumes);
        params.put("accessibility", accessibility);
        params.put("air_conditioner", airConditioner);
        params.put("taxi_especial", taxiEspecial);
        params.put("taxi_opcional", taxiOpcional);
        params.put("driver_language", driverLanguage);
        params.put("ccred_option", creditCardOption);
        params.put("numero_boleto", numeroBoleto);
        params.put("senha_eticket", senhaEticket);
        params.put("estimated_value", estimatedValue);
        // PayPal values are put even when null, so these four keys are always present.
        params.put("paypal_billing_agreement_id", paypalBillingAgreementId);
        params.put("paypal_customer_id", paypalCustomerId);
        params.put("paypal_device_data", paypalDeviceData);
        params.put("paypal_user_cpf", paypalUserCpf);
        // A null date (a ride for now) adds no "date" key. A set one is written as yyyyMMddHHmm in
        // the device's default time zone, e.g. 14:05 ends in "1405", the same pattern AgendaItem
        // reads.
        if (date != null) {
            params.put("date", new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(date));
        }
        if (routeCarType != null) {
            // Overwrites the value put from carType above, keeping its first position in the map.
            params.put("car_type", routeCarType.getType());
        }
        if (payment != null) {
            params.put("payment", payment.getType());
            params.put("payment_kind", payment.getKind());
        }
        if (creditCard != null) {
            // Card keys are merged after the fixed ones, so a card key with the same name replaces
            // the earlier value.
            params.putAll(creditCard.getParams());
        }
        // Added last, so a preference named like any key above wins; e.g. a preference "volumes"
        // would replace the int count.
        params.putAll(preferences);
        return params;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setRouteDistanceInKm(Double routeDistanceInKm) {
        this.routeDistanceInKm = routeDistanceInKm;
    }

    public void setRouteTimeInMinutes(Integer routeTimeInMinutes) {
        this.routeTimeInMinutes = routeTimeInMinutes;
    }

    public ValorBandeiradaResponse getValorBandeiradaResponse() {
        return valorBandeiradaResponse;
    }

    public void setValorBandeiradaResponse(ValorBandeiradaResponse valorBandeiradaResponse) {
        this.valorBandeiradaResponse = valorBandeiradaResponse;
    }

    /**
     * Null when the preference was never set.
     */
    public Object getPreference(String name) {
        return preferences.get(name);
    }

    /**
     * Setting the same name again replaces the old value.
     */
    public void setPreference(String name, String value) {
        preferences.put(name, value);
    }

    public void setOrigin(Address origin) {
        this.origin = origin;
    }

    /**
     * Null after the request has gone through Java serialization, because the field is transient.
     */
    public Address getOrigin() {
        return origin;
    }

    public String getCarType() {
        return carType;
    }

    /**
     * Plain type name; getParams ignores it whenever a RouteCarType is also set.
     */
    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getRequestType() {
        return requestType;
    }

    /**
     * Any string is stored and sent as is; the class constants hold the two values it defines.
     */
    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public Long getLevel1Id() {
        return level1Id;
    }

    public void setLevel1Id(Long level1Id) {
        this.level1Id = level1Id;
    }

    public Long getLevel2Id() {
        return level2Id;
    }

    public void setLevel2Id(Long level2Id) {
        this.level2Id = level2Id;
    }

    public Long getCentroCustoUnidadeId() {
        return centroCustoUnidadeId;
    }

    public void setCentroCustoUnidadeId(Long centroCustoUnidadeId) {
        this.centroCustoUnidadeId = centroCustoUnidadeId;
    }

    public Long getCentroCustoDepartamentoId() {
        return centroCustoDepartamentoId;
    }

    public void setCentroCustoDepartamentoId(Long centroCustoDepartamentoId) {
        this.centroCustoDepartamentoId = centroCustoDepartamentoId;
    }

    public String getCentroCusto() {
        return centroCusto;
    }

    public void setCentroCusto(String centroCusto) {
        this.centroCusto = centroCusto;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public int getPassangers() {
        return passangers;
    }

    /**
     * No range check; a negative count is sent as given.
     */
    public void setPassangers(int passangers) {
        this.passangers = passangers;
    }

    public int getVolumes() {
        return volumes;
    }

    public void setVolumes(int volumes) {
        this.volumes = volumes;
    }

    public boolean isAccessibility() {
        return accessibility;
    }

    public void setAccessibility(boolean accessibility) {
        this.accessibility = accessibility;
    }

    public boolean isAirConditioner() {
        return airConditioner;
    }

    public void setAirConditioner(boolean airConditioner) {
        this.airConditioner = airConditioner;
    }

    public boolean isTaxiEspecial() {
        return taxiEspecial;
    }

    public void setTaxiEspecial(boolean taxiEspecial) {
        this.taxiEspecial = taxiEspecial;
    }

    public boolean isTaxiOpcional() {
        return taxiOpcional;
    }

    public void setTaxiOpcional(boolean taxiOpcional) {
        this.taxiOpcional = taxiOpcional;
    }

    public String getDriverLanguage() {
        return driverLanguage;
    }

    public void setDriverLanguage(String driverLanguage) {
        this.driverLanguage = driverLanguage;
    }

    public RoutePriceValue getPayment() {
        return payment;
    }

    public void setPayment(RoutePriceValue payment) {
        this.payment = payment;
    }

    public CreditCardValues getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCardValues creditCard) {
        this.creditCard = creditCard;
    }

    public void setCreditCardOption(String creditCardOption) {
        this.creditCardOption = creditCardOption;
    }

    public String getNumeroBoleto() {
        return numeroBoleto;
    }

    public void setNumeroBoleto(String numeroBoleto) {
        this.numeroBoleto = numeroBoleto;
    }

    public String getSenhaEticket() {
        return senhaEticket;
    }

    public void setSenhaEticket(String senhaEticket) {
        this.senhaEticket = senhaEticket;
    }

    public void setEstimatedValue(Double estimatedValue) {
        this.estimatedValue = estimatedValue;
    }

    public void setPaypalBillingAgreementId(String paypalBillingAgreementId) {
        this.paypalBillingAgreementId = paypalBillingAgreementId;
    }

    public void setPaypalCustomerId(String paypalCustomerId) {
        this.paypalCustomerId = paypalCustomerId;
    }

    public void setPaypalDeviceData(String paypalDeviceData) {
        this.paypalDeviceData = paypalDeviceData;
    }

    public void setPaypalUserCpf(String paypalUserCpf) {
        this.paypalUserCpf = paypalUserCpf;
    }

    public RouteCarType getRouteCarType() {
        return routeCarType;
    }

    public void setRouteCarType(RouteCarType routeCarType) {
        this.routeCarType = routeCarType;
    }

    public RouteData getRouteData() {
        return routeData;
    }

    public void setRouteData(RouteData routeData) {
        this.routeData = routeData;
    }
}
