/*
 * Checks which CPF numbers isCPF accepts: punctuation and outer spaces are allowed, while wrong
 * check digits, repeated digits and short numbers are refused.
 */
package br.com.renrabex.taxifonecliente.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BrazilUtilsTest {

    @Test
    public void cpfNeedsElevenDigitsWithBothCheckDigits() {
        assertTrue(BrazilUtils.isCPF("123.456.789-09"));
        assertTrue(BrazilUtils.isCPF(" 52998224725 "));
        assertFalse(BrazilUtils.isCPF("123.456.789-00"));
        assertFalse(BrazilUtils.isCPF("123.456.789-19"));
        // Both check digits of this number compute to 1, so only a rule against repeated digits
        // can refuse it.
        assertFalse(BrazilUtils.isCPF("111.111.111-11"));
        assertFalse(BrazilUtils.isCPF("1234567890"));
    }
}
