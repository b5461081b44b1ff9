/*
 * Declares the Room data access for stored addresses. It covers inserts, updates and deletes by
 * entity, plus lookups filtered by type and by name, place or street fields. Most results are
 * wrapped in RxJava types, which run the SQL when subscribed.
 */
package br.com.renrabex.taxifonecliente.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface TaxifoneAddressDao {

    @Insert
    public Completable insertCompl(TaxifoneAddress address);

    /**
     * Unlike the other inserts, this returns the new row id directly, so it runs on the calling
     * thread. Room rejects such calls on the main thread unless that check is turned off.
     */
    @Insert
    public Long insert(TaxifoneAddress address);

    @Insert
    Single<Long> insertSingle(TaxifoneAddress address);

    @Insert
    Maybe<List<Long>> insertAll(TaxifoneAddress ... addresses);

    @Update
    public Completable update(TaxifoneAddress address);

    @Delete
    public Completable delete(TaxifoneAddress address);

    @Delete
    public Completable delete(TaxifoneAddress ... addresses);

    @Query("SELECT * FROM TaxifoneAddress")
    Maybe<List<TaxifoneAddress>> getAll();

    /**
     * Rows come back with the highest id first. The limiting variant below keeps the same order,
     * so a limit of 5 yields the five highest ids of that type.
     */
    @Query("SELECT * FROM TaxifoneAddress WHERE type = :type ORDER BY id DESC")
    Maybe<List<TaxifoneAddress>> findAllByType(String type);

    @Query("SELECT * FROM TaxifoneAddress WHERE type = :type ORDER BY id DESC limit :limit")
    Maybe<List<TaxifoneAddress>> findAllByTypeLimiting(String type, int limit);

    @Query("SELECT * FROM TaxifoneAddress where name = :name AND type = :type")
    Maybe<TaxifoneAddress> findByNameAndType(String name, String type);

    @Query("SELECT * FROM TaxifoneAddress where placeName = :placeName AND city = :city AND type = :type")
    Maybe<TaxifoneAddress> findByPlaceNameAndCityAndType(String placeName, String city, String type);

    @Query("SELECT * FROM TaxifoneAddress where street = :street AND number = :number AND placeName is not null is not null AND city = :city AND type = :type")
    Maybe<TaxifoneAddress> findByStreetAndNumberAndCityAndType(String street, String number, String city, String type);

    /**
     * The Single emits how many rows were removed, which is 0 when no address has that name.
     */
    @Query("DELETE from TaxifoneAddress where name = :name")
    Single<Integer> deleteByName(String name);
}
