/*
 * Robolectric tests of saved-address storage in the app's Room database. Every test starts from
 * emptied tables and inserts TaxifoneAddress rows built by address. It reads them back through
 * TaxifoneAddressService, the DAO or FavoriteAddressRepository, blocking on each Rx result. The
 * tests cover the order and limits of favourites and recents, deletion counts, the score of a
 * repeated recent, and moving favourites from Preferences into the database.
 */
package br.com.renrabex.taxifonecliente.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.annimon.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.repository.FavoriteAddressRepository;
import br.com.renrabex.taxifonecliente.service.TaxifoneAddressService;
import br.com.renrabex.taxifonecliente.util.Preferences;

/** The saved addresses' queries, through TaxifoneAddressService and the favourites repository. */
@RunWith(RobolectricTestRunner.class)
public class TaxifoneAddressDaoTest {

    private final TaxifoneAddressDao dao = MainDB.getInstance().taxifoneAddressDao();

    @Before
    public void emptyDatabase() {
        // Room refuses clearAllTables on the main thread, so it runs on an io scheduler and is
        // awaited.
        Completable.fromAction(() -> MainDB.getInstance().clearAllTables()).subscribeOn(Schedulers.io()).blockingAwait();
    }

    /**
     * Number, city and coordinates are fixed, so rows differ only by type, name and street.
     */
    private static TaxifoneAddress address(String type, String name, String street) {
        TaxifoneAddress address = new TaxifoneAddress();
        address.setType(type);
        address.setName(name);
        address.setStreet(street);
        address.setNumber("10");
        address.setCity("Marília");
        address.setLatitude(-22.21);
        address.setLongitude(-49.94);
        return address;
    }

    /**
     * Each row gets its own street, so the street lists identify the rows in the assertions.
     */
    private static List<String> streets(List<TaxifoneAddress> addresses) {
        return Stream.of(addresses).map(TaxifoneAddress::getStreet).toList();
    }

    @Test
    public void favouritesComeBeforeRecentsNewestFirstWithinEachLimit() {
        for (String street : new String[]{"F1", "F2"}) {
            dao.insertSingle(address(TaxifoneAddress.TYPE_FAVORITE, street, street)).blockingGet();
        }
        for (String street : new String[]{"R1", "R2", "R3"}) {
            dao.insertSingle(address(TaxifoneAddress.TYPE_RECENT, null, street)).blockingGet();
        }
        TaxifoneAddressService service = new TaxifoneAddressService();

        // With limits 1 and 2, only the newest favourite F2 is kept, then the two newest recents
        // R3 and R2, with favourites first.
        assertEquals(Arrays.asList("F2", "R3", "R2"), streets(service.findFavoritesAndRecent(1, 2).blockingGet()));
        assertEquals(Arrays.asList("F2", "F1"), streets(service.findAllFavorite().blockingGet()));
        // deleteByName returns the rows removed: 1 the first time, 0 once F1 is gone.
        assertEquals(1, (int) dao.deleteByName("F1").blockingGet());
        assertEquals(0, (int) dao.deleteByName("F1").blockingGet());
    }

    @Test
    public void aRecentAddressSavedAgainCountsUpInsteadOfRepeating() {
        TaxifoneAddressService service = new TaxifoneAddressService();
        // Saving the same street twice leaves one row whose score is 2, not two rows.
        service.addToRecent(address(null, null, "Rua Nove de Julho")).blockingAwait();
        service.addToRecent(address(null, null, "Rua Nove de Julho")).blockingAwait();
        service.addToRecent(address(null, null, "Avenida Sampaio Vidal")).blockingAwait();

        List<TaxifoneAddress> recent = service.findAllRecent().blockingGet();
        // The last-saved street comes first, even though the repeated one has the higher score.
        assertEquals(Arrays.asList("Avenida Sampaio Vidal", "Rua Nove de Julho"), streets(recent));
        assertEquals(2, (int) recent.get(1).getScore());
    }

    @Test
    public void favouritesKeptInPreferencesMoveToTheDatabase() {
        Preferences.setFavoriteAddressList(Arrays.asList(address(null, "Casa", "Rua A"), address(null, "Trabalho", "Rua B")));

        // The migration does not finish within the call, so the loop idles the main looper until
        // the Preferences list is empty or 10 seconds pass.
        new FavoriteAddressRepository().migratePrefFavorites();

        long end = System.currentTimeMillis() + 10000;
        while (!Preferences.getFavoriteAddressList().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Preferences.getFavoriteAddressList().isEmpty());
        // Both favourites end up as database rows.
        assertEquals(2, dao.getAll().blockingGet().size());
    }
}
