/*
 * Stores favorite and recent addresses through the DAO from MainDB and exposes the lookups as
 * RxJava types. addToRecent uses findExisting to find a matching recent entry, then either inserts
 * the address with score 1 or increments the stored score. findFavoritesAndRecent concatenates the
 * limited favorites and the limited recents into one list, favorites first.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.dao.TaxifoneAddressDao;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.util.LangUtil;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class TaxifoneAddressService {
	private static final String TAG = "TaxifoneAddressService";

	public Completable addToRecent(TaxifoneAddress address) {
		// Wrapping in Optional and replacing empty with Optional.empty() turns a miss into a
		// value, so flatMapCompletable runs for both the insert and the update paths; an empty
		// Maybe would otherwise complete without inserting.
		return findExisting(address, TaxifoneAddress.TYPE_RECENT)
				.map(Optional::of)
				.switchIfEmpty(Maybe.just(Optional.empty()))
				.flatMapCompletable(result -> {
					if (result.isEmpty()) {
						// The caller's object is modified and inserted as the new recent entry.
						address.setType(TaxifoneAddress.TYPE_RECENT);
						address.setScore(1);
						address.setDirection(null); // reseta a direction salva
						return MainDB.getInstance()
								.taxifoneAddressDao()
								.insertSingle(address)
								.doOnSuccess(id -> Log.d(TAG, "id gerado: " + id))
								.toCompletable();
					} else {
						TaxifoneAddress existingAddress = result.get();
						Log.d(TAG, "id encontrado: " + existingAddress.getId());
						// A null score counts as 0, so the first increment gives 1.
						int score = LangUtil.valueOrElse(existingAddress.getScore(), 0);
						existingAddress.setScore(score + 1);
						existingAddress.setDirection(null); // reseta a direction salva
						return MainDB.getInstance().taxifoneAddressDao().update(existingAddress);
					}
				});
	}

	/**
	 * The first non-empty key decides the query, even if it finds nothing. An address with a name
	 * is searched only by name; otherwise by place name and city; otherwise by street, number and
	 * city, which needs both street and city.
	 */
	public Maybe<TaxifoneAddress> findExisting(TaxifoneAddress address, String type) {
		// Cascade find
		TaxifoneAddressDao addressDao = MainDB.getInstance().taxifoneAddressDao();
		if (!LangUtil.isNullOrEmpty(address.getName())) {
			return addressDao.findByNameAndType(address.getName(), type);
		} else if (!LangUtil.isNullOrEmpty(address.getPlaceName())) {
			return addressDao.findByPlaceNameAndCityAndType(address.getPlaceName(), address.getCity(), type);
		} else if (!LangUtil.isNullOrEmpty(address.getStreet()) && !LangUtil.isNullOrEmpty(address.getCity())) {
			return addressDao.findByStreetAndNumberAndCityAndType(address.getStreet(), address.getNumber(), address.getCity(), type);
		}

		// No field to search by, so no address is returned
        return Maybe.empty();
	}

	public Maybe<List<TaxifoneAddress>> findAllFavorite() {
		return MainDB.getInstance().taxifoneAddressDao().findAllByType(TaxifoneAddress.TYPE_FAVORITE);
	}

	public Maybe<List<TaxifoneAddress>> findAllRecent() {
		return MainDB.getInstance().taxifoneAddressDao().findAllByType(TaxifoneAddress.TYPE_RECENT);
	}

	public Single<List<TaxifoneAddress>> findFavoritesAndRecent(int maxFavorites, int maxRecent) {
		TaxifoneAddressDao taxifoneAddressDao = MainDB.getInstance().taxifoneAddressDao();
		// Favorites are emitted before recents, and reduce joins the two lists in that order. If
		// both queries are empty, switchIfEmpty supplies an empty list, so toSingle does not fail.
		return taxifoneAddressDao.findAllByTypeLimiting(TaxifoneAddress.TYPE_FAVORITE, maxFavorites)
				.concatWith(taxifoneAddressDao.findAllByTypeLimiting(TaxifoneAddress.TYPE_RECENT, maxRecent))
				.reduce((addresses1, addresses2) -> Stream.concat(Stream.of(addresses1), Stream.of(addresses2))
						.collect(Collectors.toList()))
				.switchIfEmpty(Maybe.just(new ArrayList<>()))
				.toSingle();
	}

	/**
	 * Static, so it is shared by every instance; updateFavoritesAndRecentCache replaces it with a
	 * copy.
	 */
	private static List<TaxifoneAddress> findFavoritesAndRecentCache = new ArrayList<>();

	public Single<List<TaxifoneAddress>> findFavoritesAndRecent(boolean refresh) {
		// Fixed limits of 50 favorites and 50 recents.
		return findFavoritesAndRecent(50, 50);
	}

	private static void updateFavoritesAndRecentCache(List<TaxifoneAddress> cache) throws Exception {
		// Copies the list, so later changes to the caller's list do not reach the cache.
		findFavoritesAndRecentCache = new ArrayList<>(cache);
	}
}
