/*
 * Drives one product over Bluetooth Low Energy. Each public command stores a phase in mPhase, plus
 * any arguments, then builds the matching frame list in mRequests from the product's FrameManager.
 * It hands that list to the shared BleManager, or opens a connection first and runs the list once
 * the connected event arrives. Answers come back through onBluetoothEvent, which filters by
 * product, reposts the raw BluetoothEvent on the EventBus and dispatches on the event type;
 * successful answers go to manageBleAnswer, which reads the result Bundle according to the phase
 * still in mPhase, updates the product model and often the DataManager cache, and posts a
 * ProductEvent with a numeric code. Key, protocol and LoRa-busy alerts rebuild and resend the
 * current phase's frames, so mPhase and the argument fields must stay unchanged until that phase's
 * answer is handled.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;
import android.os.Parcelable;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Requester subclass bound to the product given at construction; the phase, request list and
 * argument fields it uses come from the base class, and it only handles BluetoothEvents whose
 * product equals this one.
 */
public class BluetoothRequester extends Requester
{

    public BluetoothRequester(Product product) {
        super(product);
    }

    /**
     * Builds the frame list for the current mPhase from the product type code in manufacturerData,
     * then sends it. Only type codes 6, 148 and 151 have cases; for any other type, or a phase the
     * inner switch does not list, the list stays empty after the clear. With a live connection the
     * list runs at once; otherwise connect is called and the same mRequests list is executed
     * later, on BLE_MANAGER_CONNECTED, so nothing may clear or rebuild it before that event.
     */
    protected void sendCommand() {
        // sur BLE, cette méthode enverra les requetes via le BleManager si la connexion avec le produit
        //  a pu être réalisée ; une fois ce traitement effectué, un BluetoothEvent sera reçu avec les informations décodées
        mRequests.clear();
        // The outer switch picks the frame set by product type code, the inner one by phase; the
        // same phase can produce different frames per type, for example
        // identificationWithNetworkingInformation for type 6 but identificationV6 for 148 and 151.
        switch (product.manufacturerData.getType()) {
            case 6:
                switch (mPhase) {
                    case PHASE_NONE:
                        break;
                    case PHASE_ID:
                        mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                        break;
                    case PHASE_KEY:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case PHASE_NAME:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case PHASE_READ_KEY:
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case PHASE_INTERNET:
                        mRequests.addAll(product.getFrameManager().writeInternetParams(mInternetParams));
                        break;
                    // The clock is set before the inventory request, and both frames go out in one
                    // execRequests call; the device list is parsed in the PHASE_INVENTORY branch
                    // of manageBleAnswer.
                    case PHASE_INVENTORY:
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        mRequests.addAll(product.getFrameManager().getInventory());
                        break;
                    // Identification and the install-code read run together, so one answer Bundle
                    // carries both the identity fields and the "bluetoothkey" value read by the
                    // PHASE_ID_INSTALL branch.
                    case PHASE_ID_INSTALL:
                        mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    // The name frame is queued only when the new name differs from the stored one,
                    // and mNewName must be non-null since equals is called on it. Example: stored
                    // name "Pool" and mNewName "Pool" give two frames (install end with mNewCode,
                    // then clock); mNewName "Spa" gives three, with the name frame first.
                    case PHASE_EXIT_INSTALL:
                        if (!mNewName.equals(product.generalData.getName()))
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    // mNewName holds the SSID here, as stored by wifiConfig, and goes with the
                    // chosen Hotspot and the pass key.
                    case PHASE_WIFI_CONFIG:
                        mRequests.addAll(product.getFrameManager().writeWiFiConfig(mNewName, mHotspot, mPassword));
                        break;
                    case PHASE_GET_HOTSPOTS:
                        mRequests.addAll(product.getFrameManager().getHotspots());
                        break;
                    // Setup read gathers in one run what the identification, key and inventory
                    // phases read separately; the PHASE_SETUP_READ branch of manageBleAnswer
                    // parses identity, key and device list from the single answer.
                    case PHASE_SETUP_READ:
                        mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        // The stored Bluetooth key is sent with installEndV5 only in
                        // BluetoothMode.I. The key is read after it, so the key stored from the
                        // answer is the one the gateway keeps.
                        if(product.communicationData.bluetoothMode == CommunicationData.BluetoothMode.I) {
                            mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
                        }
                        mRequests.addAll(product.getFrameManager().installCode());
                        mRequests.addAll(product.getFrameManager().getInventory());
                        break;
                    case PHASE_READ_NETWORK_CONFIG:
                        mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                        break;
                }
                break;
            // Type 148 uses identificationV6 and has read, status, test and per-input sensor
            // phases, but no inventory, internet, hotspot, Wi-Fi or network-configuration phase.
            case 148:
                switch (mPhase) {
                    case PHASE_NONE:
                        break;
                    // PHASE_READ queues the inputs configuration, status and clock frames, and
                    // asks the LoRa status only when getParentBluetoothDevice() is null.
                    case PHASE_READ:
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        if (product.communicationData.getParentBluetoothDevice()==null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        // One sensor read per input reported by getNbIn(). Example: a count of 3
                        // appends readSensorValue(0), readSensorValue(1) and readSensorValue(2)
                        // after the other frames; a count of 0 appends none.
                        for (int i=0; i<product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case PHASE_ID:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        break;
                    // Same frames as PHASE_READ minus the inputs configuration and clock frames.
                    case PHASE_STATUS:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        if (product.communicationData.getParentBluetoothDevice()==null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        for (int i=0; i<product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    // PHASE_CONFIG adds no frame for this type, so the list passed on is empty
                    // unless the connected handler prepends device selection.
                    case PHASE_CONFIG:
                        break;
                    case PHASE_KEY:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case PHASE_NAME:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case PHASE_READ_KEY:
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case PHASE_ID_INSTALL:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case PHASE_EXIT_INSTALL:
                        if (!mNewName.equals(product.generalData.getName()))
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    case PHASE_TEST:
                        mRequests.addAll(product.getFrameManager().testLora());
                        break;
                    // Reads or resets only the input whose index readSensorValue or
                    // resetSensorData stored in mCurrentInput.
                    case PHASE_READ_SENSOR:
                        mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                        break;
                    case PHASE_RESET_SENSOR_DATA:
                        mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                        break;
                    // For type 148 the install code is queued before the optional key frame, and
                    // status plus inputs configuration take the place of the inventory request
                    // used for type 6.
                    case PHASE_SETUP_READ:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        if(product.communicationData.bluetoothMode == CommunicationData.BluetoothMode.I) {
                            mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
                        }
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        break;
                }
                break;
            // Type 151 mirrors type 148 without the inputs configuration, the per-input sensor
            // frames and the sensor read or reset phases.
            case 151:
                switch (mPhase) {
                    case PHASE_NONE:
                        break;
                    case PHASE_READ:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        if (product.communicationData.getParentBluetoothDevice()==null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        break;
                    case PHASE_ID:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        break;
                    case PHASE_STATUS:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        if (product.communicationData.getParentBluetoothDevice()==null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        break;
                    case PHASE_CONFIG:
                        break;
                    case PHASE_KEY:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case PHASE_NAME:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case PHASE_READ_KEY:
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case PHASE_ID_INSTALL:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case PHASE_EXIT_INSTALL:
                        if (!mNewName.equals(product.generalData.getName()))
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    case PHASE_TEST:  // test ping
                        mRequests.addAll(product.getFrameManager().testLora());
                        break;
                    case PHASE_SETUP_READ:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        if(product.communicationData.bluetoothMode == CommunicationData.BluetoothMode.I) {
                            mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
                        }
                        mRequests.addAll(product.getFrameManager().statusV5());
                        break;
                }
                break;
        }

        // When no connection is open, the list waits in mRequests; device selection for relay or
        // parented radio products is added only on that connected-event path, not when a
        // connection is already open.
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            BleManager.getInstance().connect(product);
        }
    }

    // commandes clients
    @Override
    public void identification() {
        // mPhase is set before sendCommand because both the frame builder and the later answer
        // handler branch on it.
        mPhase = PHASE_ID;
        sendCommand();
    }

    /**
     * The answer posts code 3 with the key read from the device, or -1 when the answer has none.
     */
    @Override
    public void identificationInstall() {
        mPhase = PHASE_ID_INSTALL;
        sendCommand();
    }

    /**
     * List identification is not served over this transport: an error is reported at once and no
     * frame is sent.
     */
    @Override
    public void identificationList() {
        notifyError();
    }

    /**
     * Stores the name and code that the PHASE_EXIT_INSTALL frames use; on success the answer
     * handler copies the same two values into generalData, so they must not change before the
     * answer arrives.
     */
    @Override
    public void exitBleInstall(String newName, int newCode) {
        mPhase = PHASE_EXIT_INSTALL;
        mNewName = newName;
        mNewCode = newCode;
        sendCommand();
    }

    /**
     * Same as the two-argument form, but also records the misting flag in mIsMisting.
     */
    @Override
    public void exitBleInstall(String newName, int newCode, boolean misting) {
        mPhase = PHASE_EXIT_INSTALL;
        mNewName = newName;
        mNewCode = newCode;
        mIsMisting = misting;
        sendCommand();
    }

    /**
     * The answer's "hotspots" list replaces installationData.listeHotSpots; when the list is
     * missing, the earlier hotspots stay.
     */
    @Override
    public void getHotspots() {
        mPhase = PHASE_GET_HOTSPOTS;
        sendCommand();
    }

    /**
     * The SSID is stored in mNewName, the field the Wi-Fi frame is built from, which also
     * overwrites any name left by an earlier writeName or exitBleInstall.
     */
    @Override
    public void wifiConfig(String ssid, Hotspot hotspot, String passKey) {
        mPhase = PHASE_WIFI_CONFIG;
        mNewName = ssid;
        mHotspot = hotspot;
        mPassword = passKey;
        sendCommand();
    }

    /**
     * On success the name goes into both the product and the DataManager cache; for types other
     * than 6 and 148, a configuration write follows.
     */
    @Override
    public void writeName(String name) {
        mNewName = name;
        mPhase = PHASE_NAME;
        sendCommand();
    }

    /**
     * With homeValue true nothing is sent and an error is reported, though mPhase and
     * mInternetParams are already set. The four web fields reach generalData only when the answer
     * arrives.
     */
    @Override
    public void writeInternetParams(GeneralData internetParams, boolean homeValue) {
        mPhase = PHASE_INTERNET;
        mInternetParams = internetParams;
        if (!homeValue) {
            sendCommand();
        }
        else
            notifyError();
    }

    /**
     * Also reached from the PHASE_READ_KEY answer for relay products once the key check passes.
     */
    @Override
    public void inventory() {
        mPhase = PHASE_INVENTORY;
        sendCommand();
    }

    /**
     * Like identificationList, reports an error at once without any Bluetooth traffic.
     */
    @Override
    public void inventoryList() {
        notifyError();
    }

    /**
     * The answer decides the next step: a key of 0 or equal to the stored one continues to
     * inventory or readConfiguration, while any other value posts code 2 so the key can be asked
     * for.
     */
    @Override
    public void readSecurityCode() {
        mPhase = PHASE_READ_KEY;
        sendCommand();
    }

    /**
     * Only the device gets the new code here; the product and the cache keep the old key until the
     * PHASE_KEY answer stores mNewCode in both.
     */
    @Override
    public void writeSecurityCode(int securityCode) {
        mPhase = PHASE_KEY;
        mNewCode = securityCode;
        sendCommand();
    }

    /**
     * Also called from the PHASE_READ_KEY answer for non-relay products.
     */
    @Override
    public void readConfiguration() {
        mPhase = PHASE_READ;
        sendCommand();
    }

    /**
     * The argument is not read; the PHASE_CONFIG answer takes inputs and pool programming from the
     * DataManager cache, and this method is also called from the PHASE_NAME answer with the cached
     * product.
     */
    @Override
    public void writeConfiguration(Product product) {
        mPhase = PHASE_CONFIG;
        sendCommand();
    }

    /**
     * Unlike PHASE_READ, the status answer ends the BLE connection once the model is updated.
     */
    @Override
    public void readState() {
        mPhase = PHASE_STATUS;
        sendCommand();
    }

    /**
     * Builds its one-frame list itself instead of going through sendCommand, and works only when
     * the product has no parent Bluetooth device; otherwise it reports an error. The command
     * object is kept so the answer can set the parent serial from the same entry.
     */
    @Override
    public void association(CommandeAssociation commandeAssociationDissociation) {
        mPhase = PHASE_ASSOCIATE;
        mCommandeAssociationDissociation = commandeAssociationDissociation;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            // Only the first serial in mTblAssocieDissocie is paired, so the array must hold at
            // least one entry.
            mRequests.addAll(product.getFrameManager().loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie[0]));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(product);
            }
        }
        else
            notifyError();
    }

    /**
     * Same direct pattern as association; mForced goes into the unpairing frame and again into the
     * answer handling, where it clears the parent serial even when the device does not report
     * "unpaired".
     */
    @Override
    public void dissociation(CommandeAssociation commandeAssociationDissociation) {
        mPhase = PHASE_DISSOCIATE;
        mCommandeAssociationDissociation = commandeAssociationDissociation;
        if (product.communicationData.getParentBluetoothDevice()==null) {
            mRequests.clear();
            mRequests.addAll(product.getFrameManager().loraUnpairing(mCommandeAssociationDissociation.mForced));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(product);
            }
        }
        else
            notifyError();
    }

    /**
     * The answer ends the connection and reports the device's "ping" flag with code 4.
     */
    @Override
    public void testLora() {
        mPhase = PHASE_TEST;
        sendCommand();
    }

    /**
     * Builds the pre-feed frame directly, only for products without a parent device; the answer
     * returns whether pre-feed started and its delay.
     */
    @Override
    public void sensorPreFeed(int inputIndex, boolean start) {
        mPhase = PHASE_SENSOR_PRE_FEED;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(product.getFrameManager().sensorPreFeed(inputIndex, start));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(product);
            }
        }
        else
            notifyError();
    }

    /**
     * The input index is stored before sending; with a parent device set an error is reported, and
     * mPhase is still left at PHASE_READ_SENSOR.
     */
    @Override
    public void readSensorValue(int input) {
        mPhase = PHASE_READ_SENSOR;
        mCurrentInput = input;
        if (product.communicationData.getParentBluetoothDevice() == null)
            sendCommand();
        else
            notifyError();
    }

    /**
     * No parent-device check here, unlike readSensorValue; on success the stored data collection
     * of that input is emptied in both the product and the cache.
     */
    @Override
    public void resetSensorData(int input) {
        mPhase = PHASE_RESET_SENSOR_DATA;
        mCurrentInput = input;
        sendCommand();
    }

    /**
     * The answer is handled with the status group, so the connection ends and code 4 is posted.
     */
    @Override
    public void ackInputsAlerts() {
        mPhase = PHASE_ACK_INPUTS_ALERTS;
        sendCommand();
    }

    /**
     * The argument is not read; the answer ends the connection and posts code 6.
     */
    @Override
    public void writeCellularConfiguration(Product product) {
        mPhase = PHASE_CELLULAR_CONFIG;
        sendCommand();
    }

    /**
     * Builds the calibration frame for one input and value directly, only for products without a
     * parent device; the answer posts code 6 and keeps the connection open.
     */
    @Override
    public void calibrate(int input, int value) {
        mPhase = PHASE_CALIBRATION;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(product.getFrameManager().calibrateSensor(input, value));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(product);
            }
        }
        else
            notifyError();
    }

    /**
     * One pass covering identity, clock, install code, optional key write and the type-specific
     * reads, all parsed together in the PHASE_SETUP_READ branch.
     */
    @Override
    public void setupRead() {
        mPhase = PHASE_SETUP_READ;
        sendCommand();
    }

    /**
     * Only type 6 queues a frame for this phase; the answer fills the IP, mask, router and DNS
     * fields of communicationData.
     */
    @Override
    public void readNetworkConfiguration() {
        mPhase = PHASE_READ_NETWORK_CONFIG;
        sendCommand();
    }

    /**
     * The parameter shadows the field. Network settings come from the argument's
     * communicationData, while frames and web settings use this.product. On success the cached
     * network configuration, not the answer, is copied into this.product.
     */
    @Override
    public void writeNetworkConfiguration(Product product) {
        mPhase = PHASE_WRITE_NETWORK_CONFIG;
        if (this.product.communicationData.getParentBluetoothDevice()==null) {
            mRequests.clear();
            mRequests.addAll(this.product.getFrameManager().writeNetworkConfiguration(product.communicationData));
            // These fields are set before writeInternetParams builds its frame, so that frame
            // carries webSrv 1, the domain from WebConstants and fixed site and GID values.
            this.product.generalData.setWebSrv(1);
            this.product.generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
            this.product.generalData.setWebSite("PlaceHolder");
            this.product.generalData.setWebGID("00000000000000000000000000000001");
            mRequests.addAll(this.product.getFrameManager().writeInternetParams(this.product.generalData));
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this.product);
        }
        else
            notifyError();
    }

    /**
     * Manual JSON commands are not handled here and are reported as errors without sending
     * anything.
     */
    @Override
    public void sendManualCommand(JSONObject jsonRequest) {
        notifyError();
    }

    // ce sont ici qu'on reçoit les évènements émis par le BleManager : erreur de connexion ou ensemble de données relevées par le BleManager
    //  on réagit par un ProductEvent (resp acquit ou refusées)
    public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
        // Events for other products are ignored; matching ones are reposted unchanged on the
        // default EventBus before any handling, so subscribers see the raw BluetoothEvent even
        // when a ProductEvent also follows.
        if (bluetoothEvent.product.equals(product)) {
            EventBus.getDefault().post(bluetoothEvent);
            Bundle b = bluetoothEvent.body;
            switch (bluetoothEvent.type) {
                case BleManager.BLE_MANAGER_CONNECTED:  // connexion établie
                    // RSSI falls back to 0 when the body lacks "blemanager_rssi"; a null body
                    // keeps the stored RSSI.
                    if (b != null)
                        product.generalData.setRssi(b.getInt("blemanager_rssi", 0));
                    // With PHASE_NONE nothing is pending and no frame is sent; otherwise the list
                    // queued before connect is now run.
                    if (mPhase!=PHASE_NONE) {
                        if(product.isRelayProduct()) {
                            // selectDevice frames go to index 0 so the target is chosen before the
                            // phase's frames. Relay products get selection only; radio products
                            // behind a parent also get getRadio at the end. Example: a parented
                            // radio product with a two-frame list runs the selection frames, the
                            // two frames, then getRadio.
                            mRequests.addAll(0, product.getFrameManager().selectDevice(product));
                        }
                        else if(product.isRadioProduct() && product.communicationData.getParentBluetoothDevice()!=null) {
                            mRequests.addAll(0, product.getFrameManager().selectDevice(product));
                            mRequests.addAll(product.getFrameManager().getRadio());
                        }
                        BleManager.getInstance().execRequests(mRequests);
                    }
                    break;
                // A key alert either asks for the key with code 13 or resends at once; see
                // handleBluetoothKeyChange.
                case FrameManager.ALERT_KEY:
                    handleBluetoothKeyChange(b);
                    break;
                // A protocol alert updates the software version, then resends the current phase.
                case FrameManager.ALERT_PROTOCOL:
                    handleProtocolChange(b);
                    break;
                // A timeout ends the connection and reports an error, leaving mPhase unchanged.
                case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:  // erreur de connexion
                    BleManager.getInstance().endConnection();
                    notifyError();
                    break;
                // A successful exchange is parsed according to the phase that sent it.
                case BleManager.BLE_MANAGER_SUCCESS:
                    manageBleAnswer(b);
                    break;
                // LoRa busy rebuilds and resends the current phase's frames through sendCommand.
                case FrameManager.ALERT_LORA_BUSY:
                    handleLoraBusy(b);
                    break;
            }
        }
    }


    /**
     * Parses a successful answer according to mPhase; b must be non-null since it is read
     * directly. Each branch posts its own ProductEvent code (2, 3, 4, 6, 9, 10, 11 or 12) for
     * subscribers to tell apart.
     */
    private void manageBleAnswer(Bundle b) {
        // An "erreurs" list overrides the rest of the answer: the connection ends only for
        // Bluetooth products, notifyError runs, and mPhase and the model stay as they were.
        if (b.getStringArrayList("erreurs")!=null) {
            if (product.isBluetooth())
                BleManager.getInstance().endConnection();
            notifyError();
        }
        else {
            Bundle infos = b.getBundle("informations");
            if (infos!=null) {
                // dialogTime is stored only when non-empty.
                final String dialogTime = infos.getString("dialogTime","");
                if (!dialogTime.isEmpty())
                    product.communicationData.setDialogTime(dialogTime);
                // The "radio" value is applied only when present; -1 marks absence and any
                // positive value means communicating. Example: 0 sets communicating false, 2 sets
                // it true.
                int radio = infos.getInt("radio",-1);
                if (radio!=-1)
                    product.communicationData.setCommunicating(radio>0);
            }

            EventBus eventBus;
            ProductEvent prodEvt;
            switch (mPhase) {
                case PHASE_READ:
                    // Resetting mPhase to PHASE_NONE first keeps a later BLE_MANAGER_CONNECTED
                    // event from re-executing this phase's frames.
                    mPhase = PHASE_NONE;
                    if (product.inputsData!=null) {
                        // Answer inputs are matched to product inputs by position, so the answer
                        // must not hold more entries than mInputs; only configuration fields are
                        // copied.
                        ArrayList<Parcelable> guiEntriesD = b.getParcelableArrayList("inputs");
                        if (guiEntriesD!=null) {
                            for (int i=0; i<guiEntriesD.size(); i++) {
                                // An input left without a name gets the localized label of its
                                // type.
                                Input product_input = product.inputsData.mInputs[i];
                                Input ble_input_configuration = (Input)guiEntriesD.get(i);
                                ble_input_configuration.copyConfigurationFieldsTo(product_input);

                                // nom par défaut de l'entrée
                                if (product_input.getName()==null || product_input.getName().isEmpty()) {
                                    String nomInput = App.getInstance().getString(product_input.getTypeLabel());
                                    product_input.setName(nomInput);
                                }
                            }
                        }
                    }
                    if (infos!=null) {
                        // parentSN is kept only for products that are radio, hybrid and reached by
                        // Bluetooth at once.
                        String datas = infos.getString("parentSN");
                        if (datas!=null && product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(datas);
                    }
                    // PHASE_READ also queued status frames, so status fields come from the same
                    // answer; this branch keeps the connection open.
                    manageStatusAnswer(b);
                    prodEvt = new ProductEvent(product, 4);
                    eventBus = EventBus.getDefault();
                    eventBus.post(prodEvt);
                    break;
                // Only keys present in the answer overwrite the model, so absent fields keep
                // earlier values; code 3 is posted even without an "informations" bundle.
                case PHASE_ID:
                    mPhase = PHASE_NONE;
                    if (infos!=null) {
                        if (infos.getString("software")!=null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware")!=null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        // The serial is not stored here but handed to
                        // DataManager.checkClientIdInSN.
                        if(infos.getString("numeroserie")!=null)
                            DataManager.getInstance().checkClientIdInSN(product, infos.getString("numeroserie"));
                        if (infos.getString("nom")!=null)
                            product.generalData.setName(infos.getString("nom"));
                        // A single "adressemac" goes to the BLE or Wi-Fi address depending on
                        // isBluetooth(); only without it are the separate "adressemacBle" and
                        // "adressemacWifi" keys read.
                        if (infos.getString("adressemac")!=null)
                            if(product.isBluetooth())
                                product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                            else
                                product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                        else {
                            if (infos.getString("adressemacBle") != null)
                                product.manufacturerData.setBleAddress(infos.getString("adressemacBle"));
                            if (infos.getString("adressemacWifi") != null)
                                product.manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
                        }

                        if (infos.getString("software")!=null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware")!=null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("ssid")!=null)
                            product.generalData.setSsidInstall(infos.getString("ssid"));
                        if (infos.getString("uuid")!=null)
                            product.manufacturerData.setIDWeb(infos.getString("uuid"));
                        // "wifiSSID" is applied after "ssid", so when both are present the install
                        // SSID ends up as the wifiSSID value.
                        if (infos.getString("wifiSSID")!=null)
                            product.generalData.setSsidInstall(infos.getString("wifiSSID"));
                        // webSrv arrives as a string and goes through Integer.parseInt, which
                        // throws NumberFormatException on a non-numeric value. A value of 1 sets
                        // one fixed site and GID pair; any other value sets an empty site and the
                        // other fixed GID.
                        if (infos.getString("webSrv")!=null) {
                            product.generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));
                            if(Integer.parseInt(infos.getString("webSrv"))==1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            }
                            else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (infos.getString("webURL")!=null)
                            product.generalData.setWebURL(infos.getString("webURL"));
                    }
                    // simplement les infos système !
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 3);
                    eventBus.post(prodEvt);
                    break;
                // These phases share status handling: parent serial, status fields, then the
                // connection ends before code 4 is posted.
                case PHASE_STATUS:
                case PHASE_RESET_STATION:
                case PHASE_MANUAL:
                case PHASE_ACK_INPUTS_ALERTS:
                    mPhase = PHASE_NONE;
                    if (infos!=null) {
                        String datas = infos.getString("parentSN");
                        if (datas!=null && product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(datas);
                    }
                    manageStatusAnswer(b);
                    BleManager.getInstance().endConnection();
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 4);
                    eventBus.post(prodEvt);
                    break;
                // The written configuration is taken from the DataManager device cache and copied
                // into the product, then the product is marked communicating when it is reached
                // through a parent, a sound plays, dropCurrent runs with the serial, and the
                // connection ends before code 6.
                case PHASE_CONFIG:
                    mPhase = PHASE_NONE;
                    {
                        final DataManager dm = DataManager.getInstance();
                        if (product.inputsData!=null) {
                            // copyFieldsTo overwrites the product's inputs; the ids are then
                            // copied one by one from the cache, so the cached inputs array must be
                            // at least as long as the product's.
                            dm.getDeviceCache(product).inputsData.copyFieldsTo(product.inputsData);
                            for (int i=0; i<product.inputsData.mInputs.length; i++) {
                                product.inputsData.mInputs[i].setId(dm.getDeviceCache(product).inputsData.mInputs[i].getId());
                            }
                        }
                        if (product.poolProgramming!=null) {
                            dm.getDeviceCache(product).poolProgramming.copyFieldsTo(product.poolProgramming);
                        }
                        // Only products reached by Bluetooth through a parent device are marked
                        // communicating here.
                        if (product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice()!=null)
                            product.communicationData.setCommunicating(true);
                        SoundPlayer.getInstance().playSound(true);
                        dm.dropCurrent(product.manufacturerData.getSN());
                        BleManager.getInstance().endConnection();
                        eventBus = EventBus.getDefault();
                        prodEvt = new ProductEvent(product, 6);
                        eventBus.post(prodEvt);
                    }
                    break;
                // The new code is stored in the product and the cache only after the device
                // confirms it; the connection stays open.
                case PHASE_KEY:
                    mPhase = PHASE_NONE;
                    {
                        eventBus = EventBus.getDefault();
                        SoundPlayer.getInstance().playSound(true);
                        product.generalData.setBluetoothKey(mNewCode);
                        final DataManager dm = DataManager.getInstance();
                        Product deviceCache = dm.getDeviceCache(product);
                        deviceCache.generalData.setBluetoothKey(mNewCode);
                        prodEvt = new ProductEvent(product, 4);
                        eventBus.post(prodEvt);
                    }
                    break;
                // The confirmed name goes into both the product and the cache.
                case PHASE_NAME:
                    mPhase = PHASE_NONE;
                    product.generalData.setName(mNewName);
                    {
                        final DataManager dm = DataManager.getInstance();
                        final Product deviceCache = dm.getDeviceCache(product);
                        deviceCache.generalData.setName(mNewName);
                        // Types other than 6 and 148 go on to writeConfiguration with the cached
                        // product, so mPhase becomes PHASE_CONFIG and the final code 6 comes from
                        // that answer; types 6 and 148 finish here with the same closing steps as
                        // PHASE_CONFIG.
                        if (product.manufacturerData.getType()!=6 && product.manufacturerData.getType()!=148) {
                            writeConfiguration(deviceCache);
                        }
                        else {
                            dm.dropCurrent(product.manufacturerData.getSN());
                            if (product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice()!=null)
                                product.communicationData.setCommunicating(true);
                            SoundPlayer.getInstance().playSound(true);
                            BleManager.getInstance().endConnection();
                            eventBus = EventBus.getDefault();
                            prodEvt = new ProductEvent(product, 6);
                            eventBus.post(prodEvt);
                        }
                    }
                    break;
                // With no "informations" bundle nothing follows and no event is posted.
                case PHASE_READ_KEY:
                    mPhase = PHASE_NONE;
                    if (infos!=null) {
                        // The key defaults to -1 when the answer lacks it.
                        int key = infos.getInt("bluetoothkey", -1);
                        // Key 0 is stored and the read continues. Any other key that differs from
                        // the stored one, including -1 when the stored key is not -1, posts code 2
                        // with the key. Example: stored 1234, answer 1234 continues with inventory
                        // or readConfiguration; answer 5678 posts code 2 with key 5678.
                        if (key==0) {
                            product.generalData.setBluetoothKey(key);
                            if (product.isRelayProduct())
                                inventory();
                            else
                                readConfiguration();
                        }
                        else if (key!=product.generalData.getBluetoothKey()) {
                            // mot de passe à demander
                            Bundle msg = new Bundle();
                            msg.putInt("key", key);
                            prodEvt = new ProductEvent(product, 2, msg);
                            eventBus = EventBus.getDefault();
                            eventBus.post(prodEvt);
                        }
                        else if (product.isRelayProduct())
                            inventory();
                        else
                            readConfiguration();
                    }
                    break;
                // The four web values come from mInternetParams as passed to writeInternetParams,
                // not from the answer; the connection ends before code 11.
                case PHASE_INTERNET:
                    product.generalData.setWebSrv(mInternetParams.getWebSrv());
                    product.generalData.setWebURL(mInternetParams.getWebURL());
                    product.generalData.setWebSite(mInternetParams.getWebSite());
                    product.generalData.setWebGID(mInternetParams.getWebGID());
                    BleManager.getInstance().endConnection();
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 11);
                    eventBus.post(prodEvt);
                    break;
                // The inventory is rebuilt from the "devices" list; the connection ends and code 4
                // is posted in all cases.
                case PHASE_INVENTORY:
                    mPhase = PHASE_NONE;
                    {
                        ArrayList<Bundle> devices = b.getParcelableArrayList("devices");
                        // doReset runs only when the list is present, so a missing list keeps the
                        // earlier inventory.
                        if (devices!=null) {
                            product.relayInventory.doReset();
                            // The loop stops at whichever is smaller, the list size or
                            // getMaxRadioProducts. Example: six devices and a maximum of 4 read
                            // only the first four.
                            for (int i = 0; i < devices.size() && i < RelayInventory.getMaxRadioProducts(product); i++) {// ne pas dépasser le nombre de produits que l'on peut intégrer !
                                Bundle devInfos = devices.get(i);
                                final String sn = devInfos.getString("numeroserie");
                                final String nom = devInfos.getString("nom");
                                final String dialogTime1 = devInfos.getString("dialogTime");
                                final int batterie = devInfos.getInt("batterie");
                                // Entries without a serial are skipped but keep their index, so
                                // that slot stays as doReset left it. Example: if the second
                                // device has no serial, slots 0, 2 and 3 are set. Battery falls
                                // back to 0 when missing.
                                if (sn!=null) {// si le S/N est nul, ecarter l'entrée !
                                    product.relayInventory.setSN(i, sn);
                                    product.relayInventory.setNom(i, nom);
                                    product.relayInventory.setDialogTime(i, dialogTime1);
                                    product.relayInventory.setBatteryValue(i, batterie);
                                }
                            }
                        }
                    }
                    BleManager.getInstance().endConnection();
                    // simplement les infos inventaire !
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 4);
                    eventBus.post(prodEvt);
                    break;
                // Only an "acquit" equal to "detection" marks detection in progress with category
                // 1; code 9 is posted whether or not it matched.
                case PHASE_DETECT:
                    mPhase = PHASE_NONE;
                    {
                        String acquitDemande = b.getString("acquit");
                        if (acquitDemande != null && acquitDemande.equals("detection")) {
                            product.relayScanStatusData.setCategorieDetectee(1);
                            product.relayScanStatusData.setDetectionEnCours(true);
                        }
                    }
                    // simplement demande acceptée
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 9);
                    eventBus.post(prodEvt);
                    break;

                // Only "annuldetection" stops the detection; code 10 is posted either way.
                case PHASE_CANCEL:
                    mPhase = PHASE_NONE;
                    {
                        String acquitDemande = b.getString("acquit");
                        if (acquitDemande != null && acquitDemande.equals("annuldetection")) {
                            product.relayScanStatusData.setCategorieDetectee(1);
                            product.relayScanStatusData.setDetectionEnCours(false);
                        }
                    }
                    // simplement demande acceptée
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 10);
                    eventBus.post(prodEvt);
                    break;

                // A found product posts code 10; an empty or missing "produits" list posts code 9.
                case PHASE_DETECTSTATE:
                    mPhase = PHASE_NONE;
                    {
                        ArrayList <Bundle> detectedDevices = b.getParcelableArrayList("produits");
                        if (detectedDevices!=null) {
                            if (detectedDevices.size()>0) {
                                SoundPlayer.getInstance().playSound(true);
                                // Only the first detected product is used; its bundle is marked
                                // not selected, and its type, serial and name go into
                                // relayScanStatusData as detection ends.
                                Bundle bDev = detectedDevices.get(0);// ne prendre que le premier !
                                bDev.putBoolean("selected", false);
                                String detectedSN = bDev.getString("numeroserie");
                                String detectedNOM = bDev.getString("nom");
                                String detectedType = bDev.getString("type");
                                product.relayScanStatusData.setDetectedType(detectedType);
                                product.relayScanStatusData.setDetectedMSN(detectedSN);
                                product.relayScanStatusData.setDetectedNom(detectedNOM);
                                product.relayScanStatusData.setDetectionEnCours(false);
                                // event
                                eventBus = EventBus.getDefault();
                                prodEvt = new ProductEvent(product, 10);
                                eventBus.post(prodEvt);
                            }
                            else {
                                // event
                                eventBus = EventBus.getDefault();
                                prodEvt = new ProductEvent(product, 9);
                                eventBus.post(prodEvt);
                            }
                        }
                        else {
                            // event
                            eventBus = EventBus.getDefault();
                            prodEvt = new ProductEvent(product, 9);
                            eventBus.post(prodEvt);
                        }
                    }
                    break;

                // For relays, each serial in "associes" is looked up in the inventory; a missing
                // one leads to storing the scanned product. Other products take the parent serial
                // on "paired". Code 4 follows in both cases.
                case PHASE_ASSOCIATE:
                    mPhase = PHASE_NONE;
                    if (product.isRelayProduct()) {
                        ArrayList <Bundle> associes = b.getParcelableArrayList("associes");
                        if (associes!=null) {
                            for (int j = 0; j<associes.size(); j++) {
                                Bundle bAssoc = associes.get(j);
                                final String s = bAssoc.getString("numeroserie");
                                // S/N
                                int i = 0;
                                // Serials are compared ignoring case and null slots are skipped; i
                                // reaching getMaxRadioProducts means the serial was not found.
                                for (; i<RelayInventory.getMaxRadioProducts(product); i++) {
                                    final String infosSN = product.relayInventory.getSN(i);
                                    if (infosSN!=null) {
                                        if (infosSN.equalsIgnoreCase(s))
                                            break;
                                    }
                                }
                                // The product from the scan status, not the serial from the
                                // answer, goes into the first slot whose serial is empty. Example:
                                // with a maximum of 4 and slots "A", "", "B", "", an unknown
                                // serial fills slot 1.
                                if (i>=RelayInventory.getMaxRadioProducts(product)) {
                                    // pas trouvé => ajout du produit !
                                    for (int kk=0; kk<RelayInventory.getMaxRadioProducts(product); kk++) {
                                        if (product.relayInventory.getSN(kk).equals("")) {
                                            // place libre => y ranger le produit détecté
                                            product.relayInventory.setSN(kk, product.relayScanStatusData.getDetectedMSN());
                                            product.relayInventory.setNom(kk, product.relayScanStatusData.getDetectedNom());
                                            break;
                                        }
                                    }
                                    // The scan status is reset even when no empty slot was found
                                    // and nothing was stored.
                                    product.relayScanStatusData.doReset();
                                }
                            }
                            SoundPlayer.getInstance().playSound(true);
                        }
                    }
                    else {
                        // Non-relay products take the first serial sent as their parent serial
                        // when the device reports "paired"; the connection ends only in this
                        // branch.
                        if (infos!=null) {//jeter le S/N
                            if (infos.getBoolean("paired"))
                                product.generalData.setParentSN(mCommandeAssociationDissociation.mTblAssocieDissocie[0]);
                        }
                        BleManager.getInstance().endConnection();
                    }

                    prodEvt = new ProductEvent(product, 4);
                    eventBus = EventBus.getDefault();
                    eventBus.post(prodEvt);
                    break;

                // Relays blank the matching inventory slot and keep the connection open with code
                // 4; other products clear their parent serial, end the connection and post code 6.
                case PHASE_DISSOCIATE:
                    mPhase = PHASE_NONE;
                    if (product.isRelayProduct()) {
                        if (infos!=null) {
                            if (infos.getBoolean("unpaired")) {
                                // Only the first slot whose serial equals the first command entry
                                // is blanked, then order() runs on the inventory.
                                for (int i=0; i<RelayInventory.getMaxRadioProducts(product); i++) {
                                    if (product.relayInventory.getSN(i).equals(mCommandeAssociationDissociation.mTblAssocieDissocie[0])) {
                                        product.relayInventory.setSN(i,"");
                                        product.relayInventory.setNom(i,"");
                                        break;
                                    }
                                }
                                product.relayInventory.order();
                                SoundPlayer.getInstance().playSound(true);
                            }
                        }
                        prodEvt = new ProductEvent(product, 4);
                        eventBus = EventBus.getDefault();
                        eventBus.post(prodEvt);
                    }
                    else {
                        // The parent serial is cleared when the device reports "unpaired" and
                        // also, below, whenever the command was forced, even without a device
                        // report.
                        if(infos!=null) {
                            if (infos.getBoolean("unpaired"))//jeter le S/N
                                product.generalData.setParentSN("");
                        }
                        if (mCommandeAssociationDissociation.mForced)//jeter le S/N
                            product.generalData.setParentSN("");

                        BleManager.getInstance().endConnection();

                        prodEvt = new ProductEvent(product, 6);
                        eventBus = EventBus.getDefault();
                        eventBus.post(prodEvt);
                    }
                    break;
                // Same identity parsing as PHASE_ID, plus storing the serial and reading the key;
                // code 3 carries that key.
                case PHASE_ID_INSTALL:
                    mPhase = PHASE_NONE;
                    {
                        // k stays -1 when there is no "informations" bundle or no key, and that -1
                        // reaches the receiver under "key".
                        int k = -1;
                        if (infos!=null) {
                            if (infos.getString("software")!=null)
                                product.manufacturerData.setVSoft(infos.getString("software"));
                            if (infos.getString("hardware")!=null)
                                product.manufacturerData.setIHard(infos.getString("hardware"));
                            if(infos.getString("numeroserie")!=null) {
                                // Unlike PHASE_ID, the serial is stored with setSN before
                                // checkClientIdInSN runs.
                                product.manufacturerData.setSN(infos.getString("numeroserie"));
                                DataManager.getInstance().checkClientIdInSN(product, infos.getString("numeroserie"));
                            }
                            if (infos.getString("nom")!=null)
                                product.generalData.setName(infos.getString("nom"));
                            if (infos.getString("adressemac")!=null)
                                if(product.isBluetooth())
                                    product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                                else
                                    product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                            else {
                                if (infos.getString("adressemacBle") != null)
                                    product.manufacturerData.setBleAddress(infos.getString("adressemacBle"));
                                if (infos.getString("adressemacWifi") != null)
                                    product.manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
                            }

                            if (infos.getString("software")!=null)
                                product.manufacturerData.setVSoft(infos.getString("software"));
                            if (infos.getString("hardware")!=null)
                                product.manufacturerData.setIHard(infos.getString("hardware"));
                            if (infos.getString("ssid")!=null)
                                product.generalData.setSsidInstall(infos.getString("ssid"));
                            if (infos.getString("uuid")!=null)
                                product.manufacturerData.setIDWeb(infos.getString("uuid"));
                            if (infos.getString("wifiSSID")!=null)
                                product.generalData.setSsidInstall(infos.getString("wifiSSID"));
                            if (infos.getString("webSrv")!=null) {
                                product.generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));
                                if(Integer.parseInt(infos.getString("webSrv"))==1) {
                                    product.generalData.setWebSite("PlaceHolder");
                                    product.generalData.setWebGID("00000000000000000000000000000001");
                                }
                                else {
                                    product.generalData.setWebSite("");
                                    product.generalData.setWebGID("00000000000000000000000000000000");
                                }
                            }
                            if (infos.getString("webURL")!=null)
                                product.generalData.setWebURL(infos.getString("webURL"));

                            // The key read by the installCode frame.
                            k = infos.getInt("bluetoothkey", -1);
                        }
                        // simplement les infos système !
                        Bundle msg = new Bundle();
                        msg.putInt("key", k);
                        eventBus = EventBus.getDefault();
                        prodEvt = new ProductEvent(product, 3, msg);
                        eventBus.post(prodEvt);
                    }
                    break;
                // mNewName and mNewCode become the product's name and key; the cache is not
                // updated here and the connection stays open.
                case PHASE_EXIT_INSTALL:
                    mPhase = PHASE_NONE;
                    product.generalData.setName(mNewName);
                    product.generalData.setBluetoothKey(mNewCode);
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 4);
                    eventBus.post(prodEvt);
                    break;

                // The connection ends before code 6; nothing from the answer is read.
                case PHASE_WIFI_CONFIG:
                    mPhase = PHASE_NONE;
                    BleManager.getInstance().endConnection();
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 6);
                    eventBus.post(prodEvt);
                    break;

                // The raw list is copied as is; a missing list keeps the previous hotspots.
                case PHASE_GET_HOTSPOTS:
                    mPhase = PHASE_NONE;
                    {
                        ArrayList hotspots = b.getParcelableArrayList("hotspots");
                        if (hotspots!=null) {
                            product.installationData.listeHotSpots.clear();
                            product.installationData.listeHotSpots.addAll(hotspots);
                        }
                    }
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 4);
                    eventBus.post(prodEvt);
                    break;

                // The connection ends before the answer is read; without "informations" no event
                // is posted at all.
                case PHASE_TEST:
                    mPhase = PHASE_NONE;
                    BleManager.getInstance().endConnection();
                    if (infos!=null) {
                        Bundle msg = new Bundle();
                        msg.putBoolean("ping", infos.getBoolean("ping"));
                        prodEvt = new ProductEvent(product, 4, msg);
                        eventBus = EventBus.getDefault();
                        eventBus.post(prodEvt);
                    }
                    break;
                // Reads the single input stored in mCurrentInput from the answer's "inputs" list.
                case PHASE_READ_SENSOR:
                    mPhase = PHASE_NONE;
                    {
                        // The value stays Integer.MAX_VALUE when inputsData is null, the list is
                        // missing or too short, or the entry is null. Example: mCurrentInput 2
                        // with two inputs in the answer keeps Integer.MAX_VALUE.
                        int value = Integer.MAX_VALUE;
                        if (product.inputsData!=null) {
                            ArrayList<Parcelable> inputs = b.getParcelableArrayList("inputs");
                            if (inputs!=null && inputs.size()>mCurrentInput) {
                                Input input = (Input) inputs.get(mCurrentInput);
                                if (input!=null)
                                    value = input.getCurrentValue();
                            }
                        }
                        // The value goes to the DataManager's device object from getDevice, not to
                        // product, and mCurrentInput must be a valid index there.
                        DataManager.getInstance().getDevice(product).inputsData.mInputs[mCurrentInput].setCurrentValue(value);
                    }
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 4);
                    eventBus.post(prodEvt);
                    break;
                // Needs inputsData to be non-null and mCurrentInput to be a valid index.
                case PHASE_RESET_SENSOR_DATA:
                    mPhase = PHASE_NONE;
                    // resetter les données du capteur !
                    product.inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    final DataManager dm2 = DataManager.getInstance();
                    final Product deviceCache2 = dm2.getDeviceCache(product);
                    // A second new list goes to the cache, so product and cache do not share one
                    // collection.
                    deviceCache2.inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    BleManager.getInstance().endConnection();
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 12);
                    eventBus.post(prodEvt);
                    break;

                // The connection ends before code 6; nothing from the answer is read.
                case PHASE_CELLULAR_CONFIG:
                    mPhase = PHASE_NONE;
                    BleManager.getInstance().endConnection();
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 6);
                    eventBus.post(prodEvt);
                    break;

                // Posts code 6 and keeps the connection open.
                case PHASE_CALIBRATION:
                    mPhase = PHASE_NONE;
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 6);
                    eventBus.post(prodEvt);
                    break;

                // Combines the PHASE_ID_INSTALL identity parsing, the key, inventory filling as in
                // PHASE_INVENTORY, input configuration as in PHASE_READ, the parent serial and
                // status, then posts code 4 with the connection still open.
                case PHASE_SETUP_READ:
                    mPhase = PHASE_NONE;
                    if (infos!=null) {
                        if (infos.getString("software")!=null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware")!=null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if(infos.getString("numeroserie")!=null) {
                            product.manufacturerData.setSN(infos.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(product, infos.getString("numeroserie"));
                        }
                        if (infos.getString("nom")!=null)
                            product.generalData.setName(infos.getString("nom"));
                        if (infos.getString("adressemac")!=null)
                            if(product.isBluetooth())
                                product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                            else
                                product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                        else {
                            if (infos.getString("adressemacBle") != null)
                                product.manufacturerData.setBleAddress(infos.getString("adressemacBle"));
                            if (infos.getString("adressemacWifi") != null)
                                product.manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
                        }

                        if (infos.getString("software")!=null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware")!=null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("ssid")!=null)
                            product.generalData.setSsidInstall(infos.getString("ssid"));
                        if (infos.getString("uuid")!=null)
                            product.manufacturerData.setIDWeb(infos.getString("uuid"));
                        if (infos.getString("wifiSSID")!=null)
                            product.generalData.setSsidInstall(infos.getString("wifiSSID"));
                        if (infos.getString("webSrv")!=null) {
                            product.generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));
                            if(Integer.parseInt(infos.getString("webSrv"))==1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            }
                            else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (infos.getString("webURL")!=null)
                            product.generalData.setWebURL(infos.getString("webURL"));
                        // The key is stored only when present, with no comparison against the
                        // stored key, unlike PHASE_READ_KEY.
                        if (infos.getInt("bluetoothkey", -1) != -1)
                            product.generalData.setBluetoothKey(infos.getInt("bluetoothkey"));
                    }
                    // The inventory is filled only for products that have a relayInventory, with
                    // the same limit and serial rule as PHASE_INVENTORY.
                    if (product.relayInventory!=null) {
                        ArrayList<Bundle> devices = b.getParcelableArrayList("devices");
                        if (devices!=null) {
                            product.relayInventory.doReset();
                            for (int i = 0; i < devices.size() && i < RelayInventory.getMaxRadioProducts(product); i++) {
                                Bundle devInfos = devices.get(i);
                                final String sn = devInfos.getString("numeroserie");
                                final String nom = devInfos.getString("nom");
                                final String dialogTime1 = devInfos.getString("dialogTime");
                                final int batterie = devInfos.getInt("batterie");
                                if (sn!=null) {
                                    product.relayInventory.setSN(i, sn);
                                    product.relayInventory.setNom(i, nom);
                                    product.relayInventory.setDialogTime(i, dialogTime1);
                                    product.relayInventory.setBatteryValue(i, batterie);
                                }
                            }
                        }
                    }
                    // Inputs are matched by position as in PHASE_READ, and unnamed inputs get
                    // their type label.
                    if (product.inputsData!=null) {
                        ArrayList<Parcelable> inputs = b.getParcelableArrayList("inputs");
                        if (inputs!=null) {
                            for (int i=0; i<inputs.size(); i++) {
                                Input product_input = product.inputsData.mInputs[i];
                                ((Input) inputs.get(i)).copyConfigurationFieldsTo(product_input);
                                if (product_input.getName()==null || product_input.getName().isEmpty()) {
                                    product_input.setName(App.getInstance().getString(product_input.getTypeLabel()));
                                }
                            }
                        }
                    }
                    if (infos!=null) {
                        String datas = infos.getString("parentSN");
                        if (datas!=null && product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(datas);
                    }
                    manageStatusAnswer(b);
                    prodEvt = new ProductEvent(product, 4);
                    eventBus = EventBus.getDefault();
                    eventBus.post(prodEvt);
                    break;

                // Every field is set even when missing from the answer: booleans fall back to
                // false and strings to null.
                case PHASE_READ_NETWORK_CONFIG:
                    mPhase = PHASE_NONE;
                    if (infos!=null) {
                        product.communicationData.setIpAutomatic(infos.getBoolean("isIPAutomatic"));
                        product.communicationData.setIPAddress(infos.getString("ipAddress"));
                        product.communicationData.setSubnetMask(infos.getString("subnetMask"));
                        product.communicationData.setRouterIpAddress(infos.getString("routerAddress"));
                        product.communicationData.setDNSAutomatic(infos.getBoolean("isDNSAutomatic"));
                        product.communicationData.setDnsServer1(infos.getString("dnsServer1"));
                        product.communicationData.setDnsServer2(infos.getString("dnsServer2"));
                    }
                    eventBus = EventBus.getDefault();
                    prodEvt = new ProductEvent(product, 4);
                    eventBus.post(prodEvt);
                    break;
                // The network configuration is copied from the DataManager cache into the product,
                // not from the answer; the connection then ends before code 6.
                case PHASE_WRITE_NETWORK_CONFIG:
                    mPhase = PHASE_NONE;
                    {
                        eventBus = EventBus.getDefault();
                        final DataManager dm = DataManager.getInstance();
                        Product deviceCache = dm.getDeviceCache(product);
                        // copyNetworkConfigurationTo is called on the cached communicationData
                        // with the product's as the target.
                        deviceCache.communicationData.copyNetworkConfigurationTo(product.communicationData);
                        BleManager.getInstance().endConnection();
                        prodEvt = new ProductEvent(product, 6);
                        eventBus.post(prodEvt);
                    }
                    break;

                // The delay falls back to 0; without "informations" nothing is posted, and the
                // connection stays open.
                case PHASE_SENSOR_PRE_FEED:
                    mPhase = PHASE_NONE;
                    if (infos!=null) {
                        Bundle msg = new Bundle();
                        msg.putBoolean("sensorPreFeedStarted", infos.getBoolean("sensorPreFeedStarted"));
                        msg.putInt("sensorPreFeedDelay", infos.getInt("sensorPreFeedDelay", 0));
                        prodEvt = new ProductEvent(product, 4, msg);
                        eventBus = EventBus.getDefault();
                        eventBus.post(prodEvt);
                    }
                    break;
            }
        }
    }

    /**
     * Applies the status part of an answer shared by the read, status and setup-read phases: alarm
     * flag, input status, battery and RSSI.
     */
    private void manageStatusAnswer(Bundle b) {
        Bundle informations = b.getBundle("informations");
        if (informations!=null) {
            // The hour alarm is cleared and set again only when "informations" exists, so a
            // missing bundle keeps the earlier flag; "alarme" containing "heure" sets it.
            product.generalData.setAlarmeHeure(false);
            String datas = informations.getString("alarme");
            if (datas!=null && datas.contains("heure"))
                product.generalData.setAlarmeHeure(true);
        }
        // Inputs are matched by index, so the answer must not hold more entries than mInputs.
        if (product.inputsData!=null) {
            ArrayList<Parcelable> inputs = b.getParcelableArrayList("inputs");
            if (inputs!=null) {
                for (int i=0; i<inputs.size(); i++) {
                    Input product_input = product.inputsData.mInputs[i];
                    Input ble_input = (Input) inputs.get(i);
                    ble_input.copyStatusTo(product_input);
                    // Status fields are always copied, but the current value only for type 148.
                    if (product.manufacturerData.getType()==148)
                        product_input.setCurrentValue(ble_input.getCurrentValue());
                }
            }
        }
        // Battery -1 means absent; a present raw value is turned into a level by batteryToLevel
        // and into an alert flag by batteryAlertFromValue.
        int battery = -1;
        String rssi = null;
        Bundle infos = b.getBundle("statut");
        if (infos!=null) {
            battery = infos.getInt("batterie",-1);
            rssi = infos.getString("rssi");
        }
        if (battery!=-1) {
            product.generalData.setBatterie(product.batteryToLevel(battery));
            product.generalData.setAlarmePile(product.batteryAlertFromValue(battery));
        }
        // RSSI arrives as a string and goes through Integer.parseInt, which throws
        // NumberFormatException on a non-numeric value.
        if (rssi!=null) {
            product.generalData.setRssi(Integer.parseInt(rssi));
        }
    }

    /**
     * Stores the software version sent with the alert, then rebuilds and resends the current
     * phase's frames, so they are built after the version update.
     */
    private void handleProtocolChange(Bundle b) {
        Bundle infos = b.getBundle("informations");
        if (infos!=null) {//mettre à jour la version protocole
            if (infos.getString("software")!=null)
                product.manufacturerData.setVSoft(infos.getString("software"));
        }
        sendCommand();
    }

    /**
     * Decides whether to ask for a key or to resend at once.
     */
    private void handleBluetoothKeyChange(Bundle b) {
        Bundle infos = b.getBundle("informations");
        if (infos!=null) {
            // A key in the alert (not -1) posts code 13 with it and waits; the resend then comes
            // from bluetoothKeyHasBeenHandled. Without a key, the current phase is resent at once.
            if (infos.getInt("bluetoothkey", -1) != -1) {// mot de passe !
                Bundle msg = new Bundle();
                msg.putInt("key", infos.getInt("bluetoothkey", -1));
                ProductEvent prodEvt = new ProductEvent(product, 13, msg);
                EventBus eventBus = EventBus.getDefault();
                eventBus.post(prodEvt);
            } else {// rien à demander => réenvoyer
                sendCommand();
            }
        }
        else {// rien à demander => réenvoyer
            sendCommand();
        }
    }

    /**
     * The body is ignored; the current phase is rebuilt and resent.
     */
    private void handleLoraBusy(Bundle b) {
        sendCommand();
    }

    /**
     * Resumes after a code 13 event by rebuilding the pending phase's frames from mPhase through
     * sendCommand.
     */
    @Override
    public void bluetoothKeyHasBeenHandled() {
        sendCommand();
    }


}
