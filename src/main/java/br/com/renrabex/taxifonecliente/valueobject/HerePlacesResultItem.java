/*
 * Gson target for the JSON behind a HERE place href. The top level holds a name, a Location and a
 * list of Category. Location nests the position array and an Address. Each field is null when the
 * reply omits its key, so callers must check each level before going deeper.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.util.List;

/**
 * Reply of a HERE place's href: name, location{position[lat, lng], address{...}} and
 * categories[{id}] (e.g. "building", "street-square").
 */
public class HerePlacesResultItem {
    /**
     * Everything below is read by Gson only. No setters or constructors fill these fields in code.
     */
    private String name;
    private Location location;
    private List<Category> categories;

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public static class Location {
        /**
         * A bare JSON array, not an object: index 0 and index 1 hold the two coordinates in the
         * order the class note gives. It is null when the key is absent.
         */
        private double[] position;
        private Address address;

        public double[] getPosition() {
            return position;
        }

        public Address getAddress() {
            return address;
        }
    }

    public static class Address {
        /**
         * text is the whole address as the service formats it. The other fields are its separate
         * parts, each null when not sent.
         */
        private String text;
        private String house;
        private String street;
        private String postalCode;
        private String district;
        private String city;
        private String county;
        private String stateCode;
        private String country;
        private String countryCode;

        public String getText() {
            return text;
        }

        public String getHouse() {
            return house;
        }

        public String getStreet() {
            return street;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getDistrict() {
            return district;
        }

        public String getCity() {
            return city;
        }

        public String getCounty() {
            return county;
        }

        public String getStateCode() {
            return stateCode;
        }

        public String getCountry() {
            return country;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }

    public static class Category {
        /**
         * The category identifier exactly as the service spells it.
         */
        private String id;

        public String getId() {
            return id;
        }
    }
}
