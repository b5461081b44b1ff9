/*
 * Manages favorite addresses: a list loaded once from Preferences when the instance is built,
 * changed in memory and written back whole on each change, plus read-only preloaded favorites
 * parsed from the JSON inside the cached "config" response. The read methods drop entries that
 * lack latitude or longitude, but such entries stay stored. migrateOldFavorites turns the legacy
 * "favorites" JSON into the preference list, writing Preferences directly without refreshing this
 * instance's field. migratePrefFavorites then moves that list into the database and empties it.
 */
package br.com.renrabex.taxifonecliente.repository;

import android.location.Address;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.annimon.stream.Stream;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteAddressRepository {

    private static final String TAG = "FavoriteAddressRepository";

    /**
     * Never null after the constructor; remove swaps in a new list, and a successful database
     * migration resets it.
     */
    private List<TaxifoneAddress> favorites;

    public FavoriteAddressRepository() {

        // Any failure while reading the stored list is logged and treated as an empty list.
        try {
            favorites = Preferences.getFavoriteAddressList();
        } catch (Exception e) {
            Log.d(TAG, "erro inesperado", e);
        }

        if (favorites == null) {
            favorites = new ArrayList<>();
        }
    }

    public void save() {
        Preferences.setFavoriteAddressList(favorites);
    }

    /**
     * Does not check for an existing entry with the same name; each add is written at once.
     */
    public void addFavorite(TaxifoneAddress favoriteAddress) {
        favorites.add(favoriteAddress);
        save();
    }

    public void remove(String name) {

        if(name == null) {
            return;
        }

        // Drops every entry with that name; entries whose name is null are kept, because
        // name.equals(null) is false.
        favorites = Stream.of(favorites)
                .filter(it -> !name.equals(it.getName()))
                .toList();

        save();
    }

    public void update(TaxifoneAddress favoriteAddress) {
        // Replaces by name, so the entry moves to the end of the list, and the list is written
        // twice.
        remove(favoriteAddress.getName());
        addFavorite(favoriteAddress);
    }

    public List<TaxifoneAddress> list() {

        return Stream.of(favorites)
                .filter(this::isFavoriteValid)
                .toList();

    }

    /**
     * Preloaded favorites come first, then the user's own; entries are not deduplicated.
     */
    public List<TaxifoneAddress> listWithPreLoaded() {
        List<TaxifoneAddress> addressList = new ArrayList<>();
        addressList.addAll(listPreLoaded());
        addressList.addAll(list());

        return addressList;
    }

    private boolean isFavoriteValid(TaxifoneAddress taxifoneAddress) {
        return taxifoneAddress.getLatitude() != null && taxifoneAddress.getLongitude() != null;
    }

    private List<TaxifoneAddress> listPreLoaded() {
        List<TaxifoneAddress> addressList = new ArrayList<>();

        // getFavoritos is called on the result directly, so the "config" entry must already be
        // cached.
        ConfigResponse configResponse = PreferencesUtils.getObject("config", ConfigResponse.class);
        String listJson = configResponse.getFavoritos();

        if (!StringUtils.isNullOrEmpty(listJson)) {
            // An exception from a malformed entry stops the loop, but entries parsed before it are
            // kept.
            try {
                JSONArray jsonArray = new JSONArray(listJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Fields are set in key order, so a missing key leaves that field and every
                    // later one unset; a missing "cep" leaves postal code, latitude and longitude
                    // empty.
                    TaxifoneAddress taxifoneAddress = createTaxifoneAddress(jsonObject);
                    if (taxifoneAddress != null) {
                        addressList.add(taxifoneAddress);
                    }
                }
            } catch (Exception e) {
                Log.e(LogUtil.getTag(FavoriteAddressRepository.class), "erro ao ler favoritos", e);
            }
        }

        return Stream.of(addressList)
                .filter(this::isFavoriteValid)
                .toList();
    }

    /**
     * Builds an android Address from the same JSON keys as createTaxifoneAddress, with the country
     * fixed; a missing key returns it partly filled.
     */
    private Address createAddress(JSONObject jsonObject) {
        Address address = null;
        try {
            address = new Address(Locale.getDefault());
            address.setThoroughfare(jsonObject.getString("logradouro"));
            address.setSubThoroughfare(jsonObject.getString("numero"));
            address.setSubLocality(jsonObject.getString("bairro"));
            address.setSubAdminArea(jsonObject.getString("cidade"));
            address.setAdminArea(jsonObject.getString("estado"));
            address.setCountryName("Brasil");
            address.setPostalCode(jsonObject.getString("cep"));
            address.setLatitude(jsonObject.getDouble("latitude"));
            address.setLongitude(jsonObject.getDouble("longitude"));
        } catch (Exception e) {
            Log.e(LogUtil.getTag(FavoriteAddressRepository.class), "erro ao ler favorito", e);
        }
        return address;
    }

    private TaxifoneAddress createTaxifoneAddress(JSONObject jsonObject) {
        TaxifoneAddress taxifoneAddress = null;
        try {
            taxifoneAddress = new TaxifoneAddress();
            taxifoneAddress.setName(jsonObject.getString("nome"));
            taxifoneAddress.setStreet(jsonObject.getString("logradouro"));
            taxifoneAddress.setNumber(jsonObject.getString("numero"));
            taxifoneAddress.setNeighborhood(jsonObject.getString("bairro"));
            taxifoneAddress.setCity(jsonObject.getString("cidade"));
            taxifoneAddress.setState(jsonObject.getString("estado"));
            taxifoneAddress.setCountry("Brasil");
            taxifoneAddress.setPostalCode(jsonObject.getString("cep"));
            taxifoneAddress.setLatitude(jsonObject.getDouble("latitude"));
            taxifoneAddress.setLongitude(jsonObject.getDouble("longitude"));
        } catch (Exception e) {
            Log.e(LogUtil.getTag(FavoriteAddressRepository.class), "erro ao ler favorito", e);
        }
        return taxifoneAddress;
    }

    /**
     * Runs only while the legacy "favorites" string exists, and any exception leaves that key in
     * place so a later call can retry.
     */
    public void migrateOldFavorites() {
        try {
            String favoritesJson = PreferencesUtils.getString("favorites");
            Log.d(TAG, "favoritos antigos: " + favoritesJson);

            if (StringUtils.isNullOrEmpty(favoritesJson)) return;

            MigrationFavorite migrationFavorite = new Gson().fromJson(favoritesJson,MigrationFavorite.class);
            if (migrationFavorite != null && migrationFavorite.list != null && !migrationFavorite.list.isEmpty()) {

                List<TaxifoneAddress> addressList = new ArrayList<>();

                for (MigrationFavoriteAddress oldFavorite : migrationFavorite.list) {

                    TaxifoneAddress favorite = new TaxifoneAddress();

                    // An entry without an address makes this null, which throws and sends the
                    // whole run to the catch below.
                    MigrationAddress migrationAddress = oldFavorite.address;

                    favorite.setName(oldFavorite.name);
                    favorite.setPlaceName(migrationAddress.mFeatureName);
                    favorite.setStreet(migrationAddress.mThoroughfare);
                    favorite.setNumber(migrationAddress.mSubThoroughfare);
                    favorite.setNeighborhood(migrationAddress.mSubLocality);
                    favorite.setCity(migrationAddress.mSubAdminArea);
                    favorite.setState(migrationAddress.mAdminArea);
                    favorite.setCountry(migrationAddress.mCountryName);
                    favorite.setPostalCode(migrationAddress.mPostalCode);
                    favorite.setLatitude(migrationAddress.mLatitude);
                    favorite.setLongitude(migrationAddress.mLongitude);

                    addressList.add(favorite);
                }

                // Overwrites whatever favorites list was stored, and the legacy key is removed
                // only after this write.
                Preferences.setFavoriteAddressList(addressList);

                PreferencesUtils.remove("favorites");
            }

        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
    }

    /**
     * Moves the valid favorites into the database, off the main thread, and clears the preference
     * list once they are saved; entries without coordinates are discarded, not moved.
     */
    public void migratePrefFavorites() {
        List<TaxifoneAddress> addressList = list();
        if (addressList.isEmpty()) return;

        // Only entries that pass the coordinate check are inserted, and the in-memory and stored
        // lists are cleared only in the success callback, so a failed insert keeps the preference
        // copy.
        MainDB.getInstance().taxifoneAddressDao().insertAll(addressList.toArray(new TaxifoneAddress[0]))
                .compose(AppSchedulers.maybeIO())
                .subscribe(ids -> {
                    favorites = new ArrayList<>();
                    save();
                }, e -> Log.e(TAG, "erro ao migrar favoritos", e));
    }
}
