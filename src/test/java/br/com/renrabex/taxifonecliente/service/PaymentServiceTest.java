/*
 * Checks the static rules in PaymentService for recognising payment kinds by their names, for
 * whether a config turns on card tokens, and for the discount label text. The Robolectric
 * application supplies the Context for the checks that need app resources.
 */
package br.com.renrabex.taxifonecliente.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.valueobject.RouteDiscountConf;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest {

    private static boolean ipagTokens(String json) {
        // Gson maps the JSON keys straight onto ConfigResponse fields.
        return PaymentService.isCreditCardIpagTokenEnabled(new Gson().fromJson(json, ConfigResponse.class));
    }

    @Test
    public void paymentKindsFollowTheServerNames() {
        Context context = RuntimeEnvironment.getApplication();
        // "Cartão de Crédito" and "CARD-APP" count as credit card, but "Cartao" without the accent
        // does not.
        assertTrue(PaymentService.isPaymentCreditCard("Cartão de Crédito"));
        assertTrue(PaymentService.isPaymentCreditCard("CARD-APP"));
        assertFalse(PaymentService.isPaymentCreditCard("Cartao"));
        // The boleto check takes a Context, and both "voucher" and "BOLETO" count as boleto.
        assertTrue(PaymentService.isPaymentBoleto("voucher", context));
        assertTrue(PaymentService.isPaymentBoleto("BOLETO", context));
        assertFalse(PaymentService.isPaymentBoleto("Dinheiro", context));
        assertTrue(PaymentService.isPaymentPaypal("PayPal"));
        assertTrue(PaymentService.isPaymentEticket("E-Ticket"));
        // "eticket" without the hyphen and capitals is not recognised.
        assertFalse(PaymentService.isPaymentEticket("eticket"));
        // The cast selects the RoutePriceValue overload, and a null value gives false.
        assertFalse(PaymentService.isPaymentPaypal((RoutePriceValue) null));
    }

    @Test
    public void ipagTokensNeedBothTheAuthAndTheFlag() {
        assertTrue(ipagTokens("{\"ipagAuth\": \"auth\", \"ipagCardToken\": \"1\"}"));
        // An empty auth fails even with the flag "1", and the flag "0" fails even with an auth.
        assertFalse(ipagTokens("{\"ipagAuth\": \"\", \"ipagCardToken\": \"1\"}"));
        assertFalse(ipagTokens("{\"ipagAuth\": \"auth\", \"ipagCardToken\": \"0\"}"));
    }

    @Test
    public void discountTextShowsTheValueForBoletoOnly() {
        Context context = RuntimeEnvironment.getApplication();
        RouteDiscountConf showValue = new RouteDiscountConf().setShowValue(true);
        // With the first flag true and the second false the label is empty. With both true it
        // includes the value when the conf shows values, and falls back to "com desconto "
        // (trailing space) when the conf is null.
        assertEquals("", PaymentService.getDiscountDescription(true, false, "0%", showValue, context));
        assertEquals("até 10% de desconto", PaymentService.getDiscountDescription(true, true, "10%", showValue, context));
        assertEquals("com desconto ", PaymentService.getDiscountDescription(true, true, "10%", null, context));
        // With both flags false, a conf that shows values gives "sem desconto", while a null conf
        // gives an empty label.
        assertEquals("sem desconto", PaymentService.getDiscountDescription(false, false, "10%", showValue, context));
        assertEquals("", PaymentService.getDiscountDescription(false, false, "10%", null, context));
    }
}
