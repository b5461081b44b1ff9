/*
 * Holds a flag, set to false, for PayPal iPag management.
 */
package br.com.renrabex.taxifonecliente.activity;

public class PaypalIpagManageActivity extends ConfigTrackingActivity {

    public static final boolean PAYPAL_IPAG_ENABLED = false;
}
