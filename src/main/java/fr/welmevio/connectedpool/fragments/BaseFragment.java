/*
 * Base fragment that works out which ConnectedPool a screen is about and offers shared helpers for
 * Bluetooth LE screens. onActivityCreated must run first: it sets mActivity, resolves the pool and
 * creates the dialog that onPause dismisses. The pool id is then saved with the instance state and
 * added to every intent this fragment launches. Between onStart and onStop the fragment receives
 * EventBus events, and onPause ends the BLE connection unless doNotDisconnect is set. It also
 * provides input filters that cap text by UTF-8 byte length, dialogs for BLE timeout and firmware
 * updates, a file picker whose result feeds BleDfuActivity, and a location, GPS and Bluetooth
 * activation chain.
 */
package fr.welmevio.connectedpool.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.AskBleActivity;
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.activities.BleDfuActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.GCMEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseFragment extends Fragment {

    /**
     * Request code for the chooser opened by openFile. onActivityResult matches on it, and the
     * content-URI CursorLoader uses it as its loader id.
     */
    private static final int SELECT_FILE_REQ = 1;

    /**
     * Set to true in onResume and back to false in onPause.
     */
    public boolean isResumed  = false;
    /**
     * Reset to false on every onPause.
     */
    public boolean statusHasBeenDone = false;
    /**
     * Set to true when the fragment comes back from a permission dialog or a file pick that it
     * started itself.
     */
    protected boolean skipOnResume = false;
    /**
     * Also stops onPause from cancelling the pending "default" requests.
     */
    public boolean doNotDisconnect = false; //Passé à true si il ne faut pas couper la connexion au onPause

    /**
     * Resolved in onActivityCreated, then written to the saved state and to launched intents under
     * the key "connectedPool".
     */
    protected ConnectedPool connectedPool;
    /**
     * Byte limit used by mNameInputFilter. While it stays at its default of 0, every non-empty
     * insertion is trimmed to nothing.
     */
    public int mMaxLenghtInputFilter;
    /**
     * Stays null until onActivityCreated. Every dialog and intent helper below dereferences it.
     */
    public BaseActivity mActivity;


    /**
     * Created empty in onActivityCreated so that onPause can always dismiss it. showMsgBleTimeout2
     * replaces it with the dialog it shows.
     */
    protected AlertDialog mContinueCancelAlertDialog;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        mActivity = (BaseActivity) getActivity();

        // The saved id wins over the intent extra. If neither gives an id that DataManager
        // resolves, the pool falls back to the host activity's.
        if(savedInstanceState != null){
            String id = savedInstanceState.getString("connectedPool");

            if(id != null)
                connectedPool = DataManager.getInstance().getConnectedPool(id);
        } else if (mActivity.getIntent() != null) {
            String id = mActivity.getIntent().getStringExtra("connectedPool");

            if(id != null)
                connectedPool = DataManager.getInstance().getConnectedPool(id);
        }

        // Also covers the case where an id was present but getConnectedPool returned null.
        if(connectedPool == null)
            connectedPool = mActivity.connectedPool;

        // Placeholder so that the dismiss in onPause has a non-null target even when no dialog was
        // ever shown.
        mContinueCancelAlertDialog = new AlertDialog.Builder(mActivity).create();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same key that onActivityCreated reads, so restoring from saved state and from
        // an intent go through the same lookup.
        if(connectedPool != null)
            outState.putString("connectedPool",connectedPool.getId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGCMEvent(GCMEvent event)
    {
        // Runs on the main thread. Only the "updateModule" type is handled, and any other type is
        // ignored.
        switch (event.type) {
            case "updateModule":
                onUpdateModuleProgramming(event.message, event.option);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so the @Subscribe methods here and in
        // subclasses only run while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop means no event reaches the fragment once it has
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {

        isResumed=false;
        // The next resume starts with this flag cleared.
        statusHasBeenDone = false;

        App.getInstance().getInfoManager().hide();

        // Ending the connection and dropping queued "default" requests happen together, so nothing
        // keeps talking to a closed link.
        if (!doNotDisconnect)
        {
            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("default");
        }

        // Keeps the timeout dialog from outliving the paused screen.
        mContinueCancelAlertDialog.dismiss();

        super.onPause();
    }

    /**
     * Returns the UTF-8 byte count rather than the character count. For example, "a" gives 1, "é"
     * gives 2 and "€" gives 3.
     */
    protected int utf8Length(String str)
    {
        byte[] utf8Bytes = {0};
        try {
            utf8Bytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            utf8Bytes[0] = 0;
        }

        return utf8Bytes.length;
    }

    /*
    * inputFilter for WEPPassword
    * */
    protected InputFilter mPwdInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Keeps the whole text within 63 UTF-8 bytes. The filter rebuilds the text as it would
            // look after the edit, then drops code points from the end of the inserted part until
            // it fits. Example: dest holds 61 ASCII bytes and "ab€" is pasted; 66 bytes becomes 63
            // after dropping "€", so "ab" is inserted.
            String res = source.toString().substring(start, end);
            String dest1 = dest.toString();
            String newStr = dest1.substring(0, dstart) + res + dest1.substring(dend, dest1.length());
            while (utf8Length(newStr) > 63 && !res.isEmpty())
            {
                // offsetByCodePoints(length, -1) is the start of the last code point, so a
                // surrogate pair is removed as a whole instead of leaving half a character.
                res = res.substring(0, res.offsetByCodePoints(res.length(), -1));
                newStr = dest1.substring(0, dstart) + res + dest1.substring(dend, dest1.length());
            }

            // Returning null tells Android to accept the original source unchanged. Any other
            // value replaces the inserted text.
            if(res.equals(source.toString().substring(start, end)))
                return null;
            else
                return res;
        }
    };


    /**
     * inputFilter for filenames
     */
    protected InputFilter mSsidInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Same byte-capping scheme as the password filter, with a 32-byte limit and characters
            // stripped first.
            String res = source.toString().substring(start, end);

            // The loop bound of 10 equals the length of the literal, so each of \ / : * ? " < > |
            // & is removed from the inserted text.
            for (int i = 0; i < 10; i++)
                res = res.replace(String.valueOf("\\/:*?\"<>|&".charAt(i)), "");

            String dest1 = dest.toString();
            String newStr = dest1.substring(0, dstart) + res + dest1.substring(dend, dest1.length());
            while (utf8Length(newStr) > 32 && !res.isEmpty())
            {
                res = res.substring(0, res.offsetByCodePoints(res.length(), -1));
                newStr = dest1.substring(0, dstart) + res + dest1.substring(dend, dest1.length());
            }

            // Once any character has been stripped, res differs from the source, so the cleaned
            // text is what gets inserted.
            if(res.equals(source.toString().substring(start, end)))
                return null;
            else
                return res;
        }
    };

    /*
    * Exemple de input filter. Celui-ci sert pour le mot de passe
    * */
    protected InputFilter mKeyInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Caps the result at 7 chars, counted in UTF-16 units rather than bytes. When too
            // long, it returns the source string, taken from index 0, shortened by the excess.
            // Example: dest "12345" plus source "abc" gives length 8, so it returns "ab".
            String res = source.toString();
            String dest1 = dest.toString();
            String newStr = dest1.substring(0, dstart) + res.substring(start, end) + dest1.substring(dend, dest1.length());
            int newLength = newStr.length();
            if (newLength > 7) {
                return res.substring(0, res.length() - (newLength - 7));
            } else {
                return null;
            }
        }
    };

    /*
    * inputFilter for name
    * */
    public InputFilter mNameInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Strips &, < and > from the inserted text, then caps it at mMaxLenghtInputFilter
            // UTF-8 bytes, trimming one code point at a time as the other filters do.
            String res = source.toString().substring(start, end);
            res = res.replace("&", "");
            res = res.replace("<", "");
            res = res.replace(">", "");
            String dest1 = dest.toString();
            String newStr = dest1.substring(0, dstart) + res + dest1.substring(dend, dest1.length());
            while (utf8Length(newStr) > mMaxLenghtInputFilter && !res.isEmpty())
            {
                res = res.substring(0, res.offsetByCodePoints(res.length(), -1));
                newStr = dest1.substring(0, dstart) + res + dest1.substring(dend, dest1.length());
            }

            // Returns null only when nothing was stripped or trimmed.
            if(res.equals(source.toString().substring(start, end)))
                return null;
            else
                return res;
        }
    };

    /**
     * 0x60 is 96 of 255, so a disabled view is drawn at about 38% opacity and an enabled one at
     * full opacity.
     */
    public void enableView(View view, boolean enable) {
        view.setEnabled(enable);

        // On applique la meme transparence au button si celui-ci a un background
        Drawable background = view.getBackground();
        if (background != null) {
            background.setAlpha(enable ? 0xff : 0x60);
        }

        // On applique la meme transparence au content du button
        String name = view.getClass().getName();
        // The text alpha is only applied when the class name exactly matches one of these six, so
        // subclasses of them only get the background alpha.
        if (name.equals("android.widget.Button") || name.equals("android.widget.RadioButton") || name.equals("android.support.v7.widget.AppCompatButton") || name.equals("android.support.v7.widget.AppCompatRadioButton")
                || name.equals("com.google.android.material.button.MaterialButton") || name.equals("com.google.android.material.radiobutton.MaterialRadioButton")) {
            Button button = (Button) view;
            button.setTextColor(button.getTextColors().withAlpha(enable ? 0xff : 0x60));
        }
    }

    /*
    * Affiche la popup retour apres erreur de connexion
    * */
    protected void showMsgBleTimeout2()
    {
        // Hides any progress info first, so the dialog is not shown over it.
        if(App.getInstance().getInfoManager() != null)
            App.getInstance().getInfoManager().hide();

        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);

        dialog.setTitle(R.string.connexionimpossible);
        dialog.setMessage(R.string.horsdeportee);

        dialog.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                bleTimeoutStop();
            }
        });

        // Not cancelable, so the only way out is the button, which calls bleTimeoutStop.
        dialog.setCancelable(false);
        // Stored in the shared field so that onPause dismisses it.
        mContinueCancelAlertDialog = dialog.show();
        mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));

    }

    /**
     * Empty hook that runs when the BLE timeout dialog is acknowledged. Subclasses override it.
     */
    public void bleTimeoutStop()
    {

    }


    /*
   * Vérifie si une mise à jour est disponible pour le produit
   * */
    protected boolean isUpdateAvailable(Product product)
    {
        // Only BLE updates are checked.
        return isBleUpdateAvailable(product);
    }

    private boolean isBleUpdateAvailable(Product product)
    {
        // Demo products never report an update.
        if (product.isDemo())
            return false;

        // All four conditions must hold: the product is on Bluetooth, it has no parent device,
        // VersionManager says to ask, and a BLE update exists. The && short-circuits, so
        // VersionManager is not consulted for products that fail the first two checks.
        return product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice() == null && VersionManager.mustAskForUpdate(mActivity, product, App.getInstance().getPackageName())
                && VersionManager.isBleUpdateAvailable(mActivity, product, App.getInstance().getPackageName());
    }

    /*
    * Affiche quand le controller a besoin d'une mise à jour
    */
    public void showControllerUpdateRequiredPopup(final Product product)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(product.generalData.getName());
        String text = getString(R.string.updateRequiredTitle) + ". \n " + getString(R.string.updateRequiredText);
        dialog.setMessage(text);
        dialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // The no-argument Handler uses the looper of the click thread. Posting defers the
                // launch until the click handling and the dismiss have returned.
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    public void run() {launchBleDfuActivity(product);}
                };

                h.post(r);

            }
        });

        dialog.setCancelable(false);
        AlertDialog alert = dialog.show();

        TextView messageText = alert.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setGravity(Gravity.CENTER);
        }

        // This dialog has no negative button, so getButton can return null, and the check prevents
        // a crash.
        Button mButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (mButton != null)
            mButton.setTextColor(ContextCompat.getColor(mActivity, R.color.primary));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
    }

    public void showControllerAlreadyUpToDatePopup(Product product)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(product.generalData.getName());
        // Appends the controller's software version in parentheses after the description text.
        String versionString = " (" + product.manufacturerData.getVSoftString() + ")";
        String text = getString(R.string.controllerAlreadyUpToDateDescription) + versionString;
        dialog.setMessage(text);
        // The empty listener leaves the default dismiss-on-click as the only effect.
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        dialog.setCancelable(false);

        AlertDialog alert = dialog.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(mActivity, R.color.primary));
    }


    /*
    * ouverture de la mise en charge de la mise à jour par bluetooth
    * */
    public void launchBleDfuActivity(Product product)
    {
        // Same as the two-argument form with false.
        launchBleDfuActivity(product, false);
    }

    public void launchBleDfuActivity(Product product, boolean showErrorPopupIfNoNetwork)
    {
        Intent intent = new Intent(mActivity, BleDfuActivity.class);
        // Goes through the override below, so the pool id is attached to the DFU intent.
        startActivityForResult(intent, BleDfuActivity.BLE_DFU_ACTIVITY);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public int getPositionInActivity()
    {
        // Default position. Subclasses override it.
        return 0;
    }

    /*
     * Affiche une boite de dialogue qui permettra à l'utilisateur de selectionner le fichier
     */
    public void openFile(String minmeType)
    {
        // The generic GET_CONTENT picker always exists. If the device can also resolve the vendor
        // PICK_DATA action, the chooser is built on that action and the generic picker is offered
        // as an extra initial choice.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(minmeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // special intent for Samsung file manager
        Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        // if you want any file type, you can skip next line
        sIntent.putExtra("CONTENT_TYPE", minmeType);
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        if (mActivity.getPackageManager().resolveActivity(sIntent, 0) != null)
        {
            // it is device with samsung file manager
            chooserIntent = Intent.createChooser(sIntent, "Open file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent});
        }
        else
        {
            chooserIntent = Intent.createChooser(intent, "Open file");
        }

        try
        {
            // The picked file comes back to onActivityResult as SELECT_FILE_REQ. If nothing can
            // handle the chooser, a toast is shown instead.
            startActivityForResult(chooserIntent, SELECT_FILE_REQ);
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(mActivity.getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The flag assumes denial first and only clears if the first result is granted. An empty
        // grantResults, from a cancelled request, therefore counts as denied.
        if(requestCode == CtesWFBL.MY_PERMISSIONS_REQUEST) // permission de localisation
        {
            App.getInstance().noLocationPermission = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                App.getInstance().noLocationPermission = false;
            }
            skipOnResume = true;
            // Re-enters the activation chain. With noLocationPermission set, its direct permission
            // request branch is skipped.
            ensureBleIsAvailable();//On continue la suite du onResume
        }
        else if (requestCode == CtesWFBL.DFU_PERMISSIONS_REQUEST) // permission de stockage externe
        {
            // Rechecks the permission itself instead of reading grantResults. When granted, the
            // chooser opens for any type.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openFile("*/*");
            } else {
                Toast.makeText(mActivity, "Vous n'avez pas autorisé les permissions", Toast.LENGTH_LONG).show();
                // Calls the lifecycle method directly, so isResumed becomes true again and
                // subclass resume logic runs once more.
                onResume();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than OK is ignored for every request code, including a cancelled pick.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case SELECT_FILE_REQ: // custom file
                final Uri uri = intent.getData();
                String path = uri.getPath();

                // A file URI already carries a usable path, so the path and the URI are handed to
                // BleDfuActivity in a "custom" bundle straight away.
                if (uri.getScheme().equals("file")) { // Unfortunately, it can be an internal file path which doesn't work
                    Intent intent2 = new Intent(mActivity, BleDfuActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    bundle.putParcelable("uri", uri);
                    intent2.putExtra("custom", bundle);
                    startActivityForResult(intent2, BleDfuActivity.BLE_DFU_ACTIVITY);
                    skipOnResume = true;
                } else if (uri.getScheme().equals("content")) { // So we try to get the path from a content resolver
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("uri", uri);

                    skipOnResume = true;
                    getLoaderManager().restartLoader(SELECT_FILE_REQ, bundle, new LoaderManager.LoaderCallbacks<Cursor>() {
                        @Override
                        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                            Uri uri = args.getParcelable("uri");

                            return new CursorLoader(mActivity, uri, null, null, null, null);
                        }

                        @Override
                        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                            final String finalPath;

                            // A null or empty cursor does nothing at all. A cursor without a
                            // "path" column gives an empty path, which finishes the host activity.
                            if (data != null && data.moveToNext()) {
                                int index = data.getColumnIndex("path");
                                finalPath = index != -1 ? data.getString(index) : "";

                                // Posts the DFU launch, or the finish, to the UI thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String path = finalPath;
                                        if (!path.isEmpty()) {
                                            Intent intent = new Intent(mActivity, BleDfuActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("path", path);
                                            bundle.putParcelable("uri", uri);
                                            intent.putExtra("custom", bundle);
                                            startActivityForResult(intent, BleDfuActivity.BLE_DFU_ACTIVITY);
                                        } else {
                                            mActivity.finish();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoaderReset(Loader<Cursor> loader) {}
                    });
                }
                break;
            // Request code that askBTActivation uses for AskBleActivity. An OK result keeps the
            // "already asked" flag set.
            case 4141: // retour de AskBleActivity
                App.getInstance().mJustAskedBTActivation = true;
                break;
        case BaseActivity.GPS_REQ: // retour des paramètres de localisation
            // On API 23 and up, if GPS is now on but Bluetooth LE is not yet started, the chain
            // moves on to asking for Bluetooth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && App.getInstance().locationManager != null
                    && App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !App.getInstance().isBluetoothLEStarted())
                askBTActivation();
            break;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Adds the pool id to each intent started from this fragment, under the key
        // onActivityCreated reads. Launched screens therefore resolve the same pool.
        if(connectedPool != null)
            intent.putExtra("connectedPool", connectedPool.getId());

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        if(connectedPool != null)
            intent.putExtra("connectedPool", connectedPool.getId());

        super.startActivity(intent);
    }

    /**
     * Handles one step per call: first the coarse location permission, then on API 23 and up the
     * GPS provider, then Bluetooth LE. A later step is reached only when the earlier ones are
     * satisfied, and the permission result re-enters here.
     */
    public void ensureBleIsAvailable() {
        // Oeuf et poule pour le bluetooth, car sur les android 6+ ont ne peut le demarer que si le gps est possible
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // If a rationale is due, the request is made only after the user taps OK. Without a
            // rationale, the request is made directly unless a denial was already recorded, in
            // which case nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)){
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.locationPermissionInfo)
                        .setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(
                                                mActivity,
                                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                CtesWFBL.MY_PERMISSIONS_REQUEST);
                                    }
                                })
                        .create();

                alertDialog.show();
            } else if (!App.getInstance().noLocationPermission) {
                ActivityCompat.requestPermissions(
                        mActivity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        CtesWFBL.MY_PERMISSIONS_REQUEST);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The GPS prompt appears only once while the App flag stays true, because this code
            // never resets it.
            if (App.getInstance().mJustAskedGPSActivation == false) {
                App.getInstance().mJustAskedGPSActivation = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                String message = getResources().getString(R.string.locationPermissionInfo)+ " " + getResources().getString(R.string.locationRequest);
                builder.setMessage(message);
                builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The settings screen is started from the activity with GPS_REQ as the
                        // request code.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mActivity.startActivityForResult(intent, BaseActivity.GPS_REQ);
                    }
                });
                AlertDialog dialog = builder.show();
                // setCancelable is applied to the dialog that is already shown.
                dialog.setCancelable(false);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
            }
        } else if (!App.getInstance().isBluetoothLEStarted() && App.getInstance().mJustAskedBTActivation == false) {
            askBTActivation();
        }
    }

    public void askBTActivation() {
        // Set before launching, so repeated ensureBleIsAvailable calls do not start AskBleActivity
        // again.
        App.getInstance().mJustAskedBTActivation = true;
        Intent intent = new Intent(mActivity, AskBleActivity.class);
        startActivityForResult(intent, 4141);
    }

    /**
     * Empty hook for subclasses to refresh their views.
     */
    public void updateUI() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event)
    {
        // For type 1, the first pool in DataManager's list is adopted, but only if no pool was
        // resolved yet and the list is not empty.
        if (event.type == 1)
        {
            if (connectedPool == null && !DataManager.getInstance().getConnectedPoolsList().isEmpty())
                connectedPool = DataManager.getInstance().getConnectedPoolsList().get(0);
        }
    }

    /**
     * Empty hook called by onGCMEvent with the event's message and option for "updateModule"
     * events.
     */
    protected void onUpdateModuleProgramming(String message, boolean isStepForCards) {

    }
}
