package br.com.renrabex.taxifonecliente.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import br.com.renrabex.taxifonecliente.util.LangUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A company of a corporate account, parsed from the login's "empresas" JSON (single quotes
 * allowed): its levels, units, departments and cost centres, and the extra fields it asks for.
 */
public class Company implements Serializable {

    private String id;
    @SerializedName("nome")
    private String name;
    private String extra1;
    private List<String> extra1List;
    private String extra2;
    private List<String> extra2List;
    @SerializedName("niveis1")
    private List<Level1> level1List;
    @SerializedName("unidades")
    private List<Unit> units;
    @SerializedName("centrosDeCusto")
    private List<String> costCenters;

    /**
     * A null or empty text gives an empty list.
     */
    public static List<Company> parseCompanies(String json) {
        List<Company> companies = LangUtil.isNullOrEmpty(json) ? null
                : new Gson().<List<Company>>fromJson(json, new TypeToken<List<Company>>() {}.getType());
        return companies != null ? companies : new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExtra1() {
        return extra1;
    }

    public List<String> getExtra1List() {
        return extra1List;
    }

    public String getExtra2() {
        return extra2;
    }

    public List<String> getExtra2List() {
        return extra2List;
    }

    public boolean isShowExtra1() {
        return !LangUtil.isNullOrEmpty(extra1);
    }

    public boolean isShowExtra2() {
        return !LangUtil.isNullOrEmpty(extra2);
    }

    public List<Level1> getLevel1List() {
        return level1List;
    }

    /**
     * Every level 2 of the company, under all its levels 1.
     */
    public List<Level2> getLevel2List() {
        List<Level2> list = new ArrayList<>();
        if (level1List != null) {
            for (Level1 level1 : level1List) {
                if (level1.level2List != null) {
                    list.addAll(level1.level2List);
                }
            }
        }
        return list;
    }

    /**
     * The company's own units, or else every unit under its levels.
     */
    public List<Unit> getUnits() {
        if (!LangUtil.isNullOrEmpty(units)) {
            return units;
        }
        List<Unit> list = new ArrayList<>();
        for (Level2 level2 : getLevel2List()) {
            if (level2.unitList != null) {
                list.addAll(level2.unitList);
            }
        }
        return list;
    }

    public boolean isShowUnits() {
        return !LangUtil.isNullOrEmpty(getUnits());
    }

    /**
     * Every department of the company's units.
     */
    public List<Department> getDepartmentList() {
        List<Department> list = new ArrayList<>();
        for (Unit unit : getUnits()) {
            if (unit.departments != null) {
                list.addAll(unit.departments);
            }
        }
        return list;
    }

    /**
     * The cost centres of the company itself, for a company without units.
     */
    public List<String> getCostCenters() {
        return costCenters;
    }

    @Override
    public String toString() {
        return name;
    }
}
