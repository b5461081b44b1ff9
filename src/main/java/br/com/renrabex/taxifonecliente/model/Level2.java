package br.com.renrabex.taxifonecliente.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * An entry of a company's cost-centre tree (see Company).
 */
public class Level2 implements Serializable {

    public Long id;
    @SerializedName("nome")
    public String name;
    @SerializedName("unidades")
    public List<Unit> unitList;

    @Override
    public String toString() {
        return name;
    }
}
