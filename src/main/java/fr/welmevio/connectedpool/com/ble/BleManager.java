/*
 * Keeps a single Bluetooth Low Energy link to one product and reports its progress to the
 * product's requester as BluetoothEvent codes. connect() opens GATT, and the callback then steps
 * through four stages: service discovery after a 600 ms delay, the notification descriptor write,
 * enabling notifications, and an RSSI read. Only the RSSI read moves the state string to
 * "CONNECTED". execRequests() then writes queued frames one by one and gathers the notified
 * answers until the product's FrameManager marks the last one. Every GATT call is posted to the
 * main looper. Connect and request timers on a second Handler turn silence into timeout events.
 */
package fr.welmevio.connectedpool.com.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.requesters.BluetoothRequester;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 
 * Catch Bluetooth API methods in order to provide an entry point 
 * on an higher level.
 * 
 * @see BluetoothRequester
 *
 */
@TargetApi(18)
public class BleManager {

	/**
	 * Built from the client id; supplies the read/write characteristic UUIDs for each product
	 * family chosen in initUUIDS.
	 */
	private BleUUID mBleUUID;

	/**
	 * Event codes sent to the requester through BluetoothEvent; alert codes from
	 * FrameManager.checkAlert travel on the same channel.
	 */
	public  final static int 	BLE_MANAGER_CONNECTED = 4901;
	public  final static int 	BLE_MANAGER_SUCCESS = 4902;
	public  final static int 	BLE_MANAGER_CONNECT_TIMEOUT = 4904;
	public  final static int 	BLE_MANAGER_REQUEST_TIMEOUT = 4906;
	public  final static int 	BLE_MANAGER_CONNECTED_AGAIN = 4907;
	public  final static int 	BLE_MANAGER_DISCONNECTED = 4908;


	/**
	 * Bundle key under which the 0–4 signal level is passed with the connected events.
	 */
	public  final static String RSSI = "blemanager_rssi";
	public  final static String RESULT = "blemanager_result_%d";

	/**
	 * Descriptor on the notifying characteristic that doWriteDescriptor sets to
	 * ENABLE_NOTIFICATION_VALUE.
	 */
	private final static UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	/**
	 * Milliseconds; connect() waits three times this (30 000 ms) before reporting
	 * BLE_MANAGER_CONNECT_TIMEOUT.
	 */
	private final static int TIMEOUT_VALUE = 10000;
	/**
	 * Milliseconds armed after each confirmed write; frames starting with 0x89 or 0x83 get three
	 * times this (60 000 ms).
	 */
	private final static int TIMEOUT_VALUE_REQUEST = 20000;

	
	/**
	 * RSSI Levels array to calculate RSSI level between 0 and "n".
	 */
	private final static int RSSILEVELS[] = { -100, -90, -80, -60 };

	
	
	private static BleManager instance = null;
	private Context mContext;
	private Product mProduct = null;
	private BluetoothDevice mBluetoothDevice = null;
	/**
	 * Takes "DISCONNECTED", "CONNECTING" or "CONNECTED"; most callbacks act only while it is
	 * "CONNECTING", so reconnect retries stop once it changes.
	 */
	private String state = "DISCONNECTED";
	/**
	 * The no-argument constructor binds this to the looper of the thread that first calls
	 * getInstance, so the timeout runnables run there.
	 */
	private Handler mTimeoutHandler = new Handler();
	private Runnable mConnectTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			connectTimeoutOccurred();
		}
	};
	private Runnable mRequestTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			requestTimeoutOccurred();
		}
	};
	/**
	 * Replaced on each connectGatt retry; runnables posted earlier read the field when they run,
	 * not when they are posted.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Holds the characteristic matched by uuidWrite; the product's answers arrive as notifications
	 * on it.
	 */
	private BluetoothGattCharacteristic mBgcWrite = null;
	/**
	 * Holds the characteristic matched by uuidRead; doWriteCharacteristic writes each request
	 * frame into this one.
	 */
	private BluetoothGattCharacteristic mBgcRead = null;
	private UUID uuidRead = null;
	private UUID uuidWrite = null;
	/**
	 * Queue of frames still to send; the head stays in place until onCharacteristicWrite confirms
	 * it and removes it.
	 */
	private ArrayList<byte[]> mRequestArray = null;
	/**
	 * All answers of the current batch, across every request, handed to getResultBundle at the
	 * end.
	 */
	private ArrayList<byte[]> mAnswerArray = null;
	/**
	 * Answers to the current command only; emptied once the final answer for that command is seen.
	 */
	private ArrayList<byte[]> mTempAnswerArray;
	/**
	 * Signal level from 0 to 4, computed in onReadRemoteRssi.
	 */
	private int mRssi = 0;
	/**
	 * Distinguishes the first completed connection from a later one in onReadRemoteRssi; connect()
	 * resets it.
	 */
	private boolean mDidSendBleManagerConnected = false;

	/**
	 * Every GATT call and close/reconnect is posted here, so those steps run one after another on
	 * the main thread.
	 */
	private Handler mRunningHandler;

	/**
	 * Set when the next request could not be written because a read was in progress; the write
	 * is then done from onCharacteristicRead.
	 */
	private volatile boolean mWritePending = false;


	/**
	 * Stays null when the device lacks the BLE feature; connectGatt is then given a null callback.
	 */
	private BluetoothGattCallback mGattCallback;

	/**
	 * Lazily creates the shared instance; synchronized so two threads cannot build two managers.
	 */
	public static synchronized BleManager getInstance() {
		if (instance == null) {
			instance = new BleManager();
		}
		return instance;
	}

	private BleManager() {
		mBleUUID = new BleUUID(App.getInstance().getClientID());
		mContext = App.getInstance();
		mRequestArray = new ArrayList<>();
		mRunningHandler = new Handler(mContext.getMainLooper());
		
		// Without the BLE feature no callback is created, so none of the connection stages below
		// ever run.
		if ( App.getInstance().hasBleFeature() ) {
			mGattCallback = new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					// With a successful status, a connection starts discovery and a disconnection
					// closes the handle; any other status is handled in the else branch further
					// down.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						if (newState == BluetoothProfile.STATE_CONNECTED) {
							// Connection events outside "CONNECTING" are ignored, so a stray
							// reconnect after endConnection does not restart discovery.
							if (state.equals("CONNECTING")) {
								try {
									// Discovery is delayed 600 ms after the link comes up rather
									// than started inside the callback.
									mRunningHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											mBluetoothGatt.discoverServices();
										}
									}, 600);
								} catch ( NullPointerException npe ) { }
							}
						}
						//CONNEXION TO GATT LOST
						else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

							// The old handle is closed before any new connectGatt is posted; both
							// go through the same handler, so they run in that order.
							try {
								mRunningHandler.post(new Runnable() {
									@Override
									public void run() {
										mBluetoothGatt.close();
									}
								});
							} catch ( NullPointerException npe ) { }

							//Product is out of range, we retry to reconnect
							if ( state.equals("CONNECTING") ) {
								// While still connecting, a lost link is retried at once; only the
								// 30 s connect timer reports failure to the caller.
								mRunningHandler.post(new Runnable() {
									@Override
									public void run() {
										mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
									}
								});
							}
							else {
								((BluetoothRequester)mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_DISCONNECTED));
								// The requester is told first and the state flips afterwards, so a
								// caller reacting to the event still sees the old state.
								state = "DISCONNECTED";
							}
						}
					}
					else {
						// A failed status gets the same split: retry while connecting, otherwise
						// close, notify and mark disconnected.
						if (state.equals("CONNECTING")) {
							try {
								mRunningHandler.post(new Runnable() {
									@Override
									public void run() {
										mBluetoothGatt.close();
									}
								});
							} catch ( NullPointerException npe ) { }
							mRunningHandler.post(new Runnable() {
								@Override
								public void run() {
									mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
								}
							});
						}
						else {							
							// Failure on an established link is final here; no reconnect is
							// scheduled.
							try {
								mRunningHandler.post(new Runnable() {
									@Override
									public void run() {
										mBluetoothGatt.close();
									}
								});
							} catch ( NullPointerException npe ) { }							
							((BluetoothRequester)mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_DISCONNECTED));
							state = "DISCONNECTED";
						}
					}
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					// Stale characteristics are cleared first so a retry never reuses those from a
					// previous handle.
					if (state.equals("CONNECTING")) {
						mBgcRead = null;
						mBgcWrite = null;
						if (status == BluetoothGatt.GATT_SUCCESS) {
							// Every characteristic of every service is scanned; if a UUID appears
							// twice, the last match wins.
							for (BluetoothGattService service : gatt.getServices()) {
								for (BluetoothGattCharacteristic bgc : service.getCharacteristics()) {
									UUID bgcUUID = bgc.getUuid();
									if (bgcUUID.equals(uuidRead)) {
										mBgcRead = bgc;
									}
									else if (bgcUUID.equals(uuidWrite)) {
										mBgcWrite = bgc;
									}
								}
							}

							// Both characteristics must exist before notifications are enabled;
							// otherwise the handle is dropped and the connection retried.
							if ((mBgcWrite != null) && (mBgcRead != null)) {
								doWriteDescriptor();
							}
							else {
								try {
									mRunningHandler.post(new Runnable() {
										@Override
										public void run() {
											mBluetoothGatt.close();
										}
									});
								} catch ( NullPointerException npe ) { }
								mRunningHandler.post(new Runnable() {
									@Override
									public void run() {
										mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
									}
								});
							}
						}
						else {
							try {
								mRunningHandler.post(new Runnable() {
									@Override
									public void run() {
										mBluetoothGatt.close();
									}
								});
							} catch ( NullPointerException npe ) { }
							mRunningHandler.post(new Runnable() {
								@Override
								public void run() {
									mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
								}
							});
						}
					}
				}


				@Override
				public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					// Next stage after doWriteDescriptor: the descriptor write must succeed, and
					// its UUID must equal the CCC descriptor's UUID.
					if (state.equals("CONNECTING")) {
						if (status == BluetoothGatt.GATT_SUCCESS) {
							if (descriptor.getUuid().compareTo(mBgcWrite.getDescriptor(UUID_CCC).getUuid()) == 0) {
								try {
									mRunningHandler.post(new Runnable() {
										@Override
										public void run() {
											// Enabling local notification delivery is followed by
											// an RSSI read, whose callback finishes the
											// connection.
											if (mBluetoothGatt.setCharacteristicNotification(mBgcWrite, true)) {
												mBluetoothGatt.readRemoteRssi();
											}
											else {
												try {
													mRunningHandler.post(new Runnable() {
														@Override
														public void run() {
															mBluetoothGatt.close();
														}
													});
												} catch ( NullPointerException npe ) { }
												mRunningHandler.post(new Runnable() {
													@Override
													public void run() {
														mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
													}
												});
											}
										}
									});

								} catch ( NullPointerException npe ) { }
								
							}
							else {
								try {
									mRunningHandler.post(new Runnable() {
										@Override
										public void run() {
											mBluetoothGatt.close();
										}
									});
								} catch ( NullPointerException npe ) { }
								mRunningHandler.post(new Runnable() {
									@Override
									public void run() {
										mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
									}
								});
							}
						}
						else {
							try {
								mRunningHandler.post(new Runnable() {
									@Override
									public void run() {
										mBluetoothGatt.close();
									}
								});
							} catch ( NullPointerException npe ) { }
							mRunningHandler.post(new Runnable() {
								@Override
								public void run() {
									mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
								}
							});
						}
					}
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
					// The confirmed frame is the queue head. It is logged, removed, and then the
					// request timer is armed.
					super.onCharacteristicWrite(gatt, characteristic, status);
					byte[] result = mRequestArray.get(0);
					Log.e("BLE", "BleManager out : " + toHexa(result));
					mRequestArray.remove(0);
					// Example: a frame whose first byte is 0x89 arms a 60 000 ms timer, while one
					// starting 0x10 arms 20 000 ms.
					if((result[0] & 0xFF) == 0x89 || (result[0] & 0xFF) == 0x83 ) {
						mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE_REQUEST*3);
					}
					else {
						mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE_REQUEST);
					}
					// When no answer is expected, the write confirmation is the only trigger to
					// continue. Otherwise onCharacteristicChanged drives the next step.
					if( !mProduct.getFrameManager().isResponseExpected(result) ) {
						if(mRequestArray.size() > 0) {
							doWriteCharacteristic();
						}
						else {
							// Last frame sent and no answer awaited: the timer is cancelled and
							// the batch succeeds with whatever answers were gathered.
							mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
							Bundle dataBundle = mProduct.getFrameManager().getResultBundle(mAnswerArray);
							((BluetoothRequester)mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_SUCCESS, dataBundle));
						}
					}
				}

				@Override
				public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
					if (state.equals("CONNECTING")) {
						if (status == BluetoothGatt.GATT_SUCCESS) {
							// Levels are counted as thresholds passed. For rssi -85: not below
							// -100 (1), not below -90 (2), below -80 so it stops at 2. Any value
							// of -60 or more gives 4.
							mRssi=0;
							while (mRssi < RSSILEVELS.length ) {
								if (rssi < RSSILEVELS[mRssi] ) {
									break;
								}
								mRssi++;
							}

							// If the connected event was already sent, the head of the pending
							// queue is rewritten and BLE_MANAGER_CONNECTED_AGAIN is reported; the
							// connect timer is left untouched.
							if ( mDidSendBleManagerConnected ) {
								//Connection has been lost, connection is okay again
								//return such an event in order to retransmit requests.

								if (mRequestArray.size() > 0) {
									doWriteCharacteristic();
								}
								state = "CONNECTED";
								Bundle dataBundle = new Bundle(1);
								dataBundle.putInt(RSSI, mRssi);
								((BluetoothRequester)mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECTED_AGAIN, dataBundle));
							}
							else {
								//Connection is success run.
								mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
								// First success: the connect timer is cancelled before CONNECTED
								// is reported, so a timeout cannot follow it.
								state = "CONNECTED";
								Bundle dataBundle = new Bundle(1);
								dataBundle.putInt(RSSI, mRssi);
								((BluetoothRequester)mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECTED, dataBundle));
								mDidSendBleManagerConnected = true;
							}
						}
						else {
							try {
								mRunningHandler.post(new Runnable() {
									@Override
									public void run() {
										mBluetoothGatt.close();
									}
								});
							} 
							catch( NullPointerException npe ) { }
							mRunningHandler.post(new Runnable() {
								@Override
								public void run() {
									mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
								}
							});
						}
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					// Retry path for a write refused in onCharacteristicChanged; the posted
					// readCharacteristic call ends up here.
					if (mWritePending) {
						mWritePending = false;
						if (mRequestArray.size() > 0) {
							doWriteCharacteristic();
						}
					}
				}

				//CALLED WHEN A RESPONSE OF A COMMAND IS SEND BY BLUETOOTH
				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
					// Only notifications from the characteristic matched by uuidWrite count as
					// answers.
					if (characteristic.getUuid().compareTo(uuidWrite) == 0) {
						// Posted read whose completion in onCharacteristicRead releases a pending
						// write.
						mRunningHandler.post(new Runnable() {
							@Override
							public void run() {
								mBluetoothGatt.readCharacteristic(characteristic);
							}
						});
						// The value is taken now, in the callback, and not from the posted read.
						byte[] answer = characteristic.getValue();
						mTempAnswerArray.add(answer);
						Log.e("BLE", "BleManager in  : " + toHexa(answer));

						// FrameManager decides when a command's answers are complete; earlier
						// fragments only pile up in mTempAnswerArray.
						if ( mProduct.getFrameManager().isLastAnswerForCommand(answer) ) {
							mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
							mAnswerArray.addAll(mTempAnswerArray);
							// Alerts are checked on this command's answers only, before the list
							// is cleared; ALERT_NONE means carry on.
							int event_code = mProduct.getFrameManager().checkAlert(mTempAnswerArray);
							
							mTempAnswerArray.clear();
							//Error (5001 means no alert was found)
							if(event_code != FrameManager.ALERT_NONE) {
								Bundle dataBundle = mProduct.getFrameManager().getResultBundle(mAnswerArray);
								((BluetoothRequester)mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, event_code, dataBundle));
							}
							
							//ALL RESPONSES ARE RECEIVED
							else {
								// If the next write is refused, mWritePending defers it until the
								// posted read completes.
								if(mRequestArray.size() > 0) {
									if (!doWriteCharacteristic()) {
										mWritePending = true;
									}
								}
								else {
									Bundle dataBundle = mProduct.getFrameManager().getResultBundle(mAnswerArray);
									((BluetoothRequester)mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_SUCCESS, dataBundle));
								}
							}
						}
					}
				}
			};
		}
	}
	
	/**
	 *
	 * Initialize mProduct.
	 * Try a connection and return the result via the public BLE Event mechanism.
	 *
	 * @param product     The product BleManager connects.
	 */
	public void connect(Product product) {
		//Disconnect if needed
		if ( !state.equals("DISCONNECTED") && (mBluetoothGatt != null) ) {
			// A connection still CONNECTING is closed here as well.
			endConnection();
		}

		// A null product falls through to the connect-timeout path at once, with no connection
		// attempt.
		if (product != null){
			mProduct = product;
			initUUIDS(mProduct);
			
			// A product reached through a parent device is connected via that parent.
			if ( mProduct.communicationData.getParentBluetoothDevice() != null ) {
				mBluetoothDevice = mProduct.communicationData.getParentBluetoothDevice();
			}
			else {
				mBluetoothDevice = mProduct.communicationData.getBluetoothDevice();
			}
		}
		else {		
			//Wrong mProduct
			mTimeoutHandler.post(mConnectTimeoutRunnable);
			return;
		}

		//Do we retrieve uuids or device ?
		if ( (uuidRead == null) || (uuidWrite == null) || mBluetoothDevice == null ) {
			//Wrong uuids
			mTimeoutHandler.post(mConnectTimeoutRunnable);
		}
		else {
			//Start timer
			mTimeoutHandler.postDelayed(mConnectTimeoutRunnable, TIMEOUT_VALUE*3);

			//Connection state
			state = "CONNECTING";
			// Reset here so the first successful RSSI read reports BLE_MANAGER_CONNECTED rather
			// than CONNECTED_AGAIN.
			mDidSendBleManagerConnected = false;
			
			// The handle is created on the main looper; the 30 s timer was already started, so it
			// covers this call too.
			mRunningHandler.post(new Runnable() {
				@Override
				public void run() {
					mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);		
				}
			});

		}
	}

	/**
	 * Chooses the UUID pair from the product type; an unlisted type leaves both null, and
	 * connect() then reports a timeout at once.
	 */
	private void initUUIDS(Product mProduct) {
		int type = 0;
		uuidRead = null;
		uuidWrite = null;
		
		// Without a parent the type comes from manufacturer data; with one it is derived from the
		// parent's serial number.
		if ( mProduct.communicationData.getParentBluetoothDevice() == null ) {
			type = mProduct.manufacturerData.getType();
		}
		else {
			type = WFBLUtils.getTypeFromSerialNumber(mProduct.generalData.getParentSN());
		}
		
		switch (type) {
		
		//BST-COMPACT
		case 6:
			uuidRead = mBleUUID.getUUID_BST_COMPACT_EU_READ();
			uuidWrite = mBleUUID.getUUID_BST_COMPACT_EU_WRITE();
			break;

		//LR-MAS
		case 148:
			uuidRead = mBleUUID.getUUID_LR_MAS_EU_READ();
			uuidWrite = mBleUUID.getUUID_LR_MAS_EU_WRITE();
			break;

		//LR-MPC
		case 151:
			uuidRead = mBleUUID.getUUID_LR_MPC_EU_READ();
			uuidWrite = mBleUUID.getUUID_LR_MPC_EU_WRITE();
			break;
		
		default:
			break;

		}
	}

    /**
     * Execute requests on connected product
     *
     * @param requestArrayList      ArrayList of requests to send
     */
	public void execRequests(ArrayList<byte[]> requestArrayList) {
		// Does nothing without a GATT handle, so no event at all is sent in that case.
		if ( mBluetoothGatt != null ) {
			// The caller's list is cloned because this queue is consumed head-first as writes are
			// confirmed.
			mRequestArray = (ArrayList<byte[]>) requestArrayList.clone();
			mAnswerArray = new ArrayList<>();
			mTempAnswerArray = new ArrayList<>();
			mWritePending = false;
			
			// An empty batch succeeds at once with the result bundle of an empty answer list.
			if (mRequestArray.size() > 0) {
	            doWriteCharacteristic();
			}
			else {
				Bundle dataBundle = mProduct.getFrameManager().getResultBundle(mAnswerArray);
				((BluetoothRequester)mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_SUCCESS, dataBundle));
			}
		}
	}

    /**
     * Stop connection with connected product
     */
	public void endConnection() {
		// Both timers are cancelled so no timeout event follows a deliberate disconnect.
		if (mTimeoutHandler != null) {
			mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
			mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
		}
		// Set before close is posted, so callbacks that check for "CONNECTING" stop retrying.
		state = "DISCONNECTED";
		if ( mBluetoothGatt != null ) {
			mRunningHandler.post(new Runnable() {
				@Override
				public void run() {
					mBluetoothGatt.close();
				}
			});
		}
	}

	/**
	 * Only reports; it changes neither state nor any connection attempt in progress.
	 */
	private void connectTimeoutOccurred() {
		((BluetoothRequester)mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECT_TIMEOUT));
	}
	
	/**
	 * The link is closed before the timeout is reported, so the requester receives it already
	 * disconnected.
	 */
	private void requestTimeoutOccurred() {
		endConnection();
		((BluetoothRequester)mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_REQUEST_TIMEOUT));
	}

	/**
	 * Writes the CCC value and lets onDescriptorWrite continue; without the descriptor the handle
	 * is dropped and the connection retried.
	 */
	private void doWriteDescriptor() {
		final BluetoothGattDescriptor bgd= mBgcWrite.getDescriptor(UUID_CCC);
		if (bgd != null) {
			bgd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(bgd);
		}
		else {
			try {
				mRunningHandler.post(new Runnable() {
					@Override
					public void run() {
						mBluetoothGatt.close();
					}
				});
			} catch ( NullPointerException npe ) { }
			mRunningHandler.post(new Runnable() {
				@Override
				public void run() {
					mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
				}
			});
		}
	}

	/**
	 * Returns false when there is no target characteristic, the value cannot be set or GATT
	 * refuses the write; the head frame stays queued either way.
	 */
	private boolean doWriteCharacteristic() {
		if( (mBgcRead != null) ) {
			if(mBgcRead.setValue(mRequestArray.get(0))) {
				return mBluetoothGatt.writeCharacteristic(mBgcRead);
			}
		}
		
		return false;
	}

    /**
     * True only after the RSSI stage has completed; "CONNECTING" counts as not connected.
     */
    public boolean isConnected() {
        return state.equals("CONNECTED");
    }

	/**
	 * Renders each byte as two hex digits plus a space, e.g. {0x0A, 0xFF} gives "0A FF ".
	 */
	final private static String toHexa(final byte[] array) {
		final StringBuilder stringBuilder = new StringBuilder(array.length*3);
		for(final byte b : array) {
			stringBuilder.append(String.format("%02X ", b));
		}
		return stringBuilder.toString();
	}

	/**
	 * Calls the "refresh" method on the GATT object by reflection; returns false if it is missing,
	 * fails or throws.
	 */
	private static boolean refreshDeviceCache(final BluetoothGatt gatt){
		try {
			final Method method = gatt.getClass().getMethod("refresh");
			if(method != null) {
				return (boolean)method.invoke(gatt);
			}
		}
		catch(final Exception e) {
		}
		return false;
	}

}
