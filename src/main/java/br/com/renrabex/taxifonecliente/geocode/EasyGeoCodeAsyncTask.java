/*
 * Forward-geocodes a place name on an AsyncTask and reports the matches to a result handle,
 * nearest first. The handle's onPreExecute runs before the background search, and its
 * onPostExecute receives the success flag and the list stored in addressList. Without a context no
 * geocoder is created, so every attempt yields null.
 */
package br.com.renrabex.taxifonecliente.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EasyGeoCodeAsyncTask extends AsyncTask<String, Void, Boolean> {

   /**
    * Caps the retry loop: counts 0 to 3 allow up to four attempts.
    */
   private final static int RESPONSE_LIMIT = 3;
   /**
    * Maximum number of results asked of the geocoder per attempt.
    */
   private final static int SEARCH_RESULTS = 100;
   
   private TaxifoneGeocoder geocoder;
   private EasyGeoCodeResultHandle handle;
   private List<Address> addressList;
   private LatLng currentLatLng;

   public EasyGeoCodeAsyncTask(Context applicationContext, EasyGeoCodeResultHandle handle, LatLng currentLatLng){
      this.handle = handle;
      this.currentLatLng = currentLatLng;
      if (applicationContext != null) {
        geocoder = TaxifoneGeocoder.create(currentLatLng, applicationContext);
      }
   }
   
   @Override
   protected void onPreExecute() {
      this.handle.onPreExecute();
   }

   @Override
   protected Boolean doInBackground(String... params) {
      addressList = null;
      // An empty result is turned into null so the loop retries, and a non-empty one ends it.
      // Reaching count 3 returns false; for example, four empty answers give false with a null
      // list.
      for(int count = 0; addressList == null && count <= RESPONSE_LIMIT; count++){
         if (geocoder != null) {
            addressList = geocoder.findFromLocationNameAndSort(params[0], SEARCH_RESULTS);
            if(addressList.isEmpty()) addressList = null;
            else sort(addressList);
         }
         else addressList = null;
         if (count == RESPONSE_LIMIT){
            return false;
         }
      }
      return true;
   }

   private void sort(List<Address> addressList) {
      // With no reference point, the geocoder's order is kept.
      if (currentLatLng == null) {
         return;
      }
      final Location currentLocation = new Location("l0");
      currentLocation.setLatitude(currentLatLng.latitude);
      currentLocation.setLongitude(currentLatLng.longitude);

      // Sorts by ascending distance in meters from the current position, so the closest match
      // comes first.
      Collections.sort(addressList, new Comparator<Address>() {
         @Override
         public int compare(Address lhs, Address rhs) {
            Location location1 = new Location("l1");
            location1.setLatitude(lhs.getLatitude());
            location1.setLongitude(lhs.getLongitude());
            Float distance1 = location1.distanceTo(currentLocation);

            Location location2 = new Location("l2");
            location2.setLatitude(rhs.getLatitude());
            location2.setLongitude(rhs.getLongitude());
            Float distance2 = location2.distanceTo(currentLocation);

            return distance1.compareTo(distance2);
         }
      });
   }

   @Override
   protected void onPostExecute(Boolean result) {
      this.handle.onPostExecute(result, addressList);
   }
   
   public static interface EasyGeoCodeResultHandle{
      public void onPreExecute();
      public void onPostExecute(Boolean result, List<Address> addressList);
   }
}
