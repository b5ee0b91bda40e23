/*
 * Represents one connected pool device, both as a data holder and as the front end for sending it
 * commands. Its public model objects hold the device state: manufacturer, installation, general
 * and communication data, plus optional inputs, programming and relay data. The JSON, comparison
 * and copy methods read and write these objects. Type codes from the manufacturer data choose the
 * battery thresholds, the default name, the platform string and whether any link is possible. Each
 * CommunicationProtocol command takes a requester chosen from the communication flags, may swap it
 * for a fixed HTTP or Bluetooth requester on hybrid types, stores it and forwards the call. With
 * no usable link, the command instead marks the device offline and posts an error event.
 */
package fr.welmevio.connectedpool.data_model.products;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.requesters.BluetoothRequester;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.com.requesters.HttpRequester;
import fr.welmevio.connectedpool.com.requesters.Requester;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.InstallationData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements CommunicationProtocol {

    /**
     * Callers mutate these public fields directly. The constructors fill manufacturer,
     * installation, general and communication data. Relay scan, relay inventory, inputs and
     * programming start null and must be null-checked before use.
     */
    public ManufacturerData manufacturerData;
    public InstallationData installationData;
    public GeneralData generalData;
    public CommunicationData communicationData;
    public RelayScanStatusData relayScanStatusData;
    public RelayInventory relayInventory;
    public PoolProgramming poolProgramming;
    public InputsData inputsData;

    /**
     * Built with this product as its owner. Being transient, it is excluded from Java
     * serialization.
     */
    protected transient FrameManager mFrameManager = new FrameManager(this);

    /**
     * Ascending thresholds giving battery levels 0 to 5 for types other than 148.
     * batteryInCentiVoltToLevel multiplies them by 10 to compare centivolt readings.
     */
    private static final int[] BATTERY_LEVELS = {60,65,70,75,80};
    /**
     * Replaces BATTERY_LEVELS for type 148. Both tables must stay sorted ascending, because the
     * level loops stop at the first threshold the value does not reach.
     */
    private static final int[] MAS_BATTERY_LEVELS = {41,43,45,47,50};

    /////////////////////////////////
    // Constructeur par défaut. Ce n'est pas un produit de demo.
    public Product() {
        // Both constructors share this setup, so the getters that dereference manufacturerData,
        // generalData and communicationData without null checks can rely on them existing.
        DansConstructeurs();
        isDemo = false;
    }
    // Constructeur pour la demo
    public Product(boolean isDem) {
        DansConstructeurs();
        isDemo = isDem;
    }

    /**
     * Reports a change when the names differ. If this product has inputs, it also reports one when
     * InputsData finds a difference within the manufacturer input and output counts. With null
     * local inputs, only the names are compared, and this product's name must be non-null for
     * equals.
     */
    public boolean isConfigurationDifferent(Product product) {
        if (!generalData.getName().equals(product.generalData.getName())
        ||  (inputsData != null && inputsData.isDifferent(product.inputsData, manufacturerData.getNbIn(),manufacturerData.getNbOut()))) {
            return true;
        }
        return false;
    }

    public void setRemoteConfiguration(Product remoteConfiguration) {

    }
    /**
     * Compares only the low and high thresholds of each input, up to the smallest of the two array
     * lengths and the manufacturer input count; extra inputs on either side are ignored. When this
     * product has inputs, the remote product must have non-null inputsData too.
     */
    public boolean isRemoteConfigurationDifferent(Product remoteConfiguration) {
        if (inputsData != null) {
            // Example: 4 local inputs, 3 remote inputs and an input count of 6 compare indexes 0
            // to 2 only.
            for (int index = 0; index < inputsData.mInputs.length && index < remoteConfiguration.inputsData.mInputs.length && index < manufacturerData.getNbIn() ; index++) {
                if (remoteConfiguration.inputsData.mInputs[index].mLowThreshold != inputsData.mInputs[index].mLowThreshold
                        || remoteConfiguration.inputsData.mInputs[index].mHighThreshold != inputsData.mInputs[index].mHighThreshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes one object per manufacturer input, so mInputs must hold at least getNbIn() entries.
     * With null inputs, the base object is left unchanged.
     */
    public void jsonIJCRemoteConfigurationEncode(JSONObject baseJSON) {
        try {
            if (inputsData != null) {
                JSONArray inputsArray = new JSONArray();
                int indexJ = 0;
                while (indexJ < manufacturerData.getNbIn()) {
                    JSONObject inputJSON = new JSONObject();
                    inputJSON.put("id", inputsData.mInputs[indexJ].getId());
                    inputJSON.put("lowThreshold", inputsData.mInputs[indexJ].getLowThreshold());
                    inputJSON.put("highThreshold", inputsData.mInputs[indexJ].getHighThreshold());
                    // The counter is advanced here so one value serves both as the loop bound and
                    // as the index written below; array position 2 is sent as index 3.
                    indexJ++;
                    // Index à partir de 1
                    inputJSON.put("index", indexJ);
                    inputsArray.put(inputJSON);
                }
                // Added only after every input object is built, so a JSONException inside the loop
                // leaves baseJSON with no inputs key at all.
                baseJSON.put("inputs", inputsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to PoolProgramming. A product with null programming never reports a difference,
     * whatever the other product holds.
     */
    public boolean isProgrammingDifferent(Product product) {
        if (poolProgramming != null && poolProgramming.isProgrammingDifferent(product.poolProgramming) ) {
            return true;
        }
        return false;
    }

    //////////////////////////////////
    // Demo
    private boolean isDemo;
    public boolean isDemo() {
        return isDemo;
    }
    public void setDemo(boolean demo) {
        isDemo = demo;
    }

    // Produits
    public boolean isBattery() {
        // Type 148 is the only battery type; batteryToLevel and batteryAlertFromValue switch their
        // thresholds on the same code.
        return manufacturerData.getType() == 148;
    }
    public boolean isRelayProduct() {
        return manufacturerData.getType() == 6;
    }
    public boolean isRadioProduct() {
        return manufacturerData.getType() == 148 || manufacturerData.getType() == 151;
    }
    public boolean isHybridProduct() {
        // Covers types 6, 148 and 151, the same set that isWifi and isBluetooth accept. So any
        // product that can get a requester is also hybrid.
        return manufacturerData.getType() == 6 || isRadioProduct();
    }

    private void DansConstructeurs() {
        manufacturerData = new ManufacturerData();
        installationData = new InstallationData();
        generalData = new GeneralData();
        communicationData = new CommunicationData();

        // This optional data stays null until set elsewhere. poolProgramming is not assigned here
        // and so is also null after construction.
        relayScanStatusData = null;
        relayInventory = null;
        inputsData = null;
    }

    /**
     * Copies only the demo flag and the name, leaving every other field of the target as it was.
     * Always returns true.
     */
    public boolean copyFieldsTo(Product product) {
        product.isDemo = isDemo;
        product.generalData.setName(generalData.getName());
        return true;
    }

    public void copyStatusTo(Product product) {
        product.generalData.setBatterie(generalData.getBatterie());
        product.generalData.setRssi(generalData.getRssi());
        // The target's online state can only be raised here, never cleared, so an offline source
        // leaves the target's online flag unchanged.
        if (communicationData.isOnline())
            product.communicationData.setOnline();

        product.communicationData.setByNet(communicationData.isByNet());
        product.communicationData.setByWebSrv( communicationData.isByWebSrv());
        // The Bluetooth flag comes from whether the source has a Bluetooth device, not from the
        // source's own byBluetooth flag.
        product.communicationData.setByBluetooth(communicationData.getBluetoothDevice() != null);
    }

    //
    // JSON Data
    //
    // Encode
    public void jsonEncode(JSONObject baseJSON) {
        // Every model writes its keys into the same object, so keys must not collide between
        // models. The demo flag follows as 1 or 0.
        manufacturerData.jsonEncode(baseJSON);
        generalData.jsonEncode(baseJSON);
        communicationData.jsonEncode(baseJSON);
        try
        {
            baseJSON.put("isDemo", isDemo() ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The IJC form carries the same three models but no demo flag; isIJCCompatible keeps demo
     * products out of it.
     */
    public void jsonIJCEncode(JSONObject baseJSON) {
        manufacturerData.jsonIJCEncode(baseJSON);
        generalData.jsonIJCEncode(baseJSON);
        communicationData.jsonIJCEncode(baseJSON);
    }

    // Decode
    public void jsonDecode(JSONObject baseJSON) {
        manufacturerData.jsonDecode(baseJSON);
        generalData.jsonDecode(baseJSON);
        communicationData.jsonDecode(baseJSON);
        // A missing or non-1 isDemo value decodes as a non-demo product, matching the 1 or 0
        // written by jsonEncode.
        setDemo(baseJSON.optInt("isDemo", 0) == 1);
    }

    public void jsonIJCDecode(JSONObject baseJSON) {
        manufacturerData.jsonIJCDecode(baseJSON);
        generalData.jsonIJCDecode(baseJSON);
        communicationData.jsonIJCDecode(baseJSON);
    }

    public boolean isIJCCompatible() {
        return ! isDemo();
    }

    public boolean isBluetooth() {
        // Uses the same type set as isWifi. Which transport is actually used depends on the
        // communication flags checked when a requester is chosen.
        int type = manufacturerData.getType();
        return type == 6 || type == 148 || type == 151 ;
    }
    public boolean isWifi() {
        int type = manufacturerData.getType();
        return type == 6 || type == 148 || type == 151 ;
    }

    public String getDefaultName() {
        StringBuilder builder = new StringBuilder();
        switch (manufacturerData.getType()) {
            case 6:
                builder.append("BOX");
                break;
            case 148:
                builder.append("AC1");
                break;
            case 151:
                builder.append(String.format(Locale.FRANCE, "MPC%d", manufacturerData.getNbOut()));
                break;
        }

        // Takes six characters of the serial number, from ten to four before its end, so the
        // serial must be at least ten characters long or substring throws. Example: serial
        // 0123456789ABCDEF (16 chars) gives substring(6, 12) = 6789AB. Type 151 with 4 outputs
        // then yields MPC4-6789AB, and an unknown type leaves the prefix empty, giving -6789AB.
        return String.format("%s-%s", builder, manufacturerData.getSN().substring(manufacturerData.getSN().length()-10, manufacturerData.getSN().length() - 4));
    }

    public boolean dataHasBeenSent() {
        // Requires both the general data sent flag and the programming dates to agree. Equal
        // update and send times count as sent; a later update time means the programming has not
        // gone out yet.
        return generalData.hasBeenSent() && getProgrammingLastUpdatedAt() <= getProgrammingLastSentAt();
    }

    public long getProgrammingLastUpdatedAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingUpdatedAt());
    }

    public long getProgrammingLastSentAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingSentAt());
    }

    // Requester
    private transient Requester requester;
    /**
     * Returns the requester chosen by the latest command, or null if no command has yet found a
     * usable link.
     */
    public Requester getRequester() { return requester; }

    ////////////////////////////////
    // Frame Helpres
    public FrameManager getFrameManager() {
        return mFrameManager;
    }

    ///////////////////////////////
    // Calcul du niveau de batterie
    // Data en % ou en cV selon le type de produit.
    public int batteryToLevel(int percent) {
        int result;
        // Counts how many ascending thresholds the value reaches, giving 0 to 5. Type 148 example:
        // 44 passes 41 and 43 but not 45, so level 2. Other types: 72 passes 60, 65 and 70, so
        // level 3, and 80 or more gives level 5.
        if (manufacturerData.getType() == 148) {
            result = 0;
            while (result < MAS_BATTERY_LEVELS.length && percent >= MAS_BATTERY_LEVELS[result]) { result++; }
        }
        else {
            result = 0;
            while (result < BATTERY_LEVELS.length && percent >= BATTERY_LEVELS[result]) { result++; }
        }
        return result;
    }
    public boolean batteryAlertFromValue(int value) {
        // The alert limit sits below the lowest level threshold. For type 148, 40 is level 0 with
        // no alert, while 38 raises one. For other types, 55 is level 0 with no alert, while 49
        // alerts.
        if (manufacturerData.getType() == 148)
            return value < 39;
        else
            return value < 50;
    }

    public static int batteryInCentiVoltToLevel(int cV) {
        int result = 0;
        // Scales the BATTERY_LEVELS table by 10 to compare centivolts: 720 passes 600, 650 and
        // 700, giving level 3. Being static, it never uses the type-148 table.
        while (result < BATTERY_LEVELS.length && cV >= BATTERY_LEVELS[result]*10) { result++; }
        return result;
    }

    @Override
    public Product clone() {
        // Clones through a JSON round trip. Only what jsonEncode writes reaches the copy:
        // manufacturer, general and communication data plus the demo flag. Installation, inputs,
        // programming and relay data are not written by this class's encoding. DataManager builds
        // the copy from that JSON.
        JSONObject json = new JSONObject();
        jsonEncode(json);
        return DataManager.getInstance().initFromJSON(json);
    }

    public void initDataForDemo(String lang) {

    }

    public boolean isAsynchronouslyAccessed() { return false; }

    ////////////////////////////////
    protected void notifyError() {
        // Marks the product offline before posting, so code reading the product from the event
        // sees it offline. The event carries code 1 and a bundle with phase 0.
        Bundle b = new Bundle();
        b.putInt("phase", 0);
        communicationData.setOffLine();
        EventBus.getDefault().post(new ProductEvent(this, 1, b));
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Identification
    //
    @Override
    public void identification() {
        // Only types 6, 148 and 151 can get a preferred requester, and those are all hybrid. So
        // the HTTP replacement below applies whenever the preferred requester is non-null, and the
        // link flags only decide between sending and notifyError.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en Http
                requester = new HttpRequester(this);
            // Stored before the call, so getRequester returns the requester handling this command
            // while it runs.
            this.requester = requester;
            requester.identification();
        }
        else
            notifyError();
    }
    @Override
    public void identificationInstall() {
        // Unlike identification, installation identification uses Bluetooth for hybrid types, even
        // when the flags chose HTTP.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.identificationInstall();
        }
        else
            notifyError();
    }
    @Override
    public void identificationList() {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en Http
                requester = new HttpRequester(this);
            this.requester = requester;
            requester.identificationList();
        }
        else
            notifyError();
    }
    @Override
    public void exitBleInstall(String s, int i) {
        // No hybrid override here, so the flags decide: HTTP when a network or web-server link is
        // set, otherwise Bluetooth if that flag is set.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            this.requester = requester;
            requester.exitBleInstall(s,i);
        }
        else
            notifyError();
    }
    @Override
    public void exitBleInstall(String s, int i,boolean b) {
        // Makes the same flag-driven choice as the two-argument form and passes the extra boolean
        // through.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            this.requester = requester;
            requester.exitBleInstall(s,i,b);
        }
        else
            notifyError();
    }
    @Override
    public void getHotspots() {
        // Hotspot listing is forced to Bluetooth for hybrid types. A link flag must still be set,
        // since without a preferred requester notifyError runs instead.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.getHotspots();
        }
        else
            notifyError();
    }
    @Override
    public void wifiConfig(String pSSID, Hotspot hotspot, String password) {
        // For hybrid types, the SSID, hotspot and password go unchanged to a Bluetooth requester.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.wifiConfig(pSSID, hotspot, password);
        }
        else
            notifyError();
    }

    @Override
    public void writeName(String name) {
        // Name and internet parameter writes follow the flags only, with no hybrid override.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            this.requester = requester;
            requester.writeName(name);
        }
        else
            notifyError();
    }

    @Override
    public void writeInternetParams(GeneralData dataToCheck,boolean b) {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            this.requester = requester;
            requester.writeInternetParams(dataToCheck,b);
        }
        else
            notifyError();
    }

    @Override
    public void inventory() {
        // Inventory follows the flags, while inventoryList below is forced to HTTP for hybrid
        // types.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            this.requester = requester;
            requester.inventory();
        }
        else
            notifyError();
    }
    @Override
    public void inventoryList() {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en Http
                requester = new HttpRequester(this);
            this.requester = requester;
            requester.inventoryList();
        }
        else
            notifyError();
    }

    @Override
    public void readSecurityCode() {
        // Reading and writing the security code both use Bluetooth for hybrid types.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.readSecurityCode();
        }
        else
            notifyError();
    }

    @Override
    public void writeSecurityCode(int newCode) {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.writeSecurityCode(newCode);
        }
        else
            notifyError();
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Configuration
    //
    // Commande de lecture de la configuration.
    @Override
    public void readConfiguration() {
        // Reading configuration, writing configuration and reading state are all forced to HTTP
        // for hybrid types.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if (isHybridProduct()) // Les produits hybrides se parametre en Http
                requester = new HttpRequester(this);
            this.requester = requester;
            requester.readConfiguration();
        }
        else
            notifyError();
    }
    // Initialise la configuration et les paramètre distant.
    @Override
    public void writeConfiguration(Product actualProduct) {
        // The product to write is passed through unchanged; this product only picks and holds the
        // requester.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if (isHybridProduct()) // Les produits hybrides se parametre en Http
                requester = new HttpRequester(this);
            this.requester = requester;
            requester.writeConfiguration(actualProduct);
        }
        else
            notifyError();
    }
    @Override
    public void readState() {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if (isHybridProduct()) // Les produits hybrides se parametre en Http
                requester = new HttpRequester(this);
            this.requester = requester;
            requester.readState();
        }
        else
            notifyError();
    }
    // Associations.
    @Override
    public void association(CommandeAssociation a) {
        // Association uses Bluetooth for hybrid types, but dissociation below follows the flags.
        // The two can therefore use different transports for the same product.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if (isHybridProduct()) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.association(a);
        }
        else
            notifyError();
    }
    @Override
    public void dissociation(CommandeAssociation a) {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            this.requester = requester;
            requester.dissociation(a);
        }
        else
            notifyError();
    }
    @Override
    public void testLora() {
        // Follows the flags only, as do resetSensorData and ackInputsAlerts below.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            this.requester = requester;
            requester.testLora();
        }
        else
            notifyError();
    }
    @Override
    public void readSensorValue(int truncatedNumber) {
        // Sensor reads and pre-feed use Bluetooth for hybrid types.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if (isHybridProduct()) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.readSensorValue(truncatedNumber);
        }
        else
            notifyError();
    }
    @Override
    public void sensorPreFeed(int index, boolean activate) {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if (isHybridProduct()) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.sensorPreFeed(index, activate);
        }
        else
            notifyError();
    }
    @Override
    public void resetSensorData(int truncatedNumber) {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            this.requester = requester;
            requester.resetSensorData(truncatedNumber);
        }
        else
            notifyError();
    }

    @Override
    public void ackInputsAlerts() {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            this.requester = requester;
            requester.ackInputsAlerts();
        }
        else
            notifyError();
    }

    @Override
    public void writeCellularConfiguration(Product pProduct) {
        // The cellular, calibration, setup-read and network configuration commands all use
        // Bluetooth for hybrid types.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if (isHybridProduct()) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.writeCellularConfiguration( pProduct );
        }
        else
            notifyError();
    }
    @Override
    public void calibrate(int index, int newValue) {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.calibrate(index, newValue);
        }
        else
            notifyError();
    }

    @Override
    public void setupRead() {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.setupRead();
        }
        else
            notifyError();
    }

    @Override
    public void readNetworkConfiguration() {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.readNetworkConfiguration();
        }
        else
            notifyError();
    }

    @Override
    public void writeNetworkConfiguration(Product pProduct) {
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if ( isHybridProduct() ) // Les produits hybrides se parametre en BLE
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.writeNetworkConfiguration( pProduct );
        }
        else
            notifyError();
    }

    @Override
    public void sendManualCommand(JSONObject jsonObject) {
        // Manual commands are forced to HTTP for hybrid types, with the JSON object passed through
        // unchanged.
        Requester requester = getPrefferedRequester();
        if ( requester != null ) {
            if (isHybridProduct()) // Les produits hybrides se parametre en Http
                requester = new HttpRequester(this);
            this.requester = requester;
            requester.sendManualCommand( jsonObject );
        }
        else
            notifyError();
    }

    // for each communication, prefer httpRequester to BLERequester
    private Requester getPrefferedRequester() {
        // Wifi -> http
        if(isWifi() && (communicationData.isByNet() || communicationData.isByWebSrv()))
            return new HttpRequester(this);
        // Bluetooth -> BLE
        else if(isBluetooth() && communicationData.isByBluetooth())
            return new BluetoothRequester(this);

        // HTTP is tried first, so a product with both a network or web-server flag and a Bluetooth
        // flag gets HTTP. With no matching flag, or a type outside 6, 148 and 151, null makes the
        // caller post an error.
        return null;
    }

    /**
     * Maps a type code to its platform string; unknown codes give an empty string, not null.
     */
    public static String getPlatformType(int type) {
        switch(type) {
            case 6:
                return "lr-bst-compact";
            case 148:
                return "lr-mas";
            case 151:
                return "lr-mpc";
            default:
                return "";
        }
    }
    /**
     * Static counterpart of isBluetooth() for callers that hold only a type code.
     */
    public static boolean isBluetooth(int type) {
        return type == 6 || type == 148 || type == 151 ;
    }
    private static boolean isWifi(int type) {
        return type == 6 || type == 148 || type == 151 ;
    }
}
