/*
 * Simple XML fills one string field per element of the server's response. Absent elements stay
 * null, and unknown ones are skipped because the root is not strict. Nothing is converted when
 * parsing: the typed getters decode flags with isOn, lists with split, counts with counts and
 * numbers with toInteger each time they are called, so a malformed value affects only its own
 * getter. Gson stores the object under the Java field names, not the XML element names, so
 * renaming a field makes previously stored JSON leave it null. The few setters let the app
 * overwrite fetched values in memory.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The company's configuration as the server's config function sends it. Also stored with Gson
 * (prefs "config") and passed as an extra, so every field is a plain string. Lists come as "|"
 * or "," separated text, favorites, partners and points as JSON text; flags are "1" or "true".
 */
@Root(name = "response", strict = false)
public class ConfigResponse implements Serializable {

    /**
     * Flag read by showParticular; only "1" or "true" turns it on.
     */
    @Element(name = "particular", required = false)
    private String particular;

    @Element(name = "empresa", required = false)
    private String empresa;

    @Element(name = "accessibility", required = false)
    private String accessibility;

    @Element(name = "cpf", required = false)
    private String cpf;

    @Element(name = "agenda", required = false)
    private String agenda;

    /**
     * Highest luggage count offered, as text, turned into a list by getMaxbagagensList.
     */
    @Element(name = "maxbagagens", required = false)
    private String maxbagagens;

    /**
     * Highest passenger count; "0", missing or non-numeric text hides the passenger choice.
     */
    @Element(name = "maxpassageiros", required = false)
    private String maxpassageiros;

    /**
     * "|"-separated list of payment options, split by getFormaPagamentoList.
     */
    @Element(name = "forma_pgto", required = false)
    private String formaPgto;

    @Element(name = "forma_pgto_empresa", required = false)
    private String formaPgtoEmpresa;

    /**
     * "|"-separated card brands, split by getBandeirasCCred.
     */
    @Element(name = "bandeiras_ccred", required = false)
    private String bandeirasCcred;

    @Element(name = "image_splash", required = false)
    private String imageSplash;

    /**
     * Element names are case-sensitive, so this one is matched with its capital letters.
     */
    @Element(name = "TemPedidoEmAndamento", required = false)
    private String temPedidoEmAndamento;

    /**
     * Count of scheduled rides as text; getQtdePedidosAgendadosAsInt turns it into an int.
     */
    @Element(name = "QtdePedidosAgendados", required = false)
    private String qtdePedidosAgendados;

    /**
     * Case-sensitive element name, like TemPedidoEmAndamento; it can be replaced through
     * setMsgClient.
     */
    @Element(name = "Msg_client", required = false)
    private String msgClient;

    @Element(name = "map_type", required = false)
    private String mapType;

    @Element(name = "map_type_status", required = false)
    private String mapTypeStatus;

    @Element(name = "map_key", required = false)
    private String mapKey;

    @Element(name = "map_key_status", required = false)
    private String mapKeyStatus;

    /**
     * One or more HERE keys, comma-separated, read through getGeocodeKeyHereList.
     */
    @Element(name = "geocode_key_here", required = false)
    private String geocodeKeyHere;

    @Element(name = "geocode_key_google", required = false)
    private String geocodeKeyGoogle;

    @Element(name = "geocode_key_try_again", required = false)
    private String geocodeKeyTryAgain;

    /**
     * Comma-separated Google keys; getPlaceAutocompleteKey takes the first.
     */
    @Element(name = "place_autocomplete_key", required = false)
    private String placeAutocompleteKey;

    @Element(name = "multispectral_key", required = false)
    private String multispectralKey;

    @Element(name = "arcondicionado", required = false)
    private String arcondicionado;

    @Element(name = "calcula_valor_corrida", required = false)
    private String calculaValorCorrida;

    /**
     * Integer text read by getZoomDefault.
     */
    @Element(name = "zoom_default", required = false)
    private String zoomDefault;

    @Element(name = "url_menu", required = false)
    private String urlMenu;

    @Element(name = "taxi_acessivel", required = false)
    private String taxiAcessivel;

    @Element(name = "taxi_opcional", required = false)
    private String taxiOpcional;

    @Element(name = "taxi_opcional_msg", required = false)
    private String taxiOpcionalMsg;

    @Element(name = "taxi_especial", required = false)
    private String taxiEspecial;

    @Element(name = "taxi_especial_msg", required = false)
    private String taxiEspecialMsg;

    @Element(name = "paypal_user", required = false)
    private String paypalUser;

    @Element(name = "paypal_plus_profile", required = false)
    private String paypalPlusProfile;

    /**
     * JSON text kept as is; this class does not parse it.
     */
    @Element(name = "favoritos", required = false)
    private String favoritos;

    /**
     * Comma-separated ids, paired by position with the secrets below.
     */
    @Element(name = "foursquare_client_id", required = false)
    private String foursquareClientId;

    @Element(name = "foursquare_client_secret", required = false)
    private String foursquareClientSecret;

    @Element(name = "call_status_port", required = false)
    private String callStatusPort;

    /**
     * Radar host, port and timer as text; only the timer has a numeric getter.
     */
    @Element(name = "radar_ip", required = false)
    private String radarIp;

    @Element(name = "radar_port", required = false)
    private String radarPort;

    @Element(name = "radar_timer", required = false)
    private String radarTimer;

    @Element(name = "route_port", required = false)
    private String routePort;

    /**
     * Flag read by showFacebook with isOn.
     */
    @Element(name = "fcbk", required = false)
    private String fcbk;

    /**
     * JSON list of partners kept as text, in the shape Partner.partnersByState takes.
     */
    @Element(name = "parceiros", required = false)
    private String parceiros;

    @Element(name = "desconto_valor", required = false)
    private String descontoValor;

    /**
     * Fare values stay raw text; this class parses none of them.
     */
    @Element(name = "tarifa_cidade", required = false)
    private String tarifaCidade;

    @Element(name = "tarifa_estado", required = false)
    private String tarifaEstado;

    @Element(name = "tarifa_bandeirada", required = false)
    private String tarifaBandeirada;

    @Element(name = "tarifa_km_b1", required = false)
    private String tarifaKmB1;

    @Element(name = "tarifa_km_b2", required = false)
    private String tarifaKmB2;

    @Element(name = "tarifa_moto_bandeirada", required = false)
    private String tarifaMotoBandeirada;

    @Element(name = "tarifa_moto_km_b1", required = false)
    private String tarifaMotoKmB1;

    @Element(name = "tarifa_moto_km_b2", required = false)
    private String tarifaMotoKmB2;

    @Element(name = "tarifa_fator", required = false)
    private String tarifaFator;

    @Element(name = "tarifa_bandeira1_inicio", required = false)
    private String tarifaBandeira1Inicio;

    @Element(name = "tarifa_bandeira2_inicio", required = false)
    private String tarifaBandeira2Inicio;

    @Element(name = "tarifa_bandeira1_inicio_sabado", required = false)
    private String tarifaBandeira1InicioSabado;

    @Element(name = "tarifa_bandeira1_fim_sabado", required = false)
    private String tarifaBandeira1FimSabado;

    /**
     * Discount fields as raw text; setDesconto and setDescontoMsg can replace them in memory.
     */
    @Element(name = "desconto", required = false)
    private String desconto;

    @Element(name = "desconto_msg", required = false)
    private String descontoMsg;

    @Element(name = "desconto_default", required = false)
    private String descontoDefault;

    @Element(name = "ride_cost", required = false)
    private String rideCost;

    @Element(name = "ride_cost_descr_particular", required = false)
    private String rideCostDescrParticular;

    @Element(name = "ride_cost_descr_company", required = false)
    private String rideCostDescrCompany;

    @Element(name = "ride_cost_min", required = false)
    private String rideCostMin;

    @Element(name = "ride_cost_min_w_disc", required = false)
    private String rideCostMinWDisc;

    @Element(name = "fixed_price", required = false)
    private String fixedPrice;

    /**
     * "|"-separated car types returned by getCarTypeList.
     */
    @Element(name = "car_type", required = false)
    private String carType;

    /**
     * "|"-separated languages; split keeps an empty leading item.
     */
    @Element(name = "driver_language", required = false)
    private String driverLanguage;

    @Element(name = "address_autocomplete", required = false)
    private String addressAutocomplete;

    @Element(name = "ask_gender", required = false)
    private String askGender;

    @Element(name = "ask_destination", required = false)
    private String askDestination;

    @Element(name = "must_have_street_number", required = false)
    private String mustHaveStreetNumber;

    @Element(name = "hide_map_price_label", required = false)
    private String hideMapPriceLabel;

    @Element(name = "share_app", required = false)
    private String shareApp;

    @Element(name = "client_site", required = false)
    private String clientSite;

    @Element(name = "menu_report", required = false)
    private String menuReport;

    @Element(name = "whatsapp_cell", required = false)
    private String whatsappCell;

    /**
     * Decimal text read by getStraightLineFactor; anything unusable gives 1.0.
     */
    @Element(name = "straight_line_factor", required = false)
    private String straightLineFactor;

    @Element(name = "level_1_name", required = false)
    private String level1Name;

    @Element(name = "level_2_name", required = false)
    private String level2Name;

    @Element(name = "level_3_name", required = false)
    private String level3Name;

    @Element(name = "level_4_name", required = false)
    private String level4Name;

    @Element(name = "level_5_name", required = false)
    private String level5Name;

    @Element(name = "points_name", required = false)
    private String pointsName;

    /**
     * JSON array parsed on each call of getPointsItems.
     */
    @Element(name = "points", required = false)
    private String points;

    @Element(name = "points_img", required = false)
    private String pointsImg;

    @Element(name = "ccard_ride_code", required = false)
    private String ccardRideCode;

    @Element(name = "ipag_id", required = false)
    private String ipagId;

    @Element(name = "ipag_key", required = false)
    private String ipagKey;

    @Element(name = "ipag_auth", required = false)
    private String ipagAuth;

    @Element(name = "ipag_card_token", required = false)
    private String ipagCardToken;

    @Element(name = "remote_route_calc", required = false)
    private String remoteRouteCalc;

    @Element(name = "report_service_error", required = false)
    private String reportServiceError;

    /**
     * When this config was last fetched; kept locally, not sent by the server.
     */
    private Date lastUpdateDate;

    private static boolean isOn(String value) {
        // Only the exact "1" or a case-insensitive "true" is on; null, "0", "yes" or " 1" with a
        // leading space are off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static List<String> split(String value, String separatorRegex) {
        // Null or empty text gives a new empty list, not the [""] that String.split returns for an
        // empty string.
        if (value == null || value.isEmpty()) {
            return new ArrayList<>();
        }
        // The separator is a regular expression, so callers pass the escaped "\\|". Limit -1 keeps
        // empty items at both ends, so "a|b|" gives [a, b, ""] and "|English" gives ["", English].
        // The copy is a mutable ArrayList, so callers may change it.
        return new ArrayList<>(Arrays.asList(value.split(separatorRegex, -1)));
    }

    private static Integer toInteger(String value) {
        try {
            // Surrounding spaces are trimmed, so " 4 " gives 4; missing or non-integer text gives
            // null.
            return StringUtils.isNullOrEmpty(value) ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Numbers from first to max inclusive, as strings: max "3" with first 1 gives [1, 2, 3], and
     * with first 0 gives [0, 1, 2, 3]. A null, unparseable or smaller max gives an empty list.
     */
    private static List<String> counts(String max, int first) {
        List<String> result = new ArrayList<>();
        Integer n = toInteger(max);
        // The null check sits in the loop condition, so an unparseable max runs no iteration.
        for (int i = first; n != null && i <= n; i++) {
            result.add(String.valueOf(i));
        }
        return result;
    }

    /**
     * Each flag getter below applies isOn to one raw field, except the count-based and
     * presence-based ones noted on their own.
     */
    public boolean showParticular() {
        return isOn(particular);
    }

    public boolean showEmpresa() {
        return isOn(empresa);
    }

    public boolean showFacebook() {
        return isOn(fcbk);
    }

    public boolean showAccessibility() {
        return isOn(accessibility);
    }

    public boolean showAirConditioner() {
        return isOn(arcondicionado);
    }

    public boolean showCpf() {
        return isOn(cpf);
    }

    public boolean showAgenda() {
        return isOn(agenda);
    }

    public boolean showQtdePassageiros() {
        // True only when maxpassageiros parses to 1 or more.
        return !counts(maxpassageiros, 1).isEmpty();
    }

    public boolean showQtdeBagagens() {
        // Same rule for luggage, so "0" hides the luggage choice.
        return !counts(maxbagagens, 1).isEmpty();
    }

    public boolean showTaxiOpcional() {
        // Tests for the presence of text through StringUtils, not isOn, so the value is not
        // checked for "1" or "true"; showTaxiEspecial works the same way.
        return !StringUtils.isNullOrEmpty(taxiOpcional);
    }

    public boolean showTaxiEspecial() {
        return !StringUtils.isNullOrEmpty(taxiEspecial);
    }

    public boolean isAskGender() {
        return isOn(askGender);
    }

    public boolean askDestination() {
        return isOn(askDestination);
    }

    public boolean isMustHaveStreetNumber() {
        return isOn(mustHaveStreetNumber);
    }

    public boolean hideMapPriceLabel() {
        return isOn(hideMapPriceLabel);
    }

    public boolean isAddressAutocomplete() {
        return isOn(addressAutocomplete);
    }

    public boolean isCalcularValorCorrida() {
        return isOn(calculaValorCorrida);
    }

    public boolean isReportServiceError() {
        return isOn(reportServiceError);
    }

    public boolean useIpagCardToken() {
        return isOn(ipagCardToken);
    }

    public boolean useRemoteRouteCalc() {
        return isOn(remoteRouteCalc);
    }

    public boolean isTemPedidoEmAndamento() {
        // Reads text set by the server or by setTemPedidoEmAndamento.
        return isOn(temPedidoEmAndamento);
    }

    /**
     * Passenger counts offered, "1" up to maxpassageiros; empty when it is 0 or missing.
     */
    public List<String> getMaxpassageirosList() {
        // Counting starts at 1, so a max of "4" offers [1, 2, 3, 4]. No guard is needed, because
        // counts already returns nothing below 1.
        return counts(maxpassageiros, 1);
    }

    /**
     * Luggage counts offered, "0" up to maxbagagens; empty when it is 0 or missing.
     */
    public List<String> getMaxbagagensList() {
        // The guard matters because counts(..., 0) alone would give ["0"] for a max of "0". With
        // it, "0" yields an empty list and "2" yields [0, 1, 2].
        return showQtdeBagagens() ? counts(maxbagagens, 0) : new ArrayList<>();
    }

    public List<String> getFormaPagamentoList() {
        // The pipe is escaped because split takes a regular expression; an unescaped "|" would
        // match between every pair of characters.
        return split(formaPgto, "\\|");
    }

    public List<String> getFormaPgtoEmpresaList() {
        // Company payment options, in the same "|" format as getFormaPagamentoList.
        return split(formaPgtoEmpresa, "\\|");
    }

    public List<String> getBandeirasCCred() {
        return split(bandeirasCcred, "\\|");
    }

    public List<String> getCarTypeList() {
        // Car type names in server order.
        return split(carType, "\\|");
    }

    /**
     * Languages offered; an empty first item ("|English") stands for "no preference".
     */
    public List<String> getDriverLanguageList() {
        return split(driverLanguage, "\\|");
    }

    public List<String> getPlaceAutocompleteKeyList() {
        // Items are not trimmed, so a space after a comma stays part of the next key.
        return split(placeAutocompleteKey, ",");
    }

    /**
     * HERE keys ("app_id:app_code"), comma separated; the second one is the backup.
     */
    public List<String> getGeocodeKeyHereList() {
        // Items keep their inner colon and are not trimmed; "a:b,c:d" gives ["a:b", "c:d"].
        return split(geocodeKeyHere, ",");
    }

    /**
     * First HERE key.
     */
    public String getGeocodeKeyHere() {
        List<String> keys = getGeocodeKeyHereList();
        // The list is empty only when the field is null or empty, so the fallback returns that
        // same null or empty value; "k1,k2" gives "k1".
        return keys.isEmpty() ? geocodeKeyHere : keys.get(0);
    }

    /**
     * First Google place-autocomplete key.
     */
    public String getPlaceAutocompleteKey() {
        List<String> keys = getPlaceAutocompleteKeyList();
        // Same fallback as for the HERE keys.
        return keys.isEmpty() ? placeAutocompleteKey : keys.get(0);
    }

    /**
     * Foursquare client ids mapped to their secrets, paired by position in the two lists.
     */
    public Map<String, String> getFoursquareClientIdsAndSecrets() {
        Map<String, String> result = new LinkedHashMap<>();
        // Both lists come from comma-separated text; missing text gives an empty list and so an
        // empty map.
        List<String> ids = split(foursquareClientId, ",");
        List<String> secrets = split(foursquareClientSecret, ",");
        // Stops at the shorter list, so ids "a,b,c" with secrets "x,y" give {a=x, b=y}. A repeated
        // id keeps its first position but takes the later secret.
        for (int i = 0; i < ids.size() && i < secrets.size(); i++) {
            // Each item is trimmed, unlike the key lists above.
            result.put(ids.get(i).trim(), secrets.get(i).trim());
        }
        return result;
    }

    /**
     * The points of interest of the "points" JSON; empty when there are none.
     */
    public List<PointOfInterest> getPointsItems() {
        // Checked before Gson, so missing text gives an empty list and never reaches the parser.
        if (StringUtils.isNullOrEmpty(points)) {
            return new ArrayList<>();
        }
        // The anonymous TypeToken subclass carries the List<PointOfInterest> type past erasure.
        // Malformed JSON is not caught, so Gson's exception reaches the caller.
        List<PointOfInterest> items = new Gson().fromJson(points, new TypeToken<List<PointOfInterest>>() {
        }.getType());
        // Gson returns null for JSON such as "null", so that case also becomes an empty list.
        return items == null ? new ArrayList<>() : items;
    }

    public Integer getRadarTimer() {
        // Null when missing or not an integer.
        return toInteger(radarTimer);
    }

    public Integer getZoomDefault() {
        // Same rule as getRadarTimer.
        return toInteger(zoomDefault);
    }

    /**
     * Factor from straight-line to road distance; 1 when not configured.
     */
    public Double getStraightLineFactor() {
        try {
            // Catching RuntimeException covers both a null field (trim throws
            // NullPointerException) and non-numeric text (NumberFormatException); "1.3" gives 1.3.
            return Double.valueOf(straightLineFactor.trim());
        } catch (RuntimeException e) {
            return 1.0;
        }
    }

    public int getQtdePedidosAgendadosAsInt() {
        Integer value = toInteger(qtdePedidosAgendados);
        // Missing or non-numeric text counts as 0 scheduled rides.
        return value == null ? 0 : value;
    }

    /**
     * The getters from here on return the raw element text unchanged, null when the element was
     * absent.
     */
    public String getImageSplash() {
        return imageSplash;
    }

    public String getMapType() {
        return mapType;
    }

    public String getMapTypeStatus() {
        return mapTypeStatus;
    }

    public String getMapKey() {
        return mapKey;
    }

    public String getMapKeyStatus() {
        return mapKeyStatus;
    }

    public String getGeocodeKeyGoogle() {
        return geocodeKeyGoogle;
    }

    public String getGeocodeKeyTryAgain() {
        return geocodeKeyTryAgain;
    }

    public String getMultispectralApiKey() {
        return multispectralKey;
    }

    public String getUrlMenu() {
        return urlMenu;
    }

    public String getTaxiAcessivel() {
        return taxiAcessivel;
    }

    public String getTaxiOpcional() {
        return taxiOpcional;
    }

    public String getTaxiOpcionalMsg() {
        return taxiOpcionalMsg;
    }

    public String getTaxiEspecial() {
        return taxiEspecial;
    }

    public String getTaxiEspecialMsg() {
        return taxiEspecialMsg;
    }

    public String getPaypalUser() {
        return paypalUser;
    }

    public String getPaypalPlusProfile() {
        return paypalPlusProfile;
    }

    public String getFavoritos() {
        return favoritos;
    }

    public String getFoursquareClientId() {
        return foursquareClientId;
    }

    public String getCallStatusPort() {
        return callStatusPort;
    }

    public String getRadarIp() {
        return radarIp;
    }

    public String getRadarPort() {
        return radarPort;
    }

    public String getRoutePort() {
        return routePort;
    }

    public String getParceiros() {
        return parceiros;
    }

    public String getShareApp() {
        return shareApp;
    }

    public String getClientSite() {
        return clientSite;
    }

    public String getMenuReport() {
        return menuReport;
    }

    public String getWhatsappCell() {
        return whatsappCell;
    }

    public String getLevel1Name() {
        return level1Name;
    }

    public String getLevel2Name() {
        return level2Name;
    }

    public String getLevel3Name() {
        return level3Name;
    }

    public String getLevel4Name() {
        return level4Name;
    }

    public String getLevel5Name() {
        return level5Name;
    }

    public String getPointsName() {
        return pointsName;
    }

    public String getPoints() {
        return points;
    }

    public String getPointsImg() {
        return pointsImg;
    }

    public String getCcardRideCode() {
        return ccardRideCode;
    }

    public String getIpagId() {
        return ipagId;
    }

    public String getIpagKey() {
        return ipagKey;
    }

    public String getIpagAuth() {
        return ipagAuth;
    }

    public String getQtdePedidosAgendados() {
        return qtdePedidosAgendados;
    }

    public String getMsgClient() {
        return msgClient;
    }

    public void setTemPedidoEmAndamento(String value) {
        // Overwrites the fetched text in this object; isTemPedidoEmAndamento then reads the new
        // value with the same isOn rule.
        this.temPedidoEmAndamento = value;
    }

    public void setQtdePedidosAgendados(String value) {
        // getQtdePedidosAgendadosAsInt reads the new text with toInteger, so non-numeric text
        // gives 0.
        this.qtdePedidosAgendados = value;
    }

    public void setMsgClient(String value) {
        this.msgClient = value;
    }

    /**
     * Like the other setters, replaces the fetched text in this object only; getDescontoValor then
     * returns the new value.
     */
    public void setDescontoValor(String value) {
        this.descontoValor = value;
    }

    public String getTarifaCidade() {
        return tarifaCidade;
    }

    public String getTarifaEstado() {
        return tarifaEstado;
    }

    public String getTarifaBandeirada() {
        return tarifaBandeirada;
    }

    public String getTarifaKmB1() {
        return tarifaKmB1;
    }

    public String getTarifaKmB2() {
        return tarifaKmB2;
    }

    public String getTarifaMotoBandeirada() {
        return tarifaMotoBandeirada;
    }

    public String getTarifaMotoKmB1() {
        return tarifaMotoKmB1;
    }

    public String getTarifaMotoKmB2() {
        return tarifaMotoKmB2;
    }

    public String getTarifaFator() {
        return tarifaFator;
    }

    public String getTarifaBandeira1Inicio() {
        return tarifaBandeira1Inicio;
    }

    public String getTarifaBandeira2Inicio() {
        return tarifaBandeira2Inicio;
    }

    public String getTarifaBandeira1InicioSabado() {
        return tarifaBandeira1InicioSabado;
    }

    public String getTarifaBandeira1FimSabado() {
        return tarifaBandeira1FimSabado;
    }

    public String getDesconto() {
        return desconto;
    }

    public String getDescontoMsg() {
        return descontoMsg;
    }

    /**
     * Overwrites the fetched value in this object only.
     */
    public void setDesconto(String desconto) {
        this.desconto = desconto;
    }

    public void setDescontoMsg(String descontoMsg) {
        this.descontoMsg = descontoMsg;
    }

    public String getDescontoDefault() {
        return descontoDefault;
    }

    public String getRideCost() {
        return rideCost;
    }

    public String getRideCostDescrParticular() {
        return rideCostDescrParticular;
    }

    public void setRideCostDescrParticular(String value) {
        this.rideCostDescrParticular = value;
    }

    public String getRideCostDescrCompany() {
        return rideCostDescrCompany;
    }

    public void setRideCostDescrCompany(String value) {
        this.rideCostDescrCompany = value;
    }

    public String getRideCostMin() {
        return rideCostMin;
    }

    public String getRideCostMinWDisc() {
        return rideCostMinWDisc;
    }

    public String getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(String value) {
        this.fixedPrice = value;
    }

    public String getDescontoValor() {
        return descontoValor;
    }

    public Date getLastUpdateDate() {
        // Not an @Element, so XML parsing leaves it null until setLastUpdateDate is called.
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        // Any Date, null included, is stored as given.
        this.lastUpdateDate = lastUpdateDate;
    }
}
