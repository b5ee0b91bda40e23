/*
 * Lets the user choose the pool's location on a Google map in three ways: by typing an address,
 * which is geocoded into up to five suggestions, by long-pressing the map, which is
 * reverse-geocoded, or by using the device position. Three Address fields hold the state:
 * productLocation is what the pool already stores, selectedLocation is a pick from search or long
 * press, and myLocation is the geocoded device position. updateSelectedLocation shows the first
 * non-null one in that order, and shows the OK button for a pick but not for the stored location.
 * OK saves the pick to connectedPool. Outside the installation flow it also sends it through
 * Networking. Map setup waits for onMapReady, then for the location permission and the GPS
 * prompts, and ends in initMap.
 */
package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity registers itself as the map's long-press and my-location listeners in initMap, and
 * as the map-ready callback in onCreate.
 */
public class MapActivity extends WFBLActivity implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Search field. Each text change starts a new GetLocations task, and its results feed the
     * dropdown through mAdapter.
     */
    private AutoCompleteTextView address;
    /**
     * Reverse-geocoding task for long presses. It is kept so that a newer press can cancel an
     * older one still running.
     */
    private GetLocationFromMap mGetLocationFromMap;
    /**
     * A separate task for device-position updates, so that a location change and a long press
     * never cancel each other's lookup.
     */
    private GetLocationFromMap mGetMyLocationFromMap;
    /**
     * Forward-geocoding task for the typed text. The previous one is cancelled on every keystroke.
     */
    private GetLocations mGetLocations;
    /**
     * Suggestion list shared by reference with mAdapter. GetLocations clears and refills it, and
     * the item click handler reads picks from it by position.
     */
    private ArrayList<Address> adresses;
    private CustomArrayAdapter mAdapter;

    /**
     * When true, OK only stores the location on connectedPool and skips the network update. Read
     * from the saved state or from the intent extra.
     */
    private boolean fromInstallation = false;
    /**
     * Request code for the system location-settings screen. onActivityResult calls initMap when
     * this code comes back.
     */
    static final int GPS_REQ = 5555; // Identifiant arbitraire

    /**
     * Null until onMapReady runs. updateUI checks for that, while initMap and the map listeners
     * run only after it is set.
     */
    private GoogleMap mMap;
    private View mapView;
    /**
     * Geocoded device position, written by GetLocationFromMap with type "geo". It is the fallback
     * choice for OK when there is no pick.
     */
    private Address myLocation;
    /**
     * Address picked from the suggestions or by long press. It takes priority over myLocation both
     * in the panel and on OK.
     */
    private Address selectedLocation;
    /**
     * Location already stored on connectedPool. While it is non-null the panel shows the pool and
     * the OK button stays hidden.
     */
    private Address productLocation;
    /**
     * At most one marker is on the map, because every addMarker here follows a mMap.clear().
     */
    private Marker marker;

    private TextView locationTitle;
    private TextView locationInfo;

    private Button okButton;

    private CurvesView curvesView;

    /**
     * Sets up the views and listeners, seeds productLocation from the pool, and only then asks for
     * the map asynchronously, so nothing here may touch mMap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.location);

        // Saved state takes precedence over the intent extra, so the flag survives recreation.
        // Without either it stays false.
        if (savedInstanceState != null) {
            // Restore UI state from the savedInstanceState.
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
        } else {
            if (getIntent() != null) {
                fromInstallation = this.getIntent().getBooleanExtra("fromInstallation", false);
            }
        }

        //Initialisation du runnable de détection du status
        initRunnableStatusDetect();
        // Must exist before the adapter below, which keeps this same list reference.
        adresses = new ArrayList<>();

        locationTitle = findViewById(R.id.locationTitle);
        locationInfo = findViewById(R.id.locationInfo);

        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button is hidden at once so that repeated taps don't save twice while a
                // request is pending. updateSelectedLocation decides again later whether to show
                // it.
                okButton.setEnabled(false);
                okButton.setVisibility(View.GONE);

                // Same priority as the panel: a pick from search or long press wins over the
                // device position.
                if (selectedLocation != null) {
                    // productLocation is rebuilt from the pool's getters after this call, so the
                    // panel and marker reflect what the pool actually stores.
                    connectedPool.setLocation(selectedLocation);
                    // Installation flow: the location is kept only on connectedPool, with no
                    // network call.
                    if (fromInstallation) {
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                        productLocation = new Address(Locale.getDefault());
                        productLocation.setAddressLine(0, connectedPool.getLocationLabel());
                        productLocation.setLatitude(connectedPool.getLatitude());
                        productLocation.setLongitude(connectedPool.getLongitude());

                        // Replaces any pick marker with the pool marker and zooms to level 15 over
                        // 1500 ms.
                        mMap.clear();
                        marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);

                        // productLocation is now non-null, so the panel switches to the pool and
                        // the button stays hidden.
                        updateSelectedLocation();
                    } else {
                        showBusy(true);
                        // The first runnable runs on success and the second on failure. On failure
                        // productLocation is left unchanged, so if a pick is still set the panel
                        // shows it again with the OK button for a retry.
                        Networking.updateIJCLocation(connectedPool, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                                productLocation = new Address(Locale.getDefault());
                                productLocation.setAddressLine(0, connectedPool.getLocationLabel());
                                productLocation.setLatitude(connectedPool.getLatitude());
                                productLocation.setLongitude(connectedPool.getLongitude());

                                mMap.clear();
                                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);

                                updateSelectedLocation();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // connectedPool already holds the new location locally at this
                                // point. Only the confirmation from the server failed.
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, MapActivity.this.getString(R.string.errorInternetNotAvailable));
                                updateSelectedLocation();
                            }
                        });
                    }

                } else if (myLocation != null) {
                    // No pick was made, so the geocoded device position is saved instead, through
                    // the same two branches as above.
                    connectedPool.setLocation(myLocation);
                    if (fromInstallation) {
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                        productLocation = new Address(Locale.getDefault());
                        productLocation.setAddressLine(0, connectedPool.getLocationLabel());
                        productLocation.setLatitude(connectedPool.getLatitude());
                        productLocation.setLongitude(connectedPool.getLongitude());

                        mMap.clear();
                        marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);

                        updateSelectedLocation();
                    } else {
                        showBusy(true);
                        Networking.updateIJCLocation(connectedPool, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                                productLocation = new Address(Locale.getDefault());
                                productLocation.setAddressLine(0, connectedPool.getLocationLabel());
                                productLocation.setLatitude(connectedPool.getLatitude());
                                productLocation.setLongitude(connectedPool.getLongitude());

                                mMap.clear();
                                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);

                                updateSelectedLocation();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, MapActivity.this.getString(R.string.errorInternetNotAvailable));
                                updateSelectedLocation();
                            }
                        });
                    }
                }
            }
        });

        address = findViewById(R.id.address);
        // The keyboard stays hidden when the screen opens, until the user taps the field.
        mThisActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        address.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Cancelling the running task stops its onPostExecute from running, so only the
                // latest query updates the suggestions.
                if (mGetLocations != null) {
                    mGetLocations.cancel(true);
                    mGetLocations = null;
                }
                mGetLocations = new GetLocations();
                // Empty text skips the geocoder and leaves an empty result. For example, clearing
                // the field runs GetLocations with "", and its onPostExecute then empties adresses
                // and the dropdown.
                mGetLocations.execute(address.getText().toString(), myLocation);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting the text fires the TextWatcher again, which starts a fresh search for
                // the chosen address line.
                address.setText(adresses.get(position).getAddressLine(0));
                selectedLocation = adresses.get(position);
                // Dropping productLocation makes updateSelectedLocation show this pick with the OK
                // button.
                productLocation = null;

                mMap.clear();

                // The marker is not draggable, so the only way to move a pick is to search again
                // or long-press.
                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude())).draggable(false));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()), 15), 1500, null);

                updateSelectedLocation();

                // Hides the keyboard so that the map and the panel are visible after a pick.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
            }
        });

        // The map isn't ready yet, so only the Address is built here. initMap draws its marker
        // later.
        if (connectedPool.isLocationSet()) {
            productLocation = new Address(Locale.getDefault());
            productLocation.setAddressLine(0, connectedPool.getLocationLabel());
            productLocation.setLatitude(connectedPool.getLatitude());
            productLocation.setLongitude(connectedPool.getLongitude());

            updateSelectedLocation();
        }

        mAdapter = new CustomArrayAdapter(mThisActivity, R.layout.dropdown_item_2lines, adresses);
        address.setAdapter(mAdapter);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The fragment's root view is kept for the view lookups in onMapReady. getMapAsync calls
        // onMapReady once the map is ready.
        mapView = mapFragment.getView();
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, so a location changed elsewhere replaces the cached pool
        // location.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // Rebuilds productLocation only when the pool's stored label or coordinates differ from
        // the cached one. This keeps every refresh from clearing the map and replaying the camera
        // animation. The coordinates are objects here and are compared with equals. A pending pick
        // from search or long press is kept.
        if (connectedPool.isLocationSet() && (productLocation == null ? selectedLocation == null : (
                !(connectedPool.getLocationLabel().equals(productLocation.getAddressLine(0))) ||
                !(connectedPool.getLatitude().equals(productLocation.getLatitude())) ||
                !(connectedPool.getLongitude().equals(productLocation.getLongitude())))
        )) {
            productLocation = new Address(Locale.getDefault());
            productLocation.setAddressLine(0, connectedPool.getLocationLabel());
            productLocation.setLatitude(connectedPool.getLatitude());
            productLocation.setLongitude(connectedPool.getLongitude());

            // Before onMapReady only the cached Address changes, and initMap later draws the
            // marker for it.
            if (mMap != null) {
                mMap.clear();
                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);
            }
        }

        // Runs whether or not the cache changed, so the panel always matches the current fields.
        updateSelectedLocation();
    }

    /**
     * Shows the first non-null of productLocation, selectedLocation and myLocation. For example,
     * when a pool location is set and the user long-presses, onMapLongClick nulls productLocation
     * and the task then sets selectedLocation, so the panel shows "selected location" with OK
     * enabled.
     */
    private void updateSelectedLocation() {
        if (productLocation != null) {
            locationTitle.setText(getString(R.string.myPool));
            locationInfo.setText(connectedPool.getLocationLabel());
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        } else if (selectedLocation != null) {
            locationTitle.setText(getString(R.string.selectedLocation));
            locationInfo.setText(GeneralData.getLocationString(selectedLocation));
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        } else if (myLocation != null) {
            locationTitle.setText(getString(R.string.myLocation));
            locationInfo.setText(GeneralData.getLocationString(myLocation));
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        } else {
            // Nothing is known yet, so the panel is blank and there is nothing to confirm.
            locationTitle.setText("");
            locationInfo.setText("");
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the map and then picks one of three paths. If the permission is granted it checks
     * GPS, then shows a dialog or calls initMap. If the permission was refused before, it explains
     * and then requests. Otherwise it requests directly, and onRequestPermissionsResult takes
     * over.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Get the button view
        if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1"))
                    .getParent())
                    .findViewById(Integer.parseInt("2"));

            // and place it on bottom right
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            // position on right bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 30, 30);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //On vérifie si le GPS est activé
            if (App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
                alertDialog.setMessage(getResources().getString(R.string.locationRequest));
                // "No" keeps the map without GPS. "Yes" opens the settings screen, and initMap
                // then runs from onActivityResult when the user returns.
                alertDialog.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initMap();
                    }
                });
                alertDialog.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mThisActivity.startActivityForResult(myIntent, GPS_REQ);
                    }
                });
                AlertDialog alert = alertDialog.show();
                // Not cancelable, so the user must press one of the two buttons, and each of them
                // leads to initMap.
                alert.setCancelable(false);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
            } else {
                initMap();
            }
        } else {
            //permission geolocation déjà refusé
            if (Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                //dialog d'explication
                AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
                builder.setMessage(R.string.geolocationPermissionInfo)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // envoi de la requete de permission
                                ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CtesWFBL.MY_PERMISSIONS_REQUEST);
                            }
                        });
                // Create and show the AlertDialog
                builder.create().show();
            } else {
                //demande de la permission geolocation
                ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CtesWFBL.MY_PERMISSIONS_REQUEST);
            }
        }
    }

    //callback à la requete de permission
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Rechecks the permission with checkSelfPermission instead of reading grantResults. When
        // it was denied, initMap still runs, without the location layer but with long press and
        // the pool marker.
        switch (requestCode) {
            case CtesWFBL.MY_PERMISSIONS_REQUEST:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    //On vérifie si le GPS est activé
                    if (App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
                        alertDialog.setMessage(getResources().getString(R.string.locationRequest));
                        alertDialog.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                initMap();
                            }
                        });
                        alertDialog.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mThisActivity.startActivityForResult(myIntent, GPS_REQ);
                            }
                        });
                        AlertDialog alert = alertDialog.show();
                        alert.setCancelable(false);
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                    } else {
                        initMap();
                    }
                } else {
                    initMap();
                }
                break;
        }
    }

    //callback au retour de la page de parametres lorsque l'utilisateur a activé le GPS
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // initMap runs whatever the result code, since the user may come back from settings
        // without turning GPS on.
        switch (requestCode) {
            case GPS_REQ: {
                initMap();
                break;
            }
        }
    }

    //initialisation de la map
    private void initMap() {
        // Needs mMap to be set. The location layer and its listeners are enabled only with
        // permission, so without it onMyLocationChange never fires and myLocation stays null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.setOnMyLocationChangeListener(this);
            mMap.setOnMyLocationButtonClickListener(this);
        }

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.setOnMapLongClickListener(this);

        // Draws the pool marker for a productLocation that was seeded before the map was ready.
        if (productLocation != null) {
            mMap.clear();
            marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);
        }
    }

    //méthode surchargée lorsque l'utilisateur se repère
    @Override
    public void onMyLocationChange(Location location)
    {
        // Updates are ignored while a pick is selected, so a pick is never replaced by the device
        // position. The camera follows only while myLocation and productLocation are both null,
        // which is normally just the first fix.
        if(selectedLocation==null) {
            if(myLocation==null && productLocation==null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15), 1500, null);
            }

            if(mGetMyLocationFromMap != null){
                mGetMyLocationFromMap.cancel(true);
                mGetMyLocationFromMap = null;
            }
            mGetMyLocationFromMap = new GetLocationFromMap();
            // The "geo" tag makes the task write myLocation instead of selectedLocation.
            mGetMyLocationFromMap.execute(location, "geo");
        }
    }

    //callback lorsque l'utilisateur cliqué sur la pin "position de l'uitilisateur"
    @Override
    public boolean onMyLocationButtonClick() {
        // Does nothing until a device address is known. Otherwise it drops the pick and the pool
        // marker, so the panel falls back to myLocation. Returning true stops the map from running
        // its own default camera move.
        if(myLocation!=null) {
            // Clearing the text also fires the TextWatcher with an empty query, which empties the
            // suggestions.
            address.setText("");
            mMap.clear();
            marker = null;

            selectedLocation = null;
            productLocation = null;

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15), 1500, null);

            updateSelectedLocation();
        }
        return true;
    }

    //lorsque l'utilisateur effectu un appui-long sur la map
    @Override
    public void onMapLongClick(LatLng latLng) {
        // The pool marker and any earlier pick disappear at once. The panel changes only once the
        // reverse lookup finishes and onPostExecute calls updateSelectedLocation.
        mMap.clear();
        address.setText("");
        productLocation = null;

        marker = mMap.addMarker(new MarkerOptions().position(latLng));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15), 1500, null);
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);

        if(mGetLocationFromMap != null){
            mGetLocationFromMap.cancel(true);
            mGetLocationFromMap = null;
        }
        mGetLocationFromMap = new GetLocationFromMap();
        // Any tag other than "geo" makes the task write selectedLocation.
        mGetLocationFromMap.execute(location, "");
    }

    //Tâche qui récupère l'adresse correspondant à une position
    private class GetLocationFromMap extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            Location location = (Location) params[0];
            boolean type = (params[1].equals("geo"));
            List<Address> addressList = new ArrayList<>();
            Geocoder geocoder = new Geocoder(mThisActivity);
            try {
                // An IOException leaves the empty list in place, and a null result is also handled
                // below. Both clear the target field.
                addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addressList != null && !addressList.isEmpty()) {
                for (Address a : addressList) {
                    if (a.getMaxAddressLineIndex() >= 0) {
                        // Replaces the geocoder's coordinates with the queried point, so the saved
                        // location is exactly where the user pressed or where the device was.
                        a.setLatitude(location.getLatitude());
                        a.setLongitude(location.getLongitude());
                        if(type) {
                            myLocation = a;
                        } else {
                            selectedLocation = a;
                        }
                        break;
                    }
                }
            }else{
                if(type) {
                    myLocation = null;
                } else {
                    selectedLocation = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            // Runs on the UI thread after the field was written in the background, and refreshes
            // the panel and the OK button.
            updateSelectedLocation();
        }
    }

    /**
     * Forward-geocodes the typed text into at most five Address results. Filtering and publishing
     * happen in onPostExecute, on the UI thread, through the shared adresses list.
     */
    private class GetLocations extends AsyncTask<Object, Void, Void> {
        List<Address> addressList = new ArrayList<>();
        @Override
        protected Void doInBackground(Object... params) {
            String search = (String) params[0];
            Address location = (Address) params[1];
            if (!search.isEmpty()) {
                Geocoder geocoder = new Geocoder(mThisActivity);
                try {
                    addressList = geocoder.getFromLocationName(search, 5);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            // Only addresses with at least one address line are kept, because the dropdown and the
            // item click handler read getAddressLine(0).
            MapActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    adresses.clear();
                    if (addressList != null) {
                        for(Address a:addressList) {
                            if(a.getMaxAddressLineIndex()>=0) {
                                adresses.add(a);
                            }
                        }
                    }
                    // mAdapter reads this same list, so the notification is enough to redraw the
                    // dropdown.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The superclass is given no list. getCount, getItem and getView read mLocations instead,
     * which is the same object as adresses, so the list can only change through GetLocations.
     */
    private class CustomArrayAdapter extends ArrayAdapter<Address>{
        private ArrayList<Address> mLocations;
        private int layoutResourceId;
        CustomArrayAdapter(Context context, int resource, ArrayList<Address> locations) {
            super(context, resource);
            mLocations = locations;
            layoutResourceId = resource;
        }

        public int getCount() {
            return mLocations.size();
        }

        @NonNull
        @Override
        public Filter getFilter(){
            // performFiltering returns empty results and publishResults does nothing, so the
            // filtering built into AutoCompleteTextView never changes the list, and the geocoder
            // results are shown unchanged.
            return new Filter(){
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                }
            };
        }
        public Address getItem(int position) {
            return mLocations.get(position);
        }

        public long getItemId(int position) {
            // The position serves as the id. Nothing in this class uses the id.
            return position;
        }

        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Holder holder;

            if (convertView == null) {
                LayoutInflater inflater = mThisActivity.getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder = new Holder();
                holder.tvTitle = convertView.findViewById(R.id.tvTitle);
                holder.tvInfo = convertView.findViewById(R.id.tvInfo);

                convertView.setTag(holder);
            } else {
                holder = (Holder)convertView.getTag();
            }

            holder.tvTitle.setText(mLocations.get(position).getAddressLine(0));
            holder.tvInfo.setText(GeneralData.getLocationStringWithoutFirst(mLocations.get(position)));

            return convertView;
        }

        private class Holder {
            TextView tvTitle;
            TextView tvInfo;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate restores the flag after recreation instead of reading the intent
        // again.
        outState.putBoolean("fromInstallation", fromInstallation);
    }
}
