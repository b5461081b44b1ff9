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
     * Each '#' in text is replaced by the next mask char, in order. Once the mask runs out, the
     * next char stops the output. For example, "a#b#c" with mask "-/" gives "a-b/".
     */
    public static String mask (String text, String mask) {
        char[] chars = text.toCharArray();

        String masked = "";
        int maskIndex = 0;

        for (char ch : chars)
            if(ch != '#' && maskIndex + 1 <= mask.length()) {
                masked += ch;
            } else {
                try{
                    char mchar = mask.charAt(maskIndex);
                    masked += mchar;
                    maskIndex++;
                } catch(Exception e){
                    break;
                }
            }

        return masked;
    }

}
