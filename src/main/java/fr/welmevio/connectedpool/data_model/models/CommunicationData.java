package fr.welmevio.connectedpool.data_model.models;

import android.bluetooth.BluetoothDevice;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds how the app reaches one device: online state per channel, Bluetooth devices, address and
 * static network settings. mbIsOnline is set true only by setOnline. The channel setters can only
 * clear it, and only once net, web server and Bluetooth are all false.
 */
public class CommunicationData {

    public static final String JSON_CTES_LASTVERSIONASKEDFORUPDATE = "lastVersionAskedForUpdate";
    private static final String JSON_CTES_IPADRESS = "ipadress";

    private static final String JSON_CTES_WEB_ADDRESS = "macAddress";

    private boolean mOngoingCommunication;

    /**
     * Chaine décrivant le contexte de communication avec le boitier<BR/>
     * EX:"ipadress:192,168,14,00,te:255"
     */
    private String mAddress = "";

    /**
     * Son status instantané
     */
    private boolean mbIsOnline = false;

    /**
     * En ligne par le reseau local
     */
    private boolean mbByNet = false;

    /**
     * En ligne par le web
     */
    private boolean mbByWebSrv = false;

    /**
     * En ligne par le bluetooth
     */
    private boolean mbByBluetooth = false;

    /**
     * En ligne par son pèrent (si communication par bluetooth)
     */
    private boolean mbByParent;

    /**
     * Date de Leur status
     */
    private long mStatusDate = 0;

    /**
     * Derniere version demandé à être installé
     */
    private String mLastVersionAskedForUpdate = "";

    /**
     * Si connexion bluetooth directe
     */
    private BluetoothDevice mBluetoothDevice = null;

    public enum BluetoothMode {
        // Mode normal applicable pour la connexion
        N,

        // Mode I : le capteur est allumé
        I,

        // DFU mise à jour du soft
        DFU
    }

    /**
     * Les modes de connexion bluetooth
     */
    public BluetoothMode bluetoothMode = BluetoothMode.N;

    /**
     * Si connexion bluetooth via parent
     */
    private BluetoothDevice mParentBluetoothDevice = null;

    /**
     * Date de la période associé à l'objet de l'appareil
     */
    private String dialogTime = "";


    /**
     * ADRESSE IP
     */
    private boolean isIpAutomatic = true;

    private String ipAddress = "";
    private String subnetMask = "";
    private String routerIpAddress="";
    private boolean isDNSAutomatic = true;

    private String dnsServer1 = "";
    private String dnsServer2 = "";
    public String getAddress() {

        return mAddress;
    }

    public void setAddress(String pAddress) {
        mAddress = pAddress;
    }

    public boolean isOnline() {
        return mbIsOnline;
    }

    /**
     * Leaves mbByParent and both Bluetooth devices as they are, so a later device setter can turn
     * Bluetooth back on.
     */
    public void setOffLine() {
        mbByNet = false;
        mbByWebSrv = false;
        mbByBluetooth = false;
        mbIsOnline = false;
    }

    public void setOnline() {
        mbIsOnline = true;
    }

    public boolean isByParent() {
        return mbByParent;
    }

    public void setByParent(boolean mbByParent) {
        this.mbByParent = mbByParent;
    }

    public boolean isByNet() {
        return mbByNet;
    }

    public void setByNet(boolean mbByNet) {
        this.mbByNet = mbByNet;
        // Turning a channel on does not set mbIsOnline; setOnline must be called as well.
        if (!this.mbByNet && !this.mbByWebSrv && !isByBluetooth())
            mbIsOnline = false;
    }

    public boolean isByWebSrv() {
        return mbByWebSrv;
    }

    public void setByWebSrv(boolean mbByWebSrv) {
        this.mbByWebSrv = mbByWebSrv;
        if (!this.mbByNet && !this.mbByWebSrv && !isByBluetooth())
            mbIsOnline = false;
    }

    public void setByBluetooth(boolean pbByBluetooth) {
        this.mbByBluetooth = pbByBluetooth;
        if (!this.mbByNet && !this.mbByWebSrv && !this.mbByBluetooth)
            mbIsOnline = false;
    }

    public boolean isByBluetooth() {
        return mbByBluetooth;
    }

    public String getLastVersionAskedForUpdate() {
        return mLastVersionAskedForUpdate;
    }

    public void setLastVersionAskedForUpdate(String mLastVersionAskedForUpdate) {
        this.mLastVersionAskedForUpdate = mLastVersionAskedForUpdate;
    }

    public long getStatusDate() {
        return mStatusDate;
    }

    /**
     * Indique la data de la model au moment de sa dernier mise à jour</BR>
     * <b>Si pStatusDate = 0 la date est mise à la maintenant</b>
     *
     * @param pStatusDate
     */
    public void setStatusDate(long pStatusDate) {
        // 0 means now, so an epoch-zero date cannot be stored as such.
        if (0 == pStatusDate) {
            mStatusDate = System.currentTimeMillis();
        } else {
            mStatusDate = pStatusDate;
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Bluetooth stays on while either the direct or the parent device is set, so clearing one
     * keeps the flag if the other remains.
     */
    public void setBluetoothDevice(BluetoothDevice pBluetoothDevice) {
        mBluetoothDevice = pBluetoothDevice;
        setByBluetooth((null != pBluetoothDevice || null != getParentBluetoothDevice()));
    }

    public BluetoothDevice getParentBluetoothDevice() {
        return mParentBluetoothDevice;
    }

    public void setParentBluetoothDevice(BluetoothDevice mParentBluetoothDevice) {
        this.mParentBluetoothDevice = mParentBluetoothDevice;
        setByBluetooth((null != mParentBluetoothDevice || null != getBluetoothDevice()));
    }

    public boolean isIpAutomatic() {
        return isIpAutomatic;
    }

    public void setIpAutomatic(boolean ipAutomatic) {
        isIpAutomatic = ipAutomatic;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public String getRouterIpAddress() {
        return routerIpAddress;
    }

    public void setRouterIpAddress(String routerIpAddress) {
        this.routerIpAddress = routerIpAddress;
    }

    public boolean isDNSAutomatic() {
        return isDNSAutomatic;
    }

    public void setDNSAutomatic(boolean DNSAutomatic) {
        isDNSAutomatic = DNSAutomatic;
    }

    public String getDnsServer1() {
        return dnsServer1;
    }

    public void setDnsServer1(String dnsServer1) {
        this.dnsServer1 = dnsServer1;
    }

    public String getDnsServer2() {
        return dnsServer2;
    }

    public void setDnsServer2(String dnsServer2) {
        this.dnsServer2 = dnsServer2;
    }


    /**
     * Transfere les information de configuration réseaux
     *
     * @param commParam objet de destination
     */
    public void copyNetworkConfigurationTo(CommunicationData commParam) {
        commParam.setIpAutomatic(isIpAutomatic);
        commParam.setIPAddress(ipAddress);
        commParam.setSubnetMask(subnetMask);
        commParam.setRouterIpAddress(routerIpAddress);
        commParam.setDNSAutomatic(isDNSAutomatic);
        commParam.setDnsServer1(dnsServer1);
        commParam.setDnsServer2(dnsServer2);
    }

    public void copyFieldsTo(CommunicationData commParam) {
        // The device setters recompute the Bluetooth flag, and setByNet or setByWebSrv may clear
        // mbIsOnline. The online flag is therefore written directly afterwards, keeping the
        // source's value. mbByParent, bluetoothMode, dialogTime and the communicating flag are not
        // copied.
        commParam.setAddress(new String(this.getAddress()));
        commParam.setBluetoothDevice(this.getBluetoothDevice());
        commParam.setParentBluetoothDevice(this.getParentBluetoothDevice());
        commParam.setByNet(this.isByNet());
        commParam.setByWebSrv(this.isByWebSrv());
        commParam.mbIsOnline = this.isOnline();
        commParam.setLastVersionAskedForUpdate(this.getLastVersionAskedForUpdate());
        // A source status date of 0 becomes the current time in the copy.
        commParam.setStatusDate(this.getStatusDate());

        commParam.setIpAutomatic(isIpAutomatic);
        commParam.setIPAddress(ipAddress);
        commParam.setSubnetMask(subnetMask);
        commParam.setRouterIpAddress(routerIpAddress);
        commParam.setDNSAutomatic(isDNSAutomatic);
        commParam.setDnsServer1(dnsServer1);
        commParam.setDnsServer2(dnsServer2);
    }

    /**
     * Only the last requested version and the address are written, the address under the key
     * "ipadress". A JSON error is swallowed, so pObject may be left partly filled.
     */
    public void jsonEncode(JSONObject pObject) {
        try {
            pObject.put(JSON_CTES_LASTVERSIONASKEDFORUPDATE, mLastVersionAskedForUpdate);
            pObject.put(JSON_CTES_IPADRESS, this.getAddress());

        } catch (JSONException e) {
            // erreur;
        }
    }

    /**
     * If the version key is missing, getString throws before the address is read, so mAddress
     * keeps its previous value.
     */
    public void jsonDecode(JSONObject pObject) {
        try {
            mLastVersionAskedForUpdate = pObject.getString(JSON_CTES_LASTVERSIONASKEDFORUPDATE);
            mAddress = pObject.getString(JSON_CTES_IPADRESS);

        } catch (JSONException e) {
            // erreur;
        }
    }

    public void jsonIJCEncode(JSONObject pObject) {
    }

    /**
     * Reads the address from the "macAddress" key. A missing key leaves mAddress unchanged.
     */
    public void jsonIJCDecode(JSONObject pObject) {
        try {
            mAddress = pObject.getString(JSON_CTES_WEB_ADDRESS);

        } catch (JSONException e) {
            // erreur;
        }
    }

    public void setCommunicating(boolean pbCommunicate) {
        mOngoingCommunication = pbCommunicate;
    }

    public boolean isCommunicating() {
        return mOngoingCommunication;
    }

    /**
     * Retourne la date de la période associée à l'objet de l'appareil
     *
     * @return
     */
    public String getDialogTime() {
        return dialogTime;
    }

    /**
     * Stocke la date de la période
     *
     * @param dialogTime date de la période
     */
    public void setDialogTime(String dialogTime) {
        this.dialogTime = dialogTime;
    }

    /**
     * Retourne l'intervalle de la période associée à l'objet de l'appareil
     *
     * @return 0 si Date de la période > Date du Phone<br/>
     * <b>sinon le réel intervalle en minutes</b>
     */
    public long getDialogTimeIntervalInMin() {
        // Rounds down to whole minutes: a period date 150000 ms in the past gives 2. A period date
        // in the future gives 0.
        long msDialogTime = WFBLUtils.getDateMillis(getDialogTime());
        GregorianCalendar now = new GregorianCalendar();

        long msDateTime = now.getTimeInMillis();

        if (msDateTime < msDialogTime) {
            return 0;
        } else {
            return (msDateTime - msDialogTime) / 60000;
        }
    }
}
