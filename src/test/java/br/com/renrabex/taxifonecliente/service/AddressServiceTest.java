/*
 * Checks the static helpers of AddressService on android.location.Address: formatting, conversion
 * to and from saved TaxifoneAddress rows, validity and standard-city checks, distance limits,
 * nearby-point lookup and sorting, and snapping to saved addresses. Every address starts at
 * (-22.2125, -49.944) through address(). north() moves a point along latitude only, so each
 * distance is a known number of metres. The last test clears MainDB before inserting, so it sees
 * only its own saved row.
 */
package br.com.renrabex.taxifonecliente.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;

import com.google.android.gms.maps.model.LatLng;

@RunWith(RobolectricTestRunner.class)
public class AddressServiceTest {

    /**
     * Null parts stay unset, which lets the tests check how formatters and validators treat
     * missing parts.
     */
    private static Address address(String street, String number, String district, String city, String state) {
        Address address = new Address(new Locale("pt", "BR"));
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setSubLocality(district);
        address.setSubAdminArea(city);
        address.setAdminArea(state);
        address.setLatitude(-22.2125);
        address.setLongitude(-49.944);
        return address;
    }

    /** A point this many metres north of (-22.2125, -49.944). */
    private static LatLng north(double metres) {
        // One degree of latitude is taken as 111195 metres, so north(20) adds 20 / 111195 ≈
        // 0.00018 degrees; longitude stays fixed.
        return new LatLng(-22.2125 + metres / 111195.0, -49.944);
    }

    @Test
    public void formatsStreetNumberAndAreaWithoutRepeatsOrEmptyParts() {
        Address full = address("Rua Nove de Julho", "300", "Centro", "Marília", "SP");
        // The full form joins street, number, district, city and state with ", ", while the short
        // form stops after the number.
        assertEquals("Rua Nove de Julho, 300, Centro, Marília, SP", AddressService.formatWithoutPlaceName(full));
        assertEquals("Rua Nove de Julho, 300", AddressService.formatStreetAndNumber(full));

        Address districtIsCity = address("Rua A", null, "Marília", "Marília", "SP");
        // The street is left out, the null number is skipped, and a district equal to the city
        // appears once, leaving only "Marília, SP".
        assertEquals("Marília, SP", AddressService.formatWithoutStreet(districtIsCity));
        // no street: nothing to call a taxi to
        assertEquals("", AddressService.formatWithoutPlaceName(address(null, "10", "Centro", "Marília", "SP")));
    }

    @Test
    public void savedAddressAndAndroidAddressCarryTheFavouriteAndItsState() {
        Address picked = address("Rua Nove de Julho", "300", "Centro", "Marília", "São Paulo");
        AddressService.setFavoriteName(picked, "Casa");
        TaxifoneAddress saved = AddressService.toTaxifoneAddress(picked);
        // The state name "São Paulo" is stored as the code "SP", and the subtitle uses the code
        // too.
        assertEquals("SP", saved.getStateCode());
        assertEquals("Casa", saved.getPlaceName());
        assertEquals("Rua Nove de Julho, 300, Centro, Marília, SP", saved.getPlaceSubtitle());

        // Round trip: the favourite name comes back as the feature name, and converting once more
        // yields it as the row's name.
        Address back = AddressService.toAndroidAddress(saved);
        assertEquals("SP", back.getAdminArea());
        assertEquals("Casa", back.getFeatureName());
        assertEquals("Casa", AddressService.toTaxifoneAddress(back).getName());
        assertEquals(-22.2125, back.getLatitude(), 0);

        // normalizeState changes the address in place, turning the admin area "São Paulo" into
        // "SP".
        AddressService.normalizeState(picked);
        assertEquals("SP", picked.getAdminArea());
    }

    @Test
    public void anOriginNeedsPositionStreetCityAndState() {
        // Number and district may be missing, but a missing state or street makes the address
        // invalid.
        assertTrue(AddressService.isOriginOrDestinationValid(address("Rua A", null, null, "Marília", "SP")));
        assertFalse(AddressService.isOriginOrDestinationValid(address("Rua A", "1", "Centro", "Marília", null)));
        assertFalse(AddressService.isOriginOrDestinationValid(address(null, "1", "Centro", "Marília", "SP")));
        // No latitude or longitude is set, so this fails even with street, city and state present.
        Address noPosition = new Address(Locale.US);
        noPosition.setThoroughfare("Rua A");
        noPosition.setSubAdminArea("Marília");
        noPosition.setAdminArea("SP");
        assertFalse(AddressService.isOriginOrDestinationValid(noPosition));
    }

    @Test
    public void standardCityIsTheFaresCityAccentsAndStateNamesAside() throws Exception {
        // The fare city and state come from tarifa_cidade and tarifa_estado, read non-strictly
        // with Simple XML.
        ConfigResponse config = new Persister().read(ConfigResponse.class,
                "<response><tarifa_cidade>Marília</tarifa_cidade><tarifa_estado>SP</tarifa_estado></response>", false);
        // City names match ignoring case and accents, and a state name matches its code: "MARILIA"
        // / "São Paulo" equals "Marília" / "SP".
        assertTrue(AddressService.isStandardCity(address("Rua A", "1", "Centro", "MARILIA", "São Paulo"), config));
        assertFalse(AddressService.isStandardCity(address("Rua A", "1", "Centro", "Bauru", "SP"), config));
        assertFalse(AddressService.isStandardCity(address("Rua A", "1", "Centro", "Marília", "MG"), config));
        ConfigResponse noCity = new Persister().read(ConfigResponse.class, "<response/>", false);
        // With no fare city configured, any city counts as standard.
        assertTrue(AddressService.isStandardCity(address("Rua A", "1", "Centro", "Bauru", "SP"), noCity));
    }

    @Test
    public void sameLatLngIsAMetreSameLocationTenAndNearPointsFiftyNearestFirst() {
        LatLng here = north(0);
        // These checks put the same-point limit between 0.5 and 5 metres and the same-location
        // limit between 5 and 20 metres.
        assertTrue(AddressService.isSameLatLng(here, north(0.5)));
        assertFalse(AddressService.isSameLatLng(here, north(5)));
        // A null second point gives false instead of an exception.
        assertFalse(AddressService.isSameLatLng(here, null));
        assertTrue(AddressService.isSameLocation(here, north(5)));
        assertFalse(AddressService.isSameLocation(here, north(20)));

        PointOfInterest far = new PointOfInterest("Longe", null, north(45).latitude, -49.944);
        PointOfInterest near = new PointOfInterest("Perto", "Ponto de táxi", north(20).latitude, -49.944);
        PointOfInterest beyond = new PointOfInterest("Fora", null, north(80).latitude, -49.944);
        // Of points at 45, 80 and 20 metres, the 20-metre "Perto" wins whatever the list order;
        // the 80-metre point alone gives an empty Optional.
        assertEquals("Perto", AddressService.getNearPointOfInterest(here, Arrays.asList(far, beyond, near)).get().name);
        assertFalse(AddressService.getNearPointOfInterest(here, Arrays.asList(beyond)).isPresent());

        // With a 60-metre limit, the 80-metre "Fora" is dropped and the other two come back
        // nearest first. Each point's name becomes the feature name and its second argument the
        // description.
        List<Address> stands = AddressService.filterByDistanceAndSortAndMapToAddress(60, here, Arrays.asList(far, beyond, near));
        assertEquals(2, stands.size());
        assertEquals("Perto", stands.get(0).getFeatureName());
        assertEquals("Ponto de táxi", AddressService.getAddressDescription(stands.get(0)));

        Address noPosition = new Address(Locale.US);
        Address second = address("B", null, null, null, null);
        second.setLatitude(north(30).latitude);
        Address first = address("A", null, null, null, null);
        List<Address> found = new ArrayList<>(Arrays.asList(noPosition, second, first));
        // Sorting is in place: "A" at 0 m, then "B" at 30 m, with the address that has no position
        // placed last.
        AddressService.sortByDistance(found, here);
        assertEquals(Arrays.asList(first, second, noPosition), found);
    }

    @Test
    public void locationBiasSnapsToASavedAddressWithinThirtyMetres() {
        // The clear runs on the io scheduler and is awaited, so the table is empty before the
        // favourite is inserted.
        Completable.fromAction(() -> MainDB.getInstance().clearAllTables()).subscribeOn(Schedulers.io()).blockingAwait();
        TaxifoneAddress home = new TaxifoneAddress();
        home.setType(TaxifoneAddress.TYPE_FAVORITE);
        home.setLatitude(north(20).latitude);
        home.setLongitude(-49.944);
        MainDB.getInstance().taxifoneAddressDao().insertSingle(home).blockingGet();

        // A point 20 m from the favourite snaps to it, while one 60 m away (north(-40) against
        // north(20)) comes back unchanged.
        assertEquals(north(20), AddressService.applyLocationBias(north(0)).blockingGet());
        assertEquals(north(-40), AddressService.applyLocationBias(north(-40)).blockingGet());
    }
}
