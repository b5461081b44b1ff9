/*
 * Mutable holder for one value of any type, exposed as a public field that code can read and
 * replace.
 */
package br.com.renrabex.taxifonecliente.remote.util;

public class ValueWrapper<T> {

    public T val;

    public ValueWrapper() {
    }

    public ValueWrapper(T val) {
        this.val = val;
    }
}
