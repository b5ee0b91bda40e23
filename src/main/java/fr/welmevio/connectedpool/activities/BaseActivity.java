/*
 * Base screen for the pool app that carries the selected pool across screens, holds shared text
 * filters and runs the Bluetooth, location and firmware-update flows. The pool's id travels as the
 * "connectedPool" string, in saved state and in every intent this activity starts, and onCreate
 * reloads the pool from DataManager. Between onStart and onStop the activity is registered on
 * EventBus; its handlers run on the main thread, and the user and Bluetooth ones act only while
 * isResumed is true. Leaving the screen ends the BLE connection unless doNotDisconnect is set.
 * Bluetooth setup is a chain: location permission, then the GPS provider, then Bluetooth
 * activation, each step resumed from permission or activity results.
 */
package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.GCMEvent;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses inherit the pool handling, the event subscriptions and the dialogs, and override the
 * empty hooks bleTimeoutStop and onUpdateModuleProgramming to react.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Request code for the system location settings screen; onActivityResult uses it to continue
	 * with Bluetooth activation once GPS is on.
	 */
	public static final int                     GPS_REQ                  = 5555;
	/**
	 * Request code for the file chooser opened by openFile; the picked file is handled in
	 * onActivityResult.
	 */
	private static final int                    SELECT_FILE_REQ          = 1;
	/**
	 * Set to this in onCreate so anonymous listeners and loader callbacks can reach the activity;
	 * null until then.
	 */
	public BaseActivity                         mThisActivity;
	public ConnectedPool                        connectedPool;
	/**
	 * True only between onResume and onPause; the user and Bluetooth event handlers return early
	 * while it is false.
	 */
	public boolean                              isResumed                = false;
	/**
	 * When true, onPause keeps the BLE connection open and leaves the "default" request queue
	 * alone.
	 */
	public boolean                              doNotDisconnect          = false;
	protected TextView                          mEnteteTextView;
	/**
	 * Starts as an empty dialog so onPause can always dismiss it; showMsgBleTimeout2 replaces it
	 * with the dialog it shows.
	 */
	protected AlertDialog                       mContinueCancelAlertDialog;
	/**
	 * Cleared on every pause.
	 */
	protected boolean                           statusHasBeenDone        = false;
	/**
	 * Set to true on return from the location permission prompt and from file selection.
	 */
	protected boolean                           skipOnResume             = false;
	/*
	 * Own filters for editing texts to respect the buffer length
	 */
	public int                                  mMaxLenghtInputFilter;
	/**
	 * Caps the whole field at 63 UTF-8 bytes by trimming the inserted text from its end, one code
	 * point at a time. It returns null to accept the input as typed, or the shortened text.
	 * Example: the field holds 62 ASCII bytes and "é" (2 bytes) is typed; 64 > 63, so the "é" is
	 * removed and an empty string is inserted.
	 */
	protected InputFilter                       mPwdInputFilter          = new InputFilter() {
		                                                                 @Override
		                                                                 public CharSequence filter(
		                                                                                         CharSequence source,
		                                                                                         int start,
		                                                                                         int end,
		                                                                                         Spanned dest,
		                                                                                         int dstart,
		                                                                                         int dend) {
			                                                                 // Only the range being inserted is checked; text
			                                                                 // already in the field is never cut.
			                                                                 String subSource = source.toString()
			                                                                     .substring(start, end);
			                                                                 // Builds the field as it would read after the edit:
			                                                                 // text before dstart, the insertion, then text after
			                                                                 // dend, so a replaced selection is not counted
			                                                                 // twice.
			                                                                 String newText = dest.toString()
			                                                                     .substring(0, dstart) + subSource
			                                                                     + dest.toString()
			                                                                         .substring(dend, dest.toString()
			                                                                             .length());
			                                                                 int lenght = utf8Length(newText);
			                                                                 // The loop also stops when the insertion is empty.
			                                                                 // If the rest of the field alone is over the limit,
			                                                                 // nothing is inserted and the loop still ends.
			                                                                 while (lenght > 63 && !subSource
			                                                                     .isEmpty()) {
				                                                                 // remove last char
				                                                                 subSource = subSource
				                                                                     .substring(
				                                                                                0,
				                                                                                subSource.offsetByCodePoints(subSource
				                                                                                    .length(), -1));
				                                                                 // offsetByCodePoints(length, -1) points at the start
				                                                                 // of the last code point, so a surrogate pair such
				                                                                 // as a 4-byte emoji is dropped whole, never split.
				                                                                 newText = dest.toString()
				                                                                     .substring(0, dstart)
				                                                                     + subSource
				                                                                     + dest.toString()
				                                                                         .substring(dend, dest
				                                                                             .toString()
				                                                                             .length());
				                                                                 lenght = utf8Length(newText);
			                                                                 }
			                                                                 // Null tells the framework to keep the source, with
			                                                                 // its spans, unchanged; a string replaces it.
			                                                                 if (subSource.equals(source.toString()
			                                                                     .substring(start, end)))
				                                                                 return null;
			                                                                 return subSource;
		                                                                 }
	                                                                 };

	/**
	 * Strips \ / : * ? " < > | & from the inserted text, then caps the field at 32 UTF-8 bytes
	 * with the same trimming as the password filter. Example: pasting "my/pool" inserts "mypool".
	 */
	protected InputFilter				 mSsidInputFilter = new InputFilter() {
		                                                           @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			                                                           String subSource = source.toString().substring(start, end);
			                                                           char [] forbiddenChar = { '\\', '/', ':', '*', '?', '"', '<', '>', '|', '&' };
			                                                           for (int i=0 ; i < forbiddenChar.length ; i++) {
			                                                              String forbiddenString = String.valueOf(forbiddenChar[i]);
			                                                              subSource = subSource.replace(forbiddenString, "");
			                                                           }
			                                                           String newText = dest.toString().substring(0, dstart) + subSource + dest.toString().substring(dend, dest.toString().length());
			                                                           int lenght = utf8Length(newText);
			                                                           // 32 bytes here, against 63 for the password;
			                                                           // multibyte characters reach the limit sooner, e.g.
			                                                           // 16 "é" fill it.
			                                                           while (lenght > 32 && !subSource.isEmpty()) {
				                                                           // remove last char
				                                                           subSource = subSource.substring(0, subSource.offsetByCodePoints(subSource.length(), -1));
				                                                           newText = dest.toString().substring(0, dstart) + subSource + dest.toString().substring(dend, dest.toString().length());
				                                                           lenght = utf8Length(newText);
			                                                           }
			                                                           // Null only when nothing was stripped and nothing
			                                                           // trimmed, so the typed text is kept as is.
			                                                           if (subSource.equals(source.toString().substring(start, end))) {
				                                                           return null;
			                                                           }
			                                                           return subSource;
		                                                           }
	                                                           };

	/**
	 * Limits the field to 7 UTF-16 characters, counting chars rather than bytes, and keeps only
	 * the start of the source. Example: the field holds "12345" and "abc" is typed (start 0, end
	 * 3); newText has length 8, one too many, so "ab" is inserted.
	 */
	protected InputFilter mKeyInputFilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String sourceString = source.toString();
			String newText = dest.toString().substring(0, dstart) + sourceString.substring(start, end) + dest.toString().substring(dend, dest.toString().length());
			if (newText.length() > 7) return sourceString.substring(0, sourceString.length() - (newText.length() - 7));

			return null;
		}
	};

	public InputFilter mNameInputFilter = new InputFilter() {
		// Removes & < > from the inserted text, then trims it until the field fits
		// mMaxLenghtInputFilter UTF-8 bytes, the same way as the other byte filters.
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String sourceString = source.toString().substring(start, end);
			char [] forbiddenChar = { '&', '<', '>' };
			for (int i=0 ; i < forbiddenChar.length ; i++) {
				String forbiddenString = String.valueOf(forbiddenChar[i]);
				sourceString = sourceString.replace(forbiddenString, "");
			}
			String newText = dest.toString().substring(0, dstart) + sourceString + dest.toString().substring(dend, dest.toString().length());
			int lenght = utf8Length(newText);
			// The limit is read from the field at each call, so changing mMaxLenghtInputFilter
			// takes effect on the next edit without rebuilding the filter.
			while (lenght > mMaxLenghtInputFilter && !sourceString.isEmpty()) {
				// remove last char
				sourceString = sourceString.substring(0, sourceString.offsetByCodePoints(sourceString.length(), -1));
				newText = dest.toString().substring(0, dstart) + sourceString + dest.toString().substring(dend, dest.toString().length());
				lenght = utf8Length(newText);
			}
			if (sourceString.equals(source.toString().substring(start, end))) {
				return null;
			}
			return sourceString;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * Restore current pool from device if not already set (Case when activity lost from memory)
		 */
		if (savedInstanceState != null) {
			// Saved state wins: once a bundle exists the intent extra is not read, so the pool
			// saved in onSaveInstanceState is restored even if the intent named another.
			String connectedPoolId = savedInstanceState.getString("connectedPool");
			if (connectedPoolId != null) {
				// Only the id is kept; the pool object is fetched again from DataManager, and
				// stays null if the lookup returns nothing.
				connectedPool = DataManager.getInstance().getConnectedPool(connectedPoolId);
			}
		} else {
			if (getIntent() != null) {
				// The extra is written by the startActivity and startActivityForResult overrides
				// of the parent screen.
				String connectedPoolId = getIntent().getStringExtra("connectedPool");
				if (connectedPoolId != null) {
					connectedPool = DataManager.getInstance().getConnectedPool(connectedPoolId);
				}
			}
		}
		mThisActivity = this;
		// Placeholder so the dismiss in onPause has a dialog even if none was ever shown.
		mContinueCancelAlertDialog = new AlertDialog.Builder(this).create();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (connectedPool != null) {
			// Nothing is saved when no pool is set, so the next onCreate leaves connectedPool
			// null.
			savedInstanceState.putString("connectedPool", connectedPool.getId());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (!mThisActivity.getClass().getName().equals(SplashActivity.class.getName())) { //pas d'animation de retour depuis la SplashActivity
			// The reverse animation pair replaces the default transition of the finish started by
			// super.onBackPressed.
			overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGCMEvent(GCMEvent _event) {
		if (_event.type.equals("updateModule")) {
			onUpdateModuleProgramming(_event.message, _event.option);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// enregistrement pour recevoir les events de l'eventBus
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		// l'activité n'est plus visible => on ne recoit plus les events de l'eventBus
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
	}

	@Override
	protected void onPause() {
		// Cleared before the teardown, so events that arrive during the pause are ignored by the
		// handlers that check it.
		isResumed = false;
		statusHasBeenDone = false;
		//cache le layout forgroundActivities
		App.getInstance().getInfoManager().hide();
		if (!doNotDisconnect) {
			// Ends the BLE link and drops pending requests tagged "default" on every pause of a
			// screen that did not opt out, including moves to another screen.
			BleManager.getInstance().endConnection();
			App.getInstance().cancelPendingRequests("default");
		}
		// Dismissing here keeps a timeout dialog from outliving the screen.
		mContinueCancelAlertDialog.dismiss();
		super.onPause();
	}

	/**
	 * Returns the length of the string's UTF-8 encoding, e.g. "a" is 1, "é" is 2 and "€" is 3. The
	 * filters compare this against their limits, so the limits are in bytes, not characters.
	 */
	protected int utf8Length(String _s) {
		byte[] subSourceBuffer = { 0 };
		try {
			subSourceBuffer = _s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available in Java, so this branch is not expected; if it ran, the
			// result would be 1.
			subSourceBuffer[0] = 0;
		}
		return subSourceBuffer.length;
	}

	/**
	 * Disables a view and shows it faded. The background alpha goes to 96 out of 255 (about 38%)
	 * and back to 255; button text is faded the same way.
	 */
	public void enableView(View _view, boolean _enabled) {
		_view.setEnabled(_enabled);
		Drawable bg = _view.getBackground();
		if (null != bg) {
			bg.setAlpha(_enabled ? 255 : 96);
		}
		// Gestion de la couleur du label du bouton
		String className = _view.getClass().getName();
		// Exact class-name match: only these widget classes get the text fade, and other
		// subclasses of Button keep their text colour.
		if (className.equals("android.widget.Button") || className.equals("android.widget.RadioButton") || className.equals("android.support.v7.widget.AppCompatButton")
				|| className.equals("android.support.v7.widget.AppCompatRadioButton") || className.equals("com.google.android.material.button.MaterialButton")
				|| className.equals("com.google.android.material.radiobutton.MaterialRadioButton")) {
			Button bt = (Button) _view;
			bt.setTextColor(bt.getTextColors().withAlpha(_enabled ? 255 : 96));
		}
	}

	/**
	 * Shows a non-cancellable "connection impossible / out of range" dialog whose only button
	 * calls bleTimeoutStop. It is stored in mContinueCancelAlertDialog so a pause dismisses it.
	 */
	protected void showMsgBleTimeout2() {
		if (null != App.getInstance().getInfoManager()) {
			App.getInstance().getInfoManager().hide();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.connexionimpossible);
		builder.setMessage(R.string.horsdeportee);
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bleTimeoutStop();
			}
		});
		builder.setCancelable(false);
		mContinueCancelAlertDialog = builder.show();
		// AlertDialog creates its buttons only when shown, so the colour is set after show.
		mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));

	}

	/**
	 * Empty hook called when the BLE timeout dialog is confirmed; subclasses override it to stop
	 * their work.
	 */
	public void bleTimeoutStop() {
		// specific implementation in each view
	}

	// REFACTO: update of modules
	protected boolean isUpdateAvailable(Product productData) {
		// Only the Bluetooth path decides if an update is offered.
		return isBleUpdateAvailable(productData);
	}

	// REFACTO: update of modules
	private boolean isBleUpdateAvailable(Product productData) {
		// Demo products are never offered an update.
		if (productData.isDemo())return false;

		// Needs a Bluetooth product with no parent Bluetooth device, and both VersionManager
		// checks; && short-circuits, so isBleUpdateAvailable is only asked when mustAskForUpdate
		// is true.
		return productData.communicationData.isByBluetooth() && productData.communicationData.getParentBluetoothDevice() == null
				&& VersionManager.mustAskForUpdate(this, productData, App.getInstance().getPackageName()) && VersionManager.isBleUpdateAvailable(this, productData, App.getInstance().getPackageName());
	}

	/**
	 * Empty hook reached from onGCMEvent for "updateModule" messages; _device is the event message
	 * and _ok its option.
	 */
	protected void onUpdateModuleProgramming(String _device, boolean _ok) {
		// implemented in each view
	}

	/**
	 * Non-cancellable dialog with a single Update button, so the user can only go on to the DFU
	 * screen.
	 */
	public void showControllerUpdateRequiredPopup(final Product _product) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(_product.generalData.getName());
		String updateInfo = String.format("%s. \n %s", getString(R.string.updateRequiredTitle), getString(R.string.updateRequiredText));
		builder.setMessage(updateInfo);
		AlertDialog alertDialog;
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The launch is posted to a Handler so it runs after the click callback and the
				// dismiss have finished.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						launchBleDfuActivity(_product);
					}
				});
			}
		});
		builder.setCancelable(false);
		alertDialog = builder.show();
		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		// Centers the message text when the dialog's message view is found.
		if (textView != null) textView.setGravity(Gravity.CENTER);
		Button buttonRight = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (buttonRight != null) buttonRight.setTextColor(ContextCompat.getColor(this, R.color.primary));
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	/**
	 * Shows the product name and the up-to-date text, followed by the software version in
	 * parentheses; the OK button only closes the dialog.
	 */
	public void showControllerAlreadyUpToDatePopup(Product _product) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(_product.generalData.getName());
		String updateInfo = "";
		updateInfo += getString(R.string.controllerAlreadyUpToDateDescription);
		updateInfo += " (" + _product.manufacturerData.getVSoftString() + ")";
		builder.setMessage(updateInfo);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setCancelable(false);
		builder.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	// REFACTO: update of modules
	public void launchBleDfuActivity(Product _product, boolean _isInTest) {
		// The DFU screen gets the product's BLE address under "dfu"; the overridden
		// startActivityForResult also adds the pool id.
		Intent intent = new Intent(this, BleDfuActivity.class);
		intent.putExtra("dfu", _product.manufacturerData.getBleAddress());
		startActivityForResult(intent, BleDfuActivity.BLE_DFU_ACTIVITY);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

	}

	// REFACTO: update of modules
	public void launchBleDfuActivity(Product productData) {
		launchBleDfuActivity(productData, false);
	}

	/**
	 * If a handler resolves for the vendor PICK_DATA action, the chooser offers it first with the
	 * generic ACTION_GET_CONTENT picker as an extra choice; otherwise only the generic picker is
	 * offered. The result comes back under SELECT_FILE_REQ.
	 */
	public void openFile(String minmeType) {
		Intent intentFileManager = new Intent(Intent.ACTION_GET_CONTENT);
		intentFileManager.setType(minmeType);
		intentFileManager.addCategory(Intent.CATEGORY_OPENABLE);

		Intent intentSamsungFiles = new Intent("com.sec.android.app.myfiles.PICK_DATA");
		intentSamsungFiles.putExtra("CONTENT_TYPE", minmeType);
		intentSamsungFiles.addCategory(Intent.CATEGORY_DEFAULT);

		Intent chooserIntent;
		PackageManager packageManager = getPackageManager();
		ResolveInfo info = packageManager.resolveActivity(intentSamsungFiles, 0);
		if (null != info) {
			chooserIntent = Intent.createChooser(intentSamsungFiles, "Open file");
			Intent[] extraIntents = new Intent[] { intentFileManager };
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		} else {
			chooserIntent = Intent.createChooser(intentFileManager, "Open file");
		}
		try {
			// If no activity can handle the chooser, a toast replaces the crash.
			startActivityForResult(chooserIntent, SELECT_FILE_REQ);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case CtesWFBL.MY_PERMISSIONS_REQUEST:
			// An empty result array, such as a cancelled prompt, counts as denied. The flag stops
			// ensureBleIsAvailable from prompting again without a rationale.
			App.getInstance().noLocationPermission = grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
			skipOnResume = true;
			// Runs the chain again: on grant it moves on to the GPS and Bluetooth steps; on denial
			// it returns without asking unless a rationale is due.
			ensureBleIsAvailable();
			break;
		case CtesWFBL.DFU_PERMISSIONS_REQUEST:
			// The storage permission is checked again, not read from grantResults, before opening
			// the picker for any type.
			int gotExternal = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (gotExternal == PackageManager.PERMISSION_GRANTED) {
				openFile("*/*");
			}else {
				Toast.makeText(mThisActivity, "Vous n'avez pas autorisé les permissions", Toast.LENGTH_LONG).show();
				// On denial, onResume is called directly to refresh the screen.
				onResume();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
		super.onActivityResult(requestCode, resultCode, intentData);
		// Cancelled or failed results are dropped before the switch, so none of the cases below
		// runs for them.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case SELECT_FILE_REQ:
			final Uri uri = intentData.getData();
			// A "file" URI already holds a usable path and goes straight to the DFU screen with
			// both the path and the URI.
			String path = uri.getPath();
			if (uri.getScheme().equals("file")) {
				Intent inDFUActivity = new Intent(mThisActivity, BleDfuActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				bundle.putParcelable("uri", uri);
				inDFUActivity.putExtra("custom", bundle);
				startActivityForResult(inDFUActivity, BleDfuActivity.BLE_DFU_ACTIVITY);
				skipOnResume = true;
			} else if (uri.getScheme().equals("content")) {
				// Get the URI to the selected file
				Bundle bundle = new Bundle();
				// A "content" URI has no direct path, so one is read from the provider's "path"
				// column through a loader.
				bundle.putParcelable("uri", uri);
				skipOnResume = true;
				// IMPORTANT: ‘getLoaderManager().restartLoader()‘,
				// ensure that you are not continually re-using
				// the previous Loader.
				getLoaderManager().restartLoader(1, bundle, new LoaderManager.LoaderCallbacks<Cursor>() {
					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
						Uri uri = bundle.getParcelable("uri");
						// A null projection asks for all columns, so the code looks the column up
						// by name below.
						return new CursorLoader(mThisActivity, uri, null, null, null, null);
					}

					@Override
					public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
						if (null == data) {
							return;
						}
						// Only the first row is read; an empty cursor does nothing.
						if (data.moveToNext()) {
							/*
							 * Here we have to check the column indexes by name as we have requested for all. The order may be different.
							 */

							final String finalPath;
							int index = data.getColumnIndex("path");
							if (index != -1) {
								finalPath = data.getString(index);
							} else {
								// With no "path" column the path is empty, and the Runnable below
								// then finishes the activity.
								finalPath = "";
							}
							// The launch is moved onto the UI thread before a new activity is
							// started.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!finalPath.isEmpty()) {
										Intent inDFUActivity = new Intent(mThisActivity, BleDfuActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("path", finalPath);
										bundle.putParcelable("uri", uri);
										inDFUActivity.putExtra("custom", bundle);
										startActivityForResult(inDFUActivity, BleDfuActivity.BLE_DFU_ACTIVITY);
									} else {
										mThisActivity.finish();
									}
								}
							});
						}
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {

					}
				});
			}
			break;
		// Result of askBTActivation's AskBleActivity; the flag stops ensureBleIsAvailable from
		// asking again.
		case 4141:
			App.getInstance().mJustAskedBTActivation = true;
			break;
		case GPS_REQ:// We came back from GPS posting or WiFi posting
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Back from location settings on Android 6+: if GPS is now on and BLE is not
				// started, the chain moves on to Bluetooth activation.
				if (null != App.getInstance().locationManager && App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !App.getInstance().isBluetoothLEStarted()) {
					askBTActivation();
				}
			}
			break;
		}
	}

	/*
	 * Overrides the previous methods to associate a pool to the child activity for these cases. Therefore we don't have to do it manually which is far from ideal
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Check if pool is set and append id to intent!
		if (null != connectedPool) {
			// Every activity started through this method, dialog listeners included, receives the
			// pool id, which its onCreate reads.
			intent.putExtra("connectedPool", connectedPool.getId());
		}
		super.startActivityForResult(intent, requestCode); // pass to super class
	}

	@Override
	public void startActivity(Intent intent) {
		// Check if pool is set and append id to intent!
		if (null != connectedPool) {
			intent.putExtra("connectedPool", connectedPool.getId());
		}
		super.startActivity(intent); // pass to super class
	}

	// BLE
	public void ensureBleIsAvailable() {
		// First step of the chain: coarse location permission. Without it the method asks, with a
		// rationale dialog when the system says one is due, or directly unless a denial was
		// already recorded. With it, the method checks GPS next and then Bluetooth.
		int permissionCheck = ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.ACCESS_COARSE_LOCATION);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				AlertDialog dialog = new AlertDialog.Builder(mThisActivity).setMessage(R.string.locationPermissionInfo).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(mThisActivity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, CtesWFBL.MY_PERMISSIONS_REQUEST);
					}
				}).create();
				dialog.show();
			} else if (!App.getInstance().noLocationPermission) {
				ActivityCompat.requestPermissions(mThisActivity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, CtesWFBL.MY_PERMISSIONS_REQUEST);
			}
		} else {
			// On Android 6+ the GPS provider must be on; the prompt is shown once per app run,
			// guarded by mJustAskedGPSActivation, and it opens the location settings under
			// GPS_REQ.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != App.getInstance().locationManager && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (!App.getInstance().mJustAskedGPSActivation) {
					App.getInstance().mJustAskedGPSActivation = true;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mThisActivity);
					alertDialogBuilder.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
					alertDialogBuilder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					alertDialogBuilder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

							mThisActivity.startActivityForResult(intent, GPS_REQ);
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.show();
					// Made non-cancellable after show, so only the Yes and No buttons close it.
					alertDialog.setCancelable(false);
					Button buttonLeft = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					buttonLeft.setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.primary));
					Button buttonRight = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					buttonRight.setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.primary));
				}
			} else {
				// Last step: Bluetooth is asked for only if BLE is not started and it was not
				// asked before.
				if (!App.getInstance().isBluetoothLEStarted() && !App.getInstance().mJustAskedBTActivation) {
					askBTActivation();
				}
			}
		}
	}

	public void askBTActivation() {
		// The flag is set before the launch, so a second call to ensureBleIsAvailable during the
		// request does not open AskBleActivity again.
		App.getInstance().mJustAskedBTActivation = true;
		startActivityForResult(new Intent(this, AskBleActivity.class), 4141);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectedPoolEvent(ConnectedPoolEvent event) {
		// Type 1 only fills a missing pool with the first one in DataManager's list; an existing
		// selection is kept, and the event is handled even when paused.
		if (event.type == 1) {
			if (null == connectedPool) {
				if (!DataManager.getInstance().getConnectedPoolsList().isEmpty()) {
					connectedPool = DataManager.getInstance().getConnectedPoolsList().get(0);
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserEvent(UserEvent event) {
		// Popups are shown only on the resumed screen, so a stopped screen in the back stack does
		// not show a duplicate.
		if (!isResumed)
			return;
		if (event.type.equals("session_expired")) {
			App.getInstance().showSessionExpiredPopup(mThisActivity);

		} else if (event.type.equals("deprecated_application_version")) {
			App.getInstance().showDeprecatedPopup(mThisActivity);

		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent event) {
		// Ignored while paused or while a DFU update runs, so a second update cannot start.
		if (!isResumed || App.getInstance().ongoingDFU)
			return;
		if (event.type == 1) {
			// un controleur proche en mode DFU : on lance la mise à jour
			Product product = DataManager.getInstance().getDevice(event.product);
			// The device must be known and in the nearby list, and only a product in DFU mode
			// starts the update screen.
			if (product != null && DataManager.getInstance().getNearbyDevicesList().contains(product)) {
				if (product.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU) {
					launchBleDfuActivity(product);
				}
			}
		}

	}

}
