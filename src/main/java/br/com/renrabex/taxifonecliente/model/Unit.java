/*
 * Gson fills id, name and the nested departments; equality and hashing use id alone, so a new
 * Unit(id) finds a loaded unit in a list or set, whatever its name or departments.
 */
package br.com.renrabex.taxifonecliente.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * An entry of a company's cost-centre tree (see Company), equal to another by id.
 */
public class Unit implements Serializable {

    public Long id;
    @SerializedName("nome")
    public String name;
    @SerializedName("departamentos")
    public List<Department> departments;

    public Unit() {
    }

    public Unit(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Unit && id != null && id.equals(((Unit) o).id);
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
