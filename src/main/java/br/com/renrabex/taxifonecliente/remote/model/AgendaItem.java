/*
 * Simple XML copies each element of a ride into a string field. Absent elements stay null, and
 * unknown ones are skipped because the root is not strict. The getters turn the raw text into
 * display strings, dates and numbers each time they are called, so a malformed value makes only
 * its own getter return null and does not fail the whole parse. The setters let code fill an item
 * by hand.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One ride of the history or agenda (a <taxi> item), or the single ride the status function
 * returns. Dates come as yyyyMMddHHmm; amounts as plain numbers ("12.50").
 */
@Root(name = "taxi", strict = false)
public class AgendaItem implements Serializable {

    @Element(name = "status", required = false)
    private String status;

    @Element(name = "code", required = false)
    private String code;

    @Element(name = "taxi_id", required = false)
    private String taxiId;

    @Element(name = "date", required = false)
    private String date;

    @Element(name = "date_scheduled", required = false)
    private String dateScheduled;

    @Element(name = "address", required = false)
    private String address;

    @Element(name = "number", required = false)
    private String addressNumber;

    @Element(name = "district", required = false)
    private String district;

    @Element(name = "city", required = false)
    private String city;

    @Element(name = "state", required = false)
    private String state;

    @Element(name = "destination", required = false)
    private String destination;

    @Element(name = "price", required = false)
    private String price;

    @Element(name = "discount", required = false)
    private String discount;

    @Element(name = "final_price", required = false)
    private String finalPrice;

    /**
     * Blank or unparseable text yields null instead of an exception. Locale.US keeps the pattern's
     * digits ASCII, and a new formatter is built on each call.
     */
    private static Date parseDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing. Characters after the twelve digits are ignored.
            return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Date date) {
        // Shown in the device's default locale; a missing date stays null and does not become
        // text.
        return date == null ? null : new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date);
    }

    private static Double toDouble(String value) {
        try {
            // A comma is turned into a dot first, so "12,50" and "12.50" both give 12.5. Blank or
            // non-numeric text gives null.
            return value == null || value.trim().isEmpty() ? null : Double.valueOf(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void append(StringBuilder text, String separator, String part) {
        if (part != null && !part.trim().isEmpty()) {
            // The separator goes in only after earlier text, so missing parts leave no leading
            // dash: with no address, district "Centro", city "Marília" and state "SP", the result
            // is "Centro - Marília/SP".
            text.append(text.length() == 0 ? "" : separator).append(part.trim());
        }
    }

    /**
     * Status and ride code, e.g. "ABERTA - 2055".
     */
    public String getStatusCode() {
        // Concatenation prints a missing status or code as "null".
        return status + " - " + code;
    }

    /**
     * Address, district and city/state, e.g. "Rua A, 10 - Centro - Marília/SP".
     */
    public String getFullAddress() {
        StringBuilder text = new StringBuilder();
        append(text, "", address);
        append(text, " - ", district);
        append(text, " - ", city);
        // With no city, the state joins whatever comes before it, e.g. "Centro/SP".
        append(text, "/", state);
        return text.toString();
    }

    public String getDateFormated() {
        return format(parseDate(date));
    }

    public Date getScheduleDate() {
        return parseDate(dateScheduled);
    }

    public String getScheduleDateFormated() {
        return format(getScheduleDate());
    }

    public Double getPrice() {
        return toDouble(price);
    }

    public Double getDiscount() {
        return toDouble(discount);
    }

    public Double getFinalPrice() {
        return toDouble(finalPrice);
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getTaxiId() {
        return taxiId;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getDestination() {
        return destination;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }
}
