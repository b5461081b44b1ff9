/*
 * Computes a taxi fare under two tariffs, B1 and B2, and picks which one applies from the request
 * date and configured time bands. Callers set prices, distance, rate factor, discount, minimums,
 * time bands and price table through the setters, then call calculate(). calculate() fills costB1
 * and costB2 from a per-km table or from the start-plus-per-km formula, and then fills the
 * discounted costs when a positive discount is set. getCost, formatResult and getPrice read those
 * fields afterwards, choosing the tariff through isB1(). The price table must be set before
 * calculate(), because its size is read on every call.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.PriceTableItem;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;

import com.annimon.stream.Stream;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PriceCalculator {

    private static final String TAG = "PriceCalculator";

    /**
     * Flag-fall amount added to both tariffs by the formula; applyDiscount also uses it as the
     * floor for discounted costs.
     */
    public double priceStart;         // A saída
    private double priceKmB1;         // B1
    private double priceKmB2;         // B2
    private double distanceInKm;      // em km
    /**
     * Multiplies the whole formula cost, start fee included, and is not applied to price-table
     * costs; left unset it is 0, which makes the formula cost 0.
     */
    private double rateFactor;        // Valor que será utilizado caso exista um acréscimo no valor da corrida
    /**
     * Gates both the discount computation in calculate() and its use in getCost and formatResult.
     */
    private boolean hasDiscount;
    /**
     * Either a percentage such as "10%" or a fixed amount such as "R$5"; the symbol decides how
     * applyDiscount uses the number.
     */
    protected String discountValueString;

    private double costB1;
    private double costB2;
    /**
     * Null until applyDiscount computes a value; getCost and formatResult treat null as "no
     * discount" and fall back to the undiscounted cost.
     */
    private Double costB1WithDiscount = null;
    private Double costB2WithDiscount = null;

    /**
     * Only hour and minute are read; the string setters parse "HH:mm", so the date part is the
     * epoch day.
     */
    private Date b1StartTime;
    private Date b2StartTime;
    /**
     * If both Saturday bounds are 00:00, isB1 treats Saturday as B2 all day; the string setters
     * default both to 0:00.
     */
    private Date b1StartTimeSaturday;
    private Date b1EndTimeSaturday;
    /**
     * Floor applied last by getCost; null means no floor.
     */
    protected Double costMin;
    protected Double costMinWithDiscount;

    /**
     * Fixed B1/B2 prices keyed by whole km.
     */
    private List<PriceTableItem> priceTableItems;
    /**
     * A null date makes isB1 return true.
     */
    private Date requestDate;       // A data que o usuário solicitou o táxi

    /**
     * Base costs must be computed before the discount, because applyDiscount reads costB1 and
     * costB2; the table is used only when it is non-empty and the trip is at most 100 km.
     */
    public void calculate() {

        if (priceTableItems.size() > 0 && distanceInKm <= 100) {
            calculatePriceWithPriceTable();
        } else {
            calculatePriceNormal();
        }

        // parseDiscountValue returns 0 for unparsable text, so a value like "abc" skips the
        // discount instead of throwing.
        if (hasDiscount && !StringUtils.isNullOrEmpty(discountValueString) && parseDiscountValue(discountValueString) > 0) {
            applyDiscount();
        }

    }

    /**
     * Example: start 5, B1 per km 2, 10 km, rate factor 1.1 gives (5 + 20) * 1.1 = 27.5.
     */
    private void calculatePriceNormal() {
        double deltaPriceB1 = distanceInKm * priceKmB1;
        costB1 = priceStart + deltaPriceB1;
        costB1 = applyRateFactor(costB1, rateFactor);

        double deltaPriceB2 = distanceInKm * priceKmB2;
        costB2 = priceStart + deltaPriceB2;
        costB2 = applyRateFactor(costB2, rateFactor);
    }

    private void calculatePriceWithPriceTable() {
        // Rounds half up, so 12.5 km looks up 13 and 12.4 km looks up 12; with duplicate km
        // entries, the first one in the list wins.
        long km = Math.round(distanceInKm);

        PriceTableItem priceTableItem = Stream.of(priceTableItems).filter(item -> item.km == km).findFirst().orElse(null);

        // Caso não haja price table para o valor calculado para KM, calcula o valor da corrida normalmente
        if (priceTableItem == null) {
            calculatePriceNormal();
        } else {
            costB1 = priceTableItem.b1;
            costB2 = priceTableItem.b2;
        }
    }

    /**
     * Percentage: "10%" gives factor 0.9, so 30 becomes 27. Fixed amount: "R$5" turns 30 into 25,
     * but any result not above 5 becomes 0 and is then lifted to priceStart by the floor below. A
     * parse failure is logged and the discounted fields keep their previous values.
     */
    private void applyDiscount() {
        try {
            if (discountValueString.contains("%")) {
                double discount = Double.parseDouble(discountValueString.replace("%", ""));
                double discountFactor = 1 - (discount / 100);

                costB1WithDiscount = costB1 * discountFactor;
                costB2WithDiscount = costB2 * discountFactor;

            } else if (discountValueString.contains("R$")) {
                double discount = Double.parseDouble(discountValueString.replace("R$", ""));

                costB1WithDiscount = costB1 - discount > 5 ? costB1 - discount : 0;
                costB2WithDiscount = costB2 - discount > 5 ? costB2 - discount : 0;

            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        // The priceStart floor runs only when both tariffs got a discounted value; for example, 9
        // minus R$5 gives 0, which becomes priceStart.
        if (costB1WithDiscount != null && costB2WithDiscount != null) {
            costB1WithDiscount = (costB1WithDiscount < priceStart) ? priceStart : costB1WithDiscount;
            costB2WithDiscount = (costB2WithDiscount < priceStart) ? priceStart : costB2WithDiscount;
        }
    }

    /**
     * Shows the raw tariff costs without the minimums that getCost applies; the tariff comes from
     * isB1(), which reads the requestDate field. Output looks like "Sem desconto: R$30,00" and
     * "Com desconto: R$27,00" on two lines.
     */
    public String formatResult(Date requestDate) throws Exception {

        StringBuilder result = new StringBuilder();
        Double cost;
        Double costWithDiscount;
        if (isB1()) {
            cost = costB1;
            costWithDiscount = costB1WithDiscount;
        } else {
            cost = costB2;
            costWithDiscount = costB2WithDiscount;
        }

        if (hasDiscount && costWithDiscount != null) {
            result.append("Sem desconto: ")
                    .append(formatCurrency(cost))
                    .append("\n")
                    .append("Com desconto: ")
                    .append(formatCurrency(costWithDiscount));
        } else {
            result.append("Valor: ").append(formatCurrency(cost));
        }

        return result.toString();
    }

    /**
     * Order of rules: the discount minimum applies first, and only when costMinWithDiscount > 0.
     * The general costMin is applied last, to both paths. If the undiscounted cost is not above
     * the discount minimum, the undiscounted cost is returned unchanged. Asking for the discount
     * while no discount was computed gives the undiscounted cost.
     */
    public Double getCost(boolean applyDiscount) {

        Double costSemDesconto = isB1() ? costB1 : costB2;
        Double costWithDiscount = isB1() ? costB1WithDiscount : costB2WithDiscount;
        Double costWithDiscountResult = 0d;
        if (applyDiscount && hasDiscount && costWithDiscount != null) {

            //  Verifica se o preço mínimo com desconto foi atingido
            if (LangUtil.valueOrElse(costMinWithDiscount, 0D) > 0) {
                // Example with discount minimum 20: undiscounted 25 and discounted 18 give 20;
                // undiscounted 15 gives 15, with no discount.
                if (costSemDesconto > costMinWithDiscount) {
                    costWithDiscountResult = costWithDiscount < costMinWithDiscount ?
                            costMinWithDiscount
                            : costWithDiscount;
                } else {
                    costWithDiscountResult = costSemDesconto;
                }
            } else {
                costWithDiscountResult = costWithDiscount;
            }
        } else {
            costWithDiscountResult = costSemDesconto;
        }

        // Caso tenha o preço mínimo setado
        return costMin == null ? costWithDiscountResult :
                (costWithDiscountResult > costMin ? costWithDiscountResult : costMin);
    }

    private String formatCurrency(double value) {
        // The pt-BR locale gives a decimal comma, so 27.5 prints as "R$27,50".
        return String.format(new Locale("pt", "BR"), "R$%.2f", value);
    }

    private double roundUp(double valueToRound, double multipleTenWithZeros) {
        // Rounds up to the next multiple of the second argument, e.g. (23, 5) gives 25.
        return multipleTenWithZeros * (Math.ceil(valueToRound / multipleTenWithZeros));
    }

    private double roundUp(double valueToRound) {
        return Math.ceil(valueToRound);
    }

    /**
     * Strips either symbol and parses the rest: "10%" gives 10 and "R$5" gives 5; null, empty or
     * unparsable input gives 0.
     */
    private double parseDiscountValue(String discountValue) {
        try {
            discountValue = StringUtils.isNullOrEmpty(discountValue) ? "0" : discountValue;
            String number = discountValue.replace("%", "").replace("R$", "");
            return Double.parseDouble(number);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the day of date with the hour and minute of timeToCopy and zeroed seconds and
     * milliseconds, in the default time zone.
     */
    private Date createDateCopyingHourAndMinute(Date timeToCopy, Date date) {
        Calendar calTimeToCopy = Calendar.getInstance();
        calTimeToCopy.setTime(timeToCopy);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, calTimeToCopy.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, calTimeToCopy.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    private boolean isDateHourAndMinuteEqualTo(Date date, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY) == hour && cal.get(Calendar.MINUTE) == minute;
    }

    /**
     * Rules: a null date is B1 and Sunday is B2. On Saturday, B1 applies inside the Saturday
     * window. On other days, B1 runs from b1StartTime until just before b2StartTime. Weekday
     * requests need b1StartTime and b2StartTime set, and Saturday requests need both Saturday
     * bounds set.
     */
    public boolean isB1() {
        if (requestDate == null) {
            return true;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(requestDate);
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            return false;
        }

        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            Date b1SaturdayStartTimeDate = createDateCopyingHourAndMinute(b1StartTimeSaturday, requestDate);
            Date b1SaturdayEndTimeDate = createDateCopyingHourAndMinute(b1EndTimeSaturday, requestDate);

            if (isDateHourAndMinuteEqualTo(b1SaturdayStartTimeDate, 0, 0) && isDateHourAndMinuteEqualTo(b1SaturdayEndTimeDate, 0, 0)) {
                return false;
            }

            // Both bounds are inclusive, but the end bound has zero seconds, so with end 14:00 a
            // request at 14:00:30 falls outside B1.
            return requestDate.getTime() >= b1SaturdayStartTimeDate.getTime() && requestDate.getTime() <= b1SaturdayEndTimeDate.getTime();
        }

        Calendar calB1 = Calendar.getInstance();
        calB1.setTime(b1StartTime);
        Calendar calB2 = Calendar.getInstance();
        calB2.setTime(b2StartTime);

        Date dateStartB1;
        Date dateEndB2;

        // B1 começa e termina no mesmo dia
        if (b1StartTime.before(b2StartTime)) {

            cal.setTime(requestDate);
            cal.set(Calendar.HOUR_OF_DAY, calB1.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, calB1.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            dateStartB1 = cal.getTime();

            cal.setTime(requestDate);
            cal.set(Calendar.HOUR_OF_DAY, calB2.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, calB2.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Subtracting one millisecond leaves the exact B2 start instant to B2; with the
            // defaults, B1 spans 06:00 to 19:59:59.999.
            cal.add(Calendar.MILLISECOND, -1);
            dateEndB2 = cal.getTime();

        } else {
            // B1 termina no dia seguinte
            cal.setTime(requestDate);
            cal.set(Calendar.HOUR_OF_DAY, calB1.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, calB1.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            dateStartB1 = cal.getTime();

            cal.setTime(requestDate);
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, calB2.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, calB2.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.MILLISECOND, -1);

            dateEndB2 = cal.getTime();
        }

        return requestDate.getTime() >= dateStartB1.getTime() && requestDate.getTime() <= dateEndB2.getTime();
    }

    /**
     * A null string falls back to the given default; a malformed string raises ParseException to
     * the setter's caller. The default "6:00" parses despite having a single hour digit.
     */
    private Date parseTimeString(String timeString, String timeStringDefault) throws ParseException {
        timeString = timeString == null ? timeStringDefault : timeString;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.parse(timeString);
    }

    private double applyRateFactor(double cost, double rateFactor) {
        return cost * rateFactor;
    }

    public void setB1StartTime(String timeString) throws ParseException {
        // The string setters default to 6:00 for B1 and 20:00 for B2, which sets the weekday bands
        // when the server sends nothing.
        this.b1StartTime = parseTimeString(timeString, "6:00");
    }

    public void setB2StartTime(String timeString) throws ParseException {
        this.b2StartTime = parseTimeString(timeString, "20:00");
    }

    public void setB1StartTimeSaturday(String timeString) throws ParseException {
        this.b1StartTimeSaturday = parseTimeString(timeString, "0:00");
    }

    public void setB1EndTimeSaturday(String timeString) throws ParseException {
        this.b1EndTimeSaturday = parseTimeString(timeString, "0:00");
    }

    /**
     * For a Portuguese locale the decimal point becomes a comma, e.g. "2.5%" becomes "2,5%"; null
     * or empty input gives "".
     */
    public String formatDiscountValue(Locale locale) {

        if (StringUtils.isNullOrEmpty(discountValueString)) {
            return "";
        }
        if (locale.getLanguage().equals(new Locale("pt").getLanguage())) {
            return discountValueString.replace(".", ",");
        } else {
            return discountValueString;
        }
    }

    public void setPriceStart(double priceStart) {
        this.priceStart = priceStart;
    }

    public void setPriceKmB1(double priceKmB1) {
        this.priceKmB1 = priceKmB1;
    }

    public void setPriceKmB2(double priceKmB2) {
        this.priceKmB2 = priceKmB2;
    }

    public void setDistanceInKm(double distanceInKm) {
        this.distanceInKm = distanceInKm;
    }

    public void setRateFactor(double rateFactor) {
        this.rateFactor = rateFactor;
    }

    public boolean isHasDiscount() {
        return hasDiscount;
    }

    public void setHasDiscount(boolean hasDiscount) {
        this.hasDiscount = hasDiscount;
    }

    public void setDiscountValueString(String discountValueString) {
        this.discountValueString = discountValueString;
    }

    public void setB1StartTime(Date b1StartTime) {
        this.b1StartTime = b1StartTime;
    }

    public void setB2StartTime(Date b2StartTime) {
        this.b2StartTime = b2StartTime;
    }

    public void setB1StartTimeSaturday(Date b1StartTimeSaturday) {
        this.b1StartTimeSaturday = b1StartTimeSaturday;
    }

    public void setB1EndTimeSaturday(Date b1EndTimeSaturday) {
        this.b1EndTimeSaturday = b1EndTimeSaturday;
    }

    public void setCostMin(Double costMin) {
        this.costMin = costMin;
    }

    public void setCostMinWithDiscount(Double costMinWithDiscount) {
        this.costMinWithDiscount = costMinWithDiscount;
    }

    public void setPriceTable(List<PriceTableItem> priceTableItems) {
        this.priceTableItems = priceTableItems;
    }

    public double getPriceKmB1() {
        return priceKmB1;
    }

    public double getPriceKmB2() {
        return priceKmB2;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public String getDiscountValueString() {
        return discountValueString;
    }

    public RidePrice getPrice() {
        // Both values already include the minimum rules from getCost; without a computed discount,
        // cost equals base.
        BigDecimal base = BigDecimal.valueOf(getCost(false));
        BigDecimal cost = BigDecimal.valueOf(getCost(true));
        String costDescriptor = getDiscountValueString();
        isB1();
        // A variação informada é sempre B1
        String variation = RidePrice.VARIATION_B1;

        return new RidePrice(null, base, cost, costDescriptor, null, variation);
    }
}
