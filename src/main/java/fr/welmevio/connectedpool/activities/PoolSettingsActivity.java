/*
 * Edits the settings of one ConnectedPool as a list of ten tappable rows, and saves them when the
 * user taps Done. onCreate takes the pool from saved state or the intent. If none is found, it
 * creates and registers a new pool and asks the server for customer data to prefill it. It then
 * sets up a sectioned RecyclerView whose CustomSection binds each row to a field of the activity's
 * connectedPool. Tapping a row opens a popup menu, a numeric dialog or the map screen; each edit
 * writes into that pool and calls updateUI, which rebinds every row. Done checks the required
 * fields, then either shows errors, moves on to the help screen during installation, or sends the
 * pool to the server and closes.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the connectedPool field it shares with its base class; the adapter and every
 * row handler go through that one object, so whatever pool onCreate settles on is the one that
 * gets edited and saved.
 */
public class PoolSettingsActivity extends WFBLActivity {

    /**
     * Set once in onCreate and kept so the adapter and divider decoration stay attached to the
     * same list.
     */
    private RecyclerView recyclerView;

    /**
     * Choices shown by the pool model popup, filled in onCreate because the last entry comes from
     * a localized string and needs a Context. The popup uses each array index as the menu item id,
     * so the order here decides which value a tap stores.
     */
    private String[] availablePoolModels;
    /**
     * Each of these arrays lists the values a user may pick for one pool field; Undefined is never
     * among them, so a pick always turns that field's required-field error off.
     */
    private ConnectedPool.InstallationType[] availableInstallationTypes;
    private ConnectedPool.FilteringType[] availableFilteringTypes;
    private ConnectedPool.CoverType[] availableCoverTypes;
    private ConnectedPool.WaterTreatmentType[] availableWaterTreatmentTypes;
    private ConnectedPool.PHRegulationMode[] availablePHRegulationModes;
    private ConnectedPool.HeatingSystemType[] availableHeatingSystemTypes;

    /**
     * Decorative curves under the toolbar; only their type is set, in onCreate.
     */
    private CurvesView curvesView;
    
    /**
     * True when the screen is reached during first setup. Done then leads to the help screen
     * instead of saving, and the toolbar back arrow is hidden. It is saved and restored across
     * recreation.
     */
    private boolean fromInstallation;
    /**
     * Key used to look up an existing pool in DataManager; when null or unknown, onCreate creates
     * a new pool instead.
     */
    private String poolToConfigure;

    /**
     * Toolbar text view that acts as the Done button.
     */
    private TextView mOptionTextView;

    /**
     * Sets up state in a fixed order: field choices, pool lookup or creation, then the adapter.
     * The adapter must be built after connectedPool is set, because rows read the pool on every
     * bind.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pool_settings_activity);

        // Plain model codes followed by one localized "other" entry; onClickPoolModel stores the
        // chosen string itself, not an index.
        availablePoolModels = new String[] { "AM1030", "AM1170", "AM605", "AM730", "AM880", "ANNA03", "ANNA05", "ANNA06",
                "BARB07", "BARB08", "BARB09", "BARB1", "BARB2", "BARB3", "BARB4", "BARB5", "BARB6", "BARBK6", "BARBS6",
                "CAR08", "CAR09", "CAR10", "CAR11", "CAR12", "CARLA07", "CARLA08", "CARLA09", "CARLA1", "CARLA2",
                "CARLA3", "CARLA4", "CARLA5", "CARLA6", "CARLAK6", "CEL05", "CEL06", "CEL07", "CEL08", "CEL09",
                "CEL10", "CEL11", "CLAI08", "CLAI09", "CLAI10", "CLAI11", "CLEA1410", "CLEA1460", "CLEA2410",
                "CLEA2460", "CLEA3410", "ELENA06", "ELENA07", "ELENA08", "ELENA10", "ELSA10415", "ELSA12357",
                "ELSA6357", "ELSA7357", "ELSA8357", "ELSA8385", "ELSA8415", "ELSA9385", "ELSA9415", "EMMA1415",
                "EMMA2415", "EVA07", "EVA08", "EVA09", "LAURA6", "LAURA7", "LISA7296", "LISA8296", "LOLA", "LUNA2296",
                "LUNA3296", "MAD07", "MAD08", "MAD10", "MAD11", "OV0237", "OV1237", "OV1296", "OV1357", "OV1415",
                "OV2296", "OV2357", "OV2357CN", "OV2385", "OV2415", "OV2475", "OV2534", "OV2712", "OV31065", "OV3475",
                "OV3712", "OV3800", "OV3890", "OV41065", "OV4890", "ROS1065", "ROS1245", "ROS1510", "ROS237",
                "ROS296", "ROS357", "ROS385", "ROS415", "ROS475", "ROS534", "ROS620", "ROS712", "ROS800", "ROS890",
                "ROS980", "SARA03", "SARA05", "SARA06", "SARA07", "SARA08", "SARA09", "SARA10", "SARA11", "SARACN",
                "SER08PCK", "SER10PCK", "SERCC06", "SERCC07", "SERCC08", "SERCC10", "SERENA06", "SERENA07",
                "SERENA08", "SERENA10", "SOFIA06", "SOFIA07", "SOFIA08", "SOFIA09", "VAL07", "VAL08", "VAL10",
                "VAL12", "VAL13", "VAL14", "VAL91", "VAL92", "VENEZIA", getString(R.string.other)};

        availableInstallationTypes = new ConnectedPool.InstallationType[]{
                ConnectedPool.InstallationType.Indoor,
                ConnectedPool.InstallationType.Outdoor};

        availableFilteringTypes = new ConnectedPool.FilteringType[]{
                ConnectedPool.FilteringType.CartRidge,
                ConnectedPool.FilteringType.Sand,
                ConnectedPool.FilteringType.Other};

        availableCoverTypes = new ConnectedPool.CoverType[]{
                ConnectedPool.CoverType.None,
                ConnectedPool.CoverType.BubbleCover,
                ConnectedPool.CoverType.NetCover,
                ConnectedPool.CoverType.BarCover,
                ConnectedPool.CoverType.Shed};

        availableWaterTreatmentTypes = new ConnectedPool.WaterTreatmentType[]{
                ConnectedPool.WaterTreatmentType.ChlorineEasyPool2,
                ConnectedPool.WaterTreatmentType.ChlorineEasyQuattro,
                ConnectedPool.WaterTreatmentType.Salt,
                ConnectedPool.WaterTreatmentType.Other};

        availablePHRegulationModes = new ConnectedPool.PHRegulationMode[]{
                ConnectedPool.PHRegulationMode.Manual,
                ConnectedPool.PHRegulationMode.Automatic};

        availableHeatingSystemTypes = new ConnectedPool.HeatingSystemType[]{
                ConnectedPool.HeatingSystemType.None,
                ConnectedPool.HeatingSystemType.Heat_Pump,
                ConnectedPool.HeatingSystemType.Heater,
                ConnectedPool.HeatingSystemType.Solae,
                ConnectedPool.HeatingSystemType.Shed,
                ConnectedPool.HeatingSystemType.Other};

        // The toolbar becomes the action bar, so the later getSupportActionBar calls refer to it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Saved state wins over the intent, so a recreated activity keeps the flag and pool key it
        // started with even if the intent would say otherwise.
        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            poolToConfigure = savedInstanceState.getString("poolToConfigure");
        } else if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            poolToConfigure = getIntent().getStringExtra("poolToConfigure");
        }

        // With no key, connectedPool keeps whatever value it already holds; a key that DataManager
        // does not know leads to the same new-pool path as no key.
        if (poolToConfigure != null) {
            connectedPool = DataManager.getInstance().getConnectedPool(poolToConfigure);
        }

        // A brand new pool is registered with DataManager before any field is set, so edits made
        // on this screen change the registered object directly.
        if (connectedPool == null) {
            connectedPool = new ConnectedPool();

            DataManager.getInstance().addConnectedPoolToList(connectedPool);

            String userEmail = "";
            String waterairCustomerId = "";
            // Both reads share one try block; a missing "email" leaves it empty without skipping
            // the customer id.
            try {
                JSONObject jsonUser = App.getInstance().getUserJSON();
                userEmail = jsonUser.optString("email");
                waterairCustomerId = jsonUser.getJSONObject("waterair").getString("id");
            } catch (JSONException e) {
                // NOP
            }

            // The server lookup runs only when at least one identifier was found; with neither,
            // the new pool stays blank and no busy indicator is shown.
            if (!waterairCustomerId.isEmpty() || !userEmail.isEmpty()) {
                // Only non-empty identifiers are sent. Example: email present but no "waterair"
                // object gives a body with just "customerEmail"; both present gives
                // "customerEmail" and "id".
                JSONObject jsonParams = new JSONObject();
                try {
                    if (!userEmail.isEmpty())
                        jsonParams.put("customerEmail", userEmail);
                    if (!waterairCustomerId.isEmpty())
                        jsonParams.put("id", waterairCustomerId);
                } catch (JSONException e) {
                    // NOP
                }

                // The busy indicator stays on until one of the two callbacks below runs.
                showBusy(true);
                // Success and failure do the same thing: refresh the rows and clear the busy
                // state. The pool data itself reaches the pool through setWaterairCustomerData,
                // not through these callbacks. updateUI checks the adapter for null, so a callback
                // that lands before the adapter is assigned further down leaves the list alone.
                Networking.getWaterairCustomer((PoolSettingsActivity)mThisActivity, jsonParams,
                        new Runnable() {
                            @Override
                            public void run() {
                                updateUI();
                                showBusy(false);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                updateUI();
                                showBusy(false);
                            }
                        }
                );
            }
        }

        // The header text field belongs to the base activity; here it just shows the settings
        // title.
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.settings));

        // The toolbar arrow behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Wires the list; the adapter gets the pool here, but rows read it through the activity's
        // field when they bind.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new ConnectedPoolRecyclerViewAdapter(connectedPool);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Draws separators between rows. Offsets come from the divider's default only for
        // positions whose section item view type is not 1; positions of type 1 get no offset from
        // here. Drawing is handed to the adapter's drawDividers with this decoration's drawable.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1)
                {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                recyclerViewAdapter.drawDividers(c, parent, getDrawable());
            }
        });

        // During installation both home-as-up and the home icon are turned off; otherwise both are
        // turned on so the arrow works with the listener set above.
        if (fromInstallation) {
            // Hide back button on first pool setup (Only option is "done")
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }


        // The option text view is forced visible and labelled Done; its click runs the
        // validate-then-save path in onClickDone.
        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone(v);
            }
        });
    }

    /**
     * Tells the user that required fields are missing. The positive button only closes the dialog;
     * the row errors shown by showErrors stay in place.
     */
    private void showErrorFieldsRequiredPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.incompletePoolSetupTitle));
        builder.setMessage(getString(R.string.incompletePoolSetupDescription));
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = builder.show();

        // The window can be null, so the soft input mode is set only when there is one.
        if (alert.getWindow() != null)
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The button exists only after show(), which is why it is recoloured after the dialog is
        // displayed.
        Button b0 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        b0.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Saves just the flag and the pool key; field edits are not written to the bundle, and the
     * pool is fetched again from DataManager by key on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putString("poolToConfigure", poolToConfigure);
    }

    /**
     * Validates before doing anything else. A failed check marks every row and shows the popup; a
     * pass branches on fromInstallation.
     */
    private void onClickDone(View v) {
        if (checkErrors()) {
            recyclerViewAdapter.showErrors();
            showErrorFieldsRequiredPopup();
        }
        else {
            // During installation nothing is sent to the server here; the help screen opens for a
            // result with type extra 6 and a slide transition.
            if (fromInstallation) {
                Intent intent = new Intent(mThisActivity, HelpBlActivity.class);
                intent.putExtra("fr.welmevio.solemwf.type", 6);
                startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
            else {
                // Outside installation the pool is sent to the server. On success the busy
                // indicator is cleared and the activity finishes with the reverse transition; on
                // failure a no-connection popup is shown and the screen stays open.
                showBusy(true);
                Networking.updateConnectedPool(connectedPool,
                        new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                                finish();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            }
                        });

            }

        }
    }

    /**
     * Returns true when any required field is still unset. The fields checked are installation
     * type, volume, filtering, cover, pH regulation, heating and location. Example: a pool with
     * everything set except location returns true because isLocationSet() is false.
     */
    private boolean checkErrors() {
        return (connectedPool.getInstallationType().equals(ConnectedPool.InstallationType.Undefined)
                || connectedPool.getVolume() == ConnectedPool.UNDEFINED_VOLUME
                || connectedPool.getFilteringType().equals(ConnectedPool.FilteringType.Undefined)
                || connectedPool.getCoverType().equals(ConnectedPool.CoverType.Undefined)
                || connectedPool.getpHRegulationMode().equals(ConnectedPool.PHRegulationMode.Undefined)
                || connectedPool.getHeatingSystemType().equals(ConnectedPool.HeatingSystemType.Undefined)
                || !connectedPool.isLocationSet());
    }

    /**
     * Rebinds the rows every time the screen comes back to the front, so the list shows the pool's
     * current state after another screen, such as the map opened from the location row.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateUI();
    }

    /**
     * Runs the base refresh, then rebinds every row. The null check covers calls made before
     * onCreate assigns the adapter.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    /**
     * Copies server pool data into the current pool. It reads data.waterairCustomer.pool; if
     * either object is missing, the pool is left as it was. Decoding overwrites fields in place,
     * so a refresh afterwards is needed to show the new values.
     */
    public void setWaterairCustomerData(JSONObject data) {
        JSONObject jsonWaterairCustomer = data.optJSONObject("waterairCustomer");
        if (jsonWaterairCustomer != null) {
            JSONObject jsonPool = jsonWaterairCustomer.optJSONObject("pool");
            if (jsonPool != null) {
                connectedPool.jsonIJCDecode(jsonPool);
            }
        }
    }

    /**
     * Holds a single section, keyed "0"; all row content and click handling live in CustomSection.
     */
    private class ConnectedPoolRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        /**
         * Pool passed in at construction; rows read the activity's connectedPool instead.
         */
        private ConnectedPool connectedPool;

        public ConnectedPoolRecyclerViewAdapter(ConnectedPool pool) {
            connectedPool = pool;

            // The section key must be String.valueOf of its index, because showErrors looks
            // sections up by those string keys.
            addSection(String.valueOf(0), new CustomSection((PoolSettingsActivity) mThisActivity, getString(R.string.information),0));
        }

        /**
         * Turns on error display in every section, then rebinds so the errors appear. It relies on
         * the keys being "0", "1" and so on up to the section count minus one; any other key would
         * make getSection return something else for that index.
         */
        public void showErrors() {
            for (int i = 0; i < getSectionsMap().size(); ++i) {
                CustomSection currentSection = (CustomSection)(getSection(String.valueOf(i)));
                currentSection.showErrors();
            }

            update();
        }

        /**
         * Goes through the outer recyclerViewAdapter field, which is this same adapter once
         * onCreate has assigned it; every row is rebound.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Static, so it holds the activity explicitly and reaches the pool through
     * activity.connectedPool on every bind; values changed elsewhere show up on the next rebind.
     */
    static class CustomSection extends Section {
        PoolSettingsActivity activity;
        String title;
        int index;
        /**
         * Once set by showErrors it stays true, but each bind sets or clears the error for its
         * row, so errors disappear as fields get filled.
         */
        boolean showErrors = false;

        public CustomSection(PoolSettingsActivity theActivity, String theTitle, int theIndex) {
            super(R.layout.custom_header,R.layout.custom_footer,R.layout.custom_listitem);
            activity = theActivity;
            title = theTitle;
            index = theIndex;
        }

        /**
         * Section 0 has ten rows, matching positions 0 to 9 in onBindItemViewHolder; index 1 and
         * any other index have no rows.
         */
        @Override
        public int getContentItemsTotal() {

            switch (index) {
                case 0:
                    return 10;
                case 1:
                    return 0;
                default:
            }
            return 0;
        }

        /**
         * Only sets the flag; the adapter's showErrors triggers the rebind that makes errors
         * visible.
         */
        public void showErrors() {
            showErrors = true;
        }

        /**
         * Holds one settings row: title, value text and the view that takes the row's tap.
         */
        class deviceSection_ItemViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;

            private final View container;

            public deviceSection_ItemViewHolder(View v) {
                super(v);
                ivProduct =  (ImageView) v.findViewById(R.id.productImageView);
                ivAlert = (ImageView) v.findViewById(R.id.alertImageView);
                tvTitle = (TextView) v.findViewById(R.id.titleTextView);
                tvInfo = (TextView) v.findViewById(R.id.infoTextView);
                // The view returned by getRootView at construction receives the row's click
                // listener on each bind.
                container = v.getRootView();

                // Both images are hidden for every row, since settings rows show only text.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

        /**
         * Every row uses this holder, because getItemViewTypeForPosition returns 0 for all
         * positions.
         */
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new deviceSection_ItemViewHolder(view);
        }

        /**
         * Fills a recycled row from the pool field at its position. The title, value text, error
         * and click listener are all set on every bind, so a reused holder keeps nothing from its
         * last position. The listener hands the value text view to the activity so popups anchor
         * to it.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final deviceSection_ItemViewHolder itemHolder = (deviceSection_ItemViewHolder) holder;
            // Only section 0 has content; other indexes leave the holder untouched.
            if (index == 0)
                switch (position) {
                    case 0:
                        itemHolder.tvTitle.setText(activity.getString(R.string.model));
                        // Row 0 shows the stored model string as is; its error appears when that
                        // string is empty.
                        itemHolder.tvInfo.setText(activity.connectedPool.getPoolModel());
                        if (showErrors)
                            itemHolder.tvInfo.setError(activity.connectedPool.getPoolModel().isEmpty() ? activity.getString(R.string.errorRequiredField) : null);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickPoolModel(itemHolder.tvInfo);
                            }
                        });
                        break;
                    case 1:
                        itemHolder.tvTitle.setText(activity.getString(R.string.type));
                        // Enum rows show the value's toString() and an empty string while
                        // Undefined; with showErrors set, Undefined also puts the required-field
                        // error on the value.
                        itemHolder.tvInfo.setText(!activity.connectedPool.getInstallationType().equals(ConnectedPool.InstallationType.Undefined) ?
                                activity.connectedPool.getInstallationType().toString() :
                                "");
                        if (showErrors)
                            itemHolder.tvInfo.setError(activity.connectedPool.getInstallationType().equals(ConnectedPool.InstallationType.Undefined) ? activity.getString(R.string.errorRequiredField) : null);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickInstallationType(itemHolder.tvInfo);
                            }
                        });
                        break;
                    case 2:
                        itemHolder.tvTitle.setText(activity.getString(R.string.volume));
                        // Volume is shown with the cubic-metre unit, e.g. 42.5 becomes "42.5" plus
                        // a space and the unit; UNDEFINED_VOLUME shows nothing.
                        itemHolder.tvInfo.setText(activity.connectedPool.getVolume() != ConnectedPool.UNDEFINED_VOLUME ?
                                String.valueOf(activity.connectedPool.getVolume()) + " " + activity.getString(R.string.compactCubicMeter):
                                "");
                        if (showErrors)
                            itemHolder.tvInfo.setError(activity.connectedPool.getVolume() == ConnectedPool.UNDEFINED_VOLUME ? activity.getString(R.string.errorRequiredField) : null);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickVolume(itemHolder.tvInfo);
                            }
                        });
                        break;
                    case 3:
                        itemHolder.tvTitle.setText(activity.getString(R.string.stabilizerRate));
                        // The stabilizer rate is optional: an unset rate shows "(optional)" in
                        // brackets instead of a blank.
                        itemHolder.tvInfo.setText(activity.connectedPool.getCyanuricAcidRate() != ConnectedPool.UNDEFINED_CYANURIC_ACID_RATE ?
                                String.valueOf(activity.connectedPool.getCyanuricAcidRate()) + " " + activity.getString(R.string.ppm):
                                "(" + activity.getString(R.string.optional) + ")");
                        // Errors are always cleared here, so this row never shows one, even with
                        // showErrors set.
                        itemHolder.tvInfo.setError(null);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickCyanuricAcidRate(itemHolder.tvInfo);
                            }
                        });
                        break;
                    case 4:
                        itemHolder.tvTitle.setText(activity.getString(R.string.filtering));
                        itemHolder.tvInfo.setText(!activity.connectedPool.getFilteringType().equals(ConnectedPool.FilteringType.Undefined) ?
                                activity.connectedPool.getFilteringType().toString() :
                                        "");
                        if (showErrors)
                            itemHolder.tvInfo.setError(activity.connectedPool.getFilteringType().equals(ConnectedPool.FilteringType.Undefined) ? activity.getString(R.string.errorRequiredField) : null);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickFilteringType(itemHolder.tvInfo);
                            }
                        });
                        break;
                    case 5:
                        itemHolder.tvTitle.setText(activity.getString(R.string.cover));
                        itemHolder.tvInfo.setText(!activity.connectedPool.getCoverType().equals(ConnectedPool.CoverType.Undefined) ?
                                activity.connectedPool.getCoverType().toString() :
                                        "");
                        if (showErrors)
                            itemHolder.tvInfo.setError(activity.connectedPool.getCoverType().equals(ConnectedPool.CoverType.Undefined) ? activity.getString(R.string.errorRequiredField) : null);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickCoverType(itemHolder.tvInfo);
                            }
                        });
                        break;
                    case 6:
                        itemHolder.tvTitle.setText(activity.getString(R.string.waterTreatment));
                        itemHolder.tvInfo.setText(!activity.connectedPool.getWaterTreatmentType().equals(ConnectedPool.WaterTreatmentType.Undefined) ?
                                activity.connectedPool.getWaterTreatmentType().toString() :
                                        "");
                        if (showErrors)
                            itemHolder.tvInfo.setError(activity.connectedPool.getWaterTreatmentType().equals(ConnectedPool.WaterTreatmentType.Undefined) ? activity.getString(R.string.errorRequiredField) : null);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickWaterTreatmentType(itemHolder.tvInfo);
                            }
                        });
                        break;
                    case 7:
                        itemHolder.tvTitle.setText(activity.getString(R.string.phCorrection));
                        itemHolder.tvInfo.setText(!activity.connectedPool.getpHRegulationMode().equals(ConnectedPool.PHRegulationMode.Undefined) ?
                                activity.connectedPool.getpHRegulationMode().toString() :
                                        "");
                        if (showErrors)
                            itemHolder.tvInfo.setError(activity.connectedPool.getpHRegulationMode().equals(ConnectedPool.PHRegulationMode.Undefined) ? activity.getString(R.string.errorRequiredField) : null);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickPHRegulationMode(itemHolder.tvInfo);
                            }
                        });
                        break;
                    case 8:
                        itemHolder.tvTitle.setText(activity.getString(R.string.heatingSystem));
                        itemHolder.tvInfo.setText(!activity.connectedPool.getHeatingSystemType().equals(ConnectedPool.HeatingSystemType.Undefined) ?
                                activity.connectedPool.getHeatingSystemType().toString() :
                                        "");
                        if (showErrors)
                            itemHolder.tvInfo.setError(activity.connectedPool.getHeatingSystemType().equals(ConnectedPool.HeatingSystemType.Undefined) ? activity.getString(R.string.errorRequiredField) : null);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickHeatingSystemType(itemHolder.tvInfo);
                            }
                        });
                        break;
                    case 9:
                        itemHolder.tvTitle.setText(activity.getString(R.string.location));
                        // Location is shown only as set or blank; the coordinates themselves are
                        // not displayed.
                        itemHolder.tvInfo.setText(activity.connectedPool.isLocationSet() ? activity.getString(R.string.set) : "");
                        if (showErrors)
                            itemHolder.tvInfo.setError(!activity.connectedPool.isLocationSet() ? activity.getString(R.string.errorRequiredField) : null);
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickLocation(itemHolder.tvInfo);
                            }
                        });
                        break;
                }
        }

        /**
         * Header holder with one title text view.
         */
        class deviceSection_HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public deviceSection_HeaderViewHolder(View v) {
                super(v);
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new deviceSection_HeaderViewHolder(view);
        }

        /**
         * The header shows the section title passed to the constructor, in capitals.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            deviceSection_HeaderViewHolder headerHolder = (deviceSection_HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        /**
         * Footer holder; its title view is looked up but onBindFooterViewHolder writes nothing to
         * it.
         */
        class deviceSection_FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public deviceSection_FooterViewHolder(View v) {
                super(v);
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new deviceSection_FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            deviceSection_FooterViewHolder footerHolder = (deviceSection_FooterViewHolder) holder;
        }

        /**
         * A single item type for all rows, so getItemViewHolder always builds the same holder.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

    }

    /**
     * Assigned in onCreate; may be null before then, which updateUI checks for.
     */
    private ConnectedPoolRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Shows every model code as a popup anchored to the row's value text, aligned right.
     */
    private void onClickPoolModel(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, anchorView, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        // Group, id and order all equal the array index, so item.getItemId() maps straight back to
        // availablePoolModels; e.g. tapping the last item stores the localized "other" text.
        for(int i = 0; i < availablePoolModels.length; ++i) {
            menu.add(i, i, i, availablePoolModels[i].toString());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Stores the pick in the activity's pool and rebinds the rows; it returns false for
            // the click.
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity)(mThisActivity)).connectedPool.setPoolModel(availablePoolModels[item.getItemId()]);
                updateUI();
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Same popup pattern as the model picker, over the installation types; the item id is the
     * index into availableInstallationTypes.
     */
    private void onClickInstallationType(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, anchorView, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        for(int i = 0; i < availableInstallationTypes.length; ++i) {
            menu.add(i, i, i, availableInstallationTypes[i].toString());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity)(mThisActivity)).connectedPool.setInstallationType(availableInstallationTypes[item.getItemId()]);
                updateUI();
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Edits the volume in a dialog with one decimal number field. A value is stored only when it
     * differs from the old one, and the rows are rebound after.
     */
    private void onClickVolume(View view) {
        LayoutInflater inflater = mThisActivity.getLayoutInflater();
        // A throwaway LinearLayout supplies layout parameters while inflating; the view is not
        // attached to it.
        View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText valueEditText =  ((EditText) dialogLayout.findViewById(R.id.editText));

        // Captured before the dialog opens and compared in the positive handler; the field is
        // prefilled only when a volume is already set.
        final float oldVolume = ((PoolSettingsActivity)(mThisActivity)).connectedPool.getVolume();
        if (oldVolume != ConnectedPool.UNDEFINED_VOLUME)
            valueEditText.setText(String.valueOf(oldVolume));

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.volume) + " (" + getString(R.string.compactCubicMeter) + ")");

        valueEditText.setFocusable(true);
        // The keyboard accepts digits and a decimal point only.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(dialogLayout);
        // Puts the cursor after any prefilled value.
        valueEditText.setSelection(valueEditText.length());

        // Cancel hides the keyboard and closes without touching the pool.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                InputMethodManager imm =  (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        // Validate hides the keyboard, closes the dialog, then parses. Any parse failure,
        // including empty text, gives UNDEFINED_VOLUME. Example: old 40.0 and input "40" parse to
        // 40.0, so nothing changes; clearing the field when 40.0 was set stores UNDEFINED_VOLUME,
        // which blanks the row and makes checkErrors fail.
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                InputMethodManager imm =  (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
                // The fallback used when parsing fails below.
                float newValue = ConnectedPool.UNDEFINED_VOLUME;
                try {
                    newValue = Float.parseFloat(valueEditText.getText().toString());
                } catch (Exception e) {
                }
                // Exact float comparison; an identical value skips both the write and the refresh.
                if (newValue != oldVolume) {
                    ((PoolSettingsActivity) (mThisActivity)).connectedPool.setVolume(newValue);
                    updateUI();
                }
            }
        });
        // Buttons exist only after show(), so the colour changes come after it.
        AlertDialog alert = builder.show();

        // Asks for the keyboard to be shown as soon as the dialog appears.
        if (alert.getWindow() != null)
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Both buttons are tinted with the primary colour.
        Button b0 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        b0.setTextColor(ContextCompat.getColor(this, R.color.primary));
        Button b1 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        b1.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Same dialog flow as onClickVolume for the stabilizer rate, with ppm as the unit and
     * UNDEFINED_CYANURIC_ACID_RATE as both the "not set" marker and the parse fallback.
     */
    private void onClickCyanuricAcidRate(View view) {
        LayoutInflater inflater = mThisActivity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText valueEditText =  ((EditText) dialogLayout.findViewById(R.id.editText));

        // Prefills the field only for a set rate; also the value the new input is compared
        // against.
        final float oldRate = ((PoolSettingsActivity)(mThisActivity)).connectedPool.getCyanuricAcidRate();
        if (oldRate != ConnectedPool.UNDEFINED_CYANURIC_ACID_RATE)
            valueEditText.setText(String.valueOf(oldRate));

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.stabilizerRate) + " (" + getString(R.string.ppm) + ")");

        valueEditText.setFocusable(true);
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(dialogLayout);
        valueEditText.setSelection(valueEditText.length());

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                InputMethodManager imm =  (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                InputMethodManager imm =  (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
                // Empty or unparseable input turns into UNDEFINED_CYANURIC_ACID_RATE, which resets
                // the row to "(optional)" if a rate was set before.
                float newValue = ConnectedPool.UNDEFINED_CYANURIC_ACID_RATE;
                try {
                    newValue = Float.parseFloat(valueEditText.getText().toString());
                } catch (Exception e) {
                }
                // Stored and refreshed only when the parsed value differs exactly from the old
                // rate.
                if (newValue != oldRate) {
                    ((PoolSettingsActivity) (mThisActivity)).connectedPool.setCyanuricAcidRate(newValue);
                    updateUI();
                }
            }
        });

        AlertDialog alert = builder.show();

        if (alert.getWindow() != null)
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button b0 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        b0.setTextColor(ContextCompat.getColor(this, R.color.primary));
        Button b1 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        b1.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Popup over the filtering types; the item id is the index into availableFilteringTypes.
     */
    private void onClickFilteringType(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, anchorView, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        for(int i = 0; i < availableFilteringTypes.length; ++i) {
            menu.add(i, i, i, availableFilteringTypes[i].toString());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity)(mThisActivity)).connectedPool.setFilteringType(availableFilteringTypes[item.getItemId()]);
                updateUI();
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Popup over the cover types, including None as a real choice distinct from Undefined.
     */
    private void onClickCoverType(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, anchorView, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        for(int i = 0; i < availableCoverTypes.length; ++i) {
            menu.add(i, i, i, availableCoverTypes[i].toString());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity)(mThisActivity)).connectedPool.setCoverType(availableCoverTypes[item.getItemId()]);
                updateUI();
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Popup over the water treatment types; the item id indexes availableWaterTreatmentTypes.
     */
    private void onClickWaterTreatmentType(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, anchorView, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        for(int i = 0; i < availableWaterTreatmentTypes.length; ++i) {
            menu.add(i, i, i, availableWaterTreatmentTypes[i].toString());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity)(mThisActivity)).connectedPool.setWaterTreatmentType(availableWaterTreatmentTypes[item.getItemId()]);
                updateUI();
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Popup over the pH regulation modes, manual or automatic.
     */
    private void onClickPHRegulationMode(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, anchorView, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        for(int i = 0; i < availablePHRegulationModes.length; ++i) {
            menu.add(i, i, i, availablePHRegulationModes[i].toString());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity)(mThisActivity)).connectedPool.setpHRegulationMode(availablePHRegulationModes[item.getItemId()]);
                updateUI();
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Popup over the heating system types, including None as a real choice.
     */
    private void onClickHeatingSystemType(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, anchorView, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        for(int i = 0; i < availableHeatingSystemTypes.length; ++i) {
            menu.add(i, i, i, availableHeatingSystemTypes[i].toString());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity)(mThisActivity)).connectedPool.setHeatingSystemType(availableHeatingSystemTypes[item.getItemId()]);
                updateUI();
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Opens the map screen and passes on the installation flag. This activity's onResume rebinds
     * the rows when the user comes back.
     */
    private void onClickLocation(View anchorView) {
        Intent intent = new Intent(mThisActivity, MapActivity.class);
        intent.putExtra("fromInstallation", fromInstallation);
        startActivity(intent);
        // Slide transition for entering the map screen.
        mThisActivity.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
    }

}
