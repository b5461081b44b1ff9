/*
 * The shape Gson gives one legacy address; migration copies the location fields and coordinates
 * and ignores country code, locale, locality and the has-latitude/longitude flags.
 */
package br.com.renrabex.taxifonecliente.repository;

class MigrationAddress {
    public String mAdminArea;
    public String mCountryCode;
    public String mCountryName;
    public String mFeatureName;
    public Boolean mHasLatitude;
    public Boolean mHasLongitude;
    public Double mLatitude;
    public String mLocale;
    public String mLocality;
    public Double mLongitude;
    public String mPostalCode;
    public String mSubAdminArea;
    public String mSubLocality;
    public String mSubThoroughfare;
    public String mThoroughfare;
}
