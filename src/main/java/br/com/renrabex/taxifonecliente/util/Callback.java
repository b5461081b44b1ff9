/*
 * A no-argument action with no result; CallbackProgressDialogAsyncTask runs one on error.
 */
package br.com.renrabex.taxifonecliente.util;

@FunctionalInterface
public interface Callback {
    void execute();
}
