/*
 * Models one pool: its physical settings, regulation modes, latest measurements, location and
 * weather. Member products are held only as serial numbers, and each read turns them into Product
 * objects by looking them up in the DataManager singleton. Each settings enum pairs a fixed wire
 * string, used in JSON, with a localized label that toString reads from App resources. jsonEncode
 * and jsonDecode list modules by serial number, while jsonIJCEncode and jsonIJCDecode use platform
 * ids; decoding platform ids needs the matching devices to be in DataManager already. The gateway,
 * MAS and MPC setters edit the serial list and register new products in DataManager, and
 * isConfigured and isDataAvailable then depend on those lookups.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.graphics.Color;
import android.location.Address;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.LRBSTCOMPACT_EU;
import fr.welmevio.connectedpool.data_model.products.LRMAS_EU;
import fr.welmevio.connectedpool.data_model.products.LRMPC_EU;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A connectedPool has many fields to specify its physical characteristics, standard device configuration, running conditions, etc...
 * Especially, the productsSN field stores the serial numbers of the Products which are part of this pool. The products themselves are kept in the DataManager device list.
 * If the pool has no id, no gateway or no MAS, the connectedPool is considered as "not configured"
 */


public class ConnectedPool {

    /**
     * These keys are shared by the encoders and decoders below, so renaming one changes the stored
     * format, and data written under the old key would no longer be read back.
     */
    public static final String JSON_CTES_ID = "id";
    /**
     * Under this key, jsonEncode writes serial number strings, jsonIJCEncode writes platform ids,
     * and jsonIJCDecode expects objects that carry an "id" field.
     */
    public static final String JSON_CTES_DEVICES = "modules";
    public static final String JSON_CTES_INSTALLATIONTYPE = "installationType";
    public static final String JSON_CTES_VOLUME = "volume";
    public static final String JSON_CTES_CYANURIC_ACID_RATE = "cyanuricAcidRate";
    public static final String JSON_CTES_FILTERINGTYPE = "filteringType";
    /**
     * The cover type is stored under the "coverType" key, which is the value of this constant.
     */
    public static final String JSON_CTES_PROTECTIONTYPE = "coverType";
    public static final String JSON_CTES_WATERTREATMENTTYPE = "waterTreatmentType";
    public static final String JSON_CTES_PHREGULATIONMODE = "phRegulationMode";
    public static final String JSON_CTES_CLREGULATIONMODE = "chlorineRegulationMode";
    public static final String JSON_CTES_HEATINGSYSTEMTYPE = "heatingSystemType";
    public static final String JSON_CTES_POOL_MODEL = "model";
    /**
     * Both decoders read this key, but neither encoder in this class writes it, so a JSON round
     * trip alone does not carry the chlorine rate.
     */
    public static final String JSON_CTES_CHLORINERATE = "chlorineRate";
    /**
     * The free-text location label is stored under the "address" key.
     */
    public static final String JSON_CTES_LOCATIONLABEL = "address";
    public static final String JSON_CTES_LATITUDE = "latitude";
    public static final String JSON_CTES_LONGITUDE = "longitude";

    /**
     * The constructor argument is the wire string stored in JSON, not the text shown to users.
     */
    public enum InstallationType {
        Undefined("undefined"),
        Indoor("indoor"),
        Outdoor("outdoor");

        /**
         * The encoders write this wire value. toString cannot serve for JSON because it returns
         * localized text.
         */
        private String stringValue;

        InstallationType(String toString) {
            stringValue = toString;
        }

        /**
         * Reads the label from App's string resources, so it needs App.getInstance() to be
         * available and its result changes with the device language. The empty initial value is
         * returned only if a constant has no branch here.
         */
        public String toString() {

            String converted = "";
            if (this == InstallationType.Undefined) converted = App.getInstance().getString(R.string.undefined);
            else if (this == InstallationType.Indoor) converted = App.getInstance().getString(R.string.indoor);
            else if (this == InstallationType.Outdoor) converted = App.getInstance().getString(R.string.outdoor);

            return converted;
        }

        /**
         * A linear scan that compares the wire string exactly, case included. Unknown text and
         * null both fall through to Undefined, because stringValue.equals(null) is false; "Indoor"
         * with a capital letter, for example, yields Undefined.
         */
        public static InstallationType fromStringValue(String installationTypeStrValue) {
            for (InstallationType type : InstallationType.values()) {
                if (type.stringValue.equals(installationTypeStrValue)) {
                    return type;
                }
            }

            return Undefined;
        }
    }

    /**
     * Follows the same wire string and label pattern as InstallationType; the CartRidge constant
     * is stored as "cartridge".
     */
    public enum FilteringType {
        Undefined("undefined"),
        CartRidge("cartridge"),
        Sand("sand"),
        Other("other");

        private String stringValue;

        FilteringType(String toString) {
            stringValue = toString;
        }

        public String toString() {

            String converted = "";
            if (this == FilteringType.Undefined) converted = App.getInstance().getString(R.string.undefined);
            else if (this == FilteringType.CartRidge) converted = App.getInstance().getString(R.string.cartridge);
            else if (this == FilteringType.Sand) converted = App.getInstance().getString(R.string.sand);
            else if (this == FilteringType.Other) converted = App.getInstance().getString(R.string.other);

            return converted;
        }

        /**
         * An exact-match lookup with Undefined as the fallback, so decoding never throws on an
         * unexpected or null filter value.
         */
        public static FilteringType fromStringValue(String filteringTypeStrValue) {
            for (FilteringType type : FilteringType.values()) {
                if (type.stringValue.equals(filteringTypeStrValue)) {
                    return type;
                }
            }

            return Undefined;
        }
    }

    /**
     * Stored under the "coverType" key by both encoders.
     */
    public enum CoverType {
        Undefined("undefined"),
        None("none"),
        BubbleCover("bubbleCover"),
        NetCover("netCover"),
        BarCover("barCover"),
        Shed("shed");

        private String stringValue;

        CoverType(String toString) {
            stringValue = toString;
        }

        /**
         * Shed uses the same R.string.shed resource as HeatingSystemType.Shed, so both show
         * identical text.
         */
        public String toString() {

            String converted = "";
            if (this == CoverType.Undefined) converted = App.getInstance().getString(R.string.undefined).toString();
            else if (this == CoverType.None) converted = App.getInstance().getString(R.string.none).toString();
            else if (this == CoverType.BubbleCover) converted = App.getInstance().getString(R.string.bubbleCover).toString();
            else if (this == CoverType.NetCover) converted = App.getInstance().getString(R.string.netCover).toString();
            else if (this == CoverType.BarCover) converted = App.getInstance().getString(R.string.barCover).toString();
            else if (this == CoverType.Shed) converted = App.getInstance().getString(R.string.shed).toString();

            return converted;
        }

        /**
         * Unknown or null input gives Undefined, not None, so a value that cannot be read is kept
         * apart from "no cover".
         */
        public static CoverType fromStringValue(String coverTypeStrValue) {
            for (CoverType type : CoverType.values()) {
                if (type.stringValue.equals(coverTypeStrValue)) {
                    return type;
                }
            }

            return Undefined;
        }
    }

    /**
     * The two chlorine constants carry distinct wire strings, and each maps to its own label
     * resource.
     */
    public enum WaterTreatmentType {
        Undefined("undefined"),
        ChlorineEasyPool2("chlorineEasyPool2"),
        ChlorineEasyQuattro("chlorineEasyQuattro"),
        Salt("salt"),
        Other("other");

        private String stringValue;

        WaterTreatmentType(String toString) {
            stringValue = toString;
        }

        public String toString() {

            String converted = "";
            if (this == WaterTreatmentType.Undefined) converted = App.getInstance().getString(R.string.undefined).toString();
            else if (this == WaterTreatmentType.ChlorineEasyPool2) converted = App.getInstance().getString(R.string.easyPool2).toString();
            else if (this == WaterTreatmentType.ChlorineEasyQuattro) converted = App.getInstance().getString(R.string.easyQuattro).toString();
            else if (this == WaterTreatmentType.Salt) converted = App.getInstance().getString(R.string.salt).toString();
            else if (this == WaterTreatmentType.Other) converted = App.getInstance().getString(R.string.other).toString();

            return converted;
        }

        /**
         * Same exact-match lookup; a wire string that differs only in case gives Undefined.
         */
        public static WaterTreatmentType fromStringValue(String waterTreatmentTypeStrValue) {
            for (WaterTreatmentType type : WaterTreatmentType.values()) {
                if (type.stringValue.equals(waterTreatmentTypeStrValue)) {
                    return type;
                }
            }

            return Undefined;
        }
    }

    /**
     * Uses the same wire strings, "manual" and "automatic", as ChlorineRegulationMode, but each
     * enum is decoded from its own key, so the two modes stay independent.
     */
    public enum PHRegulationMode {
        Undefined("undefined"),
        Manual("manual"),
        Automatic("automatic");

        private String stringValue;

        PHRegulationMode(String toString) {
            stringValue = toString;
        }

        public String toString() {

            String converted = "";
            if (this == PHRegulationMode.Undefined) converted = App.getInstance().getString(R.string.undefined).toString();
            else if (this == PHRegulationMode.Manual) converted = App.getInstance().getString(R.string.manual).toString();
            else if (this == PHRegulationMode.Automatic) converted = App.getInstance().getString(R.string.automatic).toString();

            return converted;
        }

        /**
         * Unknown or null input gives Undefined.
         */
        public static PHRegulationMode fromStringValue(String phRegulationModeStrValue) {
            for (PHRegulationMode type : PHRegulationMode.values()) {
                if (type.stringValue.equals(phRegulationModeStrValue)) {
                    return type;
                }
            }

            return Undefined;
        }
    }

    /**
     * The field of this type starts at Manual rather than Undefined.
     */
    public enum ChlorineRegulationMode {
        Undefined("undefined"),
        Manual("manual"),
        Automatic("automatic");

        private String stringValue;

        ChlorineRegulationMode(String toString) {
            stringValue = toString;
        }

        public String toString() {

            String converted = "";
            if (this == ChlorineRegulationMode.Undefined) converted = App.getInstance().getString(R.string.undefined).toString();
            else if (this == ChlorineRegulationMode.Manual) converted = App.getInstance().getString(R.string.manual).toString();
            else if (this == ChlorineRegulationMode.Automatic) converted = App.getInstance().getString(R.string.automatic).toString();

            return converted;
        }

        /**
         * Unknown text gives Undefined, not the Manual default the field starts with, so a pool
         * decoded from bad data differs from a freshly built one.
         */
        public static ChlorineRegulationMode fromStringValue(String chlorineRegulationModeStrValue) {
            for (ChlorineRegulationMode type : ChlorineRegulationMode.values()) {
                if (type.stringValue.equals(chlorineRegulationModeStrValue)) {
                    return type;
                }
            }

            return Undefined;
        }
    }

    /**
     * The Heat_Pump constant is stored as "heatPump".
     */
    public enum HeatingSystemType {
        Undefined("undefined"),
        None("none"),
        Heat_Pump("heatPump"),
        Heater("heater"),
        Solae("solae"),
        Shed("shed"),
        Other("other");

        private String stringValue;

        HeatingSystemType(String toString) {
            stringValue = toString;
        }

        public String toString() {

            String converted = "";
            if (this == HeatingSystemType.Undefined) converted = App.getInstance().getString(R.string.undefined).toString();
            else if (this == HeatingSystemType.None) converted = App.getInstance().getString(R.string.none).toString();
            else if (this == HeatingSystemType.Heat_Pump) converted = App.getInstance().getString(R.string.heatPump).toString();
            else if (this == HeatingSystemType.Heater) converted = App.getInstance().getString(R.string.heater).toString();
            else if (this == HeatingSystemType.Solae) converted = App.getInstance().getString(R.string.solae).toString();
            else if (this == HeatingSystemType.Shed) converted = App.getInstance().getString(R.string.shed).toString();
            else if (this == HeatingSystemType.Other) converted = App.getInstance().getString(R.string.other).toString();

            return converted;
        }

        /**
         * Exact-match lookup; unknown or null input gives Undefined.
         */
        public static HeatingSystemType fromStringValue(String heatingSystemTypeStrValue) {
            for (HeatingSystemType type : HeatingSystemType.values()) {
                if (type.stringValue.equals(heatingSystemTypeStrValue)) {
                    return type;
                }
            }

            return Undefined;
        }
    }

    /**
     * -1 marks a value that has not been entered. These fields are public static but not final, so
     * assigning another value changes the sentinel for every later comparison, including the null
     * substitution in jsonIJCEncode.
     */
    public static int UNDEFINED_CYANURIC_ACID_RATE = -1;
    public static int UNDEFINED_VOLUME = -1;

    /**
     * An empty id makes isConfigured return false.
     */
    private String id = "";
    /**
     * Serial numbers kept in insertion order. The gateway, MAS and MPC getters return the first
     * product of their type in this order, and getProducts shows only the serials that DataManager
     * resolves.
     */
    private ArrayList<String> productsSN = new ArrayList<>();

    private InstallationType installationType = InstallationType.Undefined;
    /**
     * Initialized from the int sentinel, so after widening it compares equal to UNDEFINED_VOLUME
     * until a real value is set.
     */
    private float volume = UNDEFINED_VOLUME;
    private float cyanuricAcidRate = UNDEFINED_CYANURIC_ACID_RATE;
    private String poolModel = "";
    private FilteringType filteringType = FilteringType.Undefined;
    private CoverType coverType = CoverType.Undefined;
    private WaterTreatmentType waterTreatmentType = WaterTreatmentType.Undefined;
    private PHRegulationMode pHRegulationMode = PHRegulationMode.Undefined;
    private ChlorineRegulationMode chlorineRegulationMode = ChlorineRegulationMode.Manual; // by default, manual
    private HeatingSystemType heatingSystemType = HeatingSystemType.Undefined;

    /**
     * No encoder writes this object, so clone does not carry it, while copyFieldsTo passes the
     * same reference to the destination.
     */
    private JSONObject waterChemistryCorrectionProtocol = null;
    // (float) Integer.MAX_VALUE marks an unknown chlorine rate
    private float chlorineRate = (float) Integer.MAX_VALUE;
    /**
     * Like the correction protocol, this is shared by reference in copyFieldsTo and absent from
     * the encoded JSON.
     */
    private JSONObject waterState = null;
    /**
     * In this class only its getter and setter touch this value.
     */
    private String protocolDelayDate = "";

    private String locationLabel = "";
    /**
     * Double.MAX_VALUE means no coordinate; isLocationSet tests for this sentinel, and the
     * decoders restore it when the key is missing.
     */
    private double latitude = Double.MAX_VALUE;
    private double longitude = Double.MAX_VALUE;

    /**
     * Raw weather JSON, absent from the encoded JSON and shared by reference when copyFieldsTo
     * runs.
     */
    private JSONObject dailyWeather = null;
    private JSONObject hourlyWeather = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // return the devices of the pool found in DataManager, unknown serial numbers are skipped
    public ArrayList<Product> getProducts() {
        // Builds a new list on each call, so callers may change it without touching productsSN.
        // Each serial is looked up again, so the result follows DataManager's current device list;
        // serials [A, B] with only B known give [B].
        ArrayList<Product> products = new ArrayList<>();

        for (String productSN :  productsSN) {
            Product dev = DataManager.getInstance().getDevice(productSN);
            if (dev != null) products.add(dev);
        }
        return products;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later edits to that list, including
     * those made by setGateway, setMAS and setMPC, are seen on both sides.
     */
    public void setProducts(ArrayList<String> productsSN) { this.productsSN = productsSN; }

    public InstallationType getInstallationType() {
        return installationType;
    }
    public void setInstallationType(InstallationType installationType) {
        this.installationType = installationType;
    }

    public float getVolume() {
        return volume;
    }
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getCyanuricAcidRate() {
        return cyanuricAcidRate;
    }
    public void setCyanuricAcidRate(float cyanuricAcidRate) {
        this.cyanuricAcidRate = cyanuricAcidRate;
    }

    public FilteringType getFilteringType() {
        return filteringType;
    }
    public void setFilteringType(FilteringType filteringType) {
        this.filteringType = filteringType;
    }

    public CoverType getCoverType() {
        return coverType;
    }
    public void setCoverType(CoverType coverType) {
        this.coverType = coverType;
    }

    public WaterTreatmentType getWaterTreatmentType() {
        return waterTreatmentType;
    }
    public void setWaterTreatmentType(WaterTreatmentType waterTreatmentType) {
        this.waterTreatmentType = waterTreatmentType;
    }

    public PHRegulationMode getpHRegulationMode() {
        return pHRegulationMode;
    }
    public void setpHRegulationMode(PHRegulationMode pHRegulationMode) {
        this.pHRegulationMode = pHRegulationMode;
    }

    public ChlorineRegulationMode getChlorineRegulationMode() {
        return chlorineRegulationMode;
    }
    public void setChlorineRegulationMode(ChlorineRegulationMode chlorineRegulationMode) {
        this.chlorineRegulationMode = chlorineRegulationMode;
    }

    public HeatingSystemType getHeatingSystemType() {
        return heatingSystemType;
    }
    public void setHeatingSystemType(HeatingSystemType heatingSystemType) {
        this.heatingSystemType = heatingSystemType;
    }

    public String getPoolModel() {
        return poolModel;
    }
    public void setPoolModel(String poolModel) {
        this.poolModel = poolModel;
    }

    public JSONObject getWaterChemistryCorrectionProtocol() { return waterChemistryCorrectionProtocol; }
    public void setWaterChemistryCorrectionProtocol(JSONObject waterChemistryCorrectionProtocol) { this.waterChemistryCorrectionProtocol = waterChemistryCorrectionProtocol; }

    public float getChlorineRate() { return chlorineRate; }
    public void setChlorineRate(float chlorineRate) { this.chlorineRate = chlorineRate; }
    /**
     * Returns grey for the unknown-rate sentinel. Otherwise it rounds the rate to one decimal and
     * picks a band: below 0.3 blue, below 0.6 the 0xFF00AAFF color, above 1.8 red, above 1.2 the
     * 0xffffaa00 color, and green for 0.6 through 1.2.
     */
    public int getChlorineRateColor() {
        int colorResult = ContextCompat.getColor(App.getInstance(), R.color.item_grey);

        if (chlorineRate == (float) Integer.MAX_VALUE) return colorResult;

        // Math.round returns a long, and dividing it by 10.0 leaves one decimal. For example, 0.25
        // becomes round(2.5) = 3 and then 0.3, which lands in the second band, not the first.
        // Likewise 1.84 becomes 1.8, which is not above 1.8 and so falls in the above-1.2 band.
        double mgchlorineRate = (Math.round((double)chlorineRate * 10.0) / 10.0) ;
        if (mgchlorineRate < 0.3) colorResult = Color.BLUE;
        else if (mgchlorineRate < 0.6) colorResult = 0xFF00AAFF;
        else if (mgchlorineRate > 1.8) colorResult = Color.RED;
        else if (mgchlorineRate > 1.2) colorResult = 0xffffaa00;
        else colorResult = Color.GREEN;

        return colorResult;
    }
    /**
     * Uses the same rounding and thresholds as getChlorineRateColor, so a threshold changed in one
     * should be changed in the other. It returns empty text for the unknown sentinel; a rate of
     * 1.0, for example, rounds to 1.0 and gets the good label.
     */
    public String getChlorineRateStatusText() {
        String result = "";

        if (chlorineRate == (float) Integer.MAX_VALUE) return result;

        double mgchlorineRate = (Math.round((double)chlorineRate * 10.0) / 10.0) ;
        if (mgchlorineRate < 0.3) result = App.getInstance().getString(R.string.tooLow);
        else if (mgchlorineRate < 0.6) result = App.getInstance().getString(R.string.low);
        else if (mgchlorineRate > 1.8) result = App.getInstance().getString(R.string.tooHigh);
        else if (mgchlorineRate > 1.2) result = App.getInstance().getString(R.string.high);
        else result = App.getInstance().getString(R.string.good);

        return result;
    }

    public JSONObject getWaterState() { return waterState; }
    public void setWaterState(JSONObject waterState) { this.waterState = waterState; }

    public String getProtocolDelayDate() { return protocolDelayDate; }
    public void setProtocolDelayDate(String protocolDelayDate) { this.protocolDelayDate = protocolDelayDate; }

    public String getLocationLabel() { return locationLabel; }
    public void setLocationLabel(String locationLabel) { this.locationLabel = locationLabel; }

    /**
     * Returns a boxed Double. The setter unboxes into the primitive field, so passing null throws
     * NullPointerException.
     */
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }

    /**
     * Joins every address line, with ", " only between lines, so lines A, B and C give "A, B, C".
     * getMaxAddressLineIndex is -1 when the Address has no lines, so the loop never runs and the
     * result is empty.
     */
    public static String getLocationString(Address location) {
        String locationString = "";
        for (int i = 0; i <= location.getMaxAddressLineIndex(); i++) {
            locationString += location.getAddressLine(i);
            if (i < location.getMaxAddressLineIndex()) locationString += ", ";
        }
        return locationString;
    }

    /**
     * The same join, starting at index 1: lines A, B and C give "B, C", and an address with one
     * line gives empty text.
     */
    public static String getLocationStringWithoutFirst(Address location) {
        String locationString = "";
        for (int i = 1; i <= location.getMaxAddressLineIndex(); i++) {
            locationString += location.getAddressLine(i);
            if (i < location.getMaxAddressLineIndex()) locationString += ", ";
        }
        return locationString;
    }

    /**
     * Sets the label and both coordinates from one Address, so isLocationSet becomes true whenever
     * the address has at least one line.
     */
    public void setLocation(Address location) {
        setLocationLabel(ConnectedPool.getLocationString(location));
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
    }

    /**
     * All three parts are required: a pool decoded without the "address" key gets an empty label
     * from optString and counts as unset even if it has coordinates. Each coordinate is compared
     * with the Double.MAX_VALUE sentinel after unboxing.
     */
    public boolean isLocationSet() {
        if (getLocationLabel().isEmpty()) return false;
        if (getLatitude() ==  Double.MAX_VALUE) return false;
        if (getLongitude() == Double.MAX_VALUE) return false;
        return true;
    }

    public JSONObject getDailyWeather() { return dailyWeather; }
    public void setDailyWeather(JSONObject dailyWeather) { this.dailyWeather = dailyWeather; }

    public JSONObject getHourlyWeather() { return hourlyWeather; }
    public void setHourlyWeather(JSONObject hourlyWeather) { this.hourlyWeather = hourlyWeather; }

    public ConnectedPool() {

    }

    /**
     * Copies field by field into an existing pool. The serial list goes over as a new ArrayList,
     * so the two pools' lists are independent afterwards, but the JSON objects are shared
     * references, so mutating one pool's weather or water state changes the other's.
     */
    public void copyFieldsTo(ConnectedPool destCopyPool) {

        destCopyPool.setId(this.id);
        destCopyPool.setProducts(new ArrayList<>(this.productsSN));
        destCopyPool.setInstallationType(this.installationType);
        destCopyPool.setVolume(this.volume);
        destCopyPool.setCyanuricAcidRate(this.cyanuricAcidRate);
        destCopyPool.setPoolModel(this.poolModel);
        destCopyPool.setFilteringType(this.filteringType);
        destCopyPool.setCoverType(this.coverType);
        destCopyPool.setWaterTreatmentType(this.waterTreatmentType);
        destCopyPool.setpHRegulationMode(this.pHRegulationMode);
        destCopyPool.setChlorineRegulationMode(this.chlorineRegulationMode);
        destCopyPool.setHeatingSystemType(this.heatingSystemType);
        destCopyPool.setWaterChemistryCorrectionProtocol(this.waterChemistryCorrectionProtocol);
        destCopyPool.setChlorineRate(this.chlorineRate);
        destCopyPool.setWaterState(this.waterState);
        destCopyPool.setLocationLabel(this.locationLabel);
        destCopyPool.setLatitude(this.latitude);
        destCopyPool.setLongitude(this.longitude);
        destCopyPool.setDailyWeather(this.dailyWeather);
        destCopyPool.setHourlyWeather(this.hourlyWeather);
    }


    /**
     * Checks in order: id, then gateway, then MAS. Both product checks go through DataManager, so
     * a pool whose serials are listed but whose devices are not yet in DataManager still counts as
     * not configured.
     */
    public static boolean isConfigured(@NonNull ConnectedPool pool) {
        // no pool id set
        if (pool.getId().isEmpty()) return false;

        // no gateway set
        if (pool.getGateway() == null ) return false;

        // no MAS set
        if (pool.getMAS() == null) return false;

        // all elements present
        return true;
    }

    // return a product of the types specified, null if it's not there
    public Product getGateway() {
        // Returns the first LRBSTCOMPACT_EU in serial order. getProducts rebuilds the whole list
        // on each call, so a loop calling this repeatedly redoes every lookup.
        for(Product product: getProducts()) {
            if (product instanceof LRBSTCOMPACT_EU) return product;
        }
        return null;
    }
    /**
     * Replaces the gateway. It first removes the serial of each resolved gateway product, then
     * appends the new one; passing null only removes. Serials that DataManager cannot resolve do
     * not appear in getProducts, so they are not removed here.
     */
    public void setGateway(Product gateway) {
        for (Product product : getProducts()){
            // List.remove(Object) drops the first equal serial. The loop walks the separate list
            // returned by getProducts, so removing from productsSN does not disturb the iteration.
            if (product instanceof LRBSTCOMPACT_EU) productsSN.remove(product.manufacturerData.getSN());
        }
        if (gateway != null) {
            productsSN.add(gateway.manufacturerData.getSN());

            // Registers the product when DataManager lacks it. Without this step getProducts could
            // not resolve the appended serial, and getGateway would still return null.
            if (DataManager.getInstance().getDevice(gateway) == null) {
                DataManager.getInstance().addProductToDevicesList(gateway);
            }
        }
    }

    // return a product of the types specified, null if it's not there
    public Product getMAS() {
        for (Product product : getProducts()){
            if (product instanceof LRMAS_EU) return product;
        }
        return null;
    }
    /**
     * Same replacement as setGateway, for LRMAS_EU products. isConfigured and isDataAvailable both
     * depend on the MAS set here being resolvable.
     */
    public void setMAS(Product mas) {
        for (Product product : getProducts()){
            if (product instanceof LRMAS_EU) productsSN.remove(product.manufacturerData.getSN());
        }

        if (mas != null) {
            productsSN.add(mas.manufacturerData.getSN());
            // Registers the MAS with DataManager when absent so that getMAS can find it through
            // getProducts.
            if (DataManager.getInstance().getDevice(mas) == null) {
                DataManager.getInstance().addProductToDevicesList(mas);
            }
        }
    }

    // return a product of the types specified, null if it's not there
    public Product getMPC() {
        for (Product product : getProducts()){
            if (product instanceof LRMPC_EU) return product;
        }
        return null;
    }
    /**
     * Same replacement as setGateway, for LRMPC_EU products; null removes the resolved MPC entries
     * and adds nothing.
     */
    public void setMPC(Product mpc) {
        for (Product product : getProducts()){
            if (product instanceof LRMPC_EU) productsSN.remove(product.manufacturerData.getSN());
        }

        if (mpc != null) {
            productsSN.add(mpc.manufacturerData.getSN());
            // Registers the MPC with DataManager when absent, so that the appended serial
            // resolves.
            if (DataManager.getInstance().getDevice(mpc) == null) {
                DataManager.getInstance().addProductToDevicesList(mpc);
            }
        }
    }

    /**
     * True only when a MAS is present, the computed values of its first two inputs differ from the
     * unknown sentinel, and the chlorine rate is known. Each getMAS call scans the products again.
     */
    public boolean isDataAvailable() {
        if (getMAS() == null) return false;

        // Assumes the MAS has at least two entries in mInputs; indices 0 and 1 are the ones this
        // check uses.
        if (getMAS().inputsData.mInputs[0].getCalculatedCurrentValue() == (float) Integer.MAX_VALUE ) return false;
        if (getMAS().inputsData.mInputs[1].getCalculatedCurrentValue() == (float) Integer.MAX_VALUE ) return false;
        if (getChlorineRate() == (float) Integer.MAX_VALUE) return false;

        return true;
    }

    // Writes the values of this object to a JSONObject
    public void jsonEncode(JSONObject destJsonObject ) {

        // Any JSONException is printed and skips the remaining puts, so destJsonObject may end up
        // partly filled. Keys the caller already placed there are overwritten only for the keys
        // that get written.
        try {

            destJsonObject.put(JSON_CTES_ID, id);

            JSONArray productsJSonArray = new JSONArray();
            // Only serials that DataManager resolves are written, so a serial kept in productsSN
            // without a device is left out of the JSON.
            for (Product dev : getProducts()) {
                if (dev != null) productsJSonArray.put(dev.manufacturerData.getSN());
            }
            destJsonObject.put(JSON_CTES_DEVICES, productsJSonArray);

            // Writes the enums' wire strings rather than toString, so the output does not depend
            // on the device language.
            destJsonObject.put(JSON_CTES_INSTALLATIONTYPE, installationType.stringValue);
            destJsonObject.put(JSON_CTES_VOLUME, volume);
            destJsonObject.put(JSON_CTES_CYANURIC_ACID_RATE, cyanuricAcidRate);
            destJsonObject.put(JSON_CTES_FILTERINGTYPE, filteringType.stringValue);
            destJsonObject.put(JSON_CTES_PROTECTIONTYPE, coverType.stringValue);
            destJsonObject.put(JSON_CTES_WATERTREATMENTTYPE, waterTreatmentType.stringValue);
            destJsonObject.put(JSON_CTES_PHREGULATIONMODE, pHRegulationMode.stringValue);
            destJsonObject.put(JSON_CTES_CLREGULATIONMODE, chlorineRegulationMode.stringValue);
            destJsonObject.put(JSON_CTES_HEATINGSYSTEMTYPE, heatingSystemType.stringValue);
            destJsonObject.put(JSON_CTES_POOL_MODEL, poolModel);
            destJsonObject.put(JSON_CTES_LOCATIONLABEL, locationLabel);
            // Unknown coordinates are written as the Double.MAX_VALUE sentinel, and jsonDecode
            // reads them back as still unset.
            destJsonObject.put(JSON_CTES_LATITUDE, latitude);
            destJsonObject.put(JSON_CTES_LONGITUDE, longitude);

        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Writes the same settings as jsonEncode, but lists modules by the platform id from
     * manufacturerData and handles unset values differently.
     */
    public void jsonIJCEncode(JSONObject destJsonObject ) {

        try {

            destJsonObject.put(JSON_CTES_ID, id);

            JSONArray productsJSonArray = new JSONArray();
            for (Product dev : getProducts()) {
                if (dev != null) productsJSonArray.put(dev.manufacturerData.getIdIJC());
            }
            destJsonObject.put(JSON_CTES_DEVICES, productsJSonArray);

            destJsonObject.put(JSON_CTES_INSTALLATIONTYPE, installationType.stringValue);
            destJsonObject.put(JSON_CTES_VOLUME, volume);

            // An undefined rate is sent as JSON null; the float field is compared with the int -1
            // after widening. When that null is read back, getDouble throws, so the decoder keeps
            // the field's current value.
            if (cyanuricAcidRate == UNDEFINED_CYANURIC_ACID_RATE) destJsonObject.put(JSON_CTES_CYANURIC_ACID_RATE, JSONObject.NULL);
            else destJsonObject.put(JSON_CTES_CYANURIC_ACID_RATE, cyanuricAcidRate);


            destJsonObject.put(JSON_CTES_FILTERINGTYPE, filteringType.stringValue);
            destJsonObject.put(JSON_CTES_PROTECTIONTYPE, coverType.stringValue);
            destJsonObject.put(JSON_CTES_WATERTREATMENTTYPE, waterTreatmentType.stringValue);
            destJsonObject.put(JSON_CTES_PHREGULATIONMODE, pHRegulationMode.stringValue);
            destJsonObject.put(JSON_CTES_CLREGULATIONMODE, chlorineRegulationMode.stringValue);
            destJsonObject.put(JSON_CTES_HEATINGSYSTEMTYPE, heatingSystemType.stringValue);
            destJsonObject.put(JSON_CTES_POOL_MODEL, poolModel);

            // The location keys are written only when the label and both coordinates are set;
            // otherwise all three are left out rather than sent as sentinels.
            if (isLocationSet()) {
                destJsonObject.put(JSON_CTES_LOCATIONLABEL, locationLabel);
                destJsonObject.put(JSON_CTES_LATITUDE, latitude);
                destJsonObject.put(JSON_CTES_LONGITUDE, longitude);
            }


        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }


    }

    // Reads the values of this object from a JSONObject
    public void jsonDecode(JSONObject jsonConnectedPool) {

        // Each key is read in its own try, so a missing or mistyped key leaves that field's
        // current value and the keys after it are still read.
        try { id = jsonConnectedPool.getString(JSON_CTES_ID); } catch (JSONException e) {}

        // products
        try {
            // A missing or non-array "modules" key throws here and leaves productsSN unchanged.
            JSONArray productSArray = jsonConnectedPool.getJSONArray(JSON_CTES_DEVICES);

            ArrayList<String> srcProductsSerialnumbers = new ArrayList<>();
            if (productSArray != null) {
                for (int i=0;i<productSArray.length();i++){
                    // optString returns empty text for a missing entry and the text "null" for
                    // JSON null, and the check filters out both.
                    String serialnumber = productSArray.optString(i);
                    if (!serialnumber.isEmpty() && !serialnumber.equals(JSONObject.NULL.toString())) srcProductsSerialnumbers.add(serialnumber);
                }
            }
            // Replaces the previous list completely with the decoded serials, in their JSON order.
            setProducts(srcProductsSerialnumbers);
        }
        catch(JSONException e) {
        }


        // A present but unknown value becomes Undefined through fromStringValue, whereas a missing
        // key keeps the current value.
        try { installationType = InstallationType.fromStringValue(jsonConnectedPool.getString(JSON_CTES_INSTALLATIONTYPE)); } catch (JSONException e) {}

        try { volume = (float) jsonConnectedPool.getDouble(JSON_CTES_VOLUME); } catch (JSONException e) {}

        try { cyanuricAcidRate = (float) jsonConnectedPool.getDouble(JSON_CTES_CYANURIC_ACID_RATE); } catch (JSONException e) {}

        try { filteringType = FilteringType.fromStringValue(jsonConnectedPool.getString(JSON_CTES_FILTERINGTYPE)); } catch (JSONException e) {}

        try { coverType = CoverType.fromStringValue(jsonConnectedPool.getString(JSON_CTES_PROTECTIONTYPE)); } catch (JSONException e) {}

        try { waterTreatmentType = WaterTreatmentType.fromStringValue(jsonConnectedPool.getString(JSON_CTES_WATERTREATMENTTYPE)); } catch (JSONException e) {}

        try { pHRegulationMode = PHRegulationMode.fromStringValue(jsonConnectedPool.getString(JSON_CTES_PHREGULATIONMODE)); } catch (JSONException e) {}

        try { chlorineRegulationMode = ChlorineRegulationMode.fromStringValue(jsonConnectedPool.getString(JSON_CTES_CLREGULATIONMODE)); } catch (JSONException e) {}

        try { heatingSystemType = HeatingSystemType.fromStringValue(jsonConnectedPool.getString(JSON_CTES_HEATINGSYSTEMTYPE)); } catch (JSONException e) {}

        try { poolModel = jsonConnectedPool.getString(JSON_CTES_POOL_MODEL); } catch (JSONException e) {}

        // Unlike the try blocks above, the opt reads reset the field to its sentinel when the key
        // is missing. The Integer.MAX_VALUE default passes through double into float and equals
        // (float) Integer.MAX_VALUE, which the unknown-rate checks use.
        this.chlorineRate = (float) jsonConnectedPool.optDouble(JSON_CTES_CHLORINERATE, Integer.MAX_VALUE);

        // optString gives empty text when the key is missing, so the decoded pool then has no
        // location as far as isLocationSet is concerned.
        this.locationLabel = jsonConnectedPool.optString(JSON_CTES_LOCATIONLABEL);
        this.latitude = jsonConnectedPool.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
        this.longitude = jsonConnectedPool.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
    }

    // Reads the values of this object from a JSONObject where modules are given by platform id
    public void jsonIJCDecode(JSONObject jsonConnectedPool) {

        // Same per-key reading as jsonDecode; only the format of the module list differs.
        try { id = jsonConnectedPool.getString(JSON_CTES_ID); } catch (JSONException e) {}

        // products
        try {
            JSONArray productSArray = jsonConnectedPool.getJSONArray(JSON_CTES_DEVICES);

            ArrayList<String> srcProductsIdIJC = new ArrayList<>();
            if (productSArray != null) {
                for (int i=0;i<productSArray.length();i++){
                    // Each entry must be an object with a non-empty "id"; plain strings, nulls and
                    // objects without an id are skipped.
                    JSONObject productJSONObject = productSArray.optJSONObject(i);
                    if ((productJSONObject != null) && !productJSONObject.optString("id").isEmpty()) srcProductsIdIJC.add(productJSONObject.optString("id"));
                }
            }

            ArrayList<String> srcProductsSerialNumbers = new ArrayList<>();
            for (String productIdIJC :  srcProductsIdIJC) {
                // Platform ids with no matching device in DataManager are dropped, so the devices
                // must be loaded before a pool in this format is decoded.
                Product prd = DataManager.getInstance().getDeviceWithPlatformId(productIdIJC);
                if (prd != null) srcProductsSerialNumbers.add(prd.manufacturerData.getSN());
            }

            // Stores serial numbers, not platform ids, so the rest of the class works the same
            // whichever decoder ran.
            setProducts(srcProductsSerialNumbers);
        }
        catch(JSONException e) {
        }


        try { installationType = InstallationType.fromStringValue(jsonConnectedPool.getString(JSON_CTES_INSTALLATIONTYPE)); } catch (JSONException e) {}

        try { volume = (float) jsonConnectedPool.getDouble(JSON_CTES_VOLUME); } catch (JSONException e) {}

        try { cyanuricAcidRate = (float) jsonConnectedPool.getDouble(JSON_CTES_CYANURIC_ACID_RATE); } catch (JSONException e) {}

        try { filteringType = FilteringType.fromStringValue(jsonConnectedPool.getString(JSON_CTES_FILTERINGTYPE)); } catch (JSONException e) {}

        try { coverType = CoverType.fromStringValue(jsonConnectedPool.getString(JSON_CTES_PROTECTIONTYPE)); } catch (JSONException e) {}

        try { waterTreatmentType = WaterTreatmentType.fromStringValue(jsonConnectedPool.getString(JSON_CTES_WATERTREATMENTTYPE)); } catch (JSONException e) {}

        try { pHRegulationMode = PHRegulationMode.fromStringValue(jsonConnectedPool.getString(JSON_CTES_PHREGULATIONMODE)); } catch (JSONException e) {}

        try { chlorineRegulationMode = ChlorineRegulationMode.fromStringValue(jsonConnectedPool.getString(JSON_CTES_CLREGULATIONMODE)); } catch (JSONException e) {}

        try { heatingSystemType = HeatingSystemType.fromStringValue(jsonConnectedPool.getString(JSON_CTES_HEATINGSYSTEMTYPE)); } catch (JSONException e) {}

        try { poolModel = jsonConnectedPool.getString(JSON_CTES_POOL_MODEL); } catch (JSONException e) {}

        this.chlorineRate = (float) jsonConnectedPool.optDouble(JSON_CTES_CHLORINERATE, Integer.MAX_VALUE);

        this.locationLabel = jsonConnectedPool.optString(JSON_CTES_LOCATIONLABEL);
        this.latitude = jsonConnectedPool.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
        this.longitude = jsonConnectedPool.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
    }

    /**
     * Clones ConnectedPool
     * @return Clone object
     */
    @Override
    public ConnectedPool clone() {

        // encode to json
        JSONObject jsonConnectedPool = new JSONObject();
        // Copies through a jsonEncode round trip, so only the keys written there reach the copy.
        // The chlorine rate, water state, correction protocol, delay date and weather are not
        // among them, and only serials DataManager resolves come through.
        this.jsonEncode(jsonConnectedPool);

        // decode json to new object
        ConnectedPool copiedPool = DataManager.getInstance().initConnectedPoolFromJSON(jsonConnectedPool);

        // The copy comes from DataManager.initConnectedPoolFromJSON rather than super.clone, so it
        // is a separate object built from JSON.
        return copiedPool;
    }


    // maps a weather icon code to its icon font character
    public static String getWeatherIconString(int id) {

        // Maps each known weather code to an icon font glyph, and several codes share one glyph.
        // Codes 1 to 8, 11 to 26 and 29 to 44 are listed; any other value, such as 9, 27, 0 or a
        // negative number, takes the default glyph.
        String result = "" ;
        switch(id) {
            case 1: result = "\uf00d"; break;
            case 2: result = "\uf00d"; break;
            case 3: result = "\uf00c"; break;
            case 4: result = "\uf00c"; break;
            case 5: result = "\uf0b6"; break;
            case 6: result = "\uf002"; break;
            case 7: result = "\uf002"; break;
            case 8: result = "\uf07d"; break;
            case 11: result = "\uf003"; break;
            case 12: result = "\uf009"; break;
            case 13: result = "\uf009"; break;
            case 14: result = "\uf009"; break;
            case 15: result = "\uf010"; break;
            case 16: result = "\uf010"; break;
            case 17: result = "\uf010"; break;
            case 18: result = "\uf019"; break;
            case 19: result = "\uf01b"; break;
            case 20: result = "\uf00a"; break;
            case 21: result = "\uf00a"; break;
            case 22: result = "\uf01b"; break;
            case 23: result = "\uf00a"; break;
            case 24: result = "\uf076"; break;
            case 25: result = "\uf0b5"; break;
            case 26: result = "\uf019"; break;
            case 29: result = "\uf017"; break;
            case 30: result = "\uf055"; break;
            case 31: result = "\uf053"; break;
            case 32: result = "\uf021"; break;
            case 33: result = "\uf02e"; break;
            case 34: result = "\uf02e"; break;
            case 35: result = "\uf083"; break;
            case 36: result = "\uf083"; break;
            case 37: result = "\uf031"; break;
            case 38: result = "\uf080"; break;
            case 39: result = "\uf029"; break;
            case 40: result = "\uf029"; break;
            case 41: result = "\uf02d"; break;
            case 42: result = "\uf02d"; break;
            case 43: result = "\uf02a"; break;
            case 44: result = "\uf02a"; break;
            default: result = "\uf07b"; break;
        }

        return result;
    }

}
