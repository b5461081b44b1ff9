/*
 * The legacy "favorites" JSON as Gson reads it: one "list" of entries.
 */
package br.com.renrabex.taxifonecliente.repository;

import java.util.List;

class MigrationFavorite {
    public List<MigrationFavoriteAddress> list;
}
