/*
 * Builds log tags by joining a shared, modifiable prefix with a class's simple name, for example
 * "TaxifoneApp: LogUtil".
 */
package br.com.renrabex.taxifonecliente.remote.util;

public class LogUtil {

    public static String PREFIX = "TaxifoneApp";

    public static String getTag(Class clazz) {
        return PREFIX + ": " + clazz.getSimpleName();
    }
}
