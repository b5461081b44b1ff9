package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of serversByLocation: the app server hosts (comma separated) and port for a place.
 */
@Root(name = "response", strict = false)
public class ServersByLocationResponse extends GenericResponse {

    @Element(required = false)
    private String servers;

    @Element(required = false)
    private String port;

    public String getServers() {
        return servers;
    }

    public String getPort() {
        return port;
    }
}
