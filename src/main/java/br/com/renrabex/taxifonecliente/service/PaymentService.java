/*
 * Static helpers for ride payment and pricing. They classify a payment type string, or the type of
 * a RoutePriceValue, as credit card, boleto or voucher, PayPal or e-ticket. They also build the
 * price label, the discount text and the min-max price shown for a car type. No state is held;
 * each method uses only its arguments, string resources and the current locale.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteDetails;
import br.com.renrabex.taxifonecliente.valueobject.RouteDiscountConf;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceType;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PaymentService {

    /**
     * Matches six spellings, Portuguese and English, spaced or hyphenated, through
     * StringUtils.equalsIgnoreCaseAndAccents; any other text gives false.
     */
    public static boolean isPaymentCreditCard(String paymentType) {
        return StringUtils.equalsIgnoreCaseAndAccents(paymentType, "cartao app")
                || StringUtils.equalsIgnoreCaseAndAccents(paymentType, "cartao de credito")
                || StringUtils.equalsIgnoreCaseAndAccents(paymentType, "card app")
                || StringUtils.equalsIgnoreCaseAndAccents(paymentType, "card-app")
                || StringUtils.equalsIgnoreCaseAndAccents(paymentType, "credit card")
                || StringUtils.equalsIgnoreCaseAndAccents(paymentType, "credit-card");
    }

    /**
     * Each RoutePriceValue overload returns false for a null group and otherwise tests the group's
     * type with the String version.
     */
    public static boolean isPaymentCreditCard(RoutePriceValue grupo) {
        if (grupo == null) {
            return false;
        }
        String paymentType = grupo.getType();
        return isPaymentCreditCard(paymentType);
    }

    /**
     * Compares against the localized boleto and voucher strings, so the answer follows the app's
     * current language. paymentType must not be null, because equalsIgnoreCase is called on it.
     */
    public static boolean isPaymentBoleto(String paymentType, Context context) {
        String boleto = context.getResources().getString(R.string.boleto);
        String voucher = context.getResources().getString(R.string.voucher);
        return paymentType.equalsIgnoreCase(boleto) || paymentType.equalsIgnoreCase(voucher);
    }

    public static boolean isPaymentBoleto(RoutePriceValue grupo, Context context) {
        if (grupo == null) {
            return false;
        }
        String paymentType = grupo.getType();
        return isPaymentBoleto(paymentType, context);
    }

    /**
     * The literal is the receiver, so a null type gives false.
     */
    public static boolean isPaymentPaypal(String paymentType) {
        return "paypal".equalsIgnoreCase(paymentType);
    }

    public static boolean isPaymentPaypal(RoutePriceValue grupo) {
        if (grupo == null) {
            return false;
        }
        String paymentType = grupo.getType();
        return isPaymentPaypal(paymentType);
    }

    public static boolean isPaymentEticket(String paymentType) {
        return "e-ticket".equalsIgnoreCase(paymentType);
    }

    public static boolean isPaymentEticket(RoutePriceValue grupo) {
        if (grupo == null) {
            return false;
        }
        String paymentType = grupo.getType();
        return isPaymentEticket(paymentType);
    }

    /**
     * Needs both a non-empty iPag auth value and the card-token flag; config must not be null.
     */
    public static boolean isCreditCardIpagTokenEnabled(ConfigResponse config) {
        return !StringUtils.isNullOrEmpty(config.getIpagAuth()) && config.useIpagCardToken();
    }

    /**
     * Picks the label by an exact, case-sensitive request type: "particular" gives the private
     * label, "empresa" the company label, and anything else an empty string. A non-empty label
     * gets a trailing space, so a label "Tarifa" returns "Tarifa ".
     */
    public static String getPriceDescription(CallTaxiRequest order){
        String priceDescription = "";

        RoutePriceType priceType = order.getRouteCarType().getPrice().getType();

        String priceLabel = "";

        if(!LangUtil.isNullOrEmpty(order.getRequestType())){
            if (order.getRequestType().equals("particular")){
                priceLabel = priceType.getLabelParticular();
            } else if (order.getRequestType().equals("empresa")){
                priceLabel = priceType.getLabelCompany();
            }
        }

        if (!LangUtil.isNullOrEmpty(priceLabel)){
            priceDescription = priceLabel + " ";
        }


        return priceDescription;
    }

    public static String formatDiscountValue(String discount, Context context) {
        Locale current = LocaleUtil.getCurrent(context);
        if (StringUtils.isNullOrEmpty(discount)) {
            return "";
        }

        // For Portuguese only, dots become commas, so "10.5" turns into "10,5"; other languages
        // keep the text as given.
        return current.getLanguage().equals(new Locale("pt").getLanguage()) ? discount.replace(".", ",") : discount;
    }

    /**
     * An invalid discount gives an empty string. For boleto, a configuration that shows values
     * yields the formatted discount, prefixed by the discount_description_up_to text when several
     * prices exist; otherwise the generic with-discount text is used. For other payments, the
     * without-discount text appears only when a discount configuration exists.
     */
    public static String getDiscountDescription(boolean isBoleto, boolean isMultiplePrices, String discount, RouteDiscountConf discountConf, Context context) {
        String discountDescription = "";
        if (!RidePrice.isDiscountValid(discount)) {
            return "";
        }

        if (isBoleto) {
            if (discountConf != null && discountConf.isShowValue()) {
                String multiple = isMultiplePrices ? context.getString(R.string.discount_description_up_to) : "";
                discount = formatDiscountValue(discount, context);
                discountDescription = context.getString(R.string.discount_description, multiple, discount);
            } else {
                String multiple = "";
                discountDescription = context.getString(R.string.with_discount, multiple);
            }
        } else if (discountConf != null) {
            discountDescription = context.getString(R.string.without_discount);
        }
        return discountDescription;
    }

    public static RidePrice toRidePrice(RoutePriceValue grupo) {
        // The variation slot is left null here.
        return new RidePrice(grupo.getLabel(), grupo.getPrice(), grupo.getPriceWithDiscount(), grupo.getDiscount(), grupo.getDiscountStep(), null);
    }

    public static boolean hasDiscount(RouteDiscountConf conf, RoutePriceValue routePriceValue) {
        return conf != null && routePriceValue != null && routePriceValue.hasDiscount();
    }

    public static boolean showDiscountValue(RouteDiscountConf conf) {
        return conf != null && conf.isShowValue();
    }

    /**
     * Null discounts are wrapped in Optional, so they count as one distinct value. Discounts 5, 5,
     * null give two values and false, while 5, 5, 5 give true. A null or empty list gives false.
     */
    public static boolean discountsAreTheSame(List<RoutePriceValue> priceValues) {
        if (priceValues == null || priceValues.isEmpty()) {
            return false;
        }
        Set<?> discounts = Stream.of(priceValues).map(f -> Optional.ofNullable(f.getDiscount())).collect(Collectors.toSet());
        return discounts.size() == 1;
    }

    /**
     * Sorts the group's values by effective price: the discounted price when present, else the
     * full price. The cheapest effective price becomes the minimum, and the full price of the last
     * sorted value becomes the maximum. They are passed in the same slot order toRidePrice uses,
     * with the cheapest value's label and discount. For example, A at 50 discounted to 40 and B at
     * 60 give 40 and 60. The list must not be empty, or get(0) throws.
     */
    public static RidePrice getMinAndMaxPriceOfCarType(RouteDetails routeDetails, RouteCarType carType, String paymentGroup) {
        List<RoutePriceValue> priceValues = Stream.of(carType.getPrice().getValues(paymentGroup))
                .sorted((o1, o2) -> {
                    if (o1 != null && o2 != null) {
                        BigDecimal price1 = o1.getPriceWithDiscount() != null ? o1.getPriceWithDiscount() : o1.getPrice();
                        BigDecimal price2 = o2.getPriceWithDiscount() != null ? o2.getPriceWithDiscount() : o2.getPrice();
                        return price1.compareTo(price2);
                    }
                    return 0;
                })
                .collect(Collectors.toList());

        RoutePriceValue first = priceValues.get(0);
        BigDecimal firstPrice = first.getPriceWithDiscount() != null ? first.getPriceWithDiscount() : first.getPrice();
        RoutePriceValue last = priceValues.get(priceValues.size() - 1);
        BigDecimal lastPriceWithoutDiscount = last.getPrice();
        return new RidePrice(first.getLabel(), lastPriceWithoutDiscount, firstPrice, first.getDiscount(), first.getDiscountStep(), routeDetails.getVariation());
    }

    /**
     * Any non-null configuration counts as enabled, whatever its content.
     */
    public static boolean discountEnabled(RouteDiscountConf conf) {
        return conf != null;
    }
}
