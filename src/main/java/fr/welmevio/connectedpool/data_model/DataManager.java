package fr.welmevio.connectedpool.data_model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.products.LRBSTCOMPACT_EU;
import fr.welmevio.connectedpool.data_model.products.LRMAS_EU;
import fr.welmevio.connectedpool.data_model.products.LRMPC_EU;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps in-memory lists of registered products, cached "current" snapshots, connected pools and
 * Bluetooth-nearby products. Each is persisted as JSON in app-private files named
 * "Device<SN>.txt", "Current<SN>.txt", "Backups<SN>.txt" or "ConnectedPool<id>.txt".
 */
public class DataManager {
    private static DataManager instance = null;
    private ArrayList<ConnectedPool> connectedpoolsList;
    private ArrayList<Product> devicesList;
    private ArrayList<Product> devicesCacheList;
    private ArrayList<Product> nearbyDevices;
    private Handler nearbyDevicesHandler;

    /**
     * Get the instance of the DataManager.
     * Create it if does not exist
     *
     * @return Return the DataManager instance
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }

        return instance;
    }

    /**
     * Build the class
     */
    public DataManager() {
        // Loading reads app storage through App.getInstance(), so the App instance must already
        // exist. Unreadable Device files are deleted as a side effect of loading.
        devicesList = getAllProductsInOrder();
        devicesCacheList = getAllProductsCache();

        // Init product state
        for (Product product : devicesList) {
            // Restored products always start offline; only later communication can mark them
            // online.
            product.communicationData.setOffLine();
        }

        nearbyDevices = new ArrayList<>();
        // Bound to the main looper, so nearby-expiry callbacks always run on the main thread,
        // whichever thread adds the product.
        nearbyDevicesHandler = new Handler(Looper.getMainLooper());

        connectedpoolsList = getAllConnectedPools();
    }

    /**
     * Clear all lists
     */
    public void clearAllLists() {
        devicesList.clear();
        devicesCacheList.clear();
        connectedpoolsList.clear();
        nearbyDevices.clear();
    }

    /**
     * Get the list of all saved devices
     *
     * @return the products list
     */
    public ArrayList<Product> getDevicesList() {
        synchronized (devicesList) {
            // Sorts in place on every call and returns the live list, so callers see later
            // additions and removals.
            sortListBySerialNumber(devicesList);
            return devicesList;
        }
    }

    /**
     * Get the list of currently connectable devices from Bluetooth.
     *
     * @return the list of BLE nearby products
     */
    public ArrayList<Product> getNearbyDevicesList() {
        synchronized (nearbyDevices) {
            return nearbyDevices;
        }
    }

    /**
     * Get the list of connected pools saved in app.
     *
     * @return the list of connected pools from the app
     */
    public ArrayList<ConnectedPool> getConnectedPoolsList() {
        synchronized (connectedpoolsList) {
            return connectedpoolsList;
        }
    }

    /**
     * Check if device has been recently discovered and is contained in {@link #nearbyDevices} list.
     *
     * @param deviceSearch Device to search for.
     * @return {@code true} if device is contained in {@link #nearbyDevices}. {@code false} otherwise
     */
    public boolean isDeviceNearby(Product deviceSearch) {
        return nearbyDevices.contains(deviceSearch);
    }

    /**
     * Get a device from the registered list with the Bluetooth address.
     *
     * @param address - Bluetooth address of the device.
     * @return The Product for this address, or null.
     */
    public Product getDeviceWithAddress(String address) {
        // Colons are stripped on both sides, so "AA:BB:CC" matches "AABBCC". Registered products
        // are searched before nearby ones, so a registered entry wins.
        synchronized (devicesList) {
            for (Product product : devicesList) {
                if (product.manufacturerData.getBleAddress().replace(":", "")
                        .equals(address.replace(":", ""))) {
                    return product;
                }
            }
        }

        synchronized (nearbyDevices) {
            for (Product product : nearbyDevices) {
                if (product.manufacturerData.getBleAddress().replace(":", "")
                        .equals(address.replace(":", ""))) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Get a device from the registered list with the serial number.
     *
     * @param serialNumber Serial number of the device.
     * @return The Product for this serial number, or null.
     */
    public Product getDevice(String serialNumber) {
        for (Product product : devicesList) {
            // Exact, case-sensitive match on the serial number.
            if (product.manufacturerData.getSN().equals(serialNumber)) {
                return product;
            }
        }

        return null;
    }

    /**
     * Get a device from the registered list with the platform ID.
     *
     * @param idIjc Platform ID of the device.
     * @return The Product for this platform ID, or null.
     */
    public Product getDeviceWithPlatformId(String idIjc) {
        for (Product product : devicesList) {
            if (product.manufacturerData.getIdIJC().equals(idIjc)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Get a connected pool from the app with the connected pool object.
     *
     * @param connectedPool The connected pool
     * @return The connected pool, or null.
     */
    public ConnectedPool getConnectedPool(ConnectedPool connectedPool) {
        String id = connectedPool.getId();
        return getConnectedPool(id);
    }

    /**
     * Get a connected pool from the app with the connected pool id number.
     *
     * @param id Id of the connected pool.
     * @return The connected pool, or null.
     */
    public ConnectedPool getConnectedPool(String id) {
        for (ConnectedPool connectedPool : connectedpoolsList) {
            if (connectedPool.getId().equals(id)) {
                return connectedPool;
            }
        }
        return null;
    }

    /**
     * Get a device from the registered list with the serial number.
     *
     * @param deviceSearch the deviceSearch
     * @return The Product for this serial number, or null.
     */
    public Product getDevice(Product deviceSearch) {
        return getDevice(deviceSearch.manufacturerData.getSN());
    }

    /**
     * Add a product to the list of registered devices.
     *
     * @param product to add
     */
    public void addProductToDevicesList(Product product) {
        synchronized (devicesList) {
            // Replacing by serial number keeps at most one entry per serial. The new entry goes to
            // the end and is only re-sorted by the next getDevicesList().
            Product old = getDevice(product);
            if (old != null) {
                devicesList.remove(old);
            }
            devicesList.add(product);
        }
    }

    /**
     * Remove a product to the list of registered devices.
     *
     * @param device to remove
     */
    public void removeProductFromDevicesList(Product device) {
        synchronized (devicesList) {
            Product old = getDevice(device);
            if (old != null) {
                devicesList.remove(old);
            }
        }
    }

    /**
     * Add a connected pool to the list of connected pools.
     *
     * @param connectedpool to add
     */
    public void addConnectedPoolToList(ConnectedPool connectedpool) {
        synchronized (connectedpoolsList) {
            // Same replace-by-id rule as for products: at most one pool per id, with the newest
            // appended.
            ConnectedPool old = getConnectedPool(connectedpool);
            if (old != null) {
                connectedpoolsList.remove(old);
            }
            connectedpoolsList.add(connectedpool);
        }
    }

    /**
     * Add a product to the list of devices nearby.
     * The device will be removed after 20 secondes if no advertising received
     *
     * @param product to add
     */
    public void addProductToNearbyDevicesList(Product product) {
        synchronized (nearbyDevices)
        {
            // The product object is the message token, so this cancels the previous 20 s expiry
            // for the same instance. Advertisements at t=0 and t=15 s therefore remove the product
            // at t=35 s, not t=20 s.
            nearbyDevicesHandler.removeCallbacksAndMessages(product);

            if(nearbyDevices.contains(product)==false) {
                nearbyDevices.add(product);
                // The event is posted only on first insertion; a re-advertisement just re-arms the
                // timer.
                EventBus.getDefault().post(new BluetoothEvent(product, 1, null));
            }

            // Uses uptimeMillis (which pauses in deep sleep); 20*1000 = 20000 ms after the last
            // call.
            nearbyDevicesHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread and takes the list lock itself.
                    synchronized (nearbyDevices) {
                        nearbyDevices.remove(product);
                    }
                    EventBus.getDefault().post(new BluetoothEvent(product, 1, null));
                }
            }, product, SystemClock.uptimeMillis() + 20*1000);
        }
    }

    /**
     * Get a device from the saved cache list with the serial number.
     *
     * @param serialNumber of the device
     * @return The Product for this serial number, or null.
     */
    public Product getDeviceCache(String serialNumber) {
        Product productCache = null;

        synchronized (devicesCacheList) {
            // An existing cache entry is returned as is and is never refreshed from the registered
            // list.
            for (Product device : devicesCacheList) {
                if (device.manufacturerData.getSN().equals(serialNumber)) {
                    productCache = device;

                    return productCache;
                }
            }

            Product product = getDevice(serialNumber);
            if (product != null) {
                // The cache holds a clone, a separate object from the entry in devicesList.
                // Returns null when the serial is neither cached nor registered.
                productCache = product.clone();
                devicesCacheList.add(productCache);

                return productCache;
            }
        }

        return productCache;
    }

    /**
     * Get a device from the registered cache list with the serial number.
     *
     * @param product The product to look for in cache
     * @return The Product for this serial number, or null.
     */
    public Product getDeviceCache(Product product) {
        String serialNumber = product.manufacturerData.getSN();

        return getDeviceCache(serialNumber);
    }

    /**
     * Load a current device from the registered history.
     *
     * @param serialNumber of the device
     * @return The Product for this serial number, or null.
     */
    public Product getLastDevice(String serialNumber) {
        // Reads the Current file on every call and bypasses devicesCacheList.
        return loadCurrentProduct(serialNumber);
    }

    /**
     * Load a current device from the registered history.
     *
     * @param product to check
     * @return The Product for this serial number, or null.
     */
    public Product getLastDevice(Product product) {
        return getLastDevice(product.manufacturerData.getSN());
    }

    /**
     * Drop a current device from the registered cache list.
     *
     * @param serialNumber of the device
     */
    public void dropCurrent(String serialNumber) {
        boolean drop = true;
        // The first two serial characters are read as hex. For example, "94..." gives 148. A
        // serial shorter than two characters, or one that is not hex, throws.
        if (Product.isBluetooth(Integer.parseInt(serialNumber.substring(0, 2), 16))) {
            drop = false;
        }

        // BLE
        if (drop == false) {
            // For Bluetooth types every file whose name starts with "Current<SN>.txt" is deleted;
            // otherwise only the exact file is.
            String target = String.format("Current%s.txt", serialNumber);

            File file;
            for (String name : App.getInstance().fileList()) {
                if (name.startsWith(target)) {
                    file = App.getInstance().getFileStreamPath(name);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
        else {
            String name = String.format("Current%s.txt", serialNumber);
            File file = App.getInstance().getFileStreamPath(name);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Save a current device in the registered cache list.
     *
     * @param product to save.
     */
    public void saveCurrent(Product product) {
        // Demo products are never written to storage.
        if (product.isDemo()) {
            return;
        }

        String serialNumber = product.manufacturerData.getSN();

        // The old file is deleted before writing. If the write then fails, the IOException is
        // swallowed and no Current file remains.
        dropCurrent(serialNumber);
        String name = String.format("Current%s.txt", serialNumber);


        JSONObject json = new JSONObject();
        product.jsonEncode(json);
        try {
            // getBytes() and the loader's new String(bytes) both use the default charset, so the
            // two must stay matched.
            writeFile(name, json.toString());
        } catch (IOException e) {
        }
    }

    /**
     * Save a product in the registered list.
     *
     * @param product to save.
     */
    public void saveProduct(Product product) {
        if (product.isDemo()) {
            return;
        }

        // Demo products are skipped above. The data is written to a temporary file first; the old
        // file is dropped and replaced only once that write succeeds.
        String name = nameByKind(product.manufacturerData.getSN());
        String tmpName = "Tmp" + name;

        JSONObject json = new JSONObject();
        product.jsonEncode(json);
        try {
            writeFile(tmpName, json.toString());
        } catch (IOException e) {
            App.getInstance().deleteFile(tmpName);
            return;
        }
        dropProduct(product);
        App.getInstance().getFileStreamPath(tmpName).renameTo(App.getInstance().getFileStreamPath(name));
    }

    /**
     * Save a connected pool in the registered list.
     *
     * @param connectedPool to save.
     */
    public void saveConnectedPool(ConnectedPool connectedPool) {
        // Unlike products, pools have no demo check and are always written.
        String name = "ConnectedPool"+connectedPool.getId()+".txt";

        dropConnectedPool(connectedPool);

        JSONObject json = new JSONObject();
        connectedPool.jsonEncode(json);
        try {
            writeFile(name, json.toString());
        } catch (IOException e) {
        }
    }

    /**
     * Save a product backups in a registered list.
     *
     * @param product to save.
     */
    public void saveProductBackups(Product product, JSONObject jsonChannels) {
        if (product.isDemo()) {
            return;
        }

        // Stores the caller's JSON as is; the product itself is not encoded.
        String name = nameBackupsByKind(product.manufacturerData.getSN());
        dropProductBackups(product);

        try {
            writeFile(name, jsonChannels.toString());
        } catch (IOException e) {
        }
    }

    /**
     * Drop a current device from the registered list.
     *
     * @param product to drop.
     */
    public void dropProduct(Product product) {
        String target = nameByKind(product.manufacturerData.getSN());
        if (product.isBluetooth()) {
            // Removes the last 8 characters: ".txt" plus the last 4 of the serial.
            // "Device0123456789ABCD.txt" becomes "Device0123456789", deleting every file that
            // shares those leading serial characters, including one whose last four were swapped.
            target = target.substring(0, target.length() - 8);
        }
        File file;
        for (String name : App.getInstance().fileList()) {
            if (name.startsWith(target)) {
                file = App.getInstance().getFileStreamPath(name);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Drop a current connected pool from the registered list.
     *
     * @param connectedPool to drop.
     */
    public void dropConnectedPool(ConnectedPool connectedPool) {
        String target = "ConnectedPool"+connectedPool.getId()+".txt";
        File file;
        for (String name : App.getInstance().fileList()) {
            // Prefix match on the full name, ".txt" included: the exact file and any name that
            // extends it.
            if (name.startsWith(target)) {
                file = App.getInstance().getFileStreamPath(name);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Drop a current device backups from the registered list.
     *
     * @param product to drop.
     */
    private void dropProductBackups(Product product) {
        String target = nameBackupsByKind(product.manufacturerData.getSN());

        if (product.isBluetooth()) {
            // Same trimming as dropProduct: ".txt" plus the last 4 serial characters.
            target = target.substring(0, target.length() - 8);
        }

        File file;
        for (String name : App.getInstance().fileList()) {
            if (name.startsWith(target)) {
                file = App.getInstance().getFileStreamPath(name);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Get product file name with serial number
     *
     * @param SN Serial number of product
     * @return File name
     */
    private String nameByKind(String SN) {
        String name = String.format("Device%s.txt", SN);

        return name;
    }

    /**
     * Get product backups file name with serial number
     *
     * @param SN Serial number of product
     * @return File name
     */
    private String nameBackupsByKind(String SN) {
        String name = String.format("Backups%s.txt", SN);

        return name;
    }

    /**
     * Return an empty Product object from a Manufacturer Type (ID)
     *
     * @param manufacturerType Manufacturer Type (ID)
     * @return Product object.
     */
    public Product createProductWithManufacturerType(int manufacturerType) {
        Product product = null;
        // Returns null for any type other than 151, 148 or 6.
        switch (manufacturerType) {
            case 151:
                product = new LRMPC_EU(false);
                break;
            case 148:
                product = new LRMAS_EU(false);
                break;
            case 6:
                product = new LRBSTCOMPACT_EU(false);
                break;
            default:
                break;
        }
        return product;
    }

    /**
     * Get the list of all saved products from current data
     *
     * @return the products list
     */
    public ArrayList<Product> getAllProductsCache() {
        ArrayList<Product> products = new ArrayList<Product>();

        for (String name : App.getInstance().fileList()) {
            // Only "Current" files. Entries without manufacturer data or serial are skipped, and
            // unreadable files are deleted by the loader.
            if (name.startsWith("Current")) {
                Product product = loadProductFromFileName(name);
                if (product != null) {
                    if (product.manufacturerData == null) {
                        continue;
                    }
                    if (product.manufacturerData.getSN() == null) {
                        continue;
                    }
                    products.add(product);
                }
            }
        }

        return products;
    }

    /**
     * Get the list of all saved products from registered data in reverse alphabetic order
     *
     * @return the products list
     */
    private ArrayList<Product> getAllProductsInOrder() {
        ArrayList<Product> products = new ArrayList<Product>();

        for (String name : App.getInstance().fileList()) {
            // Only "Device" files, with the same skipping and deletion rules as the cache loader.
            if (name.startsWith("Device")) {
                Product product = loadProductFromFileName(name);
                if (product != null) {
                    if (product.manufacturerData == null) {
                        continue;
                    }
                    if (product.manufacturerData.getSN() == null) {
                        continue;
                    }
                    products.add(product);
                }
            }
        }

        sortListBySerialNumber(products);

        return products;
    }

    /**
     * Get the list of all connected pools saved in the app
     *
     * @return the connected pools list
     */
    private ArrayList<ConnectedPool> getAllConnectedPools() {
        ArrayList<ConnectedPool> connectedpools = new ArrayList<ConnectedPool>();

        for (String name : App.getInstance().fileList()) {
            // Pools whose file fails to decode are deleted by the loader and left out of the list.
            if (name.startsWith("ConnectedPool")) {
                ConnectedPool connectedPool = loadConnectedPoolFromFileName(name);
                if (connectedPool != null) {
                    connectedpools.add(connectedPool);
                }
            }
        }

        return connectedpools;
    }

    /**
     * Sort the product list with reverse alphabetic order
     *
     * @param products the products list to sort
     */
    private void sortListBySerialNumber(ArrayList<Product> products) {
        Collections.sort(products, new Comparator<Product>() {
            public int compare(Product lhs, Product rhs) {
                int retValue = 0;
                try {
                    // rhs is compared to lhs, so the order is descending and case-insensitive:
                    // "b12" comes before "A12".
                    retValue = rhs.manufacturerData.getSN()
                            .compareToIgnoreCase(lhs.manufacturerData.getSN());
                } catch (NullPointerException ex) {
                    // something went wrong
                    retValue = 1;
                }
                return retValue;
            }
        });
    }

    /**
     * Get the product from its serial number
     *
     * @param SN the product serial number
     * @return the product
     */
    private Product loadProduct(String SN) {
        return loadProductFromFileName(nameByKind(SN));
    }

    /**
     * Check if a product has been saved
     *
     * @param product to check
     * @return product saved or not
     */
    public boolean isDevicePersisted(Product product) {
        // Checks the file, not the in-memory list. An unreadable Device file is deleted during
        // this check and reported as not persisted.
        Product persisted = loadProduct(product.manufacturerData.getSN());

        return (persisted != null) ? true : false;
    }

    /**
     * Load a device backups from the registered cache list.
     *
     * @param product the product
     * @return The JSON object for this serial number, or an empty one.
     */
    public JSONObject loadProductBackups(Product product) {
        // Never returns null: a missing or unparsable file yields an empty JSONObject, and the
        // file is kept.
        return loadProductBackupsFromFileName(nameBackupsByKind(product.manufacturerData.getSN()));
    }

    /**
     * Get the product from its file name
     *
     * @param fileName the product file name
     * @return the product
     */
    private Product loadProductFromFileName(String fileName) {
        Product product = null;
        String json = null;

        try {
            // available() is taken as the whole file size, and the whole file is read in one call.
            json = readFile(fileName);
            product = initFromJSON(new JSONObject(json));
        } catch (IOException | JSONException e) {
            // Dont do anything
        }
        // A read or parse failure, or an unknown "mtype", deletes the file, so it is not retried
        // on the next load.
        if (product == null) {
            // Failed to read so drop off file system
            File file = App.getInstance().getFileStreamPath(fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        return product;
    }

    /**
     * Get the connected pool from its file name
     *
     * @param fileName the connected pool file name
     * @return the connected pool
     */
    private ConnectedPool loadConnectedPoolFromFileName(String fileName) {
        ConnectedPool connectedPool = null;
        String json = null;

        try {
            json = readFile(fileName);
            connectedPool = initConnectedPoolFromJSON(new JSONObject(json));
        } catch (IOException | JSONException e) {
            // Dont do anything
        }
        if (connectedPool == null) {
            // Failed to read so drop off file system
            File file = App.getInstance().getFileStreamPath(fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        return connectedPool;
    }

    /**
     * Get the product backups from its file name
     *
     * @param fileName the product backups file name
     * @return the backups JSON object, empty if it could not be read
     */
    private JSONObject loadProductBackupsFromFileName(String fileName) {
        JSONObject jsonChannels = new JSONObject();
        String json = null;

        try {
            json = readFile(fileName);
            jsonChannels = new JSONObject(json);
        } catch (IOException | JSONException e) {
            // Dont do anything
        }

        return jsonChannels;
    }

    /**
     * Initialize Product object from JSON.
     *
     * @param json JSON object to decode.
     * @return A Product object from JSON.
     */
    public Product initFromJSON(JSONObject json) {
        Product product = null;
        try {
            // "mtype" selects the subclass. An unknown type, a missing key or any exception during
            // decoding returns null.
            int manufacturerType = json.getInt("mtype");
            switch (manufacturerType) {
                case 151:
                    LRMPC_EU lrmpc = new LRMPC_EU();
                    lrmpc.jsonDecode(json);
                    product = lrmpc;
                    break;
                case 148:
                    LRMAS_EU lrmas = new LRMAS_EU();
                    lrmas.jsonDecode(json);
                    product = lrmas;
                    break;
                case 6:
                    LRBSTCOMPACT_EU lrbst = new LRBSTCOMPACT_EU();
                    lrbst.jsonDecode(json);
                    product = lrbst;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

        return product;
    }

    /**
     * Initialize Connected Pool object from JSON.
     *
     * @param json JSON object to decode.
     * @return A Connected Pool object from JSON.
     */
    public ConnectedPool initConnectedPoolFromJSON(JSONObject json) {
        ConnectedPool connectedPool = null;
        try {
            // Any decoding exception returns null rather than a partly filled pool.
            connectedPool = new ConnectedPool();
            connectedPool.jsonDecode(json);
        } catch (Exception e) {
            connectedPool = null;
        }

        return connectedPool;
    }

    /**
     * Load a product from is current data.
     *
     * @param SN the product serial number
     * @return the product
     */
    private Product loadCurrentProduct(String SN) {
        Product product = null;
        String json = null;
        // Unlike loadProductFromFileName, an unreadable file here is kept and null is returned.
        String fileName = String.format("Current%s.txt", SN);

        File file = App.getInstance().getFileStreamPath(fileName);
        if (file.exists()) {
            try {
                json = readFile(fileName);
                product = initFromJSON(new JSONObject(json));
            } catch (IOException | JSONException e) {
                // Dont do anything
            }
        }

        return product;
    }

    /**
     * Get Product which match IJC Module.
     *
     * @param jsonModule JSON object IJC Module to check in DataManager.
     * @return A Product object from JSON IJC Module.
     */
    public Product convertIJCModuleToProduct(JSONObject jsonModule) {
        Product product = null;
        int manufacturerType = 0;

        try {
            // The value is hex text: "94" gives 148, "97" gives 151, "06" gives 6. A missing key
            // leaves 0, which returns null. A non-hex value throws NumberFormatException to the
            // caller.
            manufacturerType = Integer.parseInt(jsonModule.getString("manufacturerType"), 16);
        } catch (JSONException e) {
            // Dont do anything
        }

        if (manufacturerType == 6) {
            product = new LRBSTCOMPACT_EU();
            ((LRBSTCOMPACT_EU) product).jsonIJCDecode(jsonModule);
        } else if (manufacturerType == 148) {
            product = new LRMAS_EU();
            ((LRMAS_EU) product).jsonIJCDecode(jsonModule);
        } else if (manufacturerType == 151) {
            product = new LRMPC_EU();
            ((LRMPC_EU) product).jsonIJCDecode(jsonModule);
        } else {
            // Unknown device
        }
        return product;
    }

    /**
     * Get IJC Module JSON Object from Product.
     *
     * @param product Product to convert to IJC Module.
     * @return JSON object from IJC Module.
     */
    public JSONObject convertProductToIJCModule(Product product) {
        JSONObject jsonModule = new JSONObject();
        product.jsonIJCEncode(jsonModule);
        return jsonModule;
    }

    /**
     * Check Client Id in product serial number and correct it.
     *
     * @param product Product to check.
     */
    public void checkClientIdInSN(Product product, String clientId) {
        String SN = product.manufacturerData.getSN();
        // Only 14-character values qualify. The first 10 characters must match, and the two last
        // pairs must be swapped. For example, SN "01234567891234" and clientId "01234567893412"
        // give "12" and "34" swapped, so the SN becomes the clientId. An SN whose pair at
        // positions 10–11 is "00" is never changed.
        if (!SN.equals(clientId)) {

            if (SN.length() == 14 && clientId.length() == 14
                    && SN.substring(0, SN.length() - 4).equals(clientId.substring(0, clientId.length() - 4))
                    && !SN.substring(SN.length() - 4, SN.length() - 2).equals("00")
                    && SN.substring(SN.length() - 4, SN.length() - 2).equals(clientId.substring(clientId.length() - 2))
                    && SN.substring(SN.length() - 2).equals(clientId.substring(clientId.length() - 4, clientId.length() - 2))) {
                // Change serial number by client Id in Product
                product.manufacturerData.setSN(clientId);
            }
        }
    }

    /** Writes the text to the app's private file, replacing it; the stream is closed either way. */
    private static void writeFile(String name, String text) throws IOException {
        FileOutputStream os = App.getInstance().openFileOutput(name, Context.MODE_PRIVATE);
        try {
            os.write(text.getBytes());
            os.flush();
        } finally {
            os.close();
        }
    }

    /** The whole text of the app's private file; the stream is closed either way. */
    private static String readFile(String name) throws IOException {
        FileInputStream is = App.getInstance().openFileInput(name);
        try {
            byte[] input = new byte[is.available()];
            is.read(input, 0, is.available());
            return new String(input);
        } finally {
            is.close();
        }
    }

    /**
     * Save a .csv file in the application storage folder.
     */
    public static void saveCSVFile(String fileName, String fileContent) {
        try {
            // ".csv" is appended to the name, and an existing file with that name is overwritten.
            // Write errors are swallowed.
            String name = csvFileName(fileName);

            writeFile(name, fileContent);
        } catch (IOException e) {
            // Dont do anything
        }
    }

    /**
     * Get .csv file name
     *
     * @return File name
     */
    private static String csvFileName(String fileName) {
        String name = String.format("%s.csv", fileName);

        return name;
    }

    /**
     * Returns null when no "<fileName>.csv" exists in app-private storage.
     */
    public static File loadCSVFile(String fileName) {
        String name = csvFileName(fileName);

        File file = null;
        file = App.getInstance().getFileStreamPath(name);
        if (file.exists()) {
            // Retrieve file
        } else {
            // File not found
            file = null;
        }

        return file;
    }

}
