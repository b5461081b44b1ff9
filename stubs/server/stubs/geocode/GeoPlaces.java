package stubs.geocode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The small street list that the geocoding stand-ins (Google geocoding, HERE geocoder, geoportal;
 * not the real services) answer from: a few streets of Marília, Bauru and São Paulo, each a
 * straight line between its first and last house numbers. A point is reverse geocoded to the
 * nearest street within 300 m, its house number interpolated; a text ("street, number, city")
 * matches the streets whose name, district, city and state begin with each of its words.
 */
final class GeoPlaces {

    /** One street's stretch: numbers first..last along the line from (lat1, lng1) to (lat2, lng2). */
    static final class Street {
        final String id, name, district, city, state, stateCode, postalCode;
        final double lat1, lng1, lat2, lng2;
        final int first, last;

        Street(String id, String name, String district, String city, String state, String stateCode, String postalCode,
               double lat1, double lng1, double lat2, double lng2, int first, int last) {
            this.id = id;
            this.name = name;
            this.district = district;
            this.city = city;
            this.state = state;
            this.stateCode = stateCode;
            this.postalCode = postalCode;
            this.lat1 = lat1;
            this.lng1 = lng1;
            this.lat2 = lat2;
            this.lng2 = lng2;
            this.first = first;
            this.last = last;
        }
    }

    /** A found address: the street, a house number (null: the street as a whole) and the point. */
    static final class Address {
        final Street street;
        final String number;
        final double lat, lng;

        Address(Street street, String number, double lat, double lng) {
            this.street = street;
            this.number = number;
            this.lat = lat;
            this.lng = lng;
        }

        String id() {
            return street.id + (number == null ? "" : ":" + number);
        }

        String streetLine() {
            return number == null ? street.name : street.name + ", " + number;
        }

        /** "Rua X, 10 - Centro, Marília - SP, 17500-000, Brasil" */
        String label() {
            return streetLine() + " - " + street.district + ", " + street.city + " - " + street.stateCode + ", "
                    + street.postalCode + ", Brasil";
        }
    }

    static final List<Street> STREETS = Arrays.asList(
            new Street("mar-sampaio-vidal", "Avenida Sampaio Vidal", "Centro", "Marília", "São Paulo", "SP", "17500-020",
                    -22.2175, -49.9495, -22.2105, -49.9425, 1, 1200),
            new Street("mar-nove-julho", "Rua Nove de Julho", "Centro", "Marília", "São Paulo", "SP", "17500-030",
                    -22.2150, -49.9480, -22.2125, -49.9400, 1, 900),
            new Street("mar-rio-branco", "Avenida Rio Branco", "Alto Cafezal", "Marília", "São Paulo", "SP", "17502-000",
                    -22.2200, -49.9460, -22.2135, -49.9350, 1, 1500),
            new Street("bau-getulio", "Avenida Getúlio Vargas", "Jardim Europa", "Bauru", "São Paulo", "SP", "17017-383",
                    -22.3380, -49.0700, -22.3290, -49.0560, 1, 2000),
            new Street("sp-paulista", "Avenida Paulista", "Bela Vista", "São Paulo", "São Paulo", "SP", "01310-100",
                    -23.5705, -46.6450, -23.5555, -46.6625, 1, 2500),
            new Street("rj-atlantica", "Avenida Atlântica", "Copacabana", "Rio de Janeiro", "Rio de Janeiro", "RJ",
                    "22021-001", -22.9860, -43.1890, -22.9650, -43.1730, 1, 4200));

    private static final double NEAR_METRES = 300;

    /** The address at the nearest street within 300 m of the point, or null. */
    static Address reverse(double lat, double lng) {
        Address best = null;
        double bestMetres = NEAR_METRES;
        for (Street street : STREETS) {
            double t = along(street, lat, lng);
            double pLat = street.lat1 + t * (street.lat2 - street.lat1);
            double pLng = street.lng1 + t * (street.lng2 - street.lng1);
            double m = metres(lat, lng, pLat, pLng);
            if (m <= bestMetres) {
                bestMetres = m;
                best = new Address(street, String.valueOf(Math.round(street.first + t * (street.last - street.first))), lat, lng);
            }
        }
        return best;
    }

    /** The streets matching the text, at its house number when it gives one. */
    static List<Address> search(String text, int limit) {
        List<Address> found = new ArrayList<>();
        String number = null;
        List<String> words = new ArrayList<>();
        for (String part : String.valueOf(text).split(",")) {
            if (part.trim().matches("\\d+") && number == null) {
                number = part.trim();
            } else {
                words.addAll(words(part));
            }
        }
        for (Street street : STREETS) {
            List<String> own = words(street.name + " " + street.district + " " + street.city + " " + street.state + " " + street.stateCode);
            boolean all = !words.isEmpty();
            for (String word : words) {
                all &= own.stream().anyMatch(o -> o.startsWith(word));
            }
            if (all && found.size() < limit) {
                found.add(at(street, number));
            }
        }
        return found;
    }

    /** The street at a house number (clamped to its numbers), or its middle when number is null. */
    static Address at(Street street, String number) {
        double t = 0.5;
        if (number != null) {
            int n = Math.max(street.first, Math.min(street.last, Integer.parseInt(number)));
            t = (n - street.first) / (double) (street.last - street.first);
        }
        return new Address(street, number, street.lat1 + t * (street.lat2 - street.lat1), street.lng1 + t * (street.lng2 - street.lng1));
    }

    /** "streetId[:number]" as an address, or null. */
    static Address find(String id) {
        String[] parts = String.valueOf(id).split(":");
        for (Street street : STREETS) {
            if (street.id.equals(parts[0]) && (parts.length == 1 || parts[1].matches("\\d+"))) {
                return at(street, parts.length > 1 ? parts[1] : null);
            }
        }
        return null;
    }

    /** Where the point's projection falls on the street, from 0 (first number) to 1 (last). */
    private static double along(Street s, double lat, double lng) {
        double dx = s.lng2 - s.lng1, dy = s.lat2 - s.lat1;
        double t = ((lng - s.lng1) * dx + (lat - s.lat1) * dy) / (dx * dx + dy * dy);
        return Math.max(0, Math.min(1, t));
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static List<String> words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        for (String word : plain.split("[^a-z0-9]+")) {
            if (word.length() > 1) {
                words.add(word);
            }
        }
        return words;
    }
}
