/*
 * Runs CreditCardValidator on sample card numbers under Robolectric and checks three values that
 * validate() leaves behind: the brand name, the security-code length and the maximum number
 * length. The helpers validate first and then compare all three values, passing the card number as
 * the failure message so a failing brand shows up. Numbers it cannot read give an empty brand and
 * zero lengths, and the flag check matches brand names case by case.
 */
package br.com.renrabex.taxifonecliente.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditCardValidatorTest {

    /**
     * Every test reads the getters only after validate(), and this helper keeps that order.
     */
    private static CreditCardValidator validated(String number) {
        CreditCardValidator validator = new CreditCardValidator(number);
        validator.validate();
        return validator;
    }

    private static void assertBrand(String number, String type, int cvvLength, int maxLength) {
        CreditCardValidator validator = validated(number);
        assertEquals(number, type, validator.getType());
        assertEquals(number, cvvLength, validator.getCvvLength());
        assertEquals(number, maxLength, validator.getNumberMaxLength());
    }

    @Test
    public void brandsAreTestedInOrderSoEloWinsOverVisaAndDiscover() {
        assertBrand("5453010000066167", "MasterCard", 3, 16);
        assertBrand("2221000000000009", "MasterCard", 3, 16);
        // This number starts with 4, like Visa, yet Elo is expected, so Elo's prefixes must be
        // tried before Visa's.
        assertBrand("4011780000000000", "Elo", 3, 16);
        // Only the sixth digit differs from the next case: 650031 is expected as Elo, but 650034
        // is expected as Discover with a four-digit code.
        assertBrand("6500310000000000", "Elo", 3, 16);
        assertBrand("6500340000000000", "Discover", 4, 16);
        assertBrand("376449047333005", "Amex", 4, 15);
        assertBrand("3841001111222233334", "Hipercard", 3, 19);
        assertBrand("36000000000000", "Diners", 3, 16);
        assertBrand("5078601870000127", "Aura", 3, 16);
        assertBrand("3530111333300000", "JCB", 3, 16);
        assertBrand("4012001037141112", "Visa", 3, 16);
    }

    @Test
    public void nonDigitsOrUnknownPrefixGiveNoBrand() {
        // The space makes the number unreadable even though its digits start like a Visa number.
        assertBrand("4012 0010", "", 0, 0);
        assertBrand("", "", 0, 0);
        assertBrand(null, "", 0, 0);
        assertBrand("9999999999999999", "", 0, 0);
    }

    @Test
    public void cardFlagMatchesTheBrandNameExactly() {
        assertTrue(validated("4012001037141112").validateCardFlag(Arrays.asList("Visa", "Elo")));
        // Upper-case VISA does not match the brand Visa, so the allowed flags must be spelled
        // exactly as the brand names.
        assertFalse(validated("4012001037141112").validateCardFlag(Arrays.asList("VISA")));
    }
}
