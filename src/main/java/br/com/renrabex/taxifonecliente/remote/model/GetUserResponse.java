package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of getUser: the registered user of a mobile number; passed on as an extra.
 */
@Root(name = "response", strict = false)
public class GetUserResponse extends GenericResponse {

    @Element(required = false)
    private String name;

    @Element(required = false)
    private String email;

    @Element(required = false)
    private String mobile;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
