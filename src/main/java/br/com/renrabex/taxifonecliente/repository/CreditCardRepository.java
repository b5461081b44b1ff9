/*
 * Stores the user's saved cards as a list of CreditCardValues in preferences, and on read converts
 * any list still kept under the legacy serialized key. Every public method goes through list(),
 * which performs that one-time conversion and otherwise reads the list stored under the new key.
 * save and remove read the whole list, change it in memory and write the whole list back, so each
 * change rewrites every stored card.
 */
package br.com.renrabex.taxifonecliente.repository;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.remote.model.CreditCard;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CreditCardRepository {

    /**
     * Current key: a list of CreditCardValues, read back through a Gson TypeToken.
     */
    public static final String PREFS_KEY_SAVED_CREDIT_CARD_VALUES = "savedCreditCardValues";
    /**
     * Legacy key: a serialized ArrayList of CreditCard, read only to convert it and then deleted.
     */
    public static final String PREFS_KEY_SAVED_CREDIT_CARDS = "savedCreditCards";

    private static final String TAG = "CreditCardRepository";

    public List<CreditCardValues> list() {

        List<CreditCardValues> creditCards = new ArrayList<>();

        // Conversion runs only while the legacy key exists, since the key is removed once
        // conversion succeeds or throws.
        if (PreferencesUtils.contains(PREFS_KEY_SAVED_CREDIT_CARDS)) {
            try {
                //converter para PREFS_KEY_SAVED_CREDIT_CARD_VALUES
                ArrayList<CreditCard> oldCreditCards = (ArrayList<CreditCard>) PreferencesUtils.readSerialized(PREFS_KEY_SAVED_CREDIT_CARDS);
                // A null or empty legacy list is neither converted nor removed, and the new key is
                // read below instead.
                if (oldCreditCards != null && !oldCreditCards.isEmpty()) {
                    creditCards = convertOldCreditCards(oldCreditCards);

                    // The converted cards are written under the new key, so later calls find them
                    // there.
                    PreferencesUtils.setObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, creditCards);
                    PreferencesUtils.remove(PREFS_KEY_SAVED_CREDIT_CARDS); //remove lista antiga
                }

            } catch (Exception e) {

                Log.e(LogUtil.getTag(CreditCardRepository.class), "erro ao converter cartões");

                PreferencesUtils.remove(PREFS_KEY_SAVED_CREDIT_CARDS); //remove lista antiga
                creditCards = new ArrayList<>(); //sobrescreve possível lista parcialmente migrada
            }
        }

        // When conversion just produced cards, they are returned without reading the new key
        // again.
        if (creditCards.isEmpty()) {
            creditCards = PreferencesUtils.getObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, new TypeToken<ArrayList<CreditCardValues>>(){}.getType());

            // getObject gives null when nothing is stored, so an empty list keeps callers free of
            // null checks.
            if (creditCards == null) {
                creditCards = new ArrayList<>();
            }
        }

        return creditCards;
    }

    /**
     * Copies each old card field by field into a new CreditCardValues, keeping the list order; an
     * empty input gives an empty list.
     */
    public ArrayList<CreditCardValues> convertOldCreditCards(ArrayList<CreditCard> oldCreditCards) {
        ArrayList<CreditCardValues> newCreditCards = new ArrayList<>();

        for (CreditCard oldCard : oldCreditCards) {
            CreditCardValues newCard = new CreditCardValues();
            newCard.setAlias(oldCard.getAlias());
            newCard.setNetwork(oldCard.getNetwork());
            newCard.setHolderName(oldCard.getHolderName());
            newCard.setNumber(oldCard.getNumber());
            newCard.setExpirationDate(oldCard.getExpirationDate());
            newCard.setSecurityCode(oldCard.getSecurityCode());
            newCreditCards.add(newCard);
        }

        return newCreditCards;
    }

    public List<String> listAliases() {
        List<String> listStringResult = new ArrayList<>();

        List<CreditCardValues> listCardValues = list();
        if (listCardValues == null || listCardValues.isEmpty()) {
            return listStringResult;
        }

        for (CreditCardValues value : listCardValues) {
            listStringResult.add(value.getAlias());
        }

        return listStringResult;
    }

    public void save(CreditCardValues creditCard) {
        List<CreditCardValues> creditCards = list();

        if (creditCards == null) {
            creditCards = new ArrayList<>();
        }

        // Matching uses CreditCardValues.equals, so an edited card that equals a stored one
        // replaces it in place: saving B' into [A, B, C] gives index 1, remove B, insert at 1,
        // result [A, B', C].
        int index = creditCards.indexOf(creditCard);

        if (index >= 0) {
            creditCards.remove(creditCard);
            creditCards.add(index, creditCard);
        } else {
            creditCards.add(creditCard);
        }

        PreferencesUtils.setObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, creditCards);
    }

    public void remove(CreditCardValues creditCard) {
        List<CreditCardValues> creditCards = list();

        if (creditCards == null) {
            creditCards = new ArrayList<>();
        }

        // Only the first card equal to the argument is removed; the list is written back even when
        // nothing changed.
        if (creditCards.contains(creditCard)) {
            creditCards.remove(creditCard);
        }

        PreferencesUtils.setObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, creditCards);
    }

    public CreditCardValues findByAlias(String alias) {

        // Returns the first card whose alias matches; a null argument never matches, so the result
        // is then null.
        for (CreditCardValues cardValues : list()) {
            // A stored card with a null alias is skipped.
            if (cardValues.getAlias() != null && cardValues.getAlias().equals(alias)) {
                return cardValues;
            }
        }

        return null;
    }

}
