/*
 * Shows the pool's sensor readings as gauge dials for water temperature, pH and chlorine, in a
 * sectioned RecyclerView with a swipe-to-refresh spinner. A swipe calls onClickRefresh, which asks
 * Networking for the pool status; the callback it passes stops the spinner and calls updateUI.
 * onResume and a ConnectedPoolEvent of type 2 also end in updateUI, which makes the adapter toggle
 * its footers and call notifyDataSetChanged. Each section reports one row only once hasBeenRead is
 * set and the pool's MAS exists, and binding turns each reading into a needle angle that animates
 * only while the pager shows page 1. Tapping a dial opens SensorHistoryActivity with that input's
 * index. onCreateView must run before onActivityCreated, because the adapter, refresh listener and
 * app bar resize all use the views it looks up.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IndicatorsFragment extends WFBLFragment {

    private RecyclerView recyclerView;
    private IndicatorsRecyclerViewAdapter recyclerViewAdapter;
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Single shared instance handed out by getInstance; nothing in this class ever clears it.
     */
    private static IndicatorsFragment instance;
    private CurvesView curvesView;
    private View appBarBackground;

    /**
     * Builds the fragment on the first call and returns that same object on every later call, so
     * all callers share one fragment and its state.
     */
    public static IndicatorsFragment getInstance() {
        if (instance == null)
            instance = new IndicatorsFragment();

        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it (attachToRoot is false), since the fragment
        // framework adds the returned view to the container itself.
        View view = inflater.inflate(R.layout.indicators_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        this.curvesView = (CurvesView) view.findViewById(R.id.blueCurves);
        this.curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // Kept so that onActivityCreated can grow its height by the status bar height once the
        // activity is available.
        appBarBackground = view.findViewById(R.id.appBarBackground);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The sections keep this fragment and read its mActivity and connectedPool when binding.
        // Both footers start shown until the first update call recomputes them.
        recyclerViewAdapter = new IndicatorsRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Adds the status bar height to the inflated height, e.g. 100 px plus a 63 px bar gives
        // 163 px. Each new view starts again from the inflated height, so the addition happens
        // once per view.
        ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
        params.height += Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(params);

        // A swipe takes the same path as a refresh button, with null in place of the view, so
        // onClickRefresh still drops it when the fragment is not resumed.
        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        onClickRefresh(null);
                    }
                });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
    }

    @Override
    public void onResume() {
        // Rebinds on every resume, picking up pool state that changed while events were being
        // ignored in the not-resumed state.
        super.onResume();

        updateUI();
    }

    /**
     * Starts the spinner and fetches the pool status. The callback passed to Networking stops the
     * spinner and rebinds through updateUI.
     */
    private void updateData() {
        // Without a pool there is no request, so any spinner started by the gesture is stopped
        // here instead of waiting for a callback.
        if (connectedPool != null) {
            showBusy(true);

            Networking.getConnectedPoolStatus(connectedPool, null, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    updateUI();
                }
            });
        } else {
            showBusy(false);
        }
    }

    /**
     * Non-static so that update can read the outer connectedPool and recyclerViewAdapter. It holds
     * two sections keyed by the strings "0" and "1": the large temperature dial and the row of
     * small pH and chlorine dials.
     */
    private class IndicatorsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public IndicatorsRecyclerViewAdapter(IndicatorsFragment fragment) {
            super();

            // The index passed here picks what each section draws. Index 0 gives the temperature
            // dial on a white background, and index 1 gives the pH and chlorine pair.
            IndicatorsSection section1 = new IndicatorsSection(fragment, 0);
            this.addSection("" + 0, section1);
            SmallIndicatorsSection section2 = new SmallIndicatorsSection(fragment, 1);
            this.addSection("" + 1, section2);

            // Headers are never shown; footers start on and are recomputed by update.
            this.getSection("" + 0).setHasHeader(false);
            this.getSection("" + 0).setHasFooter(true);
            this.getSection("" + 1).setHasHeader(false);
            this.getSection("" + 1).setHasFooter(true);
        }

        /**
         * Footers are drawn only when the pool and its MAS exist, so no curves appear under an
         * empty list. notifyDataSetChanged then rebinds every row, which also reruns the needle
         * animation logic.
         */
        public void update() {
            if (connectedPool != null && connectedPool.getMAS() != null) {
                this.getSection("" + 0).setHasFooter(true);
                this.getSection("" + 1).setHasFooter(true);
            } else {
                this.getSection("" + 0).setHasFooter(false);
                this.getSection("" + 1).setHasFooter(false);
            }
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Section showing one large gauge. With the index 0 that the adapter gives it, it shows water
     * temperature from input 0 on the mano_temperature dial.
     */
    static class IndicatorsSection extends Section {
        int index = 0;
        /**
         * Needle angle from the last animated bind, used as the start of the next animation; it
         * changes only when an animation runs.
         */
        float oldRotation = 0;
        IndicatorsFragment fragment;

        public IndicatorsSection(IndicatorsFragment fragment, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        /**
         * Reports one row once hasBeenRead is set (by the type-2 event handler) and MAS exists,
         * and none otherwise, so the dial stays hidden until the first reading arrives.
         */
        @Override
        public int getContentItemsTotal() {
            int count = 0;
            if (fragment.hasBeenRead && fragment.connectedPool.getMAS() != null)
                count = 1;

            return count;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            InputsViewHolder inputsViewHolder = (InputsViewHolder) holder;

            // The input slot equals the section index, so index 0 reads input 0.
            Input input = fragment.connectedPool.getMAS().inputsData.mInputs[index];
            // Only even sections get a white background. Odd ones keep the layout's own
            // background, which gives alternating stripes matched by the footer curves.
            if (index % 2 == 0) {
                inputsViewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            float value;
            // Index 2 (chlorine) uses a centered title with no number; the switch below sets the
            // same visibilities again for each case.
            if(index != 2) {
                inputsViewHolder.centeredTitleView.setVisibility(View.GONE);
                inputsViewHolder.bottomTitleView.setVisibility(View.VISIBLE);
            } else {
                inputsViewHolder.bottomTitleView.setVisibility(View.GONE);
                inputsViewHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }

            // A result equal to Integer.MAX_VALUE as a float counts as no reading below: the text
            // shows dashes and the needle is hidden.
            value = input.getCalculatedCurrentValue();

            switch(index) {
                case 0:
                    inputsViewHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsViewHolder.bottomTitleView.setText(fragment.getString(R.string.compactWaterTemperature));
                    inputsViewHolder.bottomTitleView.setVisibility(View.VISIBLE);
                    // "%.1f" rounds to one decimal using the default locale, e.g. 26.34 becomes
                    // "26.3°".
                    if (value == (float) Integer.MAX_VALUE)
                        inputsViewHolder.bigValueTextView.setText("--°");
                    else
                        inputsViewHolder.bigValueTextView.setText(String.format("%.1f", value) + "°");
                    inputsViewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    inputsViewHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsViewHolder.bottomTitleView.setText(fragment.getString(R.string.pH));
                    inputsViewHolder.bottomTitleView.setVisibility(View.VISIBLE);
                    if (value == (float) Integer.MAX_VALUE)
                        inputsViewHolder.bigValueTextView.setText("--");
                    else
                        inputsViewHolder.bigValueTextView.setText(String.format("%.1f", value));
                    inputsViewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    inputsViewHolder.bottomTitleView.setVisibility(View.GONE);
                    inputsViewHolder.centeredTitleView.setText(fragment.getString(R.string.chlorine));
                    inputsViewHolder.centeredTitleView.setVisibility(View.VISIBLE);
                    // Chlorine replaces the input value with the pool's chlorine rate, so the
                    // no-reading check further down applies to that rate instead.
                    value = fragment.connectedPool.getChlorineRate();
                    inputsViewHolder.bigValueTextView.setVisibility(View.GONE);
                    break;
            }

            float rotation = 0;
            float clampedValue = value;
            switch (index) {
                case 0:
                    // Temperature is clamped to -1..35 and mapped linearly around 17 onto -90..90
                    // degrees. For example, 25 gives 5 × (25 − 17) = 40 degrees, and 40 is clamped
                    // to 35, giving 90.
                    inputsViewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_temperature));

                    if (clampedValue < -1)
                        clampedValue = -1;
                    if (clampedValue > 35)
                        clampedValue = 35;

                    // transformation en angle -1 / 35 => -90 / 90
                    rotation = (5 * (clampedValue - 17));
                    break;
                case 1:
                    // pH is clamped to 4..9 and mapped around 6.5 at 40 degrees per unit, e.g. 7.2
                    // gives 40 × 0.7 = 28 degrees.
                    inputsViewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_ph));
                    // transformation en angle 4 / 9 => -100 / 100
                    if (clampedValue < 4.0f)
                        clampedValue = 4.0f;
                    if (clampedValue > 9.0f)
                        clampedValue = 9.0f;

                    rotation = (40 * (clampedValue - 6.5f));
                    break;
                case 2:
                    inputsViewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_chlorine));

                    // Chlorine is clamped to 0..3 and mapped around 1.5 at 200/3 degrees per unit,
                    // e.g. 2.1 gives 66.67 × 0.6 = 40 degrees.
                    if(clampedValue < 0)
                        clampedValue = 0;
                    if(clampedValue > 3.0f)
                        clampedValue = 3.0f;

                    // transformation en angle 0 / 3 => -100 / 100
                    rotation = (200f / 3) * (clampedValue - 1.5f);
                    break;
            }
            // The no-reading check uses the unclamped value. INVISIBLE keeps the needle's space in
            // the layout.
            if (value == (float) Integer.MAX_VALUE) {
                inputsViewHolder.arrowImageView.setVisibility(View.INVISIBLE);
            } else {
                inputsViewHolder.arrowImageView.setVisibility(View.VISIBLE);
                // The needle animates only while the pager shows page 1, the index this fragment
                // reports from getPositionInActivity; otherwise it jumps straight to its angle.
                if (MainActivity.mainActivityInstance != null && MainActivity.mainActivityInstance.mViewPager.getCurrentItem() == 1) {
                    // rotationBy from the old angle turns the needle by the difference over 1000
                    // ms, e.g. from 28 to 40 degrees it turns by 12. Storing the new angle makes
                    // the next bind start from there.
                    if (oldRotation != rotation) {
                        inputsViewHolder.arrowImageView.setRotation(oldRotation);
                        inputsViewHolder.arrowImageView.animate().rotationBy(rotation - oldRotation)
                                .setDuration(1000).start();
                        oldRotation = rotation;
                    } else {
                        inputsViewHolder.arrowImageView.setRotation(rotation);
                    }
                }
                else {
                    inputsViewHolder.arrowImageView.setRotation(rotation);
                }
            }

            //switch to detail's screen on click
            inputsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the history screen for this section's input index.
                    fragment.handleListClick(index);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            // Nothing to bind here, because the curve style is fixed in the holder's constructor.
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View itemView) {
                super(itemView);
                this.curvesView = (CurvesView) itemView.findViewById(R.id.curvesView);
                // Even sections use the white-to-grey curve and odd ones the grey-to-white curve,
                // matching the row backgrounds.
                this.curvesView.setType((index % 2 == 0) ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {
            private final ConstraintLayout container;
            private final ImageView manometerImageView;
            private final ImageView arrowImageView;
            private final TextView bigValueTextView;
            private final TextView centeredTitleView;
            private final TextView bottomTitleView;

            public InputsViewHolder(View itemView) {
                super(itemView);

                this.container = (ConstraintLayout) itemView.findViewById(R.id.container);
                this.manometerImageView = (ImageView) itemView.findViewById(R.id.manometerImageView);
                this.arrowImageView = (ImageView) itemView.findViewById(R.id.arrowImageView);
                this.bigValueTextView = (TextView) itemView.findViewById(R.id.bigValueTextView);
                this.centeredTitleView = (TextView) itemView.findViewById(R.id.centeredTitleTextView);
                this.bottomTitleView = (TextView) itemView.findViewById(R.id.bottomTitleTextView);

                // The needle image is set once per holder; binding only changes its rotation and
                // visibility.
                this.arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow));
            }
        }
    }

    /**
     * Section showing two small gauges side by side: pH from input 1 on the first and the chlorine
     * rate on the second. Each needle keeps its own last animated angle.
     */
    static class SmallIndicatorsSection extends Section {
        int index = 0;
        float oldRotation1 = 0;
        float oldRotation2 = 0;
        IndicatorsFragment fragment;

        public SmallIndicatorsSection(IndicatorsFragment fragment, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.small_indicators_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            int count = 0;
            if (fragment.hasBeenRead && fragment.connectedPool.getMAS() != null)
                count = 1;

            return count;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new SmallInputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            SmallInputsViewHolder inputsViewHolder = (SmallInputsViewHolder) holder;

            // With the index 1 that the adapter passes, this branch is skipped and the layout's
            // background stays.
            if (index % 2 == 0) {
                inputsViewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }
            if(index != 2) {
                inputsViewHolder.centeredTitleView.setVisibility(View.GONE);
                inputsViewHolder.bottomTitleView.setVisibility(View.VISIBLE);
            } else {
                inputsViewHolder.bottomTitleView.setVisibility(View.GONE);
                inputsViewHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }
            // Both values are read whatever the index, because the mapping below is fixed: pH on
            // the first dial and chlorine on the second.
            float value2 = fragment.connectedPool.getMAS().inputsData.mInputs[1].getCalculatedCurrentValue();
            float value3 = fragment.connectedPool.getChlorineRate();

            // Only the pH dial shows a number. The chlorine number view is made INVISIBLE, which
            // keeps its space so both dials stay aligned.
            if(index == 1) {
                inputsViewHolder.centeredTitleView.setVisibility(View.GONE);
                inputsViewHolder.bottomTitleView.setText(fragment.getString(R.string.pH));
                inputsViewHolder.bottomTitleView.setVisibility(View.VISIBLE);
                if(value2 == (float) Integer.MAX_VALUE)
                    inputsViewHolder.bigValueTextView.setText("--");
                else
                    inputsViewHolder.bigValueTextView.setText(String.format("%.1f", value2));
                inputsViewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                inputsViewHolder.centeredTitleView2.setVisibility(View.GONE);
                inputsViewHolder.bottomTitleView2.setText(fragment.getString(R.string.chlorine));
                inputsViewHolder.bottomTitleView2.setVisibility(View.VISIBLE);
                inputsViewHolder.bigValueTextView2.setVisibility(View.INVISIBLE);
            }
            inputsViewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_ph));

            float clampedValue2 = value2;
            if (clampedValue2 < 4.0f)
                clampedValue2 = 4.0f;
            if (clampedValue2 > 9.0f)
                clampedValue2 = 9.0f;

            // Same pH mapping as the large gauge, turning 4..9 into -100..100 degrees, e.g. 8.0
            // gives 40 × 1.5 = 60.
            float rotation1 = (40 * (clampedValue2 - 6.5f));

            inputsViewHolder.manometerImageView2.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_chlorine));

            float clampedValue3 = value3;
            if(clampedValue3 < 0)
                clampedValue3 = 0;
            if(clampedValue3 > 3.0f)
                clampedValue3 = 3.0f;

            // Same chlorine mapping, turning 0..3 into -100..100 degrees, e.g. 0.9 gives 66.67 ×
            // (−0.6) = −40.
            float rotation2 = (200f / 3) * (clampedValue3 - 1.5f);

            // Each needle is hidden or moved on its own, so a missing pH reading does not hide the
            // chlorine needle.
            if(value2 == (float) Integer.MAX_VALUE)
                inputsViewHolder.arrowImageView.setVisibility(View.INVISIBLE);
            else {
                inputsViewHolder.arrowImageView.setVisibility(View.VISIBLE);
                // Same page-1 animation rule as the large gauge, tracked in oldRotation1.
                if (MainActivity.mainActivityInstance != null && MainActivity.mainActivityInstance.mViewPager.getCurrentItem() == 1) {
                    if (oldRotation1 != rotation1) {
                        inputsViewHolder.arrowImageView.setRotation(oldRotation1);
                        inputsViewHolder.arrowImageView.animate().rotationBy(rotation1 - oldRotation1)
                                .setDuration(1000).start();
                        oldRotation1 = rotation1;
                    } else {
                        inputsViewHolder.arrowImageView.setRotation(rotation1);
                    }
                }
                else {
                    inputsViewHolder.arrowImageView.setRotation(rotation1);
                }
            }
            if(value3 == (float) Integer.MAX_VALUE)
                inputsViewHolder.arrowImageView2.setVisibility(View.INVISIBLE);
            else {
                inputsViewHolder.arrowImageView2.setVisibility(View.VISIBLE);
                // Same rule again for the chlorine needle, tracked separately in oldRotation2 so
                // the two needles animate independently.
                if (MainActivity.mainActivityInstance != null && MainActivity.mainActivityInstance.mViewPager.getCurrentItem() == 1) {
                    if (oldRotation2 != rotation2) {
                        inputsViewHolder.arrowImageView2.setRotation(oldRotation2);
                        inputsViewHolder.arrowImageView2.animate().rotationBy(rotation2 - oldRotation2)
                                .setDuration(1000).start();
                        oldRotation2 = rotation2;
                    } else {
                        inputsViewHolder.arrowImageView2.setRotation(rotation2);
                    }
                }
                else {
                    inputsViewHolder.arrowImageView2.setRotation(rotation2);
                }
            }
            // Each half of the row opens its own history: the pH container passes index 1 and the
            // chlorine container passes index 2.
            inputsViewHolder.manometerContainer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleListClick(1);
                }
            });
            inputsViewHolder.manometerContainer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleListClick(2);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new SmallIndicatorsSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            // Nothing to bind here either; the curve was chosen when the holder was built.
            SmallIndicatorsSection.FooterViewHolder footerViewHolder = (SmallIndicatorsSection.FooterViewHolder) holder;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View itemView) {
                super(itemView);
                this.curvesView = (CurvesView) itemView.findViewById(R.id.curvesView);
                // With the index 1 from the adapter, this footer always uses the grey-to-white
                // curve.
                this.curvesView.setType((index % 2 == 0) ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

        class SmallInputsViewHolder extends RecyclerView.ViewHolder {
            private final ConstraintLayout container;
            private final ConstraintLayout manometerContainer1;
            private final ConstraintLayout manometerContainer2;
            private final ImageView manometerImageView;
            private final ImageView manometerImageView2;
            private final ImageView arrowImageView;
            private final ImageView arrowImageView2;
            private final TextView bigValueTextView;
            private final TextView bigValueTextView2;
            private final TextView centeredTitleView;
            private final TextView centeredTitleView2;
            private final TextView bottomTitleView;
            private final TextView bottomTitleView2;

            public SmallInputsViewHolder(View itemView) {
                super(itemView);

                this.container = (ConstraintLayout) itemView.findViewById(R.id.container);
                this.manometerContainer1 = (ConstraintLayout) itemView.findViewById(R.id.manometerContainer1);
                this.manometerContainer2 = (ConstraintLayout) itemView.findViewById(R.id.manometerContainer2);
                this.manometerImageView = (ImageView) itemView.findViewById(R.id.manometerImageView);
                this.manometerImageView2 = (ImageView) itemView.findViewById(R.id.manometerImageView2);
                this.arrowImageView = (ImageView) itemView.findViewById(R.id.arrowImageView);
                this.arrowImageView2 = (ImageView) itemView.findViewById(R.id.arrowImageView2);
                this.bigValueTextView = (TextView) itemView.findViewById(R.id.bigValueTextView);
                this.bigValueTextView2 = (TextView) itemView.findViewById(R.id.bigValueTextView2);
                this.centeredTitleView = (TextView) itemView.findViewById(R.id.centeredTitleTextView);
                this.centeredTitleView2 = (TextView) itemView.findViewById(R.id.centeredTitleTextView2);
                this.bottomTitleView = (TextView) itemView.findViewById(R.id.bottomTitleTextView);
                this.bottomTitleView2 = (TextView) itemView.findViewById(R.id.bottomTitleTextView2);

                // Both needles use the small arrow image, set once per holder.
                this.arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_arrow));
                this.arrowImageView2.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_arrow));
            }
        }
    }

    @Override
    public void enableView(View view, boolean enable) {
        // Only toggles the view's enabled state; nothing else in the fragment changes.
        view.setEnabled(enable);
    }

    /**
     * The history screen receives the dial's index in the "inputIndex" extra: 0 for temperature, 1
     * for pH and 2 for chlorine.
     */
    public void handleListClick(int index) {
        Intent inputActivity = new Intent(mActivity, SensorHistoryActivity.class);
        inputActivity.putExtra("inputIndex", index);
        startActivity(inputActivity);
        // Must come right after startActivity so that the slide animations apply to that
        // transition.
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onClickRefresh(View view) {
        // The request is skipped unless the fragment is resumed, so a swipe while the fragment is
        // off screen starts no fetch.
        if (!isResumed())
            return;

        updateData();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // The adapter is null until onActivityCreated, so an update arriving earlier only reaches
        // the superclass and updateState.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();

        updateState();
    }

    /**
     * Hook run after each updateUI. It is empty here, so a subclass can add work without
     * overriding updateUI.
     */
    protected void updateState() {
    }

    /* * * * * * * * *
     * Event Handler *
     * * * * * * * * */

    // Called on the main thread when a ConnectedPoolEvent is posted
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        super.onConnectedPoolEvent(event);

        // Uses the inherited isResumed field, not isResumed(). Events that arrive while it is
        // false only reach the superclass, and onResume rebinds later.
        if (isResumed) {
            switch (event.type) {
                // Type 2 marks the data as read, which lets both sections report their row; it
                // then stops the spinner and rebinds.
                case 2:
                    hasBeenRead = true;
                    showBusy(false);
                    updateUI();
                    break;
            }
        }
    }

    @Override
    protected void showBusy(boolean enable) {
        if (enable) {
            // The call is skipped when the spinner is already running, as it is after a swipe
            // gesture starts it.
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }
        }
        else {
            // Always stops the spinner, including on the updateData path where there is no pool.
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public int getPositionInActivity() {
        // This page index is compared with mViewPager.getCurrentItem() in the bind methods to
        // decide whether the needles animate.
        return 1;
    }
}
