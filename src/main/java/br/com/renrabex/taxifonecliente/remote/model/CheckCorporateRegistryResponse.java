/*
 * Simple XML reads four optional elements named after the fields (password, name, email, mobile)
 * under a response root, besides whatever GenericResponse declares, and skips unknown ones. Absent
 * elements leave null.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of checkCorporateRegistry: the corporate employee's data; passed on as an extra.
 */
@Root(name = "response", strict = false)
public class CheckCorporateRegistryResponse extends GenericResponse {

    /**
     * No name attribute, so the element name is the field name; renaming the field changes which
     * element is read.
     */
    @Element(required = false)
    private String password;

    @Element(required = false)
    private String name;

    @Element(required = false)
    private String email;

    @Element(required = false)
    private String mobile;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
