/*
 * Checks that CreditCardRepository moves cards stored under its old preference key into its own
 * list the first time list() runs, and that it then deletes that key. It also checks that save,
 * remove and findByAlias work on the resulting list. Old cards are written as a serialized
 * ArrayList of CreditCard through SerializationUtils. A stored string that cannot be read back is
 * dropped, not moved.
 */
package br.com.renrabex.taxifonecliente.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.renrabex.taxifonecliente.remote.model.CreditCard;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.util.SerializationUtils;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreditCardRepositoryTest {

    /**
     * The repository's own key constant, so the test writes exactly where the migration reads.
     */
    private static final String OLD = CreditCardRepository.PREFS_KEY_SAVED_CREDIT_CARDS;

    @Test
    public void oldSerializedCardsAreMovedOnceToTheNewList() throws Exception {
        ArrayList<CreditCard> oldCards = new ArrayList<>();
        // The old card is built from JSON with Gson and stored as a serialized ArrayList, the
        // shape the migration has to read back.
        oldCards.add(new Gson().fromJson("{\"alias\": \"Visa 1112\", \"network\": \"Visa\", \"holderName\": \"ANA\","
                + " \"number\": \"4012001037141112\", \"expirationDate\": \"12/30\", \"securityCode\": \"123\"}", CreditCard.class));
        PreferencesUtils.setString(OLD, SerializationUtils.toString(oldCards));

        CreditCardRepository repository = new CreditCardRepository();
        List<CreditCardValues> cards = repository.list();

        assertEquals(1, cards.size());
        assertEquals("Visa 1112", cards.get(0).getAlias());
        assertEquals("4012001037141112", cards.get(0).getNumber());
        assertEquals("12/30", cards.get(0).getExpirationDate());
        // After one list() the old key is gone, so a later list() cannot move the same card in a
        // second time.
        assertFalse(PreferencesUtils.contains(OLD));

        CreditCardValues second = new CreditCardValues();
        second.setAlias("Elo 0000");
        repository.save(second);
        // Saving the already listed card again keeps the count at two (the moved card plus "Elo
        // 0000"), so a re-save does not add a duplicate.
        repository.save(cards.get(0));
        assertEquals(2, repository.list().size());
        repository.remove(cards.get(0));
        assertEquals("Elo 0000", repository.list().get(0).getAlias());
    }

    @Test
    public void aCardWithoutAnAliasIsSkippedByTheLookupAndCanBeRemoved() {
        CreditCardRepository repository = new CreditCardRepository();
        CreditCardValues noAlias = new CreditCardValues();
        CreditCardValues visa = new CreditCardValues();
        visa.setAlias("Visa 1112");
        repository.save(noAlias);
        repository.save(visa);

        // The lookup passes over the card whose alias is null rather than failing on it.
        assertEquals("Visa 1112", repository.findByAlias("Visa 1112").getAlias());
        // remove also matches the card with no alias, leaving one of the two.
        repository.remove(noAlias);
        assertEquals(1, repository.list().size());
    }

    @Test
    public void unreadableOldCardsAreDropped() {
        // This value cannot be deserialized, so list() comes back empty and the key is still
        // removed.
        PreferencesUtils.setString(OLD, "not serialized");

        assertTrue(new CreditCardRepository().list().isEmpty());
        assertFalse(PreferencesUtils.contains(OLD));
    }
}
