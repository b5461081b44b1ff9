/*
 * Gson fills id, name and the "centrosDeCusto" strings; equality and hashing use id alone, so a
 * new Department(id) finds a loaded entry in a list or set.
 */
package br.com.renrabex.taxifonecliente.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * An entry of a company's cost-centre tree (see Company), equal to another by id.
 */
public class Department implements Serializable {

    public Long id;
    @SerializedName("nome")
    public String name;
    @SerializedName("centrosDeCusto")
    public List<String> costCenters;

    public Department() {
    }

    public Department(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // Name and cost centres are ignored when comparing.
        return o instanceof Department && id != null && id.equals(((Department) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Null when the JSON had no "nome".
        return name;
    }
}
