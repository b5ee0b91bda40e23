/*
 * Shows an information screen for one stored product, looked up by serial number from the saved
 * state or the launching intent, and closes itself when no product matches. A sectioned
 * RecyclerView lists the product's default name plus one or two action rows (network settings,
 * calibration or software update), and the product's class decides which rows appear. Action rows
 * respond to clicks only while the product is reached over Bluetooth with a known Bluetooth
 * device; otherwise they are greyed out. Clicks go back into the activity, which either starts
 * another screen or, for the update row, decides at once in DFU mode or starts an identification
 * and waits for product events. Events for this product that arrive while resumed hide the busy
 * indicator, refresh every row through updateUI, show the update popups, store the product and
 * handle a Bluetooth key.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.LRBSTCOMPACT_EU;
import fr.welmevio.connectedpool.data_model.products.LRMPC_EU;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on the base activity for mThisActivity, mEnteteTextView, isResumed, hasBeenRead, busy
 * display, the update popups and Bluetooth availability checks.
 */
public class ControllerInformationActivity extends WFBLActivity {

    /**
     * Request code passed when launching sensor calibration for a result, so the returned result
     * can be matched to that launch.
     */
    private static final int REQUEST_CALIBRATION = 4678;

    //states
    private String deviceSerialNumber;
    
    //model
    private Product device;
    
    //views
    private CurvesView curvesView;
    /**
     * Built in onCreate only after device is known, because the adapter constructor reads device
     * to choose its sections.
     */
    private RecyclerView recyclerView;
    private ControllerInformationRecyclerViewAdapter recyclerViewAdapter;

    //overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved-state key and the intent extra key are both "deviceSerialNumber", matching
        // what onSaveInstanceState writes.
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.controller_information_activity);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        this.curvesView = this.findViewById(R.id.blueCurves);
        this.curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // A restored state takes priority over the intent, so a recreated screen keeps the same
        // product even if the intent changes.
        if (savedInstanceState != null) {
            this.deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        } else {
            if (this.getIntent() != null) {
                this.deviceSerialNumber = this.getIntent().getStringExtra("deviceSerialNumber");

            }
        }

        // A null or empty serial number skips the DataManager lookup.
        if (this.deviceSerialNumber != null && !this.deviceSerialNumber.isEmpty()) {
            this.device = DataManager.getInstance().getDevice(this.deviceSerialNumber);

        } else {
            this.device = this.device;
        }

        // Without a product nothing below can run, since the header text, the adapter sections and
        // every row binding dereference device; finish and return stop onCreate here.
        if (this.device == null) {
            this.finish();
            return;
        }
        
        this.mEnteteTextView = this.findViewById(R.id.enteteTextView);

        // Header text follows the product class, checked in this order: LRBSTCOMPACT_EU, then
        // LRMPC_EU, then every other product.
        if (this.device instanceof LRBSTCOMPACT_EU) {
            this.mEnteteTextView.setText(this.getString(R.string.myWaterairBox));

        } else if (this.device instanceof LRMPC_EU) {
            this.mEnteteTextView.setText(this.getString(R.string.myMpc));

        } else {
            this.mEnteteTextView.setText(this.getString(R.string.myConnectedAnalyzer));
        }

        // The toolbar's navigation arrow behaves exactly like the system back action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ControllerInformationActivity.this.onBackPressed();
            }
        });

        this.recyclerView = this.findViewById(R.id.recyclerView);
        // Cast is needed because the adapter takes this activity type while mThisActivity is
        // declared with a broader type in the base class.
        this.recyclerViewAdapter = new ControllerInformationActivity.ControllerInformationRecyclerViewAdapter((ControllerInformationActivity) this.mThisActivity);

        this.recyclerView.setAdapter(this.recyclerViewAdapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.mThisActivity));
        // The divider orientation is taken from the layout manager set just above, so
        // setLayoutManager must run before this line.
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.mThisActivity, ((LinearLayoutManager) this.recyclerView.getLayoutManager()).getOrientation()) {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // For rows whose section item view type is 1, the outRect is left unset, so no
                // divider space is reserved for them.
                int position = parent.getChildAdapterPosition(view);

                // no divider for view type 1
                if (ControllerInformationActivity.this.recyclerViewAdapter.getSectionItemViewType(position) != 1) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }

            // Drawing is handed to the adapter, which receives the decoration's own drawable,
            // instead of using the default drawing for every child.
            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                recyclerViewAdapter.drawDividers(c, parent, getDrawable());
            }

        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores only the serial number; onCreate looks the product up again from DataManager on
        // recreation.
        outState.putString("deviceSerialNumber", this.deviceSerialNumber);
    }

    @Override
    protected void onResume() {
        // Refreshes the rows first so their enabled state reflects the current Bluetooth
        // connection, then lets the base class check that Bluetooth LE is usable.
        super.onResume();

        this.updateUI();

        this.ensureBleIsAvailable();
    }

    /**
     * Reached only from the software update row, which is clickable only when the product is
     * reachable over Bluetooth.
     */
    private void onClickCheckForUpdate(View view) {

        // In DFU mode the answer is given straight away from the stored product data, without
        // talking to the device.
        if (this.device.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU) {

            if (this.isUpdateAvailable(this.device)) {
                showControllerUpdateRequiredPopup(this.device);
                
            } else {
                showControllerAlreadyUpToDatePopup(this.device);
            }

        } else {

            // The busy indicator stays on until a product event of type 1 or 4 for this device
            // turns it off in onProductEvent.
            this.showBusy(true);
            this.device.identificationInstall();
        }
    }

/*
 * Events
 */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {

        // Events about other products, or any that arrive while this screen is not resumed, are
        // ignored. Subscribe with MAIN delivers the event on the UI thread, so views can be
        // touched directly.
        if (this.isResumed && event.product.equals(this.device)) {

            // Event types not listed in this switch fall through without any effect.
            switch (event.type) {
                case 3:
                    this.onProductIdentification(this.device);
                    break;

                // Ends the connection and hides the busy indicator, then asks the user to turn
                // Bluetooth on if Bluetooth LE is not started.
                case 1:
                    SoundPlayer.getInstance().playSound(false);

                    BleManager.getInstance().endConnection();
                    this.showBusy(false);

                    if (!App.getInstance().isBluetoothLEStarted()) {
                        this.askBTActivation();
                    }

                    break;

                // The connection is closed and hasBeenRead set before updateUI, so the rows are
                // rebound from the freshly read data before the popup appears.
                case 4:
                    BleManager.getInstance().endConnection();
                    this.hasBeenRead = true;
                    this.showBusy(false);
                    this.updateUI();

                    if (this.isUpdateAvailable(this.device)) {
                        this.showControllerUpdateRequiredPopup(this.device);

                    } else {
                        this.showControllerAlreadyUpToDatePopup(this.device);
                    }

                    // The product is saved locally first, and then passed to
                    // Networking.updateIJCModule.
                    DataManager.getInstance().saveProduct(this.device);
                    Networking.updateIJCModule(this.device);
                    break;

                case 13:
                    // Reads the key from the event body bundle as an int.
                    int key = event.body.getInt("key");
                    
                    // Any key outside 0..9999999 is treated as 0; for example -5 or 12345678 both
                    // become 0 and take the key == 0 path below.
                    if (key < 0 || key > 9999999) {
                        key = 0;
                    }

                    // When the key is 0, the stored key is set to 0 and the requester, if there is
                    // one, is told the key was handled; a nonzero key is passed to askForKey along
                    // with the device.
                    if (key == 0) {
                        this.device.generalData.setBluetoothKey(key);

                        if (this.device instanceof LRBSTCOMPACT_EU) {

                            if (this.device.getRequester() != null) {
                                this.device.getRequester().bluetoothKeyHasBeenHandled();
                            }

                        } else {

                            if (this.device.getRequester() != null) {
                                this.device.getRequester().bluetoothKeyHasBeenHandled();
                            }
                        }

                    } else {
                        this.askForKey(key, this.device);
                    }

                    break;
            }
        }
    }
    
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // The base class handles the event first, whatever the product; the refresh below applies
        // only to this screen's product while resumed.
        super.onBluetoothEvent(event);

        if (this.isResumed && event.product.equals(this.device)) {

            switch (event.type) {
                case 1:
                    this.updateUI();
                    break;
            }
        }
    }
    
/*
 * Tools
 */

    private void onActionClick(View view) {

        // LRBSTCOMPACT_EU products open network settings without expecting a result; every other
        // product opens calibration of input 1 and expects a result tagged with
        // REQUEST_CALIBRATION.
        if (this.device instanceof LRBSTCOMPACT_EU) {
            Intent intent = new Intent(this.mThisActivity, NetworkSettingsActivity.class);
            intent.putExtra("fromInstallation", false);
            this.startActivity(intent);

        } else {
            Intent intent = new Intent(this.mThisActivity, SensorCalibrationActivity.class);
            intent.putExtra("inputIndex", 1);
            intent.putExtra("fromInstallation", false);
            this.startActivityForResult(intent, REQUEST_CALIBRATION);
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // The adapter is null when onCreate returned early because no product was found.
        if (this.recyclerViewAdapter != null) {
            this.recyclerViewAdapter.update();
        }
    }

    /**
     * A section with a single row that shows the product's default name; index selects what that
     * row shows, and only index 0 binds any content.
     */
    static class ControllerInformationSection extends Section {

        ControllerInformationActivity activity;
        String title;
        int index;

        public ControllerInformationSection(ControllerInformationActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * One content row per section, so binding only ever sees pos 0.
         */
        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int pos) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new ControllerInformationSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
            ControllerInformationSection.HeaderViewHolder headerViewHolder = (ControllerInformationSection.HeaderViewHolder) viewHolder;

            headerViewHolder.tvTitle.setText(this.title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            return new ControllerInformationSection.ControllerInformationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
            ControllerInformationSection.ControllerInformationViewHolder itemViewHolder = (ControllerInformationSection.ControllerInformationViewHolder) viewHolder;

            // Any index other than 0 leaves the row with whatever the layout or a previous binding
            // set.
            if (this.index == 0) {

                if (pos == 0) {
                    itemViewHolder.tvTitle.setText(this.activity.getString(R.string.defaultName));
                    itemViewHolder.tvInfo.setText(this.activity.device.getDefaultName());
                    // Clears any earlier listener, so that a recycled row cannot keep a click
                    // action.
                    itemViewHolder.itemView.setOnClickListener(null);
                    itemViewHolder.tvInfo.setVisibility(View.VISIBLE);
                }
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);

                this.tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Product and alert icons are hidden once, when the holder is created, since this row
         * shows only text.
         */
        class ControllerInformationViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public ControllerInformationViewHolder(@NonNull View itemView) {
                super(itemView);

                this.ivProduct = itemView.findViewById(R.id.productImageView);
                this.ivAlert = itemView.findViewById(R.id.alertImageView);
                this.tvTitle = itemView.findViewById(R.id.titleTextView);
                this.tvInfo = itemView.findViewById(R.id.infoTextView);
                this.container = itemView.getRootView();

                this.ivProduct.setVisibility(View.GONE);
                this.ivAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single action row with an optional footer; index 0 shows network settings or calibration,
     * depending on the product class, and index 1 shows the software update entry.
     */
    static class OptionSection extends Section {

        ControllerInformationActivity activity;
        String title;
        String footer;
        int index;

        /**
         * footer must be non-null, because its isEmpty call below would throw on null; an empty
         * string means the section is built without a footer.
         */
        public OptionSection(ControllerInformationActivity activity, String title, String footer, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);

            this.activity = activity;
            this.title = title;
            this.footer = footer;
            this.index = index;
            
            if (this.footer.isEmpty()) {
                this.setHasFooter(false);
                
            } else {
                this.setHasFooter(true);
            }
        }

        /**
         * One action row per section, so only pos 0 is bound.
         */
        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int pos) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new ControllerInformationActivity.OptionSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
            ControllerInformationActivity.OptionSection.HeaderViewHolder headerViewHolder = (ControllerInformationActivity.OptionSection.HeaderViewHolder) viewHolder;

            headerViewHolder.tvTitle.setText(this.title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new ControllerInformationActivity.OptionSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
            ControllerInformationActivity.OptionSection.FooterViewHolder footerViewHolder = (ControllerInformationActivity.OptionSection.FooterViewHolder) viewHolder;

            footerViewHolder.tvTitle.setText(this.footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            return new ControllerInformationActivity.OptionSection.OptionViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
            ControllerInformationActivity.OptionSection.OptionViewHolder itemViewHolder = (ControllerInformationActivity.OptionSection.OptionViewHolder) viewHolder;

            // Unknown indexes reach the default branch and bind nothing.
            switch (this.index) {
                default:
                    break;

                case 0:

                    if (pos == 0) {
                        // The product icon is hidden at bind time, while the alert icon is hidden
                        // when the holder is created.
                        itemViewHolder.ivProduct.setVisibility(View.GONE);

                        // Here LRBSTCOMPACT_EU gets the network settings label, and all other
                        // products get the calibration label; the click handler is the same, and
                        // onActionClick makes the same class check to choose the screen.
                        if (this.activity.device instanceof LRBSTCOMPACT_EU) {
                            itemViewHolder.tvTitle.setText(this.activity.getString(R.string.networkSettings));

                            // The row is enabled only while the product is reached over Bluetooth
                            // and has a non-null Bluetooth device; otherwise it has no click
                            // listener and grey text.
                            if (this.activity.device.communicationData.isByBluetooth() && this.activity.device.communicationData.getBluetoothDevice() != null) {
                                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        OptionSection.this.activity.onActionClick(view);
                                    }
                                });

                                itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.primary_dark));

                            } else {
                                // The listener is removed explicitly because row views are
                                // recycled, and could otherwise keep an enabled listener from an
                                // earlier binding.
                                itemViewHolder.itemView.setOnClickListener(null);
                                itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, android.R.color.darker_gray));
                            }

                        } else {
                            // Calibration label for every product that is not LRBSTCOMPACT_EU,
                            // with the same Bluetooth condition controlling whether it is enabled.
                            itemViewHolder.tvTitle.setText(this.activity.getString(R.string.calibrate));

                            if (this.activity.device.communicationData.isByBluetooth() && this.activity.device.communicationData.getBluetoothDevice() != null) {
                                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        OptionSection.this.activity.onActionClick(view);
                                    }
                                });

                                itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.primary_dark));

                            } else {
                                itemViewHolder.itemView.setOnClickListener(null);
                                itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, android.R.color.darker_gray));
                            }
                        }

                        // Centred text applies whether the row is enabled or not.
                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }

                    break;

                // The software update row, whose click handler goes to onClickCheckForUpdate.
                case 1:

                    if (pos == 0) {
                        itemViewHolder.ivProduct.setVisibility(View.GONE);
                        itemViewHolder.tvTitle.setText(this.activity.getString(R.string.softwareUpdate));

                        // Uses the same enable rule as the other action rows, so updateUI has to
                        // re-run after a Bluetooth change for this row to switch state.
                        if (this.activity.device.communicationData.isByBluetooth() && this.activity.device.communicationData.getBluetoothDevice() != null) {
                            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    OptionSection.this.activity.onClickCheckForUpdate(view);
                                }
                            });

                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.primary_dark));

                        } else {
                            // Greyed out with no click handler while no Bluetooth connection is
                            // available.
                            itemViewHolder.itemView.setOnClickListener(null);
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, android.R.color.darker_gray));
                        }

                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }

                    break;
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);

                this.tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * The footer text is made visible when the holder is created, and onBindFooterViewHolder
         * fills it with the section's footer string.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(@NonNull View itemView) {
                super(itemView);

                this.tvTitle = itemView.findViewById(R.id.tvTitle);
                this.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Keeps the product icon so each binding can hide it; the alert icon is hidden once, here.
         */
        class OptionViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public OptionViewHolder(@NonNull View itemView) {
                super(itemView);

                this.ivProduct = itemView.findViewById(R.id.productImageView);
                this.ivAlert = itemView.findViewById(R.id.alertImageView);
                this.tvTitle = itemView.findViewById(R.id.titleTextView);

                this.ivAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sections adapter
     */
    private class ControllerInformationRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        /**
         * Reads the outer device, so it must be constructed only after onCreate has loaded a
         * non-null product.
         */
        public ControllerInformationRecyclerViewAdapter(ControllerInformationActivity activity) {

            // The information section is always first, tagged "0".
            this.addSection(String.valueOf(0), new ControllerInformationActivity.ControllerInformationSection(activity, getString(R.string.information), 0));

            // LRBSTCOMPACT_EU gets information plus the network settings row; LRMPC_EU gets
            // information plus the update row; all other products get a calibration row with no
            // footer followed by an update row that carries the proximity footer.
            if (ControllerInformationActivity.this.device instanceof LRBSTCOMPACT_EU) {
                this.addSection(String.valueOf(2), new ControllerInformationActivity.OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 0));

            } else if (ControllerInformationActivity.this.device instanceof LRMPC_EU) {
                // Tags are passed as strings, and each product class adds different tags, so no
                // tag is added twice.
                this.addSection(String.valueOf(1), new ControllerInformationActivity.OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

            } else {
                // An empty footer string makes this section skip its footer, so the proximity hint
                // appears only once, under the last section.
                this.addSection(String.valueOf(1), new ControllerInformationActivity.OptionSection(activity, "", "", 0));
                this.addSection(String.valueOf(2), new ControllerInformationActivity.OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));
            }
        }

        /**
         * Rebinds every row, which re-evaluates each row's enabled state and default name from the
         * product's current data.
         */
        public void update() {
            ControllerInformationActivity.this.recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
