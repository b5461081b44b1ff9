/*
 * Gson target for the result object of a place details reply. @SerializedName maps the service's
 * snake_case keys onto camelCase fields, and fields whose names already match their keys need no
 * annotation. A field stays null when its key is absent, for example when the request did not ask
 * for that field.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The fields a place details request asks for: address_component, formatted_address, geometry,
 * name, type and vicinity.
 */
public class GooglePlaceDetailsResult {
    @SerializedName("address_components")
    private List<AddressComponent> addressComponents;
    @SerializedName("formatted_address")
    private String formattedAddress;
    private GooglePlaceGeometry geometry;
    private String name;
    private List<String> types;
    private String vicinity;

    /**
     * The getters return the lists as Gson built them. Each is null when the key was missing and
     * empty when the service sent [].
     */
    public List<AddressComponent> getAddressComponents() {
        return addressComponents;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public GooglePlaceGeometry getGeometry() {
        return geometry;
    }

    public String getName() {
        return name;
    }

    public List<String> getTypes() {
        return types;
    }

    public String getVicinity() {
        return vicinity;
    }

    /**
     * One address component: long_name, short_name and types (the first type names it).
     */
    public static class AddressComponent {
        /**
         * Mapped like the outer fields. longName and shortName may hold the same text for
         * components with no abbreviation.
         */
        @SerializedName("long_name")
        private String longName;
        @SerializedName("short_name")
        private String shortName;
        private List<String> types;

        public String getLongName() {
            return longName;
        }

        public String getShortName() {
            return shortName;
        }

        public List<String> getTypes() {
            return types;
        }
    }
}
