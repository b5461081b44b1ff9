/*
 * Builds display text from the stored address parts. computePlaceName picks a title,
 * computePlaceSubtitle lists the other parts without repeating the title or the city, and
 * getTitleAndSubtitle joins both with commas. For example, name "Casa", street "Rua A", number
 * "10", city "Campinas" and stateCode "SP" give "Casa, Rua A, 10, Campinas, SP". Room maps each
 * private field to a column through its getter and setter pair.
 */
package br.com.renrabex.taxifonecliente.entity;

import android.text.TextUtils;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved address (favorite or recent) in table TaxifoneAddress. Also stored with Gson in the
 * preferences, so the field names stay as they are.
 */
@Entity(tableName = "TaxifoneAddress")
public class TaxifoneAddress {

    /**
     * Values for the type field, which separates favorites from recent addresses.
     */
    public static final String TYPE_FAVORITE = "favorite";
    public static final String TYPE_RECENT = "recent";

    /**
     * Room treats an id of 0 as unset and assigns a new one on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    private String type;
    private String name;
    private String reference;
    private String placeName;
    private String placeSubtitle;
    private String street;
    private String number;
    private String neighborhood;
    private String city;
    private String state;
    private String stateCode;
    private String country;
    private String postalCode;
    /**
     * Boxed so that missing coordinates stay null. getLatLng returns null unless both are present.
     */
    private Double latitude;
    private Double longitude;
    private Integer score;
    private String direction;

    /**
     * The favorite's name, else the place name, else street and number.
     */
    public String computePlaceName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (!TextUtils.isEmpty(placeName)) {
            return placeName;
        }
        // Returns an empty string when there is no street.
        return streetAndNumber();
    }

    /**
     * Street and number (when the title is not already them), neighborhood, city and state.
     */
    public String computePlaceSubtitle() {
        List<String> parts = new ArrayList<>();
        String street = streetAndNumber();
        // Skips the street when it already serves as the title. For example, with no name or place
        // name, "Rua A, 10" is the title and is left out of the subtitle.
        if (!street.isEmpty() && !street.equals(computePlaceName())) {
            parts.add(street);
        }
        addIfNotEmpty(parts, neighborhood);
        // The city is left out when it equals the neighborhood. For example, neighborhood "Centro"
        // with city "Centro" gives a single "Centro".
        if (!TextUtils.isEmpty(city) && !parts.contains(city)) {
            parts.add(city);
        }
        // The state code is preferred, and the full state name is used only when there is no code.
        addIfNotEmpty(parts, TextUtils.isEmpty(stateCode) ? state : stateCode);
        return TextUtils.join(", ", parts);
    }

    public String getTitleAndSubtitle() {
        List<String> parts = new ArrayList<>();
        addIfNotEmpty(parts, computePlaceName());
        addIfNotEmpty(parts, computePlaceSubtitle());
        return TextUtils.join(", ", parts);
    }

    public LatLng getLatLng() {
        return (latitude != null && longitude != null) ? new LatLng(latitude, longitude) : null;
    }

    private String streetAndNumber() {
        List<String> parts = new ArrayList<>();
        addIfNotEmpty(parts, street);
        // A number is added only after a street, so a number on its own gives an empty string.
        if (!parts.isEmpty()) {
            addIfNotEmpty(parts, number);
        }
        return TextUtils.join(", ", parts);
    }

    private static void addIfNotEmpty(List<String> parts, String value) {
        if (!TextUtils.isEmpty(value)) {
            parts.add(value);
        }
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getReference() { return reference; }
    public void setReference(String reference) { this.reference = reference; }
    public String getPlaceName() { return placeName; }
    public void setPlaceName(String placeName) { this.placeName = placeName; }
    public String getPlaceSubtitle() { return placeSubtitle; }
    public void setPlaceSubtitle(String placeSubtitle) { this.placeSubtitle = placeSubtitle; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getNeighborhood() { return neighborhood; }
    public void setNeighborhood(String neighborhood) { this.neighborhood = neighborhood; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getStateCode() { return stateCode; }
    public void setStateCode(String stateCode) { this.stateCode = stateCode; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public Integer getScore() { return score; }
    public void setScore(Integer score) { this.score = score; }
    public String getDirection() { return direction; }
    public void setDirection(String direction) { this.direction = direction; }
}
