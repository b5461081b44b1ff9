/*
 * Carries one message string, set at construction and exposed only through its getter.
 */
package br.com.renrabex.taxifonecliente.event;

public class UserMessageEvent {

    private String message;

    public UserMessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
