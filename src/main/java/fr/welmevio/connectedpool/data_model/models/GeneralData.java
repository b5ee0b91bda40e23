/*
 * Holds one gateway's settings and status: name, install SSID, parent serial and software version,
 * battery and signal levels, the websrv/weburl/webgid/website fields, Bluetooth key, four
 * timestamps, a location and a water-budget flag. The constructor fills empty strings, zeros and
 * Double.MAX_VALUE coordinates, which later code treats as "not set". Values move between
 * instances through copyFieldsTo and between objects and JSON through two key sets: a full one
 * (jsonEncode/jsonDecode) and a shorter one (jsonIJCEncode/jsonIJCDecode) with other keys for
 * name, battery and Bluetooth key. An Android Address can fill the location fields.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.location.Address;

import org.json.JSONException;
import org.json.JSONObject;

// GATEWAY general data
public class GeneralData
{
  // members

  private boolean mAlarmeHeure;
  private boolean mAlarmePile;

  private String mName;
  private String mSsidInstall;
  private String mParentSN;
  private int mParentMajorVSoft;
  private int mBatterie;
  private String mDateHeureCourante;
  private int mWebSrv;
  private String mWebURL;
  private String mWebGID;
  private String mWebSite;
  private int mBluetoothKey;
  private int mRssi;

  private String updatedAt;
  private String sentAt;
  private String programmingUpdatedAt;
  private String programmingSentAt;

  private String locationLabel;
  private double latitude;
  private double longitude;

  private boolean justCreated;
  private boolean automaticWaterBudget;
  //--------------------------------------------------

  // ctor
  public GeneralData()
  {
    justCreated = false;
    mName = "";
    mSsidInstall = "";

    mParentSN = "";
    mParentMajorVSoft = 0;

    mBatterie = 0;
    mDateHeureCourante = "";

    mWebSrv = 0;
    mWebURL = "" ;
    mWebGID = "";
    mWebSite = "";

    mAlarmeHeure = false;
    mAlarmePile = false;

    mBluetoothKey = 0;
    mRssi = 0;

    updatedAt = "";
    sentAt = "";
    programmingUpdatedAt = "";
    programmingSentAt = "";

    locationLabel = "";
    // Double.MAX_VALUE marks a coordinate as unset; isLocationSet and both JSON decoders use the
    // same sentinel, so they must change together.
    latitude = Double.MAX_VALUE;
    longitude = Double.MAX_VALUE;

    automaticWaterBudget = false;
  }

  //--------------------------------------------------

  // accessors

  public String getName()
  {
    return mName;
  }

  public void setName(String name)
  {
    mName = name;
  }

  public int getBatterie()
  {
    return mBatterie;
  }

  /**
   * Only 0 to 5 is stored, so setBatterie(7) keeps the previous value; jsonDecode assigns
   * mBatterie directly and does not apply this check.
   */
  public void setBatterie( int batterie )
  {
    // out-of-range values are ignored
    if( ( batterie >= 0) && (batterie <= 5 ))
      mBatterie = batterie;
  }

  public String getSsidInstall() {
    return mSsidInstall;
  }

  public void setSsidInstall(String ssidInstall) {
    this.mSsidInstall = ssidInstall;
  }

  public String getParentSN() {
    return mParentSN;
  }

  public void setParentSN(String parentSN) {
    this.mParentSN = parentSN;
  }

  public int getParentMajorVSoft() {
    return mParentMajorVSoft;
  }

  public void setParentMajorVSoft(int parentMajorVSoft) {
    this.mParentMajorVSoft = parentMajorVSoft;
  }

  public String getDateHeureCourante() {
    return mDateHeureCourante;
  }

  public void setDateHeureCourante(String dateHeureCourante) {
    this.mDateHeureCourante = dateHeureCourante;
  }

  /**
   * The primitive field is autoboxed, so the returned Boolean is never null.
   */
  public Boolean getAlarmeHeure() {
    return mAlarmeHeure;
  }

  public void setAlarmeHeure(boolean mAlarmeHeure)
  {
    this.mAlarmeHeure = mAlarmeHeure;
  }

  public Boolean getAlarmePile() {
    return mAlarmePile;
  }

  public void setAlarmePile(boolean mAlarmePile) {
    this.mAlarmePile = mAlarmePile;
  }

  public int getWebSrv() {
    return mWebSrv;
  }

  public void setWebSrv(int mWebSrv) {
    this.mWebSrv = mWebSrv;
  }

  public String getWebURL() {
    return mWebURL;
  }

  public void setWebURL(String mWebURL) {
    this.mWebURL = mWebURL;
  }

  public String getWebGID() {
    return mWebGID;
  }

  public void setWebGID(String mWebGID) {
    this.mWebGID = mWebGID;
  }

  public String getWebSite() {
    return mWebSite;
  }

  public void setWebSite(String mWebSite) {
    this.mWebSite = mWebSite;
  }

  public int getBluetoothKey() {
    return mBluetoothKey;
  }

  public void setBluetoothKey(int mBluetoothKey) {
    this.mBluetoothKey = mBluetoothKey;
  }

  public int getRssi() {
    return mRssi;
  }

  /**
   * Accepts 0 to 4, the same range RssiRawToLevel returns (0 up to RSSILEVELS.length, which is 4);
   * a raw reading such as -70 is ignored here.
   */
  public void setRssi( int rssi )
  {
    // out-of-range values are ignored
    if( ( rssi >= 0) && (rssi <= 4 ))
      this.mRssi = rssi;
  }

  public String getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(String updatedAt) {
    this.updatedAt = updatedAt;
  }

  public String getSentAt() {
    return sentAt;
  }

  public void setSentAt(String sentAt) {
    this.sentAt = sentAt;
  }

  public String getProgrammingUpdatedAt() {
    return programmingUpdatedAt;
  }

  public void setProgrammingUpdatedAt(String programmingUpdatedAt) {
    this.programmingUpdatedAt = programmingUpdatedAt;
  }

  public String getProgrammingSentAt() {
    return programmingSentAt;
  }

  public void setProgrammingSentAt(String programmingSentAt) {
    this.programmingSentAt = programmingSentAt;
  }

  public String getLocationLabel() {
    return locationLabel;
  }

  public void setLocationLabel(String locationLabel) {
    this.locationLabel = locationLabel;
  }

  /**
   * Returns a boxed Double; setLatitude and setLongitude unbox their argument, so passing null
   * throws NullPointerException.
   */
  public Double getLatitude() {
    return latitude;
  }

  public void setLatitude(Double latitude) {
    this.latitude = latitude;
  }

  public Double getLongitude() {
    return longitude;
  }

  public void setLongitude(Double longitude) {
    this.longitude = longitude;
  }

  public static String getLocationString(Address address)
  {
    String addressString = "";
    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
      addressString += address.getAddressLine(i);

      if (i < address.getMaxAddressLineIndex()) {
        addressString += ", ";
      }
    }

    return addressString;
  }

  public static String getLocationStringWithoutFirst(Address address)
  {
    String addressString = "";
    for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
      addressString += address.getAddressLine(i);

      if (i < address.getMaxAddressLineIndex()) {
        addressString += ", ";
      }
    }

    return addressString;
  }

  /**
   * After this, isLocationSet is true unless the joined label is empty or a coordinate equals
   * Double.MAX_VALUE.
   */
  public void setLocation(Address address)
  {
    setLocationLabel(getLocationString(address));
    setLatitude(address.getLatitude());
    setLongitude(address.getLongitude());
  }

  /**
   * The location counts as set only when the label and both coordinates all differ from their
   * constructor defaults.
   */
  public boolean isLocationSet()
  {
    if( getLocationLabel().isEmpty() ) return false;
    if( getLatitude() == Double.MAX_VALUE ) return false;
    if( getLongitude() == Double.MAX_VALUE ) return false;

    return true;
  }

  public void setAutomaticWaterBudget(boolean automaticWaterBudget) {
    this.automaticWaterBudget = automaticWaterBudget;
  }

  public boolean isUsingAutomaticWaterBudget() {
    return automaticWaterBudget;
  }

  public boolean isJustCreated() {
    return justCreated;
  }

  public void setJustCreated(boolean justCreated) {
    this.justCreated = justCreated;
  }

  /**
   * Both strings are turned into milliseconds by WFBLUtils.getDateMillis; equal times count as
   * sent, so only an update later than the last send returns false.
   */
  public boolean hasBeenSent()
  {
    long updatedAtMs = WFBLUtils.getDateMillis(updatedAt);
    long sentAtMs = WFBLUtils.getDateMillis(sentAt);
    return sentAtMs >= updatedAtMs;
  }
  //--------------------------------------------------

  // methods

  public void copyFieldsTo(GeneralData destination)
  {
    // Goes through the setters, so battery and rssi are range-checked again; the two alarm flags
    // and justCreated are not copied and the destination keeps its own values.
    destination.setName(mName);
    destination.setSsidInstall(mSsidInstall);
    destination.setParentSN(mParentSN);
    destination.setParentMajorVSoft(mParentMajorVSoft);

    destination.setBatterie(mBatterie);
    destination.setDateHeureCourante(mDateHeureCourante);

    destination.setWebSrv(mWebSrv);
    destination.setWebURL(mWebURL);
    destination.setWebGID(mWebGID);
    destination.setWebSite(mWebSite);

    destination.setBluetoothKey(mBluetoothKey);
    destination.setRssi(mRssi);
    destination.setLocationLabel(locationLabel);
    destination.setLatitude(latitude);
    destination.setLongitude(longitude);

    destination.setUpdatedAt(updatedAt);
    destination.setSentAt(sentAt);

    destination.setAutomaticWaterBudget(automaticWaterBudget);

    destination.setProgrammingUpdatedAt(programmingUpdatedAt);
    destination.setProgrammingSentAt(programmingSentAt);
  }

  // JSON

  //----- general constants
  // string constants
  public static final String JSON_CTES_G_NAME = "gname";
  public static final String JSON_CTES_SSIDINSTALL = "SsidInstall";
  public static final String JSON_CTES_PARENTSN = "ParentSN";
  public static final String JSON_CTES_PARENTMJORVSOFT = "ParentMajorVSoft";
  public static final String JSON_CTES_BATTERY = "battery";
  public static final String JSON_CTES_WEBSRV = "websrv";
  public static final String JSON_CTES_WEBURL = "weburl";
  public static final String JSON_CTES_WEBGID = "webgid";
  public static final String JSON_CTES_WEBSITE = "website";
  public static final String JSON_CTES_BLUETOOTHKEY = "bluetoothkey";
  public static final String JSON_CTES_RSSI = "rssi";
  public static final String JSON_CTES_LOCATIONLABEL = "address";
  public static final String JSON_CTES_LATITUDE = "latitude";
  public static final String JSON_CTES_LONGITUDE = "longitude";
  /**
   * updatedAt is written and read under this key, not under "updatedAt"; changing the string stops
   * both decoders finding the value in previously encoded objects.
   */
  public static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
  public static final String JSON_CTES_SENT_AT = "sentAt";
  public static final String JSON_CTES_PROGRAMMING_UPDATED_AT = "programmingUpdatedAt";
  public static final String JSON_CTES_PROGRAMMING_SENT_AT = "programmingSentAt";
  public static final String JSON_CTES_JUSTCREATED = "justCreated";
  public static final String JSON_CTES_AUTOMATIC_WATER_BUDGET = "automaticWaterBudget";

  /**
   * Keys of the shorter scheme; battery uses "battery" in both schemes, and rssi is written with
   * JSON_CTES_RSSI in both.
   */
  public static final String JSON_CTES_WEB_NAME = "name";
  public static final String JSON_CTES_WEB_BLUETOOTHKEY = "securityKey";
  public static final String JSON_CTES_WEB_BATTERY = "battery";
  //-----------------------------

  // full encoding
  public void jsonEncode( JSONObject jMain )
  {
    // Any JSONException skips all remaining puts and is swallowed, so the object may end up
    // holding only the keys written before the failure.
    try
    {
      jMain.put( JSON_CTES_UPDATED_AT, updatedAt );
      jMain.put( JSON_CTES_SENT_AT, sentAt );
      jMain.put( JSON_CTES_PROGRAMMING_UPDATED_AT, programmingUpdatedAt );
      jMain.put( JSON_CTES_PROGRAMMING_SENT_AT, programmingSentAt );
      jMain.put( JSON_CTES_LOCATIONLABEL, locationLabel );
      // JSONObject.put rejects only NaN and infinite doubles; Double.MAX_VALUE is finite, so an
      // unset coordinate is written as that number and decodes back to the same sentinel.
      jMain.put( JSON_CTES_LATITUDE, latitude );
      jMain.put( JSON_CTES_LONGITUDE, longitude );
      jMain.put( JSON_CTES_G_NAME, mName);
      jMain.put( JSON_CTES_SSIDINSTALL, mSsidInstall );
      jMain.put( JSON_CTES_PARENTSN, mParentSN );
      jMain.put( JSON_CTES_PARENTMJORVSOFT, mParentMajorVSoft);
      jMain.put( JSON_CTES_BATTERY, mBatterie);
      jMain.put( JSON_CTES_WEBSRV, mWebSrv );
      jMain.put( JSON_CTES_WEBURL, mWebURL );
      jMain.put( JSON_CTES_WEBGID, mWebGID );
      jMain.put( JSON_CTES_WEBSITE, mWebSite );
      jMain.put( JSON_CTES_BLUETOOTHKEY, mBluetoothKey );
      jMain.put( JSON_CTES_RSSI, mRssi );
      jMain.put( JSON_CTES_JUSTCREATED, justCreated );
      jMain.put( JSON_CTES_AUTOMATIC_WATER_BUDGET, automaticWaterBudget );
    }
    catch( JSONException eJSON)
    {
      // do nothing...
    }
  }

  /**
   * Writes only name, battery, Bluetooth key and rssi; timestamps, location and flags are not
   * written here even though jsonIJCDecode reads them.
   */
  public void jsonIJCEncode( JSONObject jMain)
  {
    try
    {
      jMain.put( JSON_CTES_WEB_NAME, mName );
      jMain.put( JSON_CTES_WEB_BATTERY, mBatterie );
      jMain.put( JSON_CTES_WEB_BLUETOOTHKEY, mBluetoothKey );
      jMain.put( JSON_CTES_RSSI, mRssi );
    }
    catch( JSONException eJSON)
    {
      // do nothing...
    }
  }

  // full decoding
  // decoding stops at the first missing mandatory field
  public void jsonDecode( JSONObject jMain )  {
    // The four timestamps use optString, so a missing key gives ""; the fields after them use
    // get*, which throw on a missing or wrongly typed key. The throw is swallowed, leaving that
    // field and every later one, including the optional coordinates and flags, at their previous
    // values while earlier fields are already overwritten.
    try
    {
      // get data from Json
      updatedAt = jMain.optString(JSON_CTES_UPDATED_AT);
      sentAt = jMain.optString(JSON_CTES_SENT_AT);
      programmingUpdatedAt = jMain.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
      programmingSentAt = jMain.optString(JSON_CTES_PROGRAMMING_SENT_AT);

      mName = jMain.getString( JSON_CTES_G_NAME );
      mSsidInstall = jMain.getString( JSON_CTES_SSIDINSTALL );
      mParentSN = jMain.getString( JSON_CTES_PARENTSN );
      mParentMajorVSoft = jMain.getInt( JSON_CTES_PARENTMJORVSOFT );
      // Assigned directly, so a value outside 0 to 5 is stored here, unlike through setBatterie.
      mBatterie = jMain.getInt( JSON_CTES_BATTERY );
      mWebSrv = jMain.getInt( JSON_CTES_WEBSRV );
      mWebURL = jMain.getString( JSON_CTES_WEBURL );
      mWebGID = jMain.getString( JSON_CTES_WEBGID );
      mWebSite = jMain.getString( JSON_CTES_WEBSITE );
      mBluetoothKey = jMain.getInt( JSON_CTES_BLUETOOTHKEY );
      mRssi = jMain.getInt( JSON_CTES_RSSI );
      locationLabel = jMain.getString( JSON_CTES_LOCATIONLABEL );
      // A missing coordinate becomes Double.MAX_VALUE, keeping isLocationSet false.
      latitude = jMain.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
      longitude = jMain.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
      automaticWaterBudget = jMain.optBoolean(JSON_CTES_AUTOMATIC_WATER_BUDGET, false);
      // optBoolean without a default returns false when the key is absent.
      justCreated = jMain.optBoolean(JSON_CTES_JUSTCREATED);
    }
    catch( JSONException eJSON)
    {
      // do nothing...
    }
  }

  /**
   * Uses opt* throughout, so nothing throws: a missing string becomes "", a missing number 0 and a
   * missing coordinate Double.MAX_VALUE. SSID, parent, websrv/weburl/webgid/website, alarm and
   * justCreated fields are not read and keep their values; timestamps, rssi and location use the
   * full-scheme keys.
   */
  public void jsonIJCDecode( JSONObject jMain )
  {
    // get data from Json
    mName = jMain.optString( JSON_CTES_WEB_NAME );
    mBatterie = jMain.optInt( JSON_CTES_WEB_BATTERY );
    mBluetoothKey = jMain.optInt( JSON_CTES_WEB_BLUETOOTHKEY );

    updatedAt = jMain.optString(JSON_CTES_UPDATED_AT);
    sentAt = jMain.optString(JSON_CTES_SENT_AT);
    programmingUpdatedAt = jMain.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
    programmingSentAt = jMain.optString(JSON_CTES_PROGRAMMING_SENT_AT);

    mRssi = jMain.optInt(JSON_CTES_RSSI);

    locationLabel = jMain.optString(JSON_CTES_LOCATIONLABEL);
    latitude = jMain.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
    longitude = jMain.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);

    automaticWaterBudget = jMain.optBoolean(JSON_CTES_AUTOMATIC_WATER_BUDGET, false);
  }

  /**
   * Thresholds must stay in ascending order, because RssiRawToLevel stops at the first one not
   * reached.
   */
  static private final int[] RSSILEVELS =
  {
    -100 , -90 , -80, -60
  };

  // level = number of thresholds reached
  static public int RssiRawToLevel( int rssi )
  {
    // Example: -85 reaches -100 (level 1) and -90 (level 2), then fails -80 and breaks, giving 2;
    // -110 gives 0 and -50 gives 4.
    int retValue = 0; // none
    for( int idx = 0; idx < RSSILEVELS.length; ++idx)
    {
      if( rssi >= RSSILEVELS[ idx ])
      {
        retValue = idx + 1;
      }
      else
        break;
    }
    return retValue;
  }
}
