/*
 * A plain, mutable holder for a user's id, email and name; every field starts null.
 */
package br.com.renrabex.taxifonecliente.model;

public class FacebookLoginData {
    public String userId;
    public String userEmail;
    public String userName;
}
