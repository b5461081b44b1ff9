/*
 * Gson target for one geocoder Location. Its fields map the service's capitalized keys through
 * @SerializedName. The nested types expose public fields that callers read directly, and
 * getAdditionalData searches the key/value list that comes with the address.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "Location" of a HERE geocoder result: its position and its address, as Gson reads them.
 */
public class HereGeocoderLocation {

    @SerializedName("DisplayPosition")
    private Position displayPosition;

    @SerializedName("Address")
    private HereAddress address;

    public Position getDisplayPosition() {
        return displayPosition;
    }

    public HereAddress getAddress() {
        return address;
    }

    public static class Position {
        /**
         * Boxed Double, so a missing coordinate reads as null rather than 0.0.
         */
        @SerializedName("Latitude")
        public Double latitude;

        @SerializedName("Longitude")
        public Double longitude;
    }

    public static class HereAddress {
        /**
         * Every address field is null when the reply omits its key.
         */
        @SerializedName("Label")
        public String label;

        @SerializedName("Country")
        public String country;

        @SerializedName("State")
        public String state;

        @SerializedName("City")
        public String city;

        @SerializedName("District")
        public String district;

        @SerializedName("Street")
        public String street;

        @SerializedName("HouseNumber")
        public String houseNumber;

        @SerializedName("PostalCode")
        public String postalCode;

        @SerializedName("AdditionalData")
        public List<KeyValue> additionalData;

        /**
         * The value of an AdditionalData entry (e.g. "CountryName", "StateName"), or null.
         */
        public String getAdditionalData(String key) {
            // Without an AdditionalData list, every lookup gives null.
            if (additionalData != null) {
                for (KeyValue item : additionalData) {
                    // The first entry whose key matches exactly, case included, wins. Later
                    // duplicates are never reached.
                    if (key.equals(item.key)) {
                        return item.value;
                    }
                }
            }
            return null;
        }
    }

    public static class KeyValue {
        public String key;
        public String value;
    }
}
