package br.com.renrabex.taxifonecliente.model;

import br.com.renrabex.taxifonecliente.util.LangUtil;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A partner of the company, one entry of the config's "parceiros" JSON list.
 */
public class Partner {

    @SerializedName("nome")
    private String name;

    @SerializedName("telefone")
    private String phone;

    @SerializedName("cidade")
    private String city;

    @SerializedName("estado")
    private String state;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    /**
     * Partners grouped by state code, states in the order they first appear in the list.
     */
    public static LinkedHashMap<String, List<Partner>> partnersByState(String json) {
        LinkedHashMap<String, List<Partner>> partnersByState = new LinkedHashMap<>();
        if (LangUtil.isNullOrEmpty(json)) {
            return partnersByState;
        }

        for (Partner partner : new Gson().fromJson(json, Partner[].class)) {
            List<Partner> partners = partnersByState.get(partner.state);
            if (partners == null) {
                partners = new ArrayList<>();
                partnersByState.put(partner.state, partners);
            }
            partners.add(partner);
        }
        return partnersByState;
    }
}
