/*
 * Shows the outputs of a connected pool's programming module as a list and lets the user switch
 * each one on or off, open its programming screen, or send changed settings back. It gets its
 * device from the hosting activity's connected pool, which also lends the gateway's routing. Bus
 * events and a delayed status poll drive its reads. Product events on the main thread then update
 * the shared DataManager cache, which serves as the baseline for change detection. The nested
 * adapter and section read the fragment's device and that cache to build one row per output.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment de programmation de la piscine
 */
public class PoolProgrammingFragment extends WFBLFragment {

    /**
     * Single shared fragment object, created the first time getInstance runs and returned by every
     * later call, so its fields outlive each view it inflates.
     */
    private static PoolProgrammingFragment instance;

    /**
     * Singleton constructeur
     */
    public static PoolProgrammingFragment getInstance() {
        if (instance == null) {
            instance = new PoolProgrammingFragment();
        }

        return instance;
    }

    /**
     * Ui
     */
    private RecyclerView recyclerView;
    /**
     * Built in onActivityCreated, so it stays null until then; updateUI checks for null because
     * onResume can run before any adapter is attached.
     */
    private PoolProgrammingRecyclerViewAdapter recyclerViewAdapter;
    private CurvesView curvesView;
    /**
     * Send button, kept hidden until the device's programming differs from the cached copy; see
     * updateSendButton.
     */
    private FloatingActionButton mSendButton;
    /**
     * View behind the toolbar whose height is grown by the status bar height so the toolbar
     * background reaches under it.
     */
    private View appBarBackground;
    /**
     * Data
     */
    private Product device;
    /**
     * SwipeLayout pour le Refresh
     */
    protected SwipeRefreshLayout swipeLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds and wires views here; adapter, device and refresh listener are set up in
        // onActivityCreated, which relies on these fields being set first.
        final View view = inflater.inflate(R.layout.pool_programming_fragment, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        curvesView = view.findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = view.findViewById(R.id.sendButton);
        // Routes the button through onClickTransmit, so a tap and any other call of that method
        // take the same path.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTransmit(v);
            }
        });
        appBarBackground = view.findViewById(R.id.appBarBackground);

        swipeLayout = view.findViewById(R.id.swipe_container);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Gestion du Status bar height
        ViewGroup.LayoutParams lp = appBarBackground.getLayoutParams();
        // Adds the status bar height to the layout height each time this runs. For example, a
        // 56-pixel bar with a 24-pixel status bar becomes 80 pixels.
        lp.height += Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(lp);

        // The adapter keeps this fragment so its section can read device and the cache while
        // binding rows.
        recyclerViewAdapter = new PoolProgrammingRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // The divider decoration keeps its default offsets for every row except those whose
        // section item view type is 1. Those rows get no separator space.
        recyclerView.addItemDecoration(new DividerItemDecoration(mActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Pas de separateur pour le type de vue 1
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });

        // On récupère le device lu dans l'activite
        if (mActivity.connectedPool != null) {
            // The device inherits routing from the gateway: its parent serial number, its address
            // (its local URLs go through the gateway) and the net and web-server flags. The
            // online flag is only ever set here, never cleared. If connectedPool is null, device
            // stays null, and onClickRefresh returns without sending a request.
            device = mActivity.connectedPool.getMPC();
            // Dans le cas ou on peut passer par la passerelle
            device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
            device.communicationData.setAddress(mActivity.connectedPool.getGateway().communicationData.getAddress());
            device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
            device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
            if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                device.communicationData.setOnline();
            }
        }

        // A pull to refresh goes through the same path as the resume refresh, with a null view.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        // Set the colors used in the ProgressBar
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
    }

    /**
     * Redraws from whatever data is already held before asking the device for fresh data, so the
     * list is not blank while the request runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
        onClickRefresh(null);
    }

    /**
     * Rafraichissement des parametres d'un appareil
     */
    public void onClickRefresh(View view) {
        // Arret des shedules de status
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        // Stops any delayed status poll and asks App to drop queued requests tagged
        // "devicesRequests", so an older reply cannot land after this new request.
        App.getInstance().cancelPendingRequests("devicesRequests");

        // With no device, the spinner is stopped and no request is sent; this is the state when
        // the activity had no connected pool.
        if (device == null) {
            showBusy(false);
            return;
        }

        // Selon l'association des appareils
        if (hasBeenRead) {
            requestStatus();
        } else {
            if (!device.communicationData.isOnline()) {
                showBusy(false);
                updateUI();
            } else {
                requestInfo();
            }
        }
    }

    /**
     * Fonction a l'expiration du timer de detection de changement de status : envoi d'une nouvelle demande de status a faire
     */
    @Override
    protected void fonctionRunnableStatusDetect() {
        // Each expiry of the delayed poll sends a new status request; the poll is re-armed only
        // when a reply for this device arrives in onProductEvent.
        requestStatus();
    }

    /**
     * Requetes
     */
    protected void configRequest() {
        // Animation de la roue
        showBusy(true);
        // Sends the cached copy of the device held by DataManager, not the device object shown in
        // the list.
        device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
    }

    protected void requestInfo() {
        // Animation de la roue
        showBusy(true);
        // Starts identification of the device; the reply comes back later as a ProductEvent that
        // onProductEvent handles.
        device.identification();
    }

    protected void requestStatus() {
        // Status is only asked for while the device is flagged online; otherwise the spinner is
        // turned off and no request goes out.
        if (device.communicationData.isOnline()) {
            // Animation de la roue
            showBusy(true);
            device.readState();
        } else {
            showBusy(false);
        }
    }

    /**
     * Clique sur la ligne : on affiche l'activité de configuration
     */
    private void handleSection1ListClick(int index) {
        // Opens the programming screen for one output; the row position is passed as
        // "programIndex" so that screen knows which program to edit.
        Intent i = new Intent(mActivity, PoolProgramActivity.class);
        i.putExtra("programIndex", index);
        startActivity(i);
        // Swaps the default activity transition for the slide animations.
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Ecoute du bus pour la connectivité
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        // The base class handles the event first; the block below runs only while the fragment is
        // resumed.
        super.onConnectedPoolEvent(event);

        // Events that arrive while the fragment is not resumed are dropped here, so no device
        // rebuild happens in the background.
        if (isResumed) {
            switch (event.type) {
                // Rebuilds device from the connected pool with the same gateway routing as
                // onActivityCreated. A reread follows only if a first read already succeeded;
                // otherwise the next resume triggers it.
                case 2:
                    // On reconstruit le device
                    if (mActivity.connectedPool != null) {
                        device = mActivity.connectedPool.getMPC();
                        // Dans le cas ou on peut passer par la passerelle
                        device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                        device.communicationData.setAddress(mActivity.connectedPool.getGateway().communicationData.getAddress());
                        device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                        device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                        if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                            device.communicationData.setOnline();
                        }
                    }

                    // On effectue une nouvelle lecture seulement si les param ont déjà été lus
                    if (hasBeenRead) {
                        onClickRefresh(null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void updateUI() {
        // The base class updates first; then every row is rebound and the send button is
        // re-evaluated against the cache.
        super.updateUI();

        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        updateSendButton();
    }


    /**
     * Ecoute du bus pour les appareils
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are ignored unless the fragment is resumed and the event's product equals the
        // current device, so replies for other products or a replaced device do nothing.
        if (isResumed) {
            // Gestion des differents events
            if (event.product.equals(device)) {
                switch (event.type) {
                    case 3:
                        // Passes the identified device on to onProductIdentification.
                        onProductIdentification(device);
                        break;
                    case 4:
                        // On mémorise le status du device la 1ere fois
                        if (isFirstStatus) {
                            // Only on the first reply of this type are the device's fields and
                            // status copied into the cache. Later replies leave the cache as the
                            // baseline that updateSendButton and the row titles compare against.
                            device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                        }
                        isFirstStatus = false;

                        // Marks the device as read, so later refreshes go straight to
                        // requestStatus and the send button may appear.
                        hasBeenRead = true;
                        statusHasBeenDone = true;
                        updateUI();
                        // Fin de l'action
                        showBusy(false);
                        // Relance de la detection de status
                        mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                        break;
                    case 1:
                        // Fin de l'action
                        showBusy(false);
                        updateUI();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Gestion des widgets/controles de synthese en fonction de l'avancement de l'action
     */
    @Override
    protected void showBusy(boolean busy) {
        // When asked to be busy, the spinner is started only if not already spinning. Stopping
        // always clears it.
        if (busy) {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }
        } else {
            swipeLayout.setRefreshing(false);
        }
    }


    @Override
    public void onClickTransmit(View view) {
        // The button is disabled first so a second tap cannot send the configuration twice while
        // this one runs.
        enableView(mSendButton, false);

        // Arret des demandes de status
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        // Envoi de la configuration sur l'appareil
        configRequest();
    }

    protected void updateSendButton() {
        // Starts from hidden, so the button stays invisible when nothing has been read yet, the
        // device is null, or the programming matches the cache.
        int visibilite = View.INVISIBLE;
        if (hasBeenRead && (device != null)) {
            // Si on a modifie quelquechose, on affiche le bouton d'envoi
            PoolProgramming ecran = device.poolProgramming;
            PoolProgramming cache = DataManager.getInstance().getDeviceCache(device).poolProgramming;
            // The button appears only when the device's programming differs from the cached
            // programming captured at the first read.
            if (ecran.isDifferent(cache)) {
                visibilite = View.VISIBLE;
            }
        }
        mSendButton.setVisibility(visibilite);

        // MAJ visuelle
        if (visibilite == View.VISIBLE) {
            // The enabled state is only set while the button is visible. Enabled when the device
            // is online, otherwise shown but disabled.
            if (this.device != null && this.device.communicationData.isOnline()) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
        }
    }

    @Override
    public int getPositionInActivity() {
        // Fixed value returned to the hosting activity through the base class.
        return 3;
    }

    /**
     * Inner class RecyclerView Adapter
     */
    private class PoolProgrammingRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        /**
         * Adds one section keyed "0" with an empty title and index 0, so the list holds a single
         * header followed by the outputs.
         */
        public PoolProgrammingRecyclerViewAdapter(PoolProgrammingFragment fragment) {
            addSection(String.valueOf(0), new PoolProgrammingSection(fragment, "", 0));
        }

        public void update() {
            // Rebinds every row, so row state always reflects the current device and cache.
            notifyDataSetChanged();
        }
    }

    /**
     * Inner class Section
     */
    static class PoolProgrammingSection extends Section {

        /**
         * Back reference used to reach the device, the activity and the string resources during
         * binding.
         */
        PoolProgrammingFragment fragment;
        String title;
        int index;

        public PoolProgrammingSection(PoolProgrammingFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal() {
            // One row per output reported by the device's manufacturer data; no rows while device
            // is null. Binding then indexes mPrograms by position, so both program arrays must
            // hold at least that many entries.
            if (fragment.device != null) {
                return fragment.device.manufacturerData.getNbOut();
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The header shows the section title in capitals; with the empty title used by the
            // adapter, the text is empty.
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolProgrammingViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every item row uses view type 0 and the same holder.
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            PoolProgrammingViewHolder customHolder = (PoolProgrammingViewHolder) holder;
            // Live state drives the image, status text and switch, while the title below comes
            // from the cached program.
            PoolProgramming.PoolProgram program = fragment.device.poolProgramming.mPrograms[position];
            PoolProgramming.PoolProgram cacheProgram = DataManager.getInstance().getDeviceCache(fragment.device).poolProgramming.mPrograms[position];

            // Titre
            String titre = cacheProgram.mName;
            // An empty cached name falls back to a default label by program index: 0 pump, 1
            // projector, 2 auxiliary; any other index keeps the empty title.
            if (titre.isEmpty()) {
                switch (cacheProgram.index) {
                    case 0 :
                        titre = fragment.getString(R.string.pump);
                        break;
                    case 1 :
                        titre = fragment.getString(R.string.projector);
                        break;
                    case 2 :
                        titre = fragment.getString(R.string.auxiliary);
                        break;
                }
            }
            customHolder.tvTitle.setText(titre);

            // Image et status
            customHolder.onOffSwitch.setOnCheckedChangeListener(null);
            // Only positions 0 to 2 get an image, status and switch state; position 0 uses drop
            // images and handles four states, including boost, while 1 and 2 use light images and
            // handle three.
            switch (position) {
                // Pompe de circulation
                case 0:
                    if (program.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                        Drawable drawableBoost = ContextCompat.getDrawable(fragment.mActivity, R.drawable.drop_reverse);
                        // mutate gives this drawable its own state, so the gray filter does not
                        // carry over to other uses of the same resource.
                        drawableBoost.mutate();
                        drawableBoost.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                        customHolder.ivProduct1.setImageDrawable(drawableBoost);
                        customHolder.ivProduct2.setImageDrawable(null);
                        customHolder.tvStatus.setText(fragment.getString(R.string.inactive));
                        customHolder.onOffSwitch.setChecked(false);
                    } else if (program.state == PoolProgramming.PoolProgram.PoolProgramState.active) {
                        Drawable drawableActive1 = ContextCompat.getDrawable(fragment.mActivity, R.drawable.water_clock_1);
                        Drawable drawableActive2 = ContextCompat.getDrawable(fragment.mActivity, R.drawable.water_clock_2);
                        drawableActive1.mutate();
                        drawableActive2.mutate();
                        drawableActive1.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        drawableActive2.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
                        customHolder.ivProduct1.setImageDrawable(drawableActive1);
                        customHolder.ivProduct2.setImageDrawable(drawableActive2);
                        // The remaining duration is split into two zero-padded fields; for
                        // example, 125 gives 125 / 60 = 2 and 125 % 60 = 5, shown as "02:05".
                        customHolder.tvStatus.setText(fragment.getString(R.string.active) + ' ' + String.format("%02d:%02d", (program.remainingDuration / 60), (program.remainingDuration % 60)));
                        customHolder.onOffSwitch.setChecked(true);
                    } else if (program.state == PoolProgramming.PoolProgram.PoolProgramState.manual) {
                        Drawable drawableManual1 = ContextCompat.getDrawable(fragment.mActivity, R.drawable.drop_manual_1);
                        Drawable drawableManual2 = ContextCompat.getDrawable(fragment.mActivity, R.drawable.drop_manual_2);
                        drawableManual1.mutate();
                        drawableManual2.mutate();
                        drawableManual1.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        drawableManual2.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
                        customHolder.ivProduct1.setImageDrawable(drawableManual1);
                        customHolder.ivProduct2.setImageDrawable(drawableManual2);
                        String str = fragment.getString(R.string.manual) + ' ' + fragment.getString(R.string.active).toLowerCase() + ' ';
                        // A positive remaining duration is shown as a countdown; zero or less is
                        // shown with the "permanent" text.
                        if (program.remainingDuration > 0) {
                            str += String.format("%02d:%02d", (program.remainingDuration / 60), (program.remainingDuration % 60));
                        } else {
                            str += fragment.getString(R.string.permanent);
                        }
                        customHolder.tvStatus.setText(str);
                        customHolder.onOffSwitch.setChecked(true);
                    } else if (program.state == PoolProgramming.PoolProgram.PoolProgramState.boost) {
                        Drawable drawableManual1 = ContextCompat.getDrawable(fragment.mActivity, R.drawable.drop_manual_1);
                        Drawable drawableManual2 = ContextCompat.getDrawable(fragment.mActivity, R.drawable.drop_manual_2);
                        drawableManual1.mutate();
                        drawableManual2.mutate();
                        drawableManual1.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        drawableManual2.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
                        customHolder.ivProduct1.setImageDrawable(drawableManual1);
                        customHolder.ivProduct2.setImageDrawable(drawableManual2);
                        customHolder.tvStatus.setText(fragment.getString(R.string.boost) + ' ' + String.format("%02d:%02d", (program.remainingDuration / 60), (program.remainingDuration % 60)));
                        customHolder.onOffSwitch.setChecked(true);
                    }
                    break;
                // Projecteur et auxiliaire
                case 1:
                case 2:
                    if (program.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                        Drawable drawableBoost = ContextCompat.getDrawable(fragment.mActivity, R.drawable.light);
                        drawableBoost.mutate();
                        drawableBoost.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                        customHolder.ivProduct1.setImageDrawable(drawableBoost);
                        customHolder.ivProduct2.setImageDrawable(null);
                        customHolder.tvStatus.setText(fragment.getString(R.string.turnedOff));
                        customHolder.onOffSwitch.setChecked(false);
                    } else if (program.state == PoolProgramming.PoolProgram.PoolProgramState.active) {
                        Drawable drawableActive1 = ContextCompat.getDrawable(fragment.mActivity, R.drawable.light_clock_1);
                        Drawable drawableActive2 = ContextCompat.getDrawable(fragment.mActivity, R.drawable.light_clock_2);
                        drawableActive1.mutate();
                        drawableActive2.mutate();
                        drawableActive1.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
                        drawableActive2.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_orange), PorterDuff.Mode.SRC_ATOP);
                        customHolder.ivProduct1.setImageDrawable(drawableActive1);
                        customHolder.ivProduct2.setImageDrawable(drawableActive2);
                        customHolder.tvStatus.setText(fragment.getString(R.string.turnedOn) + ' ' + String.format("%02d:%02d", (program.remainingDuration / 60), (program.remainingDuration % 60)));
                        customHolder.onOffSwitch.setChecked(true);
                    } else if (program.state == PoolProgramming.PoolProgram.PoolProgramState.manual) {
                        Drawable drawableManual1 = ContextCompat.getDrawable(fragment.mActivity, R.drawable.light_manual_1);
                        Drawable drawableManual2 = ContextCompat.getDrawable(fragment.mActivity, R.drawable.light_manual_2);
                        drawableManual1.mutate();
                        drawableManual2.mutate();
                        drawableManual1.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
                        drawableManual2.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_orange), PorterDuff.Mode.SRC_ATOP);
                        customHolder.ivProduct1.setImageDrawable(drawableManual1);
                        customHolder.ivProduct2.setImageDrawable(drawableManual2);
                        String str = fragment.getString(R.string.manual) + ' ' + fragment.getString(R.string.active).toLowerCase() + ' ';
                        if (program.remainingDuration > 0) {
                            str += String.format("%02d:%02d", (program.remainingDuration / 60), (program.remainingDuration % 60));
                        } else {
                            str += fragment.getString(R.string.permanent);
                        }
                        customHolder.tvStatus.setText(str);
                        customHolder.onOffSwitch.setChecked(true);
                    }
                    break;
            }

            // Attached only after the state is set, so only user toggles reach it. On sends
            // {"command":"on","outputIndex":position,"duration":0}; off sends command "off" with
            // the index and no duration.
            customHolder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        JSONObject jsonCommande = new JSONObject();
                        if (isChecked) {
                            jsonCommande.put("command", "on");
                            jsonCommande.put("outputIndex", position);
                            jsonCommande.put("duration", 0);
                        } else {
                            jsonCommande.put("command", "off");
                            jsonCommande.put("outputIndex", position);
                        }
                        // The spinner starts before the command goes out; onProductEvent stops it
                        // when a matching reply for this device arrives.
                        fragment.showBusy(true);
                        fragment.device.sendManualCommand(jsonCommande);
                    } catch (JSONException ignore) {
                    }

                }
            });
            // The switch can only be toggled while the device is online; offline rows still show
            // their state.
            customHolder.onOffSwitch.setEnabled(fragment.device.communicationData.isOnline());

            // Clique sur la ligne
            customHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time becomes the program index for the
                    // programming screen.
                    fragment.handleSection1ListClick(position);
                }
            });
        }

        /**
         * Inner class PoolProgrammingViewHolder
         */
        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct1;
            private final ImageView ivProduct2;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public PoolProgrammingViewHolder(View view) {
                super(view);
                this.ivProduct1 = view.findViewById(R.id.productImageView1);
                this.ivProduct2 = view.findViewById(R.id.productImageView2);
                this.ivAlert = view.findViewById(R.id.alertImageView);
                this.tvTitle = view.findViewById(R.id.titleTextView);
                this.tvStatus = view.findViewById(R.id.infoTextView);
                this.onOffSwitch = view.findViewById(R.id.infoSwitch);
                this.container = view.findViewById(R.id.container);

                // The arrow image is tinted gray once when the holder is created, not on each
                // bind.
                Drawable drawableAlert = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                drawableAlert.mutate();
                drawableAlert.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                this.ivAlert.setImageDrawable(drawableAlert);

            }
        }

        /**
         * Inner class HeaderViewHolder
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                // Holds the title view of the custom_header layout that onBindHeaderViewHolder
                // fills.
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }
}
