/*
 * One legacy favorite: its name and the address read with it.
 */
package br.com.renrabex.taxifonecliente.repository;

class MigrationFavoriteAddress {
    public MigrationAddress address;
    public String name;
}
