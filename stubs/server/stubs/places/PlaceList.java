package stubs.places;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The small place list that the place search stand-ins (Google Places, HERE places, Foursquare;
 * not the real services) search: a few streets and venues of São Paulo and Rio de Janeiro. A text
 * query matches a place when each of its words begins a word of the place's name, street, district
 * or city, accents and case aside; a street asked for with a house number ("Avenida Paulista,
 * 1500, São Paulo") answers that address, with the id "street-id:number".
 */
final class PlaceList {

    static final String AIRPORT = "4bf58dd8d48988d1ed931735";
    static final String AIRPORT_TERMINAL = "4bf58dd8d48988d1f0931735";
    static final String BUS_STATION = "4bf58dd8d48988d1fe931735";

    /** A street (no number and type "route") or a venue. */
    static final class Place {
        final String id, name, street, number, district, city, state, stateCode, postalCode;
        final double lat, lng;
        /** Google's place type ("route", "street_address", "airport"...) and HERE's category. */
        final String googleType, hereCategory;
        final List<String> foursquareCategories;

        Place(String id, String name, String street, String number, String district, String city, String state,
              String stateCode, String postalCode, double lat, double lng, String googleType, String hereCategory,
              String... foursquareCategories) {
            this.id = id;
            this.name = name;
            this.street = street;
            this.number = number;
            this.district = district;
            this.city = city;
            this.state = state;
            this.stateCode = stateCode;
            this.postalCode = postalCode;
            this.lat = lat;
            this.lng = lng;
            this.googleType = googleType;
            this.hereCategory = hereCategory;
            this.foursquareCategories = Arrays.asList(foursquareCategories);
        }

        boolean isStreet() {
            return "route".equals(googleType);
        }

        /** The street at a house number. */
        Place at(String houseNumber) {
            // Each house number gets the street's own coordinates and postal code, whatever the
            // number, where the real services place each numbered address along the street.
            return new Place(id + ":" + houseNumber, street + ", " + houseNumber, street, houseNumber, district, city,
                    state, stateCode, postalCode, lat, lng, "street_address", "building");
        }

        /** "Street, number" or the street alone. */
        String streetLine() {
            return number == null ? street : street + ", " + number;
        }

        /** "District, City - ST". */
        String areaLine() {
            return district + ", " + city + " - " + stateCode;
        }

        double metresFrom(double[] point) {
            double dLat = Math.toRadians(lat - point[0]);
            double dLng = Math.toRadians(lng - point[1]);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(point[0]))
                    * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
            return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }
    }

    static final List<Place> PLACES = Arrays.asList(
            new Place("sp-paulista", "Avenida Paulista", "Avenida Paulista", null, "Bela Vista", "São Paulo",
                    "São Paulo", "SP", "01310-100", -23.5629, -46.6544, "route", "street-square"),
            new Place("sp-augusta", "Rua Augusta", "Rua Augusta", null, "Consolação", "São Paulo", "São Paulo",
                    "SP", "01305-100", -23.5535, -46.6580, "route", "street-square"),
            new Place("sp-masp", "MASP", "Avenida Paulista", "1578", "Bela Vista", "São Paulo", "São Paulo", "SP",
                    "01310-200", -23.5614, -46.6559, "museum", "museum", "4bf58dd8d48988d181941735"),
            new Place("sp-sirio", "Hospital Sírio-Libanês", "Rua Dona Adma Jafet", "91", "Bela Vista", "São Paulo",
                    "São Paulo", "SP", "01308-050", -23.5572, -46.6535, "hospital", "hospital",
                    "4bf58dd8d48988d196941735"),
            new Place("sp-eldorado", "Shopping Eldorado", "Avenida Rebouças", "3970", "Pinheiros", "São Paulo",
                    "São Paulo", "SP", "05402-600", -23.5726, -46.6962, "shopping_mall", "shopping-mall",
                    "4bf58dd8d48988d1fd941735"),
            new Place("sp-luz", "Estação da Luz", "Praça da Luz", "1", "Luz", "São Paulo", "São Paulo", "SP",
                    "01120-010", -23.5347, -46.6350, "train_station", "railway-station", "4bf58dd8d48988d129951735"),
            new Place("sp-congonhas", "Aeroporto de Congonhas", "Avenida Washington Luís", "s/n", "Vila Congonhas",
                    "São Paulo", "São Paulo", "SP", "04626-911", -23.6266, -46.6554, "airport", "airport",
                    AIRPORT, AIRPORT_TERMINAL),
            new Place("sp-guarulhos", "Aeroporto Internacional de Guarulhos", "Rodovia Hélio Smidt", "s/n",
                    "Cumbica", "Guarulhos", "São Paulo", "SP", "07190-100", -23.4356, -46.4731, "airport", "airport",
                    AIRPORT, AIRPORT_TERMINAL),
            new Place("sp-tiete", "Terminal Rodoviário Tietê", "Avenida Cruzeiro do Sul", "1800", "Santana",
                    "São Paulo", "São Paulo", "SP", "02031-000", -23.5163, -46.6250, "bus_station", "bus-station",
                    BUS_STATION),
            new Place("sp-barrafunda", "Terminal Rodoviário Barra Funda", "Rua Mário de Andrade", "664",
                    "Barra Funda", "São Paulo", "São Paulo", "SP", "01156-001", -23.5255, -46.6671, "bus_station",
                    "bus-station", BUS_STATION),
            new Place("rj-santosdumont", "Aeroporto Santos Dumont", "Praça Senador Salgado Filho", "s/n", "Centro",
                    "Rio de Janeiro", "Rio de Janeiro", "RJ", "20021-340", -22.9105, -43.1631, "airport", "airport",
                    AIRPORT, AIRPORT_TERMINAL),
            new Place("rj-atlantica", "Avenida Atlântica", "Avenida Atlântica", null, "Copacabana",
                    "Rio de Janeiro", "Rio de Janeiro", "RJ", "22021-001", -22.9711, -43.1822, "route",
                    "street-square"));

    private PlaceList() {
    }

    /**
     * The places that match the text, nearest to near first when it is given (else in list order),
     * at most limit of them.
     */
    static List<Place> search(String text, double[] near, int limit) {
        List<String> words = words(text == null ? "" : text);
        String houseNumber = words.stream().filter(word -> word.matches("\\d+")).findFirst().orElse(null);
        List<String> streetWords = new ArrayList<>(words);
        streetWords.remove(houseNumber);
        List<Place> found = new ArrayList<>();
        for (Place place : PLACES) {
            List<String> own = words(place.name + " " + place.street + " " + place.district + " " + place.city
                    + (place.number == null ? "" : " " + place.number));
            if (place.isStreet() && houseNumber != null) {
                if (matches(streetWords, own)) {
                    found.add(place.at(houseNumber));
                }
            } else if (matches(words, own)) {
                found.add(place);
            }
        }
        if (near != null) {
            found.sort(Comparator.comparingDouble(place -> place.metresFrom(near)));
        }
        return found.subList(0, Math.min(limit, found.size()));
    }

    /** The place of an id ("id" or "street-id:number"), or null. */
    static Place find(String id) {
        String[] parts = String.valueOf(id).split(":", 2);
        for (Place place : PLACES) {
            if (place.id.equals(parts[0])) {
                return parts.length == 2 && place.isStreet() ? place.at(parts[1]) : place;
            }
        }
        return null;
    }

    private static boolean matches(List<String> words, List<String> own) {
        if (words.isEmpty()) {
            return false;
        }
        for (String word : words) {
            if (own.stream().noneMatch(ownWord -> ownWord.startsWith(word))) {
                return false;
            }
        }
        return true;
    }

    private static List<String> words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        for (String word : plain.split("[^a-z0-9]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }
}
