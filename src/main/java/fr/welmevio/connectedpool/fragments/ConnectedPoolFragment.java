/*
 * Shows a connected pool's dashboard as a scrolling list of three sections: a large measured value
 * with a status line, the weather or a prompt to set the pool's location, and an "actions to take"
 * card that opens the protocol tab. onCreateView looks up the views, and onActivityCreated then
 * builds the sectioned adapter, the app-bar fade on scroll and pull-to-refresh, so it depends on
 * that earlier lookup. A refresh calls updateData, which shows the spinner and asks Networking for
 * the pool status. Events of type 1 and 2 on the main thread call updateUI, which rebinds the
 * whole list. Every section reads the inherited connectedPool and hasBeenRead fields of this
 * fragment when it is bound.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectedPoolFragment extends WFBLFragment {

    public static final int CONNECTED_POOL_ACTIVITY = 3322;

    /**
     * Values for mLaunched that record which screen the fragment last opened; in this class
     * mLaunched is set to NONE during setup and to INPUT just before sensor history is opened.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_INPUT = 2;
    private static final int LAUNCHED_PROTOCOL = 3;

    /**
     * Shared instance that getInstance creates on its first call; nothing in this class clears it,
     * so the same object is returned from then on.
     */
    private static ConnectedPoolFragment instance = null;
    /**
     * Nullable because it is only assigned in onCreateView; onActivityCreated dereferences it, so
     * it relies on onCreateView having run first.
     */
    @Nullable
    private RecyclerView recyclerView;
    private View appBarBackground;
    private CurvesView curvesView;
    protected SwipeRefreshLayout swipeLayout;
    private LinearLayoutManager linearLayoutManager;
    private ConnectedPoolRecyclerViewAdapter recyclerViewAdapter;

    private int mLaunched;

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static ConnectedPoolFragment getInstance() {
        if (instance == null) {
            instance = new ConnectedPoolFragment();
        }
        return instance;
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay even though it does nothing.
     */
    public ConnectedPoolFragment() {
        // Required empty public constructor
    }


    /**
     * Only inflates the layout and looks up views here; adapters and listeners are attached later
     * in onActivityCreated, once mActivity is available to them.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.connected_pool_fragment, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);

        appBarBackground = view.findViewById(R.id.appBarBackground);

        curvesView = view.findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        swipeLayout = view.findViewById(R.id.swipe_container);
        return view;
    }

    /**
     * Wires the list, the app-bar fade and pull-to-refresh; it uses the views found in
     * onCreateView, so the order of the two callbacks matters.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with no screen recorded as launched each time the activity is created.
        mLaunched = LAUNCHED_NONE;

        // The adapter gets this fragment so each section can read connectedPool and hasBeenRead
        // when it binds.
        recyclerViewAdapter = new ConnectedPoolRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Adds the status-bar height to the bar's layout height; for example a 200 px bar with a
        // 60 px status bar becomes 260 px tall.
        ViewGroup.LayoutParams appBarLayoutParams = appBarBackground.getLayoutParams();
        appBarLayoutParams.height += Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(appBarLayoutParams);

        // Fades the app-bar background and its curves in as the list scrolls while the first item
        // is still visible.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();

                int firstVisiblePostion = linearLayoutManager.findFirstVisibleItemPosition();

                if (firstVisiblePostion == 0) {

                    // Alpha reaches 1 after scrolling half the bar's height: with a 200 px bar, an
                    // offset of 50 gives 0.5, 100 gives 1.0 and 150 gives 1.5. The zero-height
                    // check keeps alpha at 0 before layout instead of dividing by zero.
                    float alpha = (appBarBackground.getHeight() == 0) ? 0 : verticalScrollOffset / ((float) appBarBackground.getHeight() / 2.0f);
                    appBarBackground.setAlpha(alpha);
                    curvesView.setAlpha(alpha);

                } else {

                    // Once the first item has scrolled out of view the bar stays fully opaque,
                    // whatever the offset is.
                    appBarBackground.setAlpha(1.0f);
                    curvesView.setAlpha(1.0f);

                }
            }
        });

        // Pull-to-refresh goes through the same entry point as a refresh click, passing a null
        // view.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
    }

    /**
     * Redraws from whatever pool data is already held; it starts no network request.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    /**
     * Asks for a new status only when a pool is known. The completion Runnable is empty, so in
     * this class the spinner is turned off only by the else branch or by a type 2 event.
     */
    private void updateData() {
        if (connectedPool != null) {
            showBusy(true);

            Networking.getConnectedPoolStatus(connectedPool, null, new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            showBusy(false);
        }
    }

    @Override
    public void enableView(View view, boolean enable) {
        view.setEnabled(enable);
    }

    /**
     * Opens sensor history for the input at the given position, which it passes as the
     * "inputIndex" extra, after recording INPUT in mLaunched.
     */
    public void handleSection1ListClick(int position) {

        Intent intent = new Intent(mActivity, SensorHistoryActivity.class);

        intent.putExtra("inputIndex", position);

        mLaunched = LAUNCHED_INPUT;
        startActivity(intent);

        // The transition is overridden right after startActivity, which is where Android applies
        // it to the launch that just happened.
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Moves MainActivity's pager to page 2 without animation and selects the third
     * bottom-navigation item, so the tab and the menu show the same page.
     */
    public void onClickProtocol() {
        MainActivity.mainActivityInstance.mViewPager.setCurrentItem(2,false);
        MainActivity.mainActivityInstance.bottomNavigationView.setSelectedItemId(MainActivity.mainActivityInstance.bottomNavigationView.getMenu().getItem(2).getItemId());
    }

    /**
     * Ignores refresh requests while the fragment is not resumed; v may be null when the call
     * comes from the swipe gesture.
     */
    public void onClickRefresh(View v) {
        if(!isResumed()) return;

        updateData();
    }

    /**
     * The adapter is null until onActivityCreated has run, so an earlier call only reaches
     * super.updateUI and updateState.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();

        updateState();
    }

    /**
     * Empty hook called at the end of every updateUI; subclasses can override it.
     */
    protected void updateState() {
    }

    /**
     * Private, but Section2 calls it from the location prompt's click listener, since nested
     * classes may reach private members.
     */
    private void onClickLocation() {
        startActivity(new Intent(mActivity , MapActivity.class));

        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Delivered on the main thread through EventBus, and acted on only while resumed. Type 1
     * redraws. Type 2 marks the data as read, stops the spinner and redraws. Other types reach
     * only the super call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectedPoolEvent(final ConnectedPoolEvent event) {
        super.onConnectedPoolEvent(event);

        if(isResumed) {

            switch (event.type) {

                case 1:
                    updateUI();
                    break;

                case 2:
                    // hasBeenRead is the flag every section checks before showing pool content, so
                    // it must be set before updateUI rebinds them.
                    hasBeenRead = true;
                    showBusy(false);
                    updateUI();
                    break;
            }
        }

    }

    /**
     * Checks isRefreshing before turning the spinner on, so a refresh that is already showing is
     * not started again.
     */
    @Override
    protected void showBusy(boolean isBusy) {
        if (isBusy) {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public int getPositionInActivity() {
        return 0;
    }

    /**
     * Top section with a single item: the current value of one input, shown in degrees, and a
     * one-line summary of the pool's treatment status.
     */
    static class Section1 extends Section {
        int index;
        ConnectedPoolFragment fragment;

        public Section1(ConnectedPoolFragment fragment, int index) {
            super(R.layout.connected_pool_section_1_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            InputsViewHolder inputsViewHolder = (InputsViewHolder) holder;

            // Only index 0 has bind code; the adapter creates this section with index 0.
            if (index == 0) {

                // When any of these checks fails nothing is bound, so a recycled holder keeps the
                // text it showed last.
                if (fragment.connectedPool != null && fragment.connectedPool.getMAS() != null && fragment.hasBeenRead) {
                    // mInputs is indexed with the position the adapter passes in.
                    float value = fragment.connectedPool.getMAS().inputsData.mInputs[position].getCalculatedCurrentValue();
                    // Integer.MAX_VALUE marks a missing measurement
                    if (value == (float) Integer.MAX_VALUE) {
                        inputsViewHolder.bigValueTextView.setText("--");
                    } else {
                        // Rounds to a whole number using the default locale, e.g. 26.4 is shown as
                        // "26".
                        inputsViewHolder.bigValueTextView.setText(String.format("%.0f", value));
                    }
                    inputsViewHolder.bigUnitTextView.setText("°");

                    // Status chosen in order of priority. No data gives "analysis in progress". A
                    // non-empty delay date gives "paused". A protocol without an actionMessage
                    // gives "ongoing treatment", and with one gives "needs you". With no protocol,
                    // a water state gives "needs you". Otherwise it shows "everything is fine".
                    if(!fragment.connectedPool.isDataAvailable()){

                        inputsViewHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.analysisInProgress));

                    }else {
                        if (!fragment.connectedPool.getProtocolDelayDate().isEmpty()) {
                            inputsViewHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.analysisPaused));
                        } else {

                            if (fragment.connectedPool.getWaterChemistryCorrectionProtocol() != null) {

                                if (fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage") == null) {
                                    inputsViewHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.ongoingTreatment));
                                } else {
                                    inputsViewHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.yourPoolNeedsYou));
                                }

                            } else {

                                if (fragment.connectedPool.getWaterState() != null) {
                                    inputsViewHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.yourPoolNeedsYou));

                                } else {
                                    inputsViewHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.everythingIsFine));
                                }
                            }

                        }
                    }

                    // The status line is hidden whenever pool data is bound.
                    inputsViewHolder.statusTextView.setVisibility(View.GONE);

                }

            }

        }

        @Override
        public int getItemViewTypeForPosition(int index) {
            return 0;
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private ImageView background;
            private TextView bigValueTextView;
            private TextView bigUnitTextView;
            private TextView statusTextView;
            private TextView protocolTextView;
            private CurvesView bottomCurves;

            public InputsViewHolder(View itemView) {
                super(itemView);

                background = itemView.findViewById(R.id.background);
                bigValueTextView = itemView.findViewById(R.id.bigValueTextView);
                bigUnitTextView = itemView.findViewById(R.id.bigUnitTextView);
                statusTextView = itemView.findViewById(R.id.statusTextView);
                protocolTextView = itemView.findViewById(R.id.protocolTextView);
                bottomCurves = itemView.findViewById(R.id.curvesView);
                bottomCurves.setType(CurvesView.CurvesType.dashboard_weather_white_top);
            }
        }
    }

    /**
     * Weather section with a single item. It shows the forecast when the pool has a location and a
     * tappable prompt to set one when it doesn't. The title and subtitle arguments are not kept.
     */
    static class Section2 extends Section {

        int index;
        ConnectedPoolFragment fragment;

        public Section2(ConnectedPoolFragment fragment, String title, String subtitle, int index) {
            super(R.layout.connected_pool_section_2_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {

            InputsViewHolder inputsViewHolder = (InputsViewHolder) holder;

            if (index == 0) {

                // Three outcomes: location set shows the weather, no location shows the prompt,
                // and data not yet read hides both containers.
                if (fragment.getActivity() != null && fragment.connectedPool != null && fragment.hasBeenRead) {

                    if(fragment.connectedPool.isLocationSet()) {

                        // Placeholders are written first so that any JSON field missing below
                        // leaves a dash rather than the value from a recycled holder.
                        inputsViewHolder.minTemperatureTextView.setText("--°");
                        inputsViewHolder.maxTemperatureTextView.setText("--°");
                        inputsViewHolder.weatherImageView.setText(ConnectedPool.getWeatherIconString(0));
                        inputsViewHolder.temperatureTextView.setText("--°");
                        inputsViewHolder.uvTextView.setText("-");
                        inputsViewHolder.windTextView.setText("-- -- KM/H");
                        inputsViewHolder.weatherTextView.setText("");

                        // Daily data supplies Temperature.Maximum/Minimum.Value. Hourly data
                        // supplies IconPhrase, UVIndex, Temperature.Value, WeatherIcon and Wind.
                        // Each read uses opt or catches JSONException, so a missing or badly typed
                        // field just keeps its placeholder.
                        JSONObject dailyWeatherJSONObject = fragment.connectedPool.getDailyWeather();
                        JSONObject hourlyWeatherJSONObject = fragment.connectedPool.getHourlyWeather();

                        if (dailyWeatherJSONObject != null) {
                            JSONObject temperatureJSONObject = dailyWeatherJSONObject.optJSONObject("Temperature");

                            if (temperatureJSONObject != null) {
                                JSONObject maximumJSONObject = temperatureJSONObject.optJSONObject("Maximum");
                                if (maximumJSONObject != null) {
                                    try {
                                        // For example a Maximum Value of 23.6 is shown as "24°".
                                        inputsViewHolder.maxTemperatureTextView.setText(String.format("%.0f", maximumJSONObject.getDouble("Value")) + "°");
                                    } catch (JSONException ex) {
                                    }
                                }

                                JSONObject minimumJSONObject = temperatureJSONObject.optJSONObject("Minimum");
                                if (minimumJSONObject != null) {
                                    try {
                                        inputsViewHolder.minTemperatureTextView.setText(String.format("%.0f", minimumJSONObject.getDouble("Value")) + "°");
                                    } catch (JSONException ex) {
                                    }
                                }
                            }
                        }

                        if (hourlyWeatherJSONObject != null) {

                            inputsViewHolder.weatherTextView.setText(hourlyWeatherJSONObject.optString("IconPhrase", ""));
                            try {
                                inputsViewHolder.uvTextView.setText(String.valueOf(hourlyWeatherJSONObject.getInt("UVIndex")));
                            } catch (JSONException ex) {
                            }

                            JSONObject temperatureJSONObject = hourlyWeatherJSONObject.optJSONObject("Temperature");
                            if (temperatureJSONObject != null) {
                                try {
                                    inputsViewHolder.temperatureTextView.setText(String.format("%.0f", temperatureJSONObject.getDouble("Value")) + "°");
                                } catch (JSONException ex) {
                                }
                            }

                            // A missing WeatherIcon falls back to 0, the same icon the placeholder
                            // uses.
                            inputsViewHolder.weatherImageView.setText(ConnectedPool.getWeatherIconString(hourlyWeatherJSONObject.optInt("WeatherIcon", 0)));

                            JSONObject windJSONObject = hourlyWeatherJSONObject.optJSONObject("Wind");
                            if (windJSONObject != null) {
                                // Built from the direction then the speed. For example "NO", 12.3
                                // and "km/h" gives "NO 12 km/h", shown upper-cased as "NO 12
                                // KM/H". If Wind is present but has neither part, the text becomes
                                // empty instead of the placeholder.
                                String wind = "";
                                JSONObject wDir = windJSONObject.optJSONObject("Direction");
                                if (wDir != null) {
                                    wind += wDir.optString("Localized", "") + " ";
                                }
                                JSONObject wSpeed = windJSONObject.optJSONObject("Speed");
                                if (wSpeed != null) {
                                    try {
                                        wind += String.format("%.0f", wSpeed.getDouble("Value")) + " " + wSpeed.optString("Unit", "");
                                    } catch (JSONException ex) {
                                    }
                                }
                                inputsViewHolder.windTextView.setText(wind.toUpperCase());
                            }


                        }

                        // Clears the click listener because a recycled holder may still carry the
                        // location prompt's listener.
                        inputsViewHolder.weatherContainer.setVisibility(View.VISIBLE);
                        inputsViewHolder.locationContainer.setVisibility(View.INVISIBLE);
                        inputsViewHolder.itemView.setOnClickListener(null);

                    }else{
                        // mutate gives this drawable its own state, so the color filter does not
                        // tint other places that load the same resource.
                        Drawable drawable = ContextCompat.getDrawable(fragment.getActivity(), R.drawable.location_pin);
                        if (drawable != null) {
                            drawable.mutate();
                            drawable.setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
                            inputsViewHolder.locationImageView.setImageDrawable(drawable);
                        }
                        inputsViewHolder.localisationTextView.setText(fragment.getString(R.string.enterYourPoolsLocationToBeAbleToDisplayTheWeather));

                        inputsViewHolder.weatherContainer.setVisibility(View.INVISIBLE);
                        inputsViewHolder.locationContainer.setVisibility(View.VISIBLE);

                        // Tapping anywhere on the prompt opens the map screen so the user can set
                        // the location.
                        inputsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragment.onClickLocation();
                            }
                        });
                    }
                }else {
                    // Before the first read both containers are hidden, and the click listener is
                    // cleared for the same recycling reason.
                    inputsViewHolder.weatherContainer.setVisibility(View.INVISIBLE);
                    inputsViewHolder.locationContainer.setVisibility(View.INVISIBLE);
                    inputsViewHolder.itemView.setOnClickListener(null);

                }
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * weatherImageView is a TextView: the weather icon is shown as the string that
         * getWeatherIconString returns.
         */
        class InputsViewHolder extends RecyclerView.ViewHolder {

            final ConstraintLayout locationContainer;
            final ConstraintLayout weatherContainer;
            final TextView localisationTextView;
            final TextView temperatureTextView;
            final TextView weatherTextView;
            final TextView maxTemperatureTextView;
            final TextView minTemperatureTextView;
            final TextView windTextView;
            final TextView uvTextView;
            final ImageView locationImageView;
            final TextView weatherImageView;

            public InputsViewHolder(View itemView) {
                super(itemView);

                locationContainer = itemView.findViewById(R.id.localisationContainer);
                weatherContainer = itemView.findViewById(R.id.weatherContainer);
                localisationTextView = itemView.findViewById(R.id.localisationTextView);
                temperatureTextView = itemView.findViewById(R.id.temperatureTextView);
                weatherTextView = itemView.findViewById(R.id.weatherTextView);
                maxTemperatureTextView = itemView.findViewById(R.id.maxTemperatureTextView);
                minTemperatureTextView = itemView.findViewById(R.id.minTemperatureTextView);
                windTextView = itemView.findViewById(R.id.windTextView);
                uvTextView = itemView.findViewById(R.id.uvTextView);
                locationImageView = itemView.findViewById(R.id.locationImageView);
                weatherImageView = itemView.findViewById(R.id.weatherImageView);
            }
        }
    }

    /**
     * "Actions to take" section: a header and at most one item. The item is either a card that
     * opens the protocol tab or a "nothing to do" message. The header text is fixed, so the stored
     * title is not shown.
     */
    static class Section3 extends Section {

        int index;
        ConnectedPoolFragment fragment;
        String title = "";

        public Section3(ConnectedPoolFragment fragment, String title, String subtitle, int index) {
            super(R.layout.connected_pool_section_3_header, R.layout.connected_pool_section_3_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;

        }

        /**
         * No item until a pool is known, its data has been read and getMAS is non-null; the
         * header's visibility uses the same test.
         */
        @Override
        public int getContentItemsTotal() {
            if (fragment.connectedPool == null || !fragment.hasBeenRead || fragment.connectedPool.getMAS() == null) {
                return 0;
            }

            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(final View view, int viewType) {
            // View type 1 comes from getItemViewTypeForPosition when there is nothing to do; any
            // other type gets the action card.
            if (viewType == 1) {
                return new NoActionViewHolder(view);
            } else {
                return new ActionsViewHolder(view);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ActionsViewHolder) {
                ActionsViewHolder actionsViewHolder = (ActionsViewHolder) holder;
                if (index == 0) {
                    int bgColor;

                    // Same order of priority as Section1, but with card wording: a protocol with
                    // an actionMessage gives "a corrective action is available", and a water state
                    // alone gives "waiting for correction".
                    if(!fragment.connectedPool.isDataAvailable()){
                        actionsViewHolder.titleTextView.setText(fragment.mActivity.getString(R.string.analysisInProgress));

                    }else {
                        if (! fragment.connectedPool.getProtocolDelayDate().isEmpty()) {
                            actionsViewHolder.titleTextView.setText(fragment.mActivity.getString(R.string.analysisPaused));
                        } else {
                            if (fragment.connectedPool.getWaterChemistryCorrectionProtocol() != null) {
                                if (fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage") == null) {
                                    actionsViewHolder.titleTextView.setText(fragment.mActivity.getString(R.string.ongoingTreatment));
                                } else {
                                    actionsViewHolder.titleTextView.setText(fragment.mActivity.getString(R.string.aCorrectiveActionIsAvailable));
                                }
                            } else {
                                if (fragment.connectedPool.getWaterState() != null) {
                                    actionsViewHolder.titleTextView.setText(fragment.mActivity.getString(R.string.waitingForCorrection));

                                } else {
                                    actionsViewHolder.titleTextView.setText(fragment.mActivity.getString(R.string.everythingIsFine));
                                }
                            }
                        }
                    }
                    // The color alternates with the parity of the position: position 0 is yellow
                    // and position 1 is orange.
                    bgColor = ContextCompat.getColor(fragment.getActivity(), (position % 2 == 0) ? R.color.item_yellow : R.color.item_orange);

                    actionsViewHolder.cardview.setCardBackgroundColor(bgColor);

                    // The card leads to the protocol tab through the fragment, which also updates
                    // the bottom navigation.
                    actionsViewHolder.cardview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fragment.onClickProtocol();
                        }
                    });
                }

            } else if (holder instanceof NoActionViewHolder) {
                NoActionViewHolder noActionViewHolder = (NoActionViewHolder) holder;
                if (index == 0) {
                    noActionViewHolder.titleTextView.setText(fragment.getString(R.string.enjoyYourPoolNoActionToTake));
                }
            }
        }

        /**
         * Returns 0 in every state except one: data available, no delay date, no protocol and no
         * water state. That case falls through to 1 and matches the "everything is fine" status.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            if(!fragment.connectedPool.isDataAvailable()){

                return 0;

            }else {
                if (!fragment.connectedPool.getProtocolDelayDate().isEmpty()) {
                    return 0;

                } else {
                    if (fragment.connectedPool.getWaterChemistryCorrectionProtocol() != null) {
                        if (fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage") == null) {
                            return 0;

                        } else {
                            return 0;

                        }
                    } else {
                        if (fragment.connectedPool.getWaterState() != null) {
                            return 0;
                        }
                    }
                }

            }

            // Nothing to do: show the "no action" item
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * The title is shown only when there is something to report. It is hidden both before data
         * is ready and in the "everything is fine" state, which matches the no-action item.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(R.string.actionsToTake);
            if (fragment.connectedPool == null || !fragment.hasBeenRead || fragment.connectedPool.getMAS() == null) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                if(!fragment.connectedPool.isDataAvailable()){
                    headerHolder.tvTitle.setVisibility(View.VISIBLE);

                }else {
                    if (! fragment.connectedPool.getProtocolDelayDate().isEmpty()) {
                        headerHolder.tvTitle.setVisibility(View.VISIBLE);

                    } else {
                        if (fragment.connectedPool.getWaterChemistryCorrectionProtocol() != null) {
                            if (fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage") == null) {
                                headerHolder.tvTitle.setVisibility(View.VISIBLE);

                            } else {
                                headerHolder.tvTitle.setVisibility(View.VISIBLE);

                            }
                        } else {
                            if (fragment.connectedPool.getWaterState() != null) {
                                headerHolder.tvTitle.setVisibility(View.VISIBLE);

                            } else {
                                headerHolder.tvTitle.setVisibility(View.GONE);
                            }
                        }
                    }

                }
            }
        }

        /**
         * Chooses the layout by position: 0 gets the action card layout and any other position the
         * no-action layout.
         */
        @Override
        public int getItemResourceId(int position) {
            return (position == 0) ? R.layout.connected_pool_section_3_listitem : R.layout.connected_pool_section_3_no_action_listitem;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final CurvesView curvesView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvInfo = itemView.findViewById(R.id.tvInfo);
                curvesView = itemView.findViewById(R.id.curvesView);
                curvesView.setType(CurvesView.CurvesType.indicators_white_grey);
            }
        }

        /**
         * The no-action item has only a title, so the subtitle is hidden once when the holder is
         * created.
         */
        class NoActionViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleTextView;
            private final TextView subtitleTextView;

            public NoActionViewHolder(View itemView) {
                super(itemView);

                titleTextView = itemView.findViewById(R.id.titleTextView);

                subtitleTextView = itemView.findViewById(R.id.subtitleTextView);
                subtitleTextView.setVisibility(View.GONE);
            }
        }

        /**
         * The subtitle never changes between binds, so it is set once here; this inner class reads
         * the enclosing section's fragment field.
         */
        class ActionsViewHolder extends RecyclerView.ViewHolder {

            private final CardView cardview;
            private final TextView titleTextView;
            private final TextView subtitleTextView;

            public ActionsViewHolder(View itemView) {
                super(itemView);

                cardview = itemView.findViewById(R.id.cardView);

                titleTextView = itemView.findViewById(R.id.titleTextView);

                subtitleTextView = itemView.findViewById(R.id.subtitleTextView);
                subtitleTextView.setText(fragment.getString(R.string.resolve));
            }
        }
    }

    /**
     * Registers the three sections under the keys "0", "1" and "2", each with index 0, which is
     * the only index their bind code fills in.
     */
    private class ConnectedPoolRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public ConnectedPoolRecyclerViewAdapter(ConnectedPoolFragment fragment) {
            addSection(String.valueOf(0), new Section1(fragment, 0));
            addSection(String.valueOf(1), new Section2(fragment, "", "", 0));
            addSection(String.valueOf(2), new Section3(fragment, "", "", 0));
        }

        /**
         * A full data-set change makes every section recompute its item count, view types and
         * header visibility from the current pool state.
         */
        public void update() {recyclerViewAdapter.notifyDataSetChanged();}

    }
}
