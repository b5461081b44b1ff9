/*
 * Keeps a single process-wide Room database with the TaxifoneAddress table and hands out its DAO.
 * getInstance returns null until initialize has run, so any DAO use before that point fails.
 */
package br.com.renrabex.taxifonecliente.app;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import br.com.renrabex.taxifonecliente.dao.TaxifoneAddressDao;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;

/**
 * The app's Room database; TaxifoneClientApplication opens it at start.
 */
@Database(entities = {TaxifoneAddress.class}, version = 1, exportSchema = false)
public abstract class MainDB extends RoomDatabase {

    private static final String DATABASE_NAME = "taxifone.db";

    private static MainDB instance;

    // synchronized together with the null check makes repeated or concurrent calls build only one
    // database. The application context is used so the singleton does not hold on to an activity.
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), MainDB.class, DATABASE_NAME).build();
        }
    }

    public static MainDB getInstance() {
        return instance;
    }

    public abstract TaxifoneAddressDao taxifoneAddressDao();
}
