package br.com.renrabex.taxifonecliente.util;

import java.util.Set;

class Utils {

    /**
     * Each entry is wrapped in [] as a regex character class, so something like "." is removed
     * literally.
     */
    public static String unmask (String text, Set<String> chars) {
        for (String c : chars) {
            text = text.replaceAll("[" + c + "]", "");
        }

        return text;
    }

    /**
     * Each '#' in mask is replaced by the next char of text, in order; the other mask chars are
     * copied while text has chars left. Once text runs out, the next '#' or mask char stops the
     * output. For example, mask "###.###" with text "1234" gives "123.4".
     */
    public static String mask (String mask, String text) {
        char[] chars = mask.toCharArray();

        String masked = "";
        int textIndex = 0;

        for (char ch : chars)
            if(ch != '#' && textIndex + 1 <= text.length()) {
                masked += ch;
            } else {
                try{
                    char textChar = text.charAt(textIndex);
                    masked += textChar;
                    textIndex++;
                } catch(Exception e){
                    break;
                }
            }

        return masked;
    }

}
