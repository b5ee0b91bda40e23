/*
 * Holds a device's identity data and converts it to and from two JSON layouts: type, output and
 * input counts, software version, hardware revision, serial number, IDs and MAC addresses.
 * jsonEncode and jsonDecode use the short "m" keys. jsonIJCEncode and jsonIJCDecode use the web
 * key names, write the type as hex and build a radio UUID from the serial number. After decoding,
 * checkAddresses fills the Wi-Fi or BLE address from mAddress or from the serial number. checkSN
 * then overwrites the output and input counts with hex digits taken from the serial number.
 * Address getters and setters turn a 12-character string without colons into colon-separated
 * pairs, so a read can change the stored value.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class ManufacturerData {

    protected int mType = 0;
    protected int mNbOut = 6;
    protected int mNbIn = 0;
    protected int mVSoftMajor = 0;
    protected int mVSoftMinor = 0;
    protected int mVSoftBuild = 0;
    /**
     * Defaults to "0", the same fallback jsonDecode uses when the hardware key is absent.
     */
    protected String mIHard = "0";
    /**
     * Only decoders fill this, and jsonEncode never writes it; checkAddresses moves it into the
     * BLE or Wi-Fi field and then clears it.
     */
    protected String mAddress = "";
    protected String mSN = "";
    protected String mIDWeb = "";
    protected String mIDIJC = "";
    protected String mWifiAddress = "";
    protected String mBleAddress = "";

    public int getType() { return mType; }
    public void setType(int i) { mType = i; }
    public int getNbOut() { return mNbOut; }
    public void setNbOut(int i) { mNbOut = i; }
    public int getNbIn() { return mNbIn; }
    public void setNbIn(int i) { mNbIn = i; }
    public int getMajorVSoft() { return mVSoftMajor; }
    public int getMinorVSoft() { return mVSoftMinor; }
    public int getBuildVSoft() { return mVSoftBuild; }
    /**
     * The build part is shown only when it is non-zero: 2.5.3 gives "2.5.3", but 2.5.0 gives
     * "2.5".
     */
    public String getVSoftString() {
        if (getBuildVSoft() != 0) {
            return String.format("%d.%d.%d", getMajorVSoft(), getMinorVSoft(), getBuildVSoft());
        }

        return String.format("%d.%d", getMajorVSoft(), getMinorVSoft());
    }
    /**
     * Only two- or three-part strings change the fields; any other count leaves them as they were.
     * A non-numeric part throws, and the catch swallows it, but parts already parsed keep their
     * new values: "3.x.1" sets only the major number to 3.
     */
    public void setVSoft(String vsoft) {
        try {
            String[] vSoftSplit = vsoft.split("\\.");
            if (vSoftSplit.length == 3) {
                mVSoftMajor = Integer.valueOf(vSoftSplit[0]);
                mVSoftMinor = Integer.valueOf(vSoftSplit[1]);
                mVSoftBuild = Integer.valueOf(vSoftSplit[2]);
            } else if (vSoftSplit.length == 2) {
                mVSoftMajor = Integer.valueOf(vSoftSplit[0]);
                mVSoftMinor = Integer.valueOf(vSoftSplit[1]);
                mVSoftBuild = 0;
            }
        } catch (Exception e) { }
    }
    public String getIHard() { return mIHard; }
    public void setIHard(String ihard) { mIHard = ihard; }


    /**
     * Reformats and stores the result, so "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6" once; on
     * later reads the contains(":") test skips the work. Strings of any other length are returned
     * unchanged.
     */
    public String getAddress() {
        if (!mAddress.contains(":") && mAddress.length() == 12) {
            mAddress = String.format("%s:%s:%s:%s:%s:%s",
                    mAddress.substring(0,2),
                    mAddress.substring(2,4),
                    mAddress.substring(4,6),
                    mAddress.substring(6,8),
                    mAddress.substring(8,10),
                    mAddress.substring(10,12));
        }

        return mAddress;
    }

    public String getWifiAddress() {
        if (!mWifiAddress.contains(":") && mWifiAddress.length() == 12) {
            mWifiAddress = String.format("%s:%s:%s:%s:%s:%s",
                    mWifiAddress.substring(0,2),
                    mWifiAddress.substring(2,4),
                    mWifiAddress.substring(4,6),
                    mWifiAddress.substring(6,8),
                    mWifiAddress.substring(8,10),
                    mWifiAddress.substring(10,12));
        }

        return mWifiAddress;
    }

    /**
     * The address must not be null, since contains is called on it before anything else.
     */
    public void setWifiAddress(String address){
        if (!address.contains(":") && address.length() == 12) {
            mWifiAddress = String.format("%s:%s:%s:%s:%s:%s",
                    address.substring(0,2),
                    address.substring(2,4),
                    address.substring(4,6),
                    address.substring(6,8),
                    address.substring(8,10),
                    address.substring(10,12));
        }
        else { mWifiAddress = address; }
    }

    public String getBleAddress() {
        if (!mBleAddress.contains(":") && mBleAddress.length() == 12) {
            mBleAddress = String.format("%s:%s:%s:%s:%s:%s",
                    mBleAddress.substring(0,2),
                    mBleAddress.substring(2,4),
                    mBleAddress.substring(4,6),
                    mBleAddress.substring(6,8),
                    mBleAddress.substring(8,10),
                    mBleAddress.substring(10,12));
        }

        return mBleAddress;
    }

    public void setBleAddress(String address){

        if (!address.contains(":") && address.length() == 12) {
            mBleAddress = String.format("%s:%s:%s:%s:%s:%s",
                    address.substring(0,2),
                    address.substring(2,4),
                    address.substring(4,6),
                    address.substring(6,8),
                    address.substring(8,10),
                    address.substring(10,12));
        }
        else { mBleAddress = address; }
    }

    /**
     * For a 14- or 16-character serial, appends the six characters that end four before the end to
     * a fixed six-hex-digit prefix, giving 12 characters with no colons. For a 14-character serial
     * these are positions 4 to 9. Any other length gives "".
     */
    public String getBleAddressFromSN() {
        if (mSN.length() == 14 || mSN.length() == 16)
            return "C8:B9:61".replace(":","") + mSN.substring(mSN.length()-10, mSN.length()-4);

        return "";
    }

    public String getSN() { return mSN; }
    /**
     * checkSN runs at once, so a non-empty serial also overwrites the output and input counts, and
     * a short or non-hex serial throws from here.
     */
    public void setSN(String sn) {
        mSN = sn;
        checkSN();
    }
    /**
     * Last four characters of the serial; a serial shorter than four throws
     * StringIndexOutOfBoundsException.
     */
    public String getClientCode() {return mSN.substring(mSN.length()-4,mSN.length());}
    public String getIDWeb() { return mIDWeb; }
    public void setIDWeb(String idweb) { mIDWeb = idweb; }
    public String getIdIJC() { return mIDIJC; }
    public void setIdIJC(String id) { mIDIJC = id; }

    /**
     * Compares only type, output count, hardware revision (null-tolerant), serial and web ID.
     * Changes to version, input count, addresses or the IJC ID alone return false.
     */
    public boolean isDifferent(ManufacturerData manufData) {
        return manufData.mType != mType ||
                manufData.mNbOut != mNbOut ||
                !Objects.equals(manufData.mIHard, mIHard) ||
                !manufData.mSN.equals(mSN) ||
                !manufData.mIDWeb.equals(mIDWeb);
    }

    /**
     * Copies only when both objects have the same type and returns whether it did. The version is
     * passed as three parts, so the build is copied even when it is zero. setSN runs after
     * setNbOut, so for a non-empty serial the target's output count comes from that serial.
     * setNbIn runs last, so the input count always matches this object's. mAddress is not copied.
     */
    public boolean copyFieldsTo(ManufacturerData manufData) {

        if (manufData.getType() == mType) {
            manufData.setNbOut(mNbOut);
            manufData.setVSoft(String.format("%d.%d.%d", mVSoftMajor, mVSoftMinor, mVSoftBuild));
            manufData.setIHard(mIHard);
            manufData.setSN(mSN);
            manufData.setIDWeb(mIDWeb);
            manufData.setIdIJC(mIDIJC);
            manufData.setWifiAddress(mWifiAddress);
            manufData.setBleAddress(mBleAddress);
            manufData.setNbIn(mNbIn);
            return true;
        }
        return false;
    }

    // Interface
    public static final String JSON_CTES_M_TYPE = "mtype";
    public static final String JSON_CTES_M_NBOUT = "mnbout";
    public static final String JSON_CTES_M_VSOFT_MAJOR = "mvsoftmajor";
    public static final String JSON_CTES_M_VSOFT_MINOR = "mvsoftminor";
    public static final String JSON_CTES_M_VSOFT_BUILD = "mvsoftbuild";
    public static final String JSON_CTES_M_IHARD = "mihard";
    public static final String JSON_CTES_M_ADDRESS = "maddress";
    public static final String JSON_CTES_M_SN = "msn";
    public static final String JSON_CTES_M_IDWEB = "midweb";
    public static final String JSON_CTES_M_IDIJC = "ijcid_v2";
    public static final String JSON_CTES_M_WIFI_ADDRESS = "WifiMacAddress";
    public static final String JSON_CTES_M_BLE_ADDRESS = "BleMacAddress";
    public static final String JSON_CTES_M_NBIN = "mnbin";

    /**
     * checkAddresses runs first so a value still held only in mAddress reaches an address key,
     * because mAddress itself is not written. A JSONException stops the writes but leaves the keys
     * already put.
     */
    public void jsonEncode(JSONObject params) {
        try {
            checkAddresses();
            params.put(JSON_CTES_M_TYPE, mType);
            params.put(JSON_CTES_M_NBOUT, mNbOut);
            params.put(JSON_CTES_M_VSOFT_MAJOR, mVSoftMajor);
            params.put(JSON_CTES_M_VSOFT_MINOR, mVSoftMinor);
            params.put(JSON_CTES_M_VSOFT_BUILD, mVSoftBuild);
            params.put(JSON_CTES_M_IHARD, mIHard);
            params.put(JSON_CTES_M_SN, mSN);
            params.put(JSON_CTES_M_IDWEB, mIDWeb);
            params.put(JSON_CTES_M_IDIJC, mIDIJC);
            params.put(JSON_CTES_M_WIFI_ADDRESS, mWifiAddress);
            params.put(JSON_CTES_M_BLE_ADDRESS, mBleAddress);
            params.put(JSON_CTES_M_NBIN, mNbIn);
        } catch (JSONException e) { }
    }

    public static final String JSON_CTES_WEB_TYPE = "type";
    public static final String JSON_CTES_WEB_NBOUT = "numberOfOutputs";
    public static final String JSON_CTES_WEB_VSOFT = "softwareVersion";
    public static final String JSON_CTES_WEB_IHARD = "hardwareVersion";
    public static final String JSON_CTES_WEB_ADDRESS = "macAddress";
    public static final String JSON_CTES_WEB_SN = "serialNumber";
    public static final String JSON_CTES_WEB_UUID = "uuid";
    public static final String JSON_CTES_WEB_IDIJC = "id";
    public static final String JSON_CTES_WEB_MANU_TYPE = "manufacturerType";
    public static final String JSON_CTES_WEB_WIFI_ADDRESS = "WifiMacAddress";
    public static final String JSON_CTES_WEB_BLE_ADDRESS = "BleMacAddress";
    public static final String JSON_CTES_WEB_NBIN = "numberOfInputs";

    /**
     * The type goes out as two upper-case hex digits, so 10 becomes "0A". The uuid key is added
     * only when the serial has at least ten characters, since getRadioUUID reads from length minus
     * ten. macAddress carries the BLE or the Wi-Fi address, depending on the type.
     */
    public void jsonIJCEncode(JSONObject params) {
        checkAddresses();
        try {
            params.put(JSON_CTES_WEB_MANU_TYPE, String.format("%02X", mType));
            params.put(JSON_CTES_WEB_NBOUT, mNbOut);
            params.put(JSON_CTES_WEB_VSOFT, getVSoftString());
            params.put(JSON_CTES_WEB_IHARD, mIHard);
            params.put(JSON_CTES_WEB_SN, mSN);
            if (mSN.length() >= 10)
                params.put(JSON_CTES_WEB_UUID, getRadioUUID());
            params.put(JSON_CTES_WEB_IDIJC, mIDIJC);
            if (Product.isBluetooth(getType()))
                params.put(JSON_CTES_WEB_ADDRESS, mBleAddress);
            else
                params.put(JSON_CTES_WEB_ADDRESS, mWifiAddress);
            params.put(JSON_CTES_WEB_NBIN, mNbIn);
        } catch (JSONException e) {}
    }

    /**
     * getInt and getString need their keys, so a missing type, output count, version part, serial
     * or web ID throws. That aborts the rest: fields set before it keep their new values, and
     * checkAddresses and checkSN are skipped. Optional keys fall back to "" or 0, and hardware
     * falls back to "0".
     */
    public void jsonDecode(JSONObject params) {
        try {
            mType = params.getInt(JSON_CTES_M_TYPE);
            mNbOut = params.getInt(JSON_CTES_M_NBOUT);
            mVSoftMajor = params.getInt(JSON_CTES_M_VSOFT_MAJOR);
            mVSoftMinor = params.getInt(JSON_CTES_M_VSOFT_MINOR);
            mVSoftBuild = params.getInt(JSON_CTES_M_VSOFT_BUILD);
            mIHard = params.optString(JSON_CTES_M_IHARD, "0");
            mAddress = params.optString(JSON_CTES_M_ADDRESS);
            mSN = params.getString(JSON_CTES_M_SN);
            mIDWeb = params.getString(JSON_CTES_M_IDWEB);
            mIDIJC = params.optString(JSON_CTES_M_IDIJC);
            mWifiAddress = params.optString(JSON_CTES_M_WIFI_ADDRESS);
            mBleAddress = params.optString(JSON_CTES_M_BLE_ADDRESS);
            mNbIn = params.optInt(JSON_CTES_M_NBIN);
            checkAddresses();
            checkSN();
        } catch (JSONException e) { }
    }

    /**
     * Acts only when both BLE and Wi-Fi addresses are empty; the getter calls also reformat any
     * stored 12-character value.
     */
    private void checkAddresses() {
        if (getBleAddress().isEmpty() && getWifiAddress().isEmpty()) {
            if (!getAddress().isEmpty()) {
                if (Product.isBluetooth(getType()))
                    setBleAddress(getAddress());
                else
                    setWifiAddress(getAddress());
                // Cleared so the same address is not applied again on a later check.
                mAddress = "";
            }
            else if (Product.isBluetooth(getType())) {
                // May set "" when the serial is not 14 or 16 characters long.
                setBleAddress(getBleAddressFromSN());
            }
        }
    }

    /**
     * Characters 2 and 3 of the serial are read as hex for the output count. For a 16-character
     * serial starting "AB0C02", that gives 12 outputs, and characters 4 and 5 give 2 inputs. A
     * 14-character serial sets the inputs to 0 instead. Non-hex digits throw
     * NumberFormatException, which no caller in this class catches.
     */
    private void checkSN() {
        if (!mSN.isEmpty()) {
            if (mSN.length() == 14) {
                setNbOut(Integer.parseInt(mSN.substring(2, 4), 16));
                setNbIn(0);
            } else {
                setNbOut(Integer.parseInt(mSN.substring(2, 4), 16));
                setNbIn(Integer.parseInt(mSN.substring(4, 6), 16));
            }
        }
    }

    /**
     * Each key has its own try, so a missing key leaves that field's current value. A type string
     * that is not hex throws NumberFormatException past these catches.
     */
    public void jsonIJCDecode(JSONObject params) {
        try {
            mType = Integer.parseInt(params.getString(JSON_CTES_WEB_MANU_TYPE), 16);
        } catch (JSONException e) { }
        try {
            mNbOut = params.getInt(JSON_CTES_WEB_NBOUT);
        } catch (JSONException e) { }
        try {
            setVSoft(params.getString(JSON_CTES_WEB_VSOFT));
        } catch (JSONException e) { }
        try {
            mIHard = params.getString(JSON_CTES_WEB_IHARD);
        } catch (JSONException e) { }
        try {
            mAddress = params.getString(JSON_CTES_WEB_ADDRESS);
        } catch (JSONException e) { }
        try {
            mSN = params.getString(JSON_CTES_WEB_SN);
        } catch (JSONException e) { }
        try {
            // The web uuid is stored as mIDWeb.
            mIDWeb = params.getString(JSON_CTES_WEB_UUID);
        } catch (JSONException e) { }
        try {
            mIDIJC = params.getString(JSON_CTES_WEB_IDIJC);
        } catch (JSONException e) { }
        try {
            mWifiAddress = params.getString(JSON_CTES_WEB_WIFI_ADDRESS);
        } catch (JSONException e) { }
        try {
            mBleAddress = params.getString(JSON_CTES_WEB_BLE_ADDRESS);
        } catch (JSONException e) { }
        try {
            mNbIn = params.getInt(JSON_CTES_WEB_NBIN);
        }
        catch (JSONException e) {
        }
        // The single macAddress is spread into BLE or Wi-Fi only if both of those are still empty.
        checkAddresses();
        checkSN();
    }

    /**
     * Joins two hex type digits, "00", a fixed six-digit prefix, six serial characters, "0000",
     * the four-character client code, "00" and the same six serial characters again. That gives 32
     * characters; type 5 starts it with "05". The serial needs at least ten characters.
     */
    public String getRadioUUID() {
        String radio = "";
        // Manufacturer type
        radio += String.format("%02X", mType);
        // Antenna ID
        radio += "00";
        // Module address
        radio += "58:B9:61".replace(":", "");
        // The same six characters that getBleAddressFromSN uses, ending four before the end of the
        // serial.
        radio += getSN().substring(getSN().length()-10, getSN().length()-4);
        // Password
        radio += "0000";
        // Partition ID
        radio += getClientCode();
        // HWType
        radio += "00";
        radio += getSN().substring(getSN().length()-10, getSN().length()-4);
        return radio;
    }
}
