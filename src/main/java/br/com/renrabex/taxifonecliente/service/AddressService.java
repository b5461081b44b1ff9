/*
 * Builds android.location.Address objects from several sources (HERE geocoder results, HERE
 * places, Google place details, points of interest, saved TaxifoneAddress rows) and turns an
 * Address back into a TaxifoneAddress. Titles and subtitles come from a round trip through
 * toTaxifoneAddress, whose computePlaceName and computePlaceSubtitle fill whatever the source left
 * empty. Values with no Address field go into an extras Bundle that is created on the first write,
 * so readers get null until then. The formatting methods join only the non-empty parts with ", ".
 * The distance rules all measure with Location.distanceBetween and compare against fixed meter
 * thresholds.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceDetailsResult;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderLocation;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderResult;
import br.com.renrabex.taxifonecliente.valueobject.HerePlacesResultItem;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Conversions between android.location.Address and the saved TaxifoneAddress, address formatting,
 * and distance rules for saved addresses and points of interest. Values with no Address field
 * travel in the Address extras.
 */
public class AddressService {

    /**
     * Bundle keys: toTaxifoneAddress reads back the subtitle, favorite name and reference that
     * toAndroidAddress(TaxifoneAddress) writes, so both sides must use the same keys.
     */
    private static final String EXTRA_PLACE_SUBTITLE = "placeSubtitle";
    private static final String EXTRA_FAVORITE_NAME = "favoriteName";
    private static final String EXTRA_FAVORITE_REFERENCE = "favoriteReference";
    private static final String EXTRA_DESCRIPTION = "description";
    private static final String EXTRA_CATEGORY = "category";
    private static final String EXTRA_WITHOUT_NUMBER = "addressWithoutNumber";

    /** Two coordinates this close are the same point (saved addresses). */
    private static final double SAME_LAT_LNG_METERS = 1;

    /** Two coordinates this close are the same place (points of interest). */
    private static final double SAME_LOCATION_METERS = 10;

    /** A point of interest this close to the map centre draws the centre to it. */
    private static final double NEAR_POINT_OF_INTEREST_METERS = 50;

    /** A saved address this close to the device's fix is taken as where the user is. */
    private static final double LOCATION_BIAS_METERS = 30;

    /**
     * Locale for every Address built here, except in createPointOfInterestAddress when the caller
     * passes its own.
     */
    private static final Locale PT_BR = new Locale("pt", "BR");

    public static TaxifoneAddress toTaxifoneAddress(Address address) {
        TaxifoneAddress taxifoneAddress = new TaxifoneAddress();
        // Favorite name and reference exist only as extras, so an Address that never went through
        // setFavoriteName or setFavoriteReference yields null for both.
        taxifoneAddress.setName(getExtra(address, EXTRA_FAVORITE_NAME));
        taxifoneAddress.setReference(getExtra(address, EXTRA_FAVORITE_REFERENCE));
        taxifoneAddress.setStreet(address.getThoroughfare());
        taxifoneAddress.setNumber(address.getSubThoroughfare());
        taxifoneAddress.setNeighborhood(address.getSubLocality());
        // The city is the sub-admin area, falling back to the locality when that is empty, the
        // same choice isStandardCity and isOriginOrDestinationValid make.
        taxifoneAddress.setCity(StringUtils.notEmptyOrElse(address.getSubAdminArea(), address.getLocality()));
        taxifoneAddress.setState(address.getAdminArea());
        // The raw admin area is kept as the state, and toStateCode derives the code from it; a
        // name it does not know, or a code, comes through unchanged.
        taxifoneAddress.setStateCode(toStateCode(address.getAdminArea()));
        taxifoneAddress.setCountry(address.getCountryName());
        taxifoneAddress.setPostalCode(address.getPostalCode());
        // Coordinates are copied only as a pair; otherwise latitude and longitude stay unset,
        // which is the null case toAndroidAddress(TaxifoneAddress) checks for.
        if (address.hasLatitude() && address.hasLongitude()) {
            taxifoneAddress.setLatitude(address.getLatitude());
            taxifoneAddress.setLongitude(address.getLongitude());
        }
        // This runs after every field above is set, so the computed fallback works on the
        // filled-in object. A feature name already on the Address wins.
        taxifoneAddress.setPlaceName(StringUtils.notEmptyOrElse(address.getFeatureName(), taxifoneAddress.computePlaceName()));
        // A subtitle stored in the extras takes priority over the computed one.
        taxifoneAddress.setPlaceSubtitle(StringUtils.notEmptyOrElse(getExtra(address, EXTRA_PLACE_SUBTITLE), taxifoneAddress.computePlaceSubtitle()));
        return taxifoneAddress;
    }

    public static Address toAndroidAddress(TaxifoneAddress taxifoneAddress) {
        Address address = new Address(PT_BR);
        address.setThoroughfare(taxifoneAddress.getStreet());
        address.setSubThoroughfare(taxifoneAddress.getNumber());
        address.setSubLocality(taxifoneAddress.getNeighborhood());
        address.setSubAdminArea(taxifoneAddress.getCity());
        // The state code is preferred, so the round trip through toTaxifoneAddress keeps a code in
        // the admin area.
        address.setAdminArea(StringUtils.notEmptyOrElse(taxifoneAddress.getStateCode(), taxifoneAddress.getState()));
        address.setCountryName(taxifoneAddress.getCountry());
        address.setPostalCode(taxifoneAddress.getPostalCode());
        if (taxifoneAddress.getLatitude() != null && taxifoneAddress.getLongitude() != null) {
            address.setLatitude(taxifoneAddress.getLatitude());
            address.setLongitude(taxifoneAddress.getLongitude());
        }
        // The feature name is always recomputed from the fields, not copied from the stored place
        // name.
        address.setFeatureName(taxifoneAddress.computePlaceName());
        // A favorite's own name is its title, so its subtitle carries the street.
        setPlaceSubtitle(address, StringUtils.isNullOrEmpty(taxifoneAddress.getName())
                ? StringUtils.notEmptyOrElse(taxifoneAddress.getPlaceSubtitle(), taxifoneAddress.computePlaceSubtitle())
                : taxifoneAddress.computePlaceSubtitle());
        // These extras let toTaxifoneAddress restore the name and reference on the way back.
        setFavoriteName(address, taxifoneAddress.getName());
        setFavoriteReference(address, taxifoneAddress.getReference());
        return address;
    }

    /**
     * A HERE geocoder result (reverse or forward) as an Address with its title and subtitle.
     */
    public static Address toAndroidAddress(HereGeocoderResult result) {
        HereGeocoderLocation location = result.getLocation();
        HereGeocoderLocation.HereAddress hereAddress = location.getAddress();
        Address address = new Address(PT_BR);
        // When HERE gives no street, the whole label becomes the thoroughfare, so formatting and
        // validation still have a street-like value.
        address.setThoroughfare(StringUtils.notEmptyOrElse(hereAddress.street, hereAddress.label));
        address.setSubThoroughfare(hereAddress.houseNumber);
        address.setSubLocality(hereAddress.district);
        address.setSubAdminArea(hereAddress.city);
        address.setAdminArea(hereAddress.state);
        // The country name from the additional data is used first, and the country field is only
        // the fallback.
        address.setCountryName(StringUtils.notEmptyOrElse(hereAddress.getAdditionalData("CountryName"), hereAddress.country));
        address.setPostalCode(hereAddress.postalCode);
        // Without a display position, the Address keeps no coordinates and
        // isOriginOrDestinationValid rejects it.
        if (location.getDisplayPosition() != null) {
            address.setLatitude(location.getDisplayPosition().latitude);
            address.setLongitude(location.getDisplayPosition().longitude);
        }
        return withTitleAndSubtitle(address);
    }

    /**
     * A HERE place (from an autosuggest item's href); vicinity is the item's address text.
     */
    public static Address toAndroidAddress(HerePlacesResultItem place, String vicinity) {
        HerePlacesResultItem.Location location = place.getLocation();
        Address address = new Address(PT_BR);
        // The position is read as [latitude, longitude] and applied only when the array has
        // exactly two values.
        if (location.getPosition() != null && location.getPosition().length == 2) {
            address.setLatitude(location.getPosition()[0]);
            address.setLongitude(location.getPosition()[1]);
        }
        HerePlacesResultItem.Address hereAddress = location.getAddress();
        // Without a HERE address, only the coordinates, name and extras are filled.
        if (hereAddress != null) {
            address.setThoroughfare(hereAddress.getStreet());
            address.setSubThoroughfare(hereAddress.getHouse());
            address.setSubLocality(hereAddress.getDistrict());
            // The city falls back to the county. The admin area gets the state code directly, not
            // the name.
            address.setSubAdminArea(StringUtils.notEmptyOrElse(hereAddress.getCity(), hereAddress.getCounty()));
            address.setAdminArea(hereAddress.getStateCode());
            address.setCountryName(hereAddress.getCountry());
            address.setPostalCode(hereAddress.getPostalCode());
        }
        // Only the first category's id is kept, and getAddressCategory reads it back.
        if (place.getCategories() != null && !place.getCategories().isEmpty()) {
            putExtra(address, EXTRA_CATEGORY, place.getCategories().get(0).getId());
        }
        address.setFeatureName(place.getName());
        putExtra(address, EXTRA_DESCRIPTION, vicinity);
        // The vicinity text is the subtitle. The computed fallback is built from this Address only
        // after all fields above are set.
        setPlaceSubtitle(address, StringUtils.notEmptyOrElse(vicinity, toTaxifoneAddress(address).computePlaceSubtitle()));
        return address;
    }

    /**
     * Google place details as an Address; premises holds the place's types (e.g. "establishment").
     */
    public static Address toAndroidAddress(GooglePlaceDetailsResult details, String description) {
        // A missing details object yields null, not an empty Address.
        if (details == null) {
            return null;
        }
        Address address = new Address(PT_BR);
        String neighborhood = null;
        String locality = null;
        if (details.getAddressComponents() != null) {
            // Within one component, the first matching type in this chain wins. A later component
            // of the same kind overwrites an earlier one.
            for (GooglePlaceDetailsResult.AddressComponent component : details.getAddressComponents()) {
                List<String> types = component.getTypes();
                if (types == null || types.isEmpty()) {
                    continue;
                }
                if (types.contains("route")) {
                    address.setThoroughfare(component.getLongName());
                } else if (types.contains("street_number")) {
                    address.setSubThoroughfare(component.getLongName());
                } else if (types.contains("sublocality") || types.contains("sublocality_level_1")) {
                    address.setSubLocality(component.getShortName());
                } else if (types.contains("neighborhood")) {
                    // Neighborhood and locality are held aside and used only at the end, so
                    // "sublocality" beats "neighborhood" and administrative_area_level_2 beats
                    // "locality", whatever the component order.
                    neighborhood = component.getLongName();
                } else if (types.contains("administrative_area_level_2")) {
                    address.setSubAdminArea(component.getLongName());
                } else if (types.contains("locality")) {
                    locality = component.getLongName();
                } else if (types.contains("administrative_area_level_1")) {
                    // The state takes the short name, while most other fields take the long name.
                    address.setAdminArea(component.getShortName());
                } else if (types.contains("country")) {
                    address.setCountryName(component.getLongName());
                } else if (types.contains("postal_code")) {
                    address.setPostalCode(component.getLongName());
                }
            }
        }
        // For example, with no sublocality component but a neighborhood "Centro", the sub-locality
        // becomes "Centro".
        address.setSubLocality(StringUtils.notEmptyOrElse(address.getSubLocality(), neighborhood));
        address.setSubAdminArea(StringUtils.notEmptyOrElse(address.getSubAdminArea(), locality));
        // With no route component, the full formatted address stands in as the street.
        if (StringUtils.isNullOrEmpty(address.getThoroughfare())) {
            address.setThoroughfare(details.getFormattedAddress());
        }
        if (details.getGeometry() != null && details.getGeometry().getLocation() != null) {
            address.setLatitude(details.getGeometry().getLocation().getLat());
            address.setLongitude(details.getGeometry().getLocation().getLng());
        }
        // A missing types list becomes empty, so premises gets "[]" and the establishment check
        // below is false.
        List<String> types = details.getTypes() != null ? details.getTypes() : new ArrayList<>();
        // The list's toString form, such as "[establishment, point_of_interest]", is what premises
        // holds.
        address.setPremises(types.toString());
        putExtra(address, EXTRA_DESCRIPTION, description);
        // Only an establishment keeps its own name as title; other places get the computed one in
        // withTitleAndSubtitle.
        if (types.contains("establishment")) {
            address.setFeatureName(details.getName());
        }
        return withTitleAndSubtitle(address);
    }

    /**
     * Reuses the TaxifoneAddress rules: an existing feature name stays, an empty one is computed,
     * and the subtitle is always recomputed, ignoring any subtitle already in the extras.
     */
    private static Address withTitleAndSubtitle(Address address) {
        TaxifoneAddress taxifoneAddress = toTaxifoneAddress(address);
        address.setFeatureName(taxifoneAddress.getPlaceName());
        setPlaceSubtitle(address, taxifoneAddress.computePlaceSubtitle());
        return address;
    }

    /**
     * Stores the value as given, so a null subtitle is stored as null too.
     */
    public static void setPlaceSubtitle(Address address, String subtitle) {
        putExtra(address, EXTRA_PLACE_SUBTITLE, subtitle);
    }

    public static void setFavoriteName(Address address, String name) {
        putExtra(address, EXTRA_FAVORITE_NAME, name);
    }

    public static void setFavoriteReference(Address address, String reference) {
        putExtra(address, EXTRA_FAVORITE_REFERENCE, reference);
    }

    /**
     * Marks an address whose place has no house number (e.g. one opened from a link).
     */
    public static void setAddressWithoutNumber(Address address, boolean withoutNumber) {
        // The Bundle is created on the first write, so a fresh Address can take the flag.
        if (address.getExtras() == null) {
            address.setExtras(new Bundle());
        }
        address.getExtras().putBoolean(EXTRA_WITHOUT_NUMBER, withoutNumber);
    }

    /**
     * Null when the Address has no extras or no description was stored.
     */
    public static String getAddressDescription(Address address) {
        return getExtra(address, EXTRA_DESCRIPTION);
    }

    public static String getAddressCategory(Address address) {
        return getExtra(address, EXTRA_CATEGORY);
    }

    /**
     * Turns a state name in the admin area into its code ("São Paulo" gives "SP"); codes and
     * unknown names stay.
     */
    public static void normalizeState(Address address) {
        // A null address is left alone instead of failing.
        if (address == null) {
            return;
        }
        // An empty code means the admin area was not a known state name, so it is kept as it is.
        String code = BrazilUtils.stateNameToCode(address.getAdminArea());
        if (!code.isEmpty()) {
            address.setAdminArea(code);
        }
    }

    /**
     * Whether the origin lies in the city (and state) of the company's fare; a config that names no
     * fare city takes every city as standard.
     */
    public static boolean isStandardCity(Address address, ConfigResponse config) {
        // No fare city configured means every origin passes.
        if (StringUtils.isNullOrEmpty(config.getTarifaCidade())) {
            return true;
        }
        // City comparison ignores case and accents, so "sao paulo" matches "São Paulo".
        String city = StringUtils.notEmptyOrElse(address.getSubAdminArea(), address.getLocality());
        // The state check runs only when the config names a state. Both sides are turned into
        // codes, so the config's "São Paulo" matches an address holding "SP", and a missing admin
        // area compares as blank and fails.
        return StringUtils.equalsIgnoreCaseAndAccents(config.getTarifaCidade(), city)
                && (StringUtils.isNullOrEmpty(config.getTarifaEstado())
                || toStateCode(config.getTarifaEstado()).equalsIgnoreCase(StringUtils.stringOrBlank(toStateCode(address.getAdminArea()))));
    }

    /**
     * An origin or destination needs its coordinates, a street or place name, a city and a state.
     */
    public static boolean isOriginOrDestinationValid(Address address) {
        // A street or a place name is enough, but the coordinates, a city (sub-admin area or
        // locality) and a state are all required.
        return address != null
                && address.hasLatitude() && address.hasLongitude()
                && !(StringUtils.isNullOrEmpty(address.getThoroughfare()) && StringUtils.isNullOrEmpty(address.getFeatureName()))
                && !StringUtils.isNullOrEmpty(StringUtils.notEmptyOrElse(address.getSubAdminArea(), address.getLocality()))
                && !StringUtils.isNullOrEmpty(address.getAdminArea());
    }

    public static String formatStreetAndNumber(Address address) {
        List<String> parts = new ArrayList<>();
        // The number is added only after a street, so an address with a number but no street
        // formats as "".
        if (!StringUtils.isNullOrEmpty(address.getThoroughfare())) {
            parts.add(address.getThoroughfare());
            addIfNotEmpty(parts, address.getSubThoroughfare());
        }
        return TextUtils.join(", ", parts);
    }

    public static String formatWithoutStreet(Address address) {
        List<String> parts = new ArrayList<>();
        // The city is taken only from the sub-admin area, and it is skipped when it exactly equals
        // the neighborhood, so "Centro" and "Centro" give "Centro, SP", not a repeat.
        addIfNotEmpty(parts, address.getSubLocality());
        String city = address.getSubAdminArea();
        if (!StringUtils.isNullOrEmpty(city) && !parts.contains(city)) {
            parts.add(city);
        }
        addIfNotEmpty(parts, address.getAdminArea());
        return TextUtils.join(", ", parts);
    }

    /**
     * Street, number, neighborhood, city and state, e.g. "Rua A, 100, Centro, Campinas, SP"; empty
     * when the address has no street.
     */
    public static String formatWithoutPlaceName(Address address) {
        // The street decides: with no street, even a known city and state give "".
        String street = formatStreetAndNumber(address);
        if (street.isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        parts.add(street);
        addIfNotEmpty(parts, formatWithoutStreet(address));
        return TextUtils.join(", ", parts);
    }

    public static LatLng addressToLatLng(Address address, LatLng defaultLatLng) {
        // A null address, or one missing either coordinate, yields the caller's default.
        if (address != null && address.hasLatitude() && address.hasLongitude()) {
            return new LatLng(address.getLatitude(), address.getLongitude());
        }
        return defaultLatLng;
    }

    public static boolean isSameLatLng(LatLng a, LatLng b) {
        // Strictly under 1 m counts as equal, and a null on either side always gives false.
        return a != null && b != null && distanceInMeters(a, b) < SAME_LAT_LNG_METERS;
    }

    public static boolean isSameLocation(LatLng a, LatLng b) {
        // Same test with a 10 m tolerance, so points 5 m apart are one location here but not for
        // isSameLatLng.
        return a != null && b != null && distanceInMeters(a, b) < SAME_LOCATION_METERS;
    }

    /**
     * The point of interest nearest to latLng within NEAR_POINT_OF_INTEREST_METERS.
     */
    public static Optional<PointOfInterest> getNearPointOfInterest(LatLng latLng, List<PointOfInterest> points) {
        // The list is already sorted nearest first, so the first element is the nearest within 50
        // m. The Optional is empty when none qualifies.
        return Stream.of(nearestFirst(points, latLng, NEAR_POINT_OF_INTEREST_METERS)).findFirst();
    }

    /**
     * The points within meters of latLng, nearest first, as addresses.
     */
    public static List<Address> filterByDistanceAndSortAndMapToAddress(int meters, LatLng latLng, List<PointOfInterest> points) {
        // No locale or base is passed, so each address carries only the point's name, position and
        // description.
        return Stream.of(nearestFirst(points, latLng, meters))
                .map(point -> createPointOfInterestAddress(point, null, null))
                .toList();
    }

    private static List<PointOfInterest> nearestFirst(List<PointOfInterest> points, LatLng latLng, double maxMeters) {
        // A null list or position gives an empty list, which both callers turn into an empty
        // result.
        if (points == null || latLng == null) {
            return new ArrayList<>();
        }
        // Points without a position are dropped, and a point exactly at the limit is kept because
        // the test is inclusive.
        List<PointOfInterest> near = Stream.of(points)
                .filter(point -> point.getLatLng() != null && distanceInMeters(latLng, point.getLatLng()) <= maxMeters)
                .toList();
        // The comparator computes both distances again on every comparison, so the order matches
        // the filter's measure.
        Collections.sort(near, (a, b) -> Double.compare(distanceInMeters(latLng, a.getLatLng()), distanceInMeters(latLng, b.getLatLng())));
        return near;
    }

    /**
     * The point of interest as an address: its name and position over the base address's street,
     * city and state (when there is one).
     */
    public static Address createPointOfInterestAddress(PointOfInterest point, Locale locale, Address base) {
        Address address = new Address(locale != null ? locale : PT_BR);
        // Without a base, the street, city and state stay empty, and isOriginOrDestinationValid
        // fails for the result.
        if (base != null) {
            address.setThoroughfare(base.getThoroughfare());
            address.setSubThoroughfare(base.getSubThoroughfare());
            address.setSubLocality(base.getSubLocality());
            address.setLocality(base.getLocality());
            address.setSubAdminArea(base.getSubAdminArea());
            address.setAdminArea(base.getAdminArea());
            address.setCountryName(base.getCountryName());
            address.setPostalCode(base.getPostalCode());
        }
        address.setLatitude(point.lat);
        address.setLongitude(point.lng);
        address.setFeatureName(point.name);
        putExtra(address, EXTRA_DESCRIPTION, point.descr);
        // The computed subtitle is tried first and the point's description is the fallback, the
        // reverse of the HERE place conversion.
        setPlaceSubtitle(address, StringUtils.notEmptyOrElse(toTaxifoneAddress(address).computePlaceSubtitle(), point.descr));
        return address;
    }

    /**
     * Sorts the addresses by distance from latLng, nearest first; those without coordinates last.
     */
    public static void sortByDistance(List<Address> addresses, LatLng latLng) {
        // A null list or position leaves the list untouched. Otherwise it is sorted in place.
        if (addresses == null || latLng == null) {
            return;
        }
        // Addresses without coordinates measure as Double.MAX_VALUE and end up last.
        // Collections.sort is stable, so they keep their relative order.
        Collections.sort(addresses, (a, b) -> Double.compare(distanceOrMax(a, latLng), distanceOrMax(b, latLng)));
    }

    /**
     * The saved favorite or recent address nearest to the fix within LOCATION_BIAS_METERS, else
     * the fix itself. Reads the database: subscribe off the main thread.
     */
    public static Single<LatLng> applyLocationBias(LatLng latLng) {
        // The fix passes through unchanged when no saved address lies within the bias radius.
        return new TaxifoneAddressService().findFavoritesAndRecent(true)
                .map(addresses -> {
                    LatLng best = latLng;
                    // The search starts at the 30 m limit, and each match shrinks the bound, so
                    // the nearest saved address wins. For example, with saved points at 20 m and
                    // 12 m the result is the 12 m one, and a point at 40 m is ignored.
                    double bestDistance = LOCATION_BIAS_METERS;
                    for (TaxifoneAddress address : addresses) {
                        LatLng saved = address.getLatLng();
                        // The test is inclusive, so a later address at exactly the current best
                        // distance replaces the earlier one.
                        if (saved != null && distanceInMeters(latLng, saved) <= bestDistance) {
                            best = saved;
                            bestDistance = distanceInMeters(latLng, saved);
                        }
                    }
                    return best;
                });
    }

    private static double distanceOrMax(Address address, LatLng latLng) {
        // Double.MAX_VALUE puts an address without coordinates after any real distance.
        return address.hasLatitude() && address.hasLongitude()
                ? distanceInMeters(latLng, new LatLng(address.getLatitude(), address.getLongitude()))
                : Double.MAX_VALUE;
    }

    private static double distanceInMeters(LatLng a, LatLng b) {
        float[] results = new float[1];
        // distanceBetween writes the distance in meters into the first array slot, and the float
        // is widened to double on return.
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }

    private static String toStateCode(String state) {
        // An empty result means the name is not a known state, and the input is returned as is.
        String code = BrazilUtils.stateNameToCode(state);
        return code.isEmpty() ? state : code;
    }

    private static void addIfNotEmpty(List<String> parts, String value) {
        if (!StringUtils.isNullOrEmpty(value)) {
            parts.add(value);
        }
    }

    /**
     * Bundle.getString gives null for a key that was never put.
     */
    private static String getExtra(Address address, String key) {
        return address.getExtras() != null ? address.getExtras().getString(key) : null;
    }

    private static void putExtra(Address address, String key, String value) {
        // Creating the Bundle on demand lets the first put succeed on an Address that has no
        // extras.
        if (address.getExtras() == null) {
            address.setExtras(new Bundle());
        }
        address.getExtras().putString(key, value);
    }
}
