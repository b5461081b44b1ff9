/*
 * A parsed reply that carries a driver picture in the image element; isSuccess checks the status
 * against STATUS_SUCCESS. Only getters are provided.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DriverPictureResponse {

    /**
     * Resposta de sucesso
     */
    public static final String STATUS_SUCCESS = "1";

    @Element(required = false)
    private String status;

    @Element(required = false)
    private String image;

    /**
     * A null status is a failure.
     */
    public boolean isSuccess() {
        // Only the exact text "1" counts as success; "2" and a missing element both fail.
        return (status != null && status.equals(STATUS_SUCCESS));
    }

    public String getStatus() {
        return status;
    }

    public String getImage() {
        return image;
    }
}
