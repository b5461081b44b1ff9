package br.com.renrabex.taxifonecliente.model;

import android.location.Address;

/**
 * Process-wide static state shared between screens; values persist until reassigned and are not
 * synchronized.
 */
public class ModelLocator {
    public static boolean showCallStatus = false; // variável para visualizar a tela de acompanhamento de chamada

    public static Address addressModified = null;
}
