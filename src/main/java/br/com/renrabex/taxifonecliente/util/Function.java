package br.com.renrabex.taxifonecliente.util;

/**
 * Single-method callback taking an input and returning a result.
 */
@FunctionalInterface
public interface Function<I, R> {
    R execute(I input) ;
}
