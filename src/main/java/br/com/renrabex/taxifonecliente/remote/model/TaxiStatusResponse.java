/*
 * Simple XML model of a ride-status reply in which every element is optional and kept as a raw
 * string, while strict = false skips elements not mapped here. A few helpers interpret the
 * strings: status codes "2" and "9" mark failure and authentication error, three lat/lng pairs
 * become Coordinate objects, and show_already_embarked is read as true when absent or empty. The
 * setters let the fields be filled or changed after parsing.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TaxiStatusResponse {
	
	/**
	 * String values to compare with getRideStatus(); the helpers in this class do not read them.
	 */
	public static final String RIDE_STATUS_OPEN      	= "ABERTA";
	public static final String RIDE_STATUS_STARTED   	= "INICIADA";
	public static final String RIDE_STATUS_CANCELED  	= "CANCELADA";
	public static final String RIDE_STATUS_FINISHED  	= "CONCLUIDA";
	public static final String RIDE_STATUS_RATE 	 	= "AVALIAR";
	public static final String RIDE_STATUS_CLOSE 	 	= "FECHAR";
	public static final String RIDE_STATUS_FORWARDED 	= "ENCAMINHADA";
	
	/**
	 * Raw result code that isStatusFail and isStatusAuthenticationError check for "2" and "9"; a
	 * missing element leaves it null, so both return false.
	 */
	@Element(name = "status", required = false)
	private String status;
	
	@Element(name = "model", required = false)
	private String model;
	
	@Element(name = "phone", required = false)
	private String phone;
	
	@Element(name = "coop", required = false)
	private String coop;
	
	@Element(name = "obs", required = false)
	private String obs;
	
	@Element(name = "prefix", required = false)
	private String prefix;
	
	/**
	 * Coordinates stay strings here and are paired into Coordinate objects only by the getters
	 * below, so a bad number does not fail at parse time.
	 */
	@Element(name = "lat_passenger", required = false)
	private String latPassenger;
	
	@Element(name = "lng_passenger", required = false)
	private String lngPassenger;
	
	@Element(name = "lat_taxi", required = false)
	private String latTaxi;
	
	@Element(name = "lng_taxi", required = false)
	private String lngTaxi;
	
	@Element(name = "code", required = false)
	private String code;
	
	/**
	 * Ride state as sent; the RIDE_STATUS_* constants are the values to compare it with.
	 */
	@Element(name = "ride_status", required = false)
	private String rideStatus;
	
	@Element(name = "phone_motorista", required = false)
	private String phoneMotorista;
	
	@Element(name = "nome_motorista", required = false)
	private String nomeMotorista;
	
	@Element(name = "phone_cooperativa", required = false)
	private String phoneCooperativa;
	
	/**
	 * The element name starts with a capital M, unlike the others, and must match the XML exactly.
	 */
	@Element(name = "Msg_client", required = false)
	private String msgClient;
	
	@Element(name = "nome_cooperativa", required = false)
	private String nomeCooperativa;
	
	@Element(name = "title", required = false)
	private String title;
	
	@Element(name = "destination", required = false)
	private String destination;
	
	@Element(name = "lat_destination", required = false)
	private String latDestination;
	
	@Element(name = "lng_destination", required = false)
	private String lngDestination;
	
	/**
	 * Prices are kept as text; no numeric parsing or formatting happens in this class.
	 */
	@Element(name = "price_gross", required = false)
	private String priceGross;

	@Element(name = "price_discount", required = false)
	private String priceDiscount;

	@Element(name = "price_total", required = false)
	private String priceTotal;

	@Element(name = "company_id", required = false)
	private String companyId;

	@Element(name = "label_status", required = false)
	private String labelStatus;

	/**
	 * Raw flag, read through showAlreadyEmbarked(), which treats a missing or empty value as "1".
	 */
	@Element(name = "show_already_embarked", required = false)
	private String showAlreadyEmbarked;

	@Element(name = "cashback", required = false)
	private String cashback;

	//region Methods

	public boolean isStatusFail() {
		// Null-safe check: an absent status gives false, and only the exact string "2" gives true,
		// so " 2" or "02" do not.
		return (status != null && status.equals("2"));
	}

	public boolean isStatusAuthenticationError() {
		// Same pattern as isStatusFail, but for the code "9".
		return (status != null && status.equals("9"));
	}

	public Coordinate getPassengerCoordinate() {

		// Passes both raw strings unchanged; how missing or malformed values are handled is up to
		// Coordinate.createFrom.
		return Coordinate.createFrom(latPassenger, lngPassenger);
	}

	public Coordinate getTaxiCoordinate() {

		// Same as the passenger version, built from lat_taxi and lng_taxi.
		return Coordinate.createFrom(latTaxi, lngTaxi);
	}

	public Coordinate getDestinationCoordinate() {

		return Coordinate.createFrom(latDestination, lngDestination);
	}

	public boolean showAlreadyEmbarked() {

		// When StringUtils.isNullOrEmpty accepts the value, "1" is substituted, so the default is
		// true; otherwise only exactly "1" is true. Examples: null or "" gives true, "1" gives
		// true, "0" or "true" gives false.
		return (StringUtils.isNullOrEmpty(showAlreadyEmbarked) ? "1" : showAlreadyEmbarked).equals("1");
	}

	//endregion
	
	//region Getters & Setters
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getObs() {
		return obs;
	}
	
	public void setObs(String obs) {
		this.obs = obs;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getCoop() {
		return coop;
	}
	
	public void setCoop(String coop) {
		this.coop = coop;
	}
	
	public String getModel() {
		return model;
	}
	
	public void setModel(String model) {
		this.model = model;
	}
	
	public String getLatPassenger() {
		return latPassenger;
	}
	
	public void setLatPassenger(String latPassenger) {
		this.latPassenger = latPassenger;
	}
	
	public String getLngPassenger() {
		return lngPassenger;
	}
	
	public void setLngPassenger(String lngPassenger) {
		this.lngPassenger = lngPassenger;
	}
	
	public String getLatTaxi() {
		return latTaxi;
	}

	public void setLatTaxi(String latTaxi) {
		this.latTaxi = latTaxi;
	}
	
	public String getLngTaxi() {
		return lngTaxi;
	}
	
	public void setLngTaxi(String lngTaxi) {
		this.lngTaxi = lngTaxi;
	}
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getRideStatus() {
		return rideStatus;
	}
	
	public void setRideStatus(String rideStatus) {
		this.rideStatus = rideStatus;
	}

	public String getPhoneMotorista() {
		return phoneMotorista;
	}

	public void setPhoneMotorista(String phoneMotorista) {
		this.phoneMotorista = phoneMotorista;
	}

	public String getNomeMotorista() {
		return nomeMotorista;
	}

	public void setNomeMotorista(String nomeMotorista) {
		this.nomeMotorista = nomeMotorista;
	}

	public String getPhoneCooperativa() {
		return phoneCooperativa;
	}

	public void setPhoneCooperativa(String phoneCooperativa) {
		this.phoneCooperativa = phoneCooperativa;
	}

	public String getMsgClient() {
		return msgClient;
	}

	public void setMsgClient(String msgClient) {
		this.msgClient = msgClient;
	}

	public String getNomeCooperativa() {
		return nomeCooperativa;
	}

	public void setNomeCooperativa(String nomeCooperativa) {
		this.nomeCooperativa = nomeCooperativa;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getLatDestination() {
		return latDestination;
	}

	public void setLatDestination(String latDestination) {
		this.latDestination = latDestination;
	}

	public String getLngDestination() {
		return lngDestination;
	}

	public void setLngDestination(String lngDestination) {
		this.lngDestination = lngDestination;
	}

	public String getPriceGross() {
		return priceGross;
	}

	public void setPriceGross(String priceGross) {
		this.priceGross = priceGross;
	}

	public String getPriceDiscount() {
		return priceDiscount;
	}

	public void setPriceDiscount(String priceDiscount) {
		this.priceDiscount = priceDiscount;
	}

	public String getPriceTotal() {
		return priceTotal;
	}

	public void setPriceTotal(String priceTotal) {
		this.priceTotal = priceTotal;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getLabelStatus() {
		return labelStatus;
	}

	public void setLabelStatus(String labelStatus) {
		this.labelStatus = labelStatus;
	}

	/**
	 * Returns the raw string without the default that showAlreadyEmbarked() applies, so it can be
	 * null or empty.
	 */
	public String getShowAlreadyEmbarked() {
		return showAlreadyEmbarked;
	}

	public void setShowAlreadyEmbarked(String showAlreadyEmbarked) {
		this.showAlreadyEmbarked = showAlreadyEmbarked;
	}

	public String getCashback() {
		return cashback;
	}

	/**
	 * Cashback is stored as text like the prices; no parsing is done.
	 */
	public void setCashback(String cashback) {
		this.cashback = cashback;
	}
	
	//endregion
}
