package br.com.renrabex.taxifonecliente.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * An entry of a company's cost-centre tree (see Company).
 */
public class Level1 implements Serializable {

    public Long id;
    @SerializedName("nome")
    public String name;
    @SerializedName("niveis2")
    public List<Level2> level2List;

    @Override
    public String toString() {
        return name;
    }
}
