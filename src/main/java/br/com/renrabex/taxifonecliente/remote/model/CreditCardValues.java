/*
 * Holds a payment card's data, holder details and billing address as strings, and turns them into
 * request parameters. getParams sends either a card token or the raw card fields, and adds the CPF
 * and passport whenever they are present. Display helpers derive the last four digits, the month
 * and the year from a slash-separated expiration string, and an alias made of the network plus the
 * last digits. Two instances are equal when their stored alias fields match. The class is
 * Serializable, so a whole instance can be passed along.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CreditCardValues implements Serializable {

    private String address;
    private String addressComplement;
    private String addressNeighborhood;
    private String addressCity;
    private String addressState;
    private String addressPostalCode;
    private String addressNumber;

    /**
     * The alias as stored by setAlias. equals compares this field, whereas getAlias returns
     * getComputedAlias, which ignores the field whenever a number is set.
     */
    private String alias;
    private String network;
    private String holderName;
    private String number;
    private String expirationMonth;
    private String expirationYear;
    private String securityCode;

    /**
     * Each wallet id is sent only when it is non-empty, and only on the raw-card path of
     * getParams.
     */
    private String walletBuyerId;
    private String walletTokenId;
    private String walletCardId;

    private String holderFirstName;
    private String holderLastName;
    private String holderCpf;
    private String holderBirthDate;
    private String holderPassport;
    private String holderPhone;

    /**
     * When non-empty, getParams sends this token in place of the raw card fields.
     */
    private String ipagToken;

    /**
     * Builds a new HashMap on each call. With a non-empty ipagToken, only ccred_ipag_token is sent
     * for the card. Otherwise network, holder name, number, expiration date and security code are
     * put even when null, plus each wallet id that is non-empty.
     */
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        if (!StringUtils.isNullOrEmpty(holderCpf)) {
            // Removes dots and hyphens, so a formatted CPF such as "123.456.789-09" is sent as
            // "12345678909".
            params.put("cpf", holderCpf.replaceAll("\\.", "").replaceAll("-", ""));
        }
        if (!StringUtils.isNullOrEmpty(holderPassport)) {
            params.put("passport", holderPassport);
        }
        if (!StringUtils.isNullOrEmpty(ipagToken)) {
            params.put("ccred_ipag_token", ipagToken);
        } else {
            params.put("ccred_bandeira", network);
            params.put("ccred_titular", holderName);
            params.put("ccred_numero", number);
            // Sends the combined expirationDate string, not the separate expirationMonth and
            // expirationYear fields.
            params.put("ccred_validade", expirationDate);
            params.put("ccred_cod_seguranca", securityCode);
            if (walletBuyerId != null && !walletBuyerId.isEmpty()) {
                params.put("ccred_wallet_buyer_id", this.walletBuyerId);
            }
            if (walletTokenId != null && !walletTokenId.isEmpty()) {
                params.put("ccred_wallet_token_id", this.walletTokenId);
            }
            if (walletCardId != null && !walletCardId.isEmpty()) {
                params.put("ccred_wallet_card_id", this.walletCardId);
            }
        }
        return params;
    }

    /**
     * Equality rests only on the stored alias field, compared null-safely. Two cards with null
     * aliases are equal, and so are cards with different numbers but the same alias.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || (!(o instanceof CreditCardValues))) {
            return false;
        } else {
            CreditCardValues cv = (CreditCardValues) o;
            if (Objects.equals(this.alias, cv.alias))
                return true;
            else
                return false;
        }
    }

    /**
     * Returns "" for a null or empty number, the whole number when it has four or fewer
     * characters, and the last four otherwise; "4111111111111234" gives "1234". Spaces are not
     * removed here.
     */
    public String lastNumberDigits() {
        if ((this.number == null) || this.number.length() == 0) {
            return "";
        }
        if (this.number.length() <= 4) {
            return this.number;
        }
        return this.number.substring(this.number.length() - 4, this.number.length());
    }

    /**
     * Takes the text before the first slash; "07/2027" gives "07". A null date throws inside the
     * try, and the method returns "".
     */
    public String getExpirationDateMonth() {
        String month = "";
        try {
            month = expirationDate.split("/")[0];
        } catch (Exception e) {
        }
        return month;
    }

    /**
     * Takes the text after the first slash; "07/2027" gives "2027". "07", which has no slash,
     * throws an out-of-range error inside the try, and the method returns "".
     */
    public String getExpirationDateYear() {
        String year = "";
        try {
            year = expirationDate.split("/")[1];
        } catch (Exception e) {
        }
        return year;
    }

    /**
     * Slash-separated expiration text, read by getParams and by both date-part helpers.
     */
    private String expirationDate;

    /**
     * With no number, falls back to the stored alias. Otherwise it removes spaces and joins the
     * network (or "") with the last four digits: network "VISA" and number "4111 1111 1111 1234"
     * give "VISA 1234". The number needs at least four characters after spaces are removed for the
     * substring to succeed.
     */
    public String getComputedAlias() {
        if (number == null || number.isEmpty()) {
            return alias;
        }
        String cardNumber = StringUtils.notEmptyOrElse(number, "").replaceAll(" ", "").trim();
        String lastDigits = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());

        return StringUtils.notEmptyOrElse(network, "") + " " + lastDigits;
    }

    public String getHolderFirstName() {
        return holderFirstName;
    }

    public void setHolderFirstName(String holderFirstName) {
        this.holderFirstName = holderFirstName;
    }

    public String getHolderLastName() {
        return holderLastName;
    }

    public void setHolderLastName(String holderLastName) {
        this.holderLastName = holderLastName;
    }

    public String getHolderCpf() {
        return holderCpf;
    }

    public void setHolderCpf(String holderCpf) {
        this.holderCpf = holderCpf;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public String getAddressComplement() {
        return addressComplement;
    }

    public void setAddressComplement(String addressComplement) {
        this.addressComplement = addressComplement;
    }

    public String getAddressNeighborhood() {
        return addressNeighborhood;
    }

    public void setAddressNeighborhood(String addressNeighborhood) {
        this.addressNeighborhood = addressNeighborhood;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public String getAddressState() {
        return addressState;
    }

    public void setAddressState(String addressState) {
        this.addressState = addressState;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public void setAddressPostalCode(String addressPostalCode) {
        this.addressPostalCode = addressPostalCode;
    }

    /**
     * Returns the computed alias, so a caller can read back a different value from the one it
     * passed to setAlias.
     */
    public String getAlias() {
        return getComputedAlias();
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public String getWalletBuyerId() {
        return walletBuyerId;
    }

    public void setWalletBuyerId(String walletBuyerId) {
        this.walletBuyerId = walletBuyerId;
    }

    public String getWalletTokenId() {
        return walletTokenId;
    }

    public void setWalletTokenId(String walletTokenId) {
        this.walletTokenId = walletTokenId;
    }

    public String getWalletCardId() {
        return walletCardId;
    }

    public void setWalletCardId(String walletCardId) {
        this.walletCardId = walletCardId;
    }

    public String getHolderPassport() {
        return holderPassport;
    }

    public void setHolderPassport(String holderPassport) {
        this.holderPassport = holderPassport;
    }

    public String getHolderBirthDate() {
        return holderBirthDate;
    }

    public void setHolderBirthDate(String holderBirthDate) {
        this.holderBirthDate = holderBirthDate;
    }

    public String getHolderPhone() {
        return holderPhone;
    }

    public void setHolderPhone(String holderPhone) {
        this.holderPhone = holderPhone;
    }

    public String getIpagToken() {
        return ipagToken;
    }

    public void setIpagToken(String ipagToken) {
        this.ipagToken = ipagToken;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    /**
     * Independent of expirationDate: getExpirationDateMonth parses that string, while this method
     * returns whatever setExpirationMonth stored.
     */
    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }
}
