/*
 * Guides installation of nearby Bluetooth pool products. It lists DataManager's nearby devices,
 * connects to the one tapped and asks for its security key when needed. When the product's info
 * arrives, it adds that product to the pool: a LRBSTCOMPACT_EU becomes the gateway along with the
 * radio products from its relay inventory, while an LRMPC_EU or LRMAS_EU is attached to an
 * existing gateway and registered through Networking. Control runs from handleListClick through
 * onProductEvent on the main thread, which reacts to event types 1, 4 and 13. The fields device,
 * mKeyCode, mBleName and mAlertDlgTitle carry state between those steps and the key dialog.
 */
package fr.welmevio.connectedpool.activities;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.adapters.HelpBlAdapter;
import fr.welmevio.connectedpool.com.Worker;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.NonScrollableListView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.products.LRBSTCOMPACT_EU;
import fr.welmevio.connectedpool.data_model.products.LRMAS_EU;
import fr.welmevio.connectedpool.data_model.products.LRMPC_EU;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * HELP activity to install the device
 */
public class HelpBlActivity extends WFBLActivity
{
	static public  final int HELP_BL_ACTIVITY  = 4846;

	/**
	 * Product type read under the key "fr.welmevio.solemwf.type" and passed to HelpBlAdapter; 0
	 * means none was supplied.
	 */
	private int     mBlType;
	/**
	 * When true, onResume keeps pool products whose getIdIJC() is empty instead of removing them.
	 */
	private boolean keepDevices;
	/**
	 * Stays false below API 18, which shows the warning text and skips the list refresh in
	 * onResume.
	 */
	private boolean mBleFeature;

	private HelpBlAdapter mHelpAdapter;

	/**
	 * Product being connected, taken from DataManager in handleListClick; onProductEvent ignores
	 * events for any other product.
	 */
	private Product device;
	private String  mBleName;
	/**
	 * Key received in event 13, forced to 0 when outside 0..9999999; each click resets it to -1
	 * until that event arrives.
	 */
	private int     mKeyCode;
	/**
	 * Key dialog title: the device name on the first prompt, the wrong-key message after a bad
	 * entry.
	 */
	private String  mAlertDlgTitle;

	/**
	 * Debounces list refreshes: each trigger removes pending callbacks and reposts the runnable
	 * one second later, so a burst of events causes one notifyDataSetChanged.
	 */
	private Handler  UIRefreshHandler;
	private Runnable UIRefreshRunnable;

	private CurvesView curvesView;

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate (Bundle entrees)
	{
		super.onCreate(entrees);

		setContentView(R.layout.help_activity);

		// set up the toolbar
		// ------------------
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v)
				{
					onBackPressed();
				}
			});
		}

		curvesView = (CurvesView) findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

		final TextView title = (TextView) findViewById(R.id.enteteTextView);
		title.setText(R.string.startUp);

		// Activity parameters
		// -------------------
		if (entrees != null) {
			// Saved state takes priority over the launching intent, so a recreated activity keeps
			// the same type and flag.
			mBlType = entrees.getInt("fr.welmevio.solemwf.type", 0);
			keepDevices = entrees.getBoolean("keepDevices", false);
		} else if (getIntent() != null) {
			mBlType = getIntent().getIntExtra("fr.welmevio.solemwf.type", 0);
			keepDevices = getIntent().getBooleanExtra("keepDevices", false);
		}
		// finish() does not return, so the rest of onCreate still runs with type 0.
		if (mBlType == 0) {
			finish();
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBleFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}

		final NonScrollableListView helpListView = (NonScrollableListView) findViewById(R.id.helpListView);
		mHelpAdapter = new HelpBlAdapter(this, R.layout.help_listitem, DataManager.getInstance().getNearbyDevicesList(), mBlType);
		helpListView.setAdapter(mHelpAdapter);

		if (!mBleFeature) {
			final TextView warningTextView = (TextView) findViewById(R.id.warningTextView);
			warningTextView.setVisibility(View.VISIBLE);
		}

		final NonScrollableListView demoListView = (NonScrollableListView) findViewById(R.id.demoListView);
		demoListView.setVisibility(View.GONE);

		UIRefreshHandler = new Handler();
		UIRefreshRunnable = new Runnable() {
			@Override
			public void run ()
			{
				mHelpAdapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("fr.welmevio.solemwf.type", mBlType);
		outState.putBoolean("keepDevices", keepDevices);
	}

	@Override
	protected void onResume ()
	{
		super.onResume();

		// When the flag is set, it is cleared and this resume skips the refresh, the Bluetooth
		// check and the pruning below.
		if (skipOnResume) {
			skipOnResume = false;
			return;
		}

		if (mBleFeature) {
			mHelpAdapter.notifyDataSetChanged();
		}

		// Set up bluetooth LE interface
		// -----------------------------
		ensureBleIsAvailable();

		// In this class the flag is set to true only just before NetworkSettingsActivity opens
		// after a gateway is handled.
		doNotDisconnect = false;

		// Drop the pool products that are not yet registered
		if (connectedPool != null && !keepDevices) {
			// A product with an empty getIdIJC() counts as not registered, so a pool left over
			// from an interrupted installation loses it on the next resume.
			if (connectedPool.getGateway() != null && connectedPool.getGateway().manufacturerData.getIdIJC().isEmpty()) {
				connectedPool.setGateway(null);
			}
			if (connectedPool.getMAS() != null && connectedPool.getMAS().manufacturerData.getIdIJC().isEmpty()) {
				connectedPool.setMAS(null);
			}
			if (connectedPool.getMPC() != null && connectedPool.getMPC().manufacturerData.getIdIJC().isEmpty()) {
				connectedPool.setMPC(null);
			}
		}
	}

	@Override
	protected void onPause ()
	{
		// Clearing the flag here means a skip requested before this pause cannot suppress a later
		// onResume.
		skipOnResume = false;
		super.onPause();
	}

	public void handleListClick (final Product product)
	{
		// The product is fetched again from DataManager by its BLE address, so device is
		// DataManager's instance, which onProductEvent compares events against.
		device = DataManager.getInstance().getDeviceWithAddress(product.manufacturerData.getBleAddress());
		mBleName = device.generalData.getName();
		// A product in DFU mode goes to the firmware update screen. Otherwise the key is reset,
		// the busy indicator shown and a read started, whose results come back through
		// onProductEvent.
		if (device.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU) {
			launchBleDfuActivity(device);
		} else {
			mKeyCode = -1;
			showBusy(true);
			device.setupRead();
		}
	}

	/**
	 * Shows a modal numeric key prompt. A match stores mKeyCode as the product's Bluetooth key and
	 * notifies its requester. A mismatch or empty entry changes the title and shows the prompt
	 * again. Cancel ends the BLE connection.
	 */
	public void askForKey (final int code)
	{
		// Remove INFO when the security key is asked
		// ------------------------------------------
		App.getInstance().getInfoManager().hide();

		final View layout = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
		final EditText keyEditText = (EditText) layout.findViewById(R.id.editText);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mAlertDlgTitle);
		builder.setMessage(R.string.clefsecuritesaisir);
		keyEditText.setHint(R.string.clefsecurite);
		keyEditText.setFocusable(true);
		keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setView(layout);
		// Restrict the key input
		keyEditText.setFilters(new InputFilter[] {mKeyInputFilter});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int whichButton)
			{
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
				BleManager.getInstance().endConnection();
			}
		});
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int whichButton)
			{
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
				String value = keyEditText.getText().toString();
				// The length check keeps parseInt off empty text. Leading zeros are ignored, so
				// with code 1234 the entry "01234" is accepted and "1235" is refused.
				if (value.length() == 0 || code != Integer.parseInt(value)) {
					// erreur cle
					mAlertDlgTitle = getResources().getString(R.string.cleferronee);
					// Puis re-présentation de la boite de dialogue
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run ()
						{
							askForKey(mKeyCode);
						}
					});
				} else {
					device.generalData.setBluetoothKey(mKeyCode);
					if (device.getRequester() != null) {
						device.getRequester().bluetoothKeyHasBeenHandled();
					}
				}
			}
		});
		final AlertDialog dialog = builder.show();
		// Not cancelable, so the user must choose Done or Cancel: the product either gets its key
		// or the connection is ended.
		dialog.setCancelable(false);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		// The title view is found by the platform id name "alertTitle"; if the lookup finds
		// nothing, the title keeps its default gravity.
		TextView textView = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
		if (textView != null) {
			textView.setGravity(Gravity.CENTER);
		}
		textView = (TextView) dialog.findViewById(android.R.id.message);
		if (textView != null) {
			textView.setGravity(Gravity.CENTER);
		}
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	@Override
	public void bleTimeoutStop ()
	{
		// close connection peripheral
		BleManager.getInstance().endConnection();

		// Relance les élements du listView
		// --------------------------------
		UIRefreshHandler.removeCallbacksAndMessages(null);
		// Refreshes the list one second later, replacing any refresh already pending.
		UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);

		// Ask to turn Bluetooth on if it is off
		if (!App.getInstance().isBluetoothLEStarted()) {
			askBTActivation();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void changeBlState (Boolean enable)
	{
		// If either the Bluetooth service or its adapter is unavailable, the call does nothing.
		final BluetoothManager mLeManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mLeManager != null) {
			final BluetoothAdapter mLeAdapter = mLeManager.getAdapter();
			if (mLeAdapter != null) {
				if (enable) {
					mLeAdapter.enable();
				} else {
					mLeAdapter.disable();
				}
			}
		}
	}

	/* ---------- EVENT BUS ---------- */

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent (final ProductEvent event)
	{
		// equals is called on event.product, so events are expected to carry a non-null product.
		if (!isResumed || !event.product.equals(device)) return;

		switch (event.type) {

		// Read || Write ERROR
		// -------------------
		case 1:
			SoundPlayer.getInstance().playSound(false);
			// ferme la connexion
			BleManager.getInstance().endConnection();
			showBusy(false);
			if (!App.getInstance().isBluetoothLEStarted()) {
				askBTActivation();
			}
			break;

		// Received INFO on CONNECTED product
		// ----------------------------------
		case 4:
			// Declared in this case but used in case 13, which is legal because the whole switch
			// body is one scope.
			int val;
			if (DataManager.getInstance().getDevice(device) == null) {
				// Add a new product
				DataManager.getInstance().addProductToDevicesList(device);
			}

			// Each non-empty inventory slot yields a product: an existing one found by SN, or a
			// new one created from the slot type and added to DataManager. Its outputs, inputs,
			// name, dialog time and battery come from the slot, and its web and network settings
			// from the gateway.
			if (device instanceof LRBSTCOMPACT_EU) {
				connectedPool.setGateway(device);
				Product tmpDevice;
				for (int i = 0; i < RelayInventory.getMaxRadioProducts(device); i++) {
					if (!device.relayInventory.getSN(i).equals("")) {
						tmpDevice = DataManager.getInstance().getDevice(device.relayInventory.getSN(i));
						if (tmpDevice == null) {
							tmpDevice = DataManager.getInstance().createProductWithManufacturerType(device.relayInventory.getType(i));
							// Slot types that DataManager cannot create are skipped.
							if (tmpDevice == null) continue;
							tmpDevice.manufacturerData.setSN(device.relayInventory.getSN(i));
							DataManager.getInstance().addProductToDevicesList(tmpDevice);
						}
						tmpDevice.manufacturerData.setNbOut(device.relayInventory.getNbOut(i));
						tmpDevice.manufacturerData.setNbIn(device.relayInventory.getNbIn(i));
						tmpDevice.manufacturerData.setIDWeb(device.manufacturerData.getIDWeb());
						if (tmpDevice.isBluetooth()) {
							tmpDevice.manufacturerData.setBleAddress(tmpDevice.manufacturerData.getBleAddressFromSN());
						}
						tmpDevice.generalData.setWebSrv(device.generalData.getWebSrv());
						tmpDevice.generalData.setWebGID(device.generalData.getWebGID());
						tmpDevice.generalData.setWebURL(device.generalData.getWebURL());
						tmpDevice.generalData.setWebSite(device.generalData.getWebSite());
						tmpDevice.generalData.setName(device.relayInventory.getNom(i));
						tmpDevice.generalData.setSsidInstall(device.generalData.getSsidInstall());
						tmpDevice.generalData.setParentSN(device.manufacturerData.getSN());
						tmpDevice.generalData.setParentMajorVSoft(device.manufacturerData.getMajorVSoft());
						tmpDevice.communicationData.setDialogTime(device.relayInventory.getDialogTime(i));
						tmpDevice.generalData.setBatterie(tmpDevice.batteryToLevel(device.relayInventory.getBatteryValue(i)));
						tmpDevice.generalData.setAlarmePile(tmpDevice.batteryAlertFromValue(device.relayInventory.getBatteryValue(i)));
						tmpDevice.communicationData.setAddress(device.communicationData.getAddress());
						tmpDevice.communicationData.setByNet(device.communicationData.isByNet());
						tmpDevice.communicationData.setByWebSrv(device.communicationData.isByWebSrv());
						tmpDevice.communicationData.setOnline();
						handleRadioProductFromInventory(tmpDevice, device);
					}
				}
				// A second pass over every slot, including products just created, marks each known
				// product as reached through the gateway with the gateway's online state, and puts
				// MAS and MPC products in the pool.
				for (int i = 0; i < RelayInventory.getMaxRadioProducts(device); i++) {
					tmpDevice = DataManager.getInstance().getDevice(device.relayInventory.getSN(i));
					if (tmpDevice != null) {
						tmpDevice.generalData.setParentSN(device.manufacturerData.getSN());
						tmpDevice.communicationData.setParentBluetoothDevice(null);
						tmpDevice.communicationData.setAddress(device.communicationData.getAddress());
						tmpDevice.communicationData.setByNet(device.communicationData.isByNet());
						tmpDevice.communicationData.setByWebSrv(device.communicationData.isByWebSrv());
						if (device.communicationData.isOnline()) {
							tmpDevice.communicationData.setOnline();
						} else {
							tmpDevice.communicationData.setOffLine();
						}
						tmpDevice.communicationData.setByParent(true);
						if (tmpDevice instanceof LRMAS_EU) {
							connectedPool.setMAS(tmpDevice);
						} else if (tmpDevice instanceof LRMPC_EU) {
							connectedPool.setMPC(tmpDevice);
						}
					}
				}

				if (connectedPool.getGateway() == null) {
					showBusy(false);
					return;
				}

				doNotDisconnect = true;
				// Pas de départation, on garde la connexion
				Intent installActivityIntent = new Intent(mThisActivity, NetworkSettingsActivity.class);
				installActivityIntent.putExtra("fromInstallation", true);
				startActivity(installActivityIntent);

			} else if (device instanceof LRMPC_EU || device instanceof LRMAS_EU) {
				// An MPC or MAS can be installed only after a gateway is in the pool; otherwise
				// the connection is dropped.
				if (connectedPool.getGateway() == null) {
					BleManager.getInstance().endConnection();
					showBusy(false);
					break;
				}

				// If the product's parent SN differs from the gateway's, an association naming the
				// gateway SN is sent, and the pool is not changed in this event.
				if (!device.generalData.getParentSN().equals(connectedPool.getGateway().manufacturerData.getSN())) {
					// Force to reset the parent in case of wrong configuration
					CommandeAssociation commandeDissociePc = new CommandeAssociation();
					commandeDissociePc.mbAssociation = true;
					commandeDissociePc.mTblAssocieDissocie[0] = connectedPool.getGateway().manufacturerData.getSN();
					device.association(commandeDissociePc);

				} else {
					// MPC ou MAS AFFILIE CHEZ L'UTILISATEUR
					// ------------------------------------
					BleManager.getInstance().endConnection();
					// With a registered gateway, two threads run the server steps. t0's work adds
					// the product to the user when it has no IJC id yet, and counts down
					// doneSignal on success, on failure, or when no add is needed. t2006 is given
					// doneSignal and adds the product to the pool.
					if (!connectedPool.getGateway().manufacturerData.getIdIJC().isEmpty()) {

						CountDownLatch latch = new CountDownLatch(1);
						CountDownLatch doneSignal = new CountDownLatch(1);
						// A one-element array, so the anonymous callbacks can set the flag from
						// inside.
						final boolean[] addFailed = {false};

						Thread t0 = new Thread(new Worker(latch, new Runnable() {
							@Override
							public void run ()
							{
								if (device.manufacturerData.getIdIJC().isEmpty()) {
									Networking.addModuleToUser(device, new Runnable() {
										@Override
										public void run ()
										{
											doneSignal.countDown();
										}
									}, new Runnable() {
										@Override
										public void run ()
										{
											addFailed[0] = true;
											doneSignal.countDown();
											runOnUiThread(new Runnable() {
												@Override
												public void run ()
												{
													showBusy(false);
													App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
												}
											});
										}
									});
								} else {
									doneSignal.countDown();
								}
							}
						}));

						Thread t2006 = new Thread(new Worker(doneSignal, new Runnable() {
							@Override
							public void run ()
							{
								// Stops when adding to the user failed; that failure path has
								// already shown the error.
								if (addFailed[0]) return;
								Networking.addModuleToPool(device, connectedPool, new Runnable() {
									@Override
									public void run ()
									{
										showBusy(false);
										// An MPC ends the installation by clearing the task and
										// opening MainActivity. A MAS opens calibration on input 1
										// with fromInstallation false. In both cases this activity
										// finishes.
										if (device instanceof LRMPC_EU) {
											connectedPool.setMPC(device);
											Intent intent = new Intent(mThisActivity, MainActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
											finish();
										} else if (device instanceof LRMAS_EU) {
											connectedPool.setMAS(device);
											Intent intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
											intent.putExtra("inputIndex", 1);
											intent.putExtra("fromInstallation", false);
											startActivityForResult(intent, SensorCalibrationActivity.SENSOR_CALIBRATION_ACTIVITY);
											finish();
										}
									}
								}, new Runnable() {
									@Override
									public void run ()
									{
										showBusy(false);
										App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
									}
								});
							}
						}));

						t0.start();
						t2006.start();
						// latch is counted down only after both threads have started.
						latch.countDown();

					} else {
						// With no registered gateway, no server call is made: the product is put
						// in the pool locally and calibration opens with fromInstallation true,
						// while this activity stays open.
						if (device instanceof LRMPC_EU) {
							connectedPool.setMPC(device);
						} else if (device instanceof LRMAS_EU) {
							connectedPool.setMAS(device);
						}

						Intent intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
						intent.putExtra("inputIndex", 1);
						intent.putExtra("fromInstallation", true);
						startActivityForResult(intent, SensorCalibrationActivity.SENSOR_CALIBRATION_ACTIVITY);
					}
				}
			} else {
				finish();
			}
			break;

		case 13:
			// Security key request
			// --------------------
			val = event.body.getInt("key");
			mKeyCode = val;
			// Out-of-range keys become 0, meaning no key: both -5 and 12345678 give 0, so the
			// product is keyed with 0 and no dialog appears.
			if (mKeyCode < 0 || mKeyCode > 9999999) mKeyCode = 0;

			// Security Inexistantes ou erronnees
			if (mKeyCode == 0) {
				device.generalData.setBluetoothKey(mKeyCode);
				if (device.getRequester() != null) {
					device.getRequester().bluetoothKeyHasBeenHandled();
				}
			} else {
				mAlertDlgTitle = mBleName;
				askForKey(mKeyCode);
			}
			break;
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent event)
	{
		super.onBluetoothEvent(event);
		switch (event.type) {
		// Only type 1 is handled here, after the base class has processed the event, and the list
		// refreshes only while the activity is resumed.
		case 1:
			if (isResumed) {
				UIRefreshHandler.removeCallbacksAndMessages(null);
				UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
			}
			break;
		}
	}
}
