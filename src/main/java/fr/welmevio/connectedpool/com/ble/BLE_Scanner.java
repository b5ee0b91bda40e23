/*
 * Runs a repeating Bluetooth LE scan and turns matching advertisements into Product updates. A
 * singleton owns a HandlerThread: startBLEScanDevices posts a platform scan there and schedules
 * mRunnableRestart, which stops it and starts another SCAN_PAUSE later, until stopBLEScan clears
 * the handler. Each advertisement is parsed by BLEUtilitaires and mapped to a product type; type 0
 * is dropped, others go to notifyScannedDevice, which updates the DataManager product and nearby
 * list and posts a BluetoothEvent on changes. An adapter-state receiver resumes or stops scanning
 * when Bluetooth goes on or off.
 */
package fr.welmevio.connectedpool.com.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Scanner Bluetooth Low Energy. 
 */
public class BLE_Scanner
{
	/**
	 * Milliseconds each scan period lasts before mRunnableRestart stops it; SCAN_PAUSE is the gap
	 * in milliseconds before the next period starts.
	 */
	private int SCAN_DURATION = 10000;
	private int SCAN_PAUSE = 1000;
	
    /**
     * Created on the first getInstance call, which also starts the scan thread and registers the
     * adapter-state receiver.
     */
    private static BLE_Scanner instance;
	/**
	 * The scan callbacks ignore results while this is false, and the posted stop only stops the
	 * platform scan while it is true.
	 */
	private Boolean isScanning;
	
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Handler on the BluetoothScan thread; scan starts, stops and the restart cycle are all posted
	 * here, so they run in post order.
	 */
	private Handler handler;
	
	public static BLE_Scanner getInstance() 
	{
        if (instance == null)
            instance = new BLE_Scanner();
        return instance;
    }

	private BLE_Scanner() 
	{
		HandlerThread thread = new HandlerThread("BluetoothScan");
		thread.start();
		Looper looper = thread.getLooper();
		handler = new Handler(looper);

		mBluetoothAdapter = null;
		isScanning = false;

        // The adapter and legacy callback are set only when the manager exists and the API level
        // is 18 or higher; startBLEScanDevices does nothing while mBluetoothAdapter is null.
        mBluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null && Build.VERSION.SDK_INT >= 18) 
        {
        	mBluetoothAdapter = mBluetoothManager.getAdapter();

            BLEScanCallback = new BluetoothAdapter.LeScanCallback() 
            {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) 
                {
        			if (isScanning)
        			{
        				traiteAdvertisement(device, rssi, scanRecord);
        			}
                }
            };
        }

        // From API 21 this callback is used instead, and its results go through traiteScanResult
        // rather than traiteAdvertisement.
        if (Build.VERSION.SDK_INT >= 21) 
        {
        	lollipopBLEScanCallback = new ScanCallback()
        	{
        	    @Override
        	    public void onScanResult(int callbackType, ScanResult result) 
        	    {
        	        super.onScanResult(callbackType, result);

				    if (isScanning)
					{
						traiteScanResult(result);
					}
        	    }

        	    @Override
        	    public void onScanFailed(int errorCode) 
        	    {
        	        super.onScanFailed(errorCode);
        	        // The scan still registered with this callback is stopped here. Clearing isScanning
        	        // then makes the stop run by the restart do nothing, and a new scan starts
        	        // SCAN_PAUSE later.
        	        BluetoothLeScanner mLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        	        if (mLEScanner != null)
        	        {
        	            mLEScanner.stopScan(this);
        	        }
        	        isScanning = false;
        	        handler.removeCallbacksAndMessages(null);
        	        handler.post(mRunnableRestart);
        	    }
        	};
        }
		
		// stopBLEScan first clears every pending message on the handler, so the delayed start has
		// to be posted after it; in the other order the clear would cancel the next start.
		// Example: start at 0 ms, restart at 10000 ms, next start at 11000 ms.
		mRunnableRestart = new Runnable()
		{
			public void run()
			{
				stopBLEScan();
				
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						startBLEScanDevices();
					}
				}, SCAN_PAUSE);
			}
		};
		
		// The work is posted with a Handler on the receiving thread's looper, so it runs after
		// onReceive returns.
		mBtaReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final String action = intent.getAction();

				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) 
				{
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					switch (state)
					{
					case BluetoothAdapter.STATE_ON:
						// On power-up scanning resumes only if the app is in the foreground;
						// BluetoothEvent code 2 is posted either way.
						new Handler().post(new Runnable()
						{
							public void run() 
							{
								if (App.getInstance().isInForeground)
								{
									startBLEScanDevices();
								}
								EventBus.getDefault().post(new BluetoothEvent(null, 2, null));
							}
						});
						
						break;
						
					case BluetoothAdapter.STATE_OFF:
						// On power-down the scan is stopped, the nearby list emptied and
						// BluetoothEvent code 3 posted.
						new Handler().post(new Runnable()
						{
							public void run() 
							{
								if (isScanning)
								{
									stopBLEScan();
								}
								DataManager.getInstance().getNearbyDevicesList().clear();
								EventBus.getDefault().post(new BluetoothEvent(null, 3, null));
							}
						});
						
						break;
					}
				}
			}
		};
		
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        App.getInstance().registerReceiver(mBtaReceiver, filter);
	}
	
	/** Lance le scan des devices */
	public boolean startBLEScanDevices() 
	{
		// Without LE enabled or an adapter, nothing is scheduled and the current flag is returned
		// unchanged.
		if (!BLEUtilitaires.isBluetoothLEStarted(App.getInstance()))
		{
			return isScanning;
		}
		
		if (mBluetoothAdapter == null)
		{
			return isScanning;
		}
		
		// Scheduled before the start itself, so the period is counted from this call; each restart
		// schedules the next one through this method, which keeps the cycle going.
		handler.postDelayed(mRunnableRestart, SCAN_DURATION);
        
		handler.post(new Runnable()
		{
			public void run()
			{
		        if (Build.VERSION.SDK_INT >= 21) 
		        {
		            // An empty filter list lets every advertisement through; matching to products
		            // happens later in productTypeFromAdvertise.
		            ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
		        
		            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
		            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		            ScanSettings settings = settingsBuilder.build();
		        	BluetoothLeScanner mLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		            if (mLEScanner != null)
		            {
		                mLEScanner.startScan(filters, settings, lollipopBLEScanCallback);
		                isScanning = true;
		            }
		            else
		            {
		                isScanning = false;
		            }
		        } 
		        else if (Build.VERSION.SDK_INT >= 18)
		        {
		        	if (mBluetoothAdapter.startLeScan(BLEScanCallback)) 
		        	{
		        		isScanning = true;
		        	} 
		        	else 
		        	{
		        		isScanning = false;
		        	}
		        }
		        else
		        {
		        	isScanning = false;
		        }
			}
		});

		// Read right after posting, before the posted start has run on the scan thread, so it
		// reports the flag as it stood when called.
		return isScanning;
	}

	/** Arrete le scan des devices */
	public void stopBLEScanDevices() 
	{
		stopBLEScan();
    }
	
	@SuppressWarnings("deprecation")
	private void stopBLEScan() 
	{
		// Clearing all pending messages also cancels a scheduled restart or delayed start, so a
		// stop ends the scan cycle.
		handler.removeCallbacksAndMessages(null); 
		
		handler.post(new Runnable()
		{
			public void run()
			{
		        // Checked on the scan thread after earlier posted starts have run; when no scan is
		        // running nothing is called.
		        if (isScanning)
				{
					if (Build.VERSION.SDK_INT >= 21) 
					{
						BluetoothLeScanner mLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
						if (mLEScanner != null)
						{
							// Batched results still pending are delivered to the callback before
							// the scan stops.
							mLEScanner.flushPendingScanResults(lollipopBLEScanCallback);
							mLEScanner.stopScan(lollipopBLEScanCallback);
						}
					}
					else if (Build.VERSION.SDK_INT >= 18)
					{
						mBluetoothAdapter.stopLeScan(BLEScanCallback);
					}
					
			    	isScanning = false;
				}
			}
		});
	}
	
	private BluetoothAdapter.LeScanCallback BLEScanCallback;
	private ScanCallback lollipopBLEScanCallback;
	private Runnable mRunnableRestart;

	private final BroadcastReceiver mBtaReceiver;
	
	/**
	 * Gives the same type codes that productTypeFromAdvertise uses for the matching UUIDs (148,
	 * 151); any other name gives 0, which drops the device.
	 */
	private int typeFromDFUName(String aName)
	{
    	int type = 0;
    	
    	if (aName.equals("DFU-MAS"))
    		type = 148;
    	else if (aName.equals("DFU-MPC"))
    		type = 151;

    	return type;
	}
	
	/**
	 * Three UUIDs depend on the client, from a BleUUID built from the client ID on each call; the
	 * two DFU UUIDs defer to the name, so UUID_WELMEVIO_DFU with name "DFU-MPC" gives 151. A zero
	 * or unknown UUID gives 0.
	 */
	private int productTypeFromAdvertise(UUID newUUID, String name)
	{
    	int typeProduit = 0;
    	
    	BleUUID idsBluetooth = new BleUUID(App.getInstance().getClientID());
    	if (newUUID.equals(new UUID(0, 0))) 	// plus d'UUID
    	{
    		return typeProduit;
    	}

		if (newUUID.equals(idsBluetooth.getUUID_BST_COMPACT_EU()))
		{
    		typeProduit = 6;
		}
		else if (newUUID.equals(idsBluetooth.getUUID_LR_MAS_EU()))
		{
    		typeProduit = 148;
		}
		else if (newUUID.equals(idsBluetooth.getUUID_LR_MPC_EU()))
		{
			typeProduit = 151;
		}
		else if ((newUUID.equals(BleUUID.UUID_WELMEVIO_DFU)) || (newUUID.equals(BleUUID.UUID_SECURED_DFU)))
		{
			typeProduit = typeFromDFUName(name);
		}

		return typeProduit;
	}
	
	/** Traite un advertiseDevices */
	private void traiteAdvertisement(BluetoothDevice mBLEDevice, int mRssi, byte[] scanRecord)
	{
    	// Name and UUID are parsed separately from the same raw record; the device is kept only if
    	// its UUID maps to a non-zero type.
    	String bleName = BLEUtilitaires.getWholeName(scanRecord);
    	UUID newUid = BLEUtilitaires.extractUuid(scanRecord);

    	if (bleName == null)
    	{
    		return;
    	}

    	// on cherche le type produit a l'autre bout...
    	int typeProduit = productTypeFromAdvertise(newUid, bleName);
    	if (typeProduit == 0)
		{
		    return;
		}
		
    	// creation du record...
    	String nom = bleName.trim();
    	BLEDiscoveredDevices leBLEDevice = new BLEDiscoveredDevices();
    	leBLEDevice.mAdresse = mBLEDevice.getAddress();
        leBLEDevice.mRssi = mRssi;
        leBLEDevice.mBLEDevice = mBLEDevice;
        if ((newUid.equals(BleUUID.UUID_WELMEVIO_DFU)) || (newUid.equals(BleUUID.UUID_SECURED_DFU)))
        {
	        leBLEDevice.mbIsInDFU = true;
	        leBLEDevice.mbIsInInstall = false;
	        leBLEDevice.mName = nom;
        }
        else		// Cas normal (pas DFU)
        {
	        leBLEDevice.mbIsInDFU = false;
	        // Outside DFU the last character of the trimmed name is a mode marker: "Pool1I" gives
	        // name "Pool1" in install mode, "Pool1N" gives "Pool1" in normal mode; an empty name
	        // is kept as is.
	        if (nom.length() < 1)
	        {
	            leBLEDevice.mName = nom;
	        }
	        else
	        {
	            leBLEDevice.mName = nom.substring(0, nom.length() - 1);
	            if (nom.substring(nom.length()-1).equalsIgnoreCase("I"))
	                leBLEDevice.mbIsInInstall = true;
	            else
	                leBLEDevice.mbIsInInstall = false;
	        }
        }
        
        leBLEDevice.mType = typeProduit;

        // Notification
        notifyScannedDevice(leBLEDevice);
	}
	
	@TargetApi(21)
	private void traiteScanResult(ScanResult result)
	{
		// Same processing as traiteAdvertisement, with the raw record, device and RSSI taken from
		// the ScanResult.
		byte[] scanRecord = result.getScanRecord().getBytes();
		BluetoothDevice mBLEDevice = result.getDevice();
		int mRssi = result.getRssi();

    	String bleName = BLEUtilitaires.getWholeName(scanRecord);
    	UUID newUid = BLEUtilitaires.extractUuid(scanRecord);

    	if (bleName == null)
    	{
    		return;
    	}

    	// on cherche le type produit a l'autre bout...
    	int typeProduit = productTypeFromAdvertise(newUid, bleName);
    	if (typeProduit == 0)
		{
		    return;
		}
    	
    	String nom = bleName.trim();
    	
    	BLEDiscoveredDevices leBLEDevice = new BLEDiscoveredDevices();
    	leBLEDevice.mAdresse = mBLEDevice.getAddress();
        leBLEDevice.mRssi = mRssi;
        leBLEDevice.mBLEDevice = mBLEDevice;
        if ((newUid.equals(BleUUID.UUID_WELMEVIO_DFU)) || (newUid.equals(BleUUID.UUID_SECURED_DFU)))
        {
	        leBLEDevice.mbIsInDFU = true;
	        leBLEDevice.mbIsInInstall = false;
	        leBLEDevice.mName = nom;
        }
        else		// Cas normal (pas DFU)
        {
	        leBLEDevice.mbIsInDFU = false;
	        if (nom.length() < 1)
	        {
	            leBLEDevice.mName = nom;
	        }
	        else
	        {
	            leBLEDevice.mName = nom.substring(0, nom.length() - 1);
	            if (nom.substring(nom.length()-1).equalsIgnoreCase("I"))
	                leBLEDevice.mbIsInInstall = true;
	            else
	                leBLEDevice.mbIsInInstall = false;
	        }
        }
        
        leBLEDevice.mType = typeProduit;

        // Notification
        notifyScannedDevice(leBLEDevice);
	}
	
	/** Notifie le candidat Bluetooth */
	private void notifyScannedDevice(BLEDiscoveredDevices leBLEDevice) 
	{
		// notification du DataManager... il va nous renvoyer un produit a peu pres valide !
		Product leProduit = DataManager.getInstance().getDeviceWithAddress(leBLEDevice.mAdresse);
		// Set when a product is created, its Bluetooth mode changes or its device object is
		// replaced; an RSSI change alone posts no event.
		boolean mustNotify = false;

		// A product not yet known by this address is created from the manufacturer type and given
		// the advertised address and name.
		if (leProduit == null)
		{
			leProduit = DataManager.getInstance().createProductWithManufacturerType(leBLEDevice.mType);
			leProduit.manufacturerData.setBleAddress(leBLEDevice.mAdresse);
			leProduit.generalData.setName(leBLEDevice.mName);
			mustNotify = true;
		}

		// On s'occupe de l'etat BLE du produit
		if (leBLEDevice.mbIsInDFU)
		{
			// Mode priority is DFU, then install, then normal; only an actual change of mode sets
			// mustNotify.
			if (!leProduit.communicationData.bluetoothMode.equals(CommunicationData.BluetoothMode.DFU))
			{
				leProduit.communicationData.bluetoothMode = CommunicationData.BluetoothMode.DFU;
				mustNotify = true;
			}
		}
		else if (leBLEDevice.mbIsInInstall)
		{
			if (!leProduit.communicationData.bluetoothMode.equals(CommunicationData.BluetoothMode.I))
			{
				leProduit.communicationData.bluetoothMode = CommunicationData.BluetoothMode.I;
				mustNotify = true;
			}
		}
		else
		{
			if (!leProduit.communicationData.bluetoothMode.equals(CommunicationData.BluetoothMode.N))
			{
				leProduit.communicationData.bluetoothMode = CommunicationData.BluetoothMode.N;
				mustNotify = true;
			}
		}
		
		// The raw RSSI is compared after conversion to a level, so readings that map to the same
		// level leave the product untouched.
		if (leProduit.generalData.getRssi() != GeneralData.RssiRawToLevel(leBLEDevice.mRssi))
		{
			leProduit.generalData.setRssi(GeneralData.RssiRawToLevel(leBLEDevice.mRssi));
		}
		
		// On initialise le device "discovered" si il n'a pas deja de BLEDevice !
		if ((leProduit.communicationData.getBluetoothDevice() != null) && (leProduit.communicationData.isByBluetooth()))
		{
			// A product already linked over Bluetooth keeps its device object; otherwise the
			// scanned device is stored and an event is posted.
			leProduit.communicationData.setByBluetooth(true);
		}
		else
		{
			leProduit.communicationData.setBluetoothDevice(leBLEDevice.mBLEDevice);
			mustNotify = true;
		}
		
		// Si le device est en DFU, on ne l'ajoute que s'il n'est pas deja dans la liste
		if (leProduit.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU)
		{
			if (!DataManager.getInstance().getNearbyDevicesList().contains(leProduit))
			{	
				DataManager.getInstance().addProductToNearbyDevicesList(leProduit);
			}
		}
		else
		{
			// Non-DFU products are passed to addProductToNearbyDevicesList on every advertisement,
			// without the contains check.
			DataManager.getInstance().addProductToNearbyDevicesList(leProduit);
		}
		
		if (mustNotify)
		{
			EventBus.getDefault().post(new BluetoothEvent(leProduit, 1, null));
		}
	}
	
	@SuppressWarnings("unused")
	private String nomDFU(int aTypeProduit)
	{
		// Returns a DFU name for types 148 and 151 and an empty string for any other type.
		String nomProduit = "";
		switch (aTypeProduit)
		{
			case 148:
				nomProduit = "DFU-LRMAS";
				break;
				
			case 151:
				nomProduit = "DFU-LRMPC";
				break;
		}
		
		return nomProduit;
	}
}
