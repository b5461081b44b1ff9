/*
 * Classifies a card number into a brand by its leading digits and records the brand name, the CVV
 * length and the maximum number length for that brand. Callers construct it with a number, call
 * validate(), then read the results through the getters or check the brand against a list with
 * validateCardFlag. validate() runs the brand tests in a fixed order. Several prefix sets overlap,
 * so that order decides which brand wins. runAllTests feeds sample numbers through the same path
 * and logs whether each brand and CVV length came out as expected.
 */
package br.com.renrabex.taxifonecliente.util;

import android.util.Log;

import java.util.List;

public class CreditCardValidator {

    private static final String TAG = "CreditCardValidator";


    /**
     * Digits as given at construction; nothing in the class changes it afterwards.
     */
    private String number;
    private int cvvLength;
    /**
     * Null until validate() runs. Empty string when no brand matched or the input is not all
     * digits.
     */
    private String type;
    private int numberMaxLength;

    public CreditCardValidator(String number) {
        this.number = number;
    }

    public void validate() {

        // The digits-only check also ensures that Integer.parseInt in firstNNumbersAreBetween
        // never sees a non-digit. An empty string fails \\d+ and lands here too.
        if(number == null || !this.number.matches("\\d+")) {
            type = "";
            cvvLength = 0;
            numberMaxLength = 0;
        } else if (isNumberMasterCard()) {
            type = "MasterCard";
            cvvLength = 3;
            numberMaxLength = 16;
        } else if (isNumberElo()) {
            type = "Elo";
            cvvLength = 3;
            numberMaxLength = 16;
        } else if (isNumberAmex()) {
            type = "Amex";
            cvvLength = 4;
            numberMaxLength = 15;
        } else if (isNumberHiperCard()) {
            type = "Hipercard";
            cvvLength = 3;
            numberMaxLength = 19;
        } else if (isNumberDiscover()) {
            type = "Discover";
            cvvLength = 4;
            numberMaxLength = 16;
        } else if (isNumberDinners()) {
            type = "Diners";
            cvvLength = 3;
            numberMaxLength = 16;
        } else if (isNumberAura()) {
            type = "Aura";
            cvvLength = 3;
            numberMaxLength = 16;
        } else if (isNumberJcb()) {
            type = "JCB";
            cvvLength = 3;
            numberMaxLength = 16;
        } else if (isNumberVisa()) {
            type = "Visa";
            cvvLength = 3;
            numberMaxLength = 16;
        } else {
            type = "";
            cvvLength = 0;
            numberMaxLength = 0;
        }
    }

    private boolean isNumberMasterCard() {
        // Both six-digit ranges are inclusive, and a number shorter than six digits matches
        // neither.
        final boolean byStandardNumber  = firstNNumbersAreBetween(6, 510000, 559999);
        final boolean byIIN = firstNNumbersAreBetween(6, 222100, 272099);
        return byStandardNumber || byIIN;
    }

    private boolean isNumberElo() {
        return   number.startsWith("4011") ||
                 number.startsWith("431274") ||
                 number.startsWith("438935") ||
                 number.startsWith("451416") ||
                 number.startsWith("457393") ||
                 number.startsWith("4576") ||
                 number.startsWith("457631") ||
                 number.startsWith("457632") ||
                 number.startsWith("504175") ||
                 firstNNumbersAreBetween(6, 506699, 506778) ||
                 firstNNumbersAreBetween(6, 509000, 509999) ||
                 number.startsWith("627780") ||
                 number.startsWith("636297") ||
                 number.startsWith("636368") ||
                 number.startsWith("636369") ||
                 firstNNumbersAreBetween(6, 650031, 650033) ||
                 firstNNumbersAreBetween(6, 650035, 650051) ||
                 firstNNumbersAreBetween(6, 650405, 650439) ||
                 firstNNumbersAreBetween(6, 650485, 650538) ||
                 firstNNumbersAreBetween(6, 650541, 650598) ||
                 firstNNumbersAreBetween(6, 650700, 650718) ||
                 firstNNumbersAreBetween(6, 650720, 650727) ||
                 firstNNumbersAreBetween(6, 650901, 650920) ||
                 firstNNumbersAreBetween(6, 651652, 651679) ||
                 firstNNumbersAreBetween(6, 655000, 655019) ||
                 firstNNumbersAreBetween(6, 655021, 655058);
    }

    private boolean isNumberAmex() {
        final boolean byStandardNumber = firstNNumbersAreBetween(6, 340000, 349999);
        final boolean byIIN = firstNNumbersAreBetween(6, 370000, 379999);
        return byStandardNumber || byIIN;
    }

    private boolean isNumberHiperCard() {
        return number.startsWith("384100") ||
                number.startsWith("384140") ||
                number.startsWith("384160") ||
                number.startsWith("606282") ||
                number.startsWith("637095") ||
                number.startsWith("637568") ||
                number.startsWith("637599") ||
                number.startsWith("637609") ||
                number.startsWith("637612");
    }

    private boolean isNumberDiscover() {
        return number.startsWith("6011") ||
                number.startsWith("622") ||
                number.startsWith("64") ||
                number.startsWith("65");
    }

    private boolean isNumberDinners() {
        return number.startsWith("301") ||
                number.startsWith("305") ||
                number.startsWith("36") ||
                number.startsWith("38");
    }

    private boolean isNumberAura() { return number.startsWith("50"); }

    private boolean isNumberJcb() { return number.startsWith("35"); }

    private boolean isNumberVisa() { return number.startsWith("4"); }

    /**
     * Parses the first n digits as an int and tests inf <= value <= sup, inclusive at both ends.
     * For example, 5453010000066167 with n 6 gives 545301, which lies inside 510000–559999.
     * Returns false when the number has fewer than n digits.
     */
    private boolean firstNNumbersAreBetween(int n, int inf, int sup) {
        if(number.length() >= n) {
            int substring = Integer.parseInt(number.substring(0, n));
            return substring >= inf && substring <= sup;
        }
        return false;
    }

    private static void testCardNumber(String number, String cvv, String type) {
        CreditCardValidator validator = new CreditCardValidator(number);
        validator.validate();
        // A case passes only when both the brand and the CVV length match. The cvv argument is
        // used only for its length.
        boolean isMatch = validator.type.equals(type) && validator.cvvLength == cvv.length();
        Log.i(TAG, "número " + number + " e cvv " + cvv + " é da bandeira " + type + ": "+ (isMatch ? "SIM" : "NÃO"));
    }

    public static void runAllTests() {
        testCardNumber("5453010000066167", "123", "MasterCard");
        testCardNumber("4012001037141112", "123", "Visa");
        testCardNumber("376449047333005", "1234", "Amex");
        testCardNumber("6362970000457013", "123", "Elo");
        testCardNumber("5078601870000127", "123", "Aura");
        testCardNumber("3841001111222233334", "123", "Hipercard");
    }

    public String getType() {
        return type;
    }

    public int getCvvLength() {
        return cvvLength;
    }

    public int getNumberMaxLength() {
        return numberMaxLength;
    }

    /**
     * Compares against the exact brand string set in validate(), so the list must use the same
     * spelling, such as "MasterCard" or "JCB". Before validate() runs, type is null and the list
     * is searched for null.
     */
    public boolean validateCardFlag(List<String> flags) {
        return flags.contains(type);
    }
}
