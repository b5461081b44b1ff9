package br.com.renrabex.taxifonecliente.teletaxiPop;

/**
 * <p>DO NOT REMOVE THIS CLASS. Android Data Binding only adds the binding code if it finds the
 * usage of the generated classes.</p>
 */
public class DataBindingTriggerClass {
}
