/*
 * Shows the settings of one pool program as a sectioned list, with the program picked by an index
 * from the saved state or the launching intent. For a pump program the list has four sections: an
 * automatic-filtering switch, the time windows, the filtering type and a boost row. Any other
 * program gets only the windows section. Rows read the program from the DataManager device cache.
 * Flipping the switch writes usesTemperature into that cache, and updateUI then has the adapter
 * swap the windows section for the filtering-type section or back. Window, filtering-type and
 * boost rows open child screens with the same program index, and onResume rebuilds the rows when
 * the user comes back.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Uses connectedPool, mThisActivity and mEnteteTextView from WFBLActivity. onCreate must set
 * device and programIndex before it builds the adapter, because the adapter's constructor reads
 * both to choose its sections.
 */
public class PoolProgramActivity extends WFBLActivity {

    /**
     * Position of the edited program in poolProgramming.mPrograms. Nothing here checks its range,
     * so it must be a valid index both on the device and in its DataManager cache.
     */
    private int programIndex;
    /**
     * Product from connectedPool.getMPC(). The sections and the adapter dereference it on every
     * bind, which is why onCreate finishes the screen when it is null.
     */
    private Product device;
    private RecyclerView recyclerView;
    private PoolProgramRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Set to the reversed blue toolbar curve style right after the layout is inflated.
     */
    private CurvesView curvesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pool_program_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Saved state wins over the intent, so a recreated screen (e.g. after rotation) keeps the
        // program it showed. Both sources fall back to 0 when the key is absent.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // Everything below dereferences device, so a missing device ends the screen before any
        // header, adapter or divider is set up.
        device = connectedPool.getMPC();
        if (device==null) {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];
        String progname = program.mName;
        // An empty stored name is replaced by a label chosen from program.index: 0 gives the pump
        // string, 1 the projector string, 2 the auxiliary string. Any other index leaves the
        // header text empty.
        if (progname.isEmpty()) {
            switch (DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].index) {
                case 0:
                    progname =  getString(R.string.pump);
                    break;
                case 1:
                    progname =  getString(R.string.projector);
                    break;
                case 2:
                    progname =  getString(R.string.auxiliary);
                    break;
            }
        }
        mEnteteTextView.setText(progname);

        // The toolbar's up arrow behaves like the system back button, closing this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onBackPressed();

            }

        });

        recyclerView = findViewById(R.id.recyclerView);
        // Built only after device and programIndex are assigned, since its constructor decides
        // between the pump layout and the windows-only layout from them.
        recyclerViewAdapter = new PoolProgramRecyclerViewAdapter((PoolProgramActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // Keeps the stock divider spacing for every row except those whose section item view type
        // is 1, whose offset rect is left empty.
        DividerItemDecoration divider = new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // no divider offset for items of view type 1
                int viewType = recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view));
                if (viewType == 1) {
                    return;
                }
                super.getItemOffsets(outRect, view, parent, state);

            }

        };
        // Applied once, after the layout manager exists, because the decoration's orientation is
        // read from that manager.
        recyclerView.addItemDecoration(divider);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Read back first in onCreate, ahead of the intent extra, so the same program reopens
        // after recreation.
        outState.putInt("programIndex", programIndex);

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Refreshing on every resume picks up changes made on the window, filtering-type or boost
        // screens once the user returns here.
        updateUI();

    }

    @Override
    protected void updateUI() {

        super.updateUI();
        // The adapter is absent when onCreate returned early for a missing device, so this call is
        // skipped in that case.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

    }

    /**
     * Opens the window editor for the tapped row. For the trailing add row, index equals the
     * number of set windows, e.g. 3 when three windows exist.
     */
    private void onClickWindow(int index) {

        Intent intent = new Intent(mThisActivity, PoolWindowActivity.class);
        intent.putExtra("programIndex", programIndex);
        intent.putExtra("windowIndex", index);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Opens the filtering-type screen for this program. Only the filtering-type row calls it.
     */
    private void onClickFilteringType() {

        Intent intent = new Intent(mThisActivity, FilteringTypeActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Opens the manual boost screen for this program with the same slide animation as the other
     * child screens.
     */
    private void onClickBoost() {

        Intent intent = new Intent(mThisActivity, ManualBoostActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Single row that only shows a title and an arrow and opens the boost screen when tapped.
     */
    static class BoostSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public BoostSection(PoolProgramActivity activity, String title, int index) {

            super(R.layout.custom_header, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;

        }

        @Override
        public int getContentItemsTotal() {

            // One row while a device exists and none otherwise, so the section collapses rather
            // than reading a null device.
            return activity.device != null ? 1 : 0;

        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {

            return new BoostSection.HeaderViewHolder(view);

        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

            // Every section passes an empty title from the adapter, so this header shows blank
            // text unless a caller supplies one.
            BoostSection.HeaderViewHolder headerViewHolder = (BoostSection.HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {

            return new BoostSection.BoostViewHolder(view);

        }

        @Override
        public int getItemViewTypeForPosition(int position) {

            return 0;

        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The listener is attached on every bind, so a recycled holder always calls back into
            // this section's activity.
            final BoostSection.BoostViewHolder boostViewHolder = (BoostSection.BoostViewHolder) holder;

            PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            boostViewHolder.tvTitle.setText(activity.getString(R.string.boost));
            boostViewHolder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    activity.onClickBoost();

                }

            });

        }

        /**
         * Both holders are inner, not static, classes so that their constructors can read the
         * enclosing section's activity field.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {

                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

            }

        }

        class BoostViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct1;
            private final ImageView ivProduct2;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public BoostViewHolder(View itemView) {

                super(itemView);

                ivProduct1 = (ImageView) itemView.findViewById(R.id.productImageView1);
                ivProduct2 = (ImageView) itemView.findViewById(R.id.productImageView2);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                // mutate() gives this holder its own drawable state, so the gray filter does not
                // spread to other drawables loaded from the same resource.
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                // Only the title and the arrow stay visible in this row; product images, status
                // text and switch are hidden once at creation.
                ivProduct1.setVisibility(View.GONE);
                ivProduct2.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);

            }

        }

    }

    /**
     * One row summarising the program's filtering duration. update() shows it only while automatic
     * filtering is on, in place of the windows.
     */
    static class FilteringTypeSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public FilteringTypeSection(PoolProgramActivity activity, String title, int index) {

            super(R.layout.custom_header, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;

        }

        @Override
        public int getContentItemsTotal() {

            // Always one row, unlike the boost and automatic-filtering sections, which also check
            // for a device.
            return 1;

        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {

            return new FilteringTypeSection.HeaderViewHolder(view);

        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

            FilteringTypeSection.HeaderViewHolder headerViewHolder = (FilteringTypeSection.HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {

            return new FilteringTypeSection.FilteringTypeViewHolder(view);

        }

        @Override
        public int getItemViewTypeForPosition(int position) {

            return 0;

        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            final FilteringTypeSection.FilteringTypeViewHolder filteringTypeViewHolder = (FilteringTypeSection.FilteringTypeViewHolder) holder;

            // Read from the DataManager cache on each bind, so a duration changed on the
            // filtering-type screen shows after the resume refresh.
            PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            filteringTypeViewHolder.tvTitle.setText(activity.getString(R.string.filtering));
            // The sign of filteringDuration picks the label: 0 shows normal, below 0
            // under-filtering, above 0 over-filtering. For example, -30 shows under-filtering and
            // 45 over-filtering.
            if (program.filteringDuration==0) {
                filteringTypeViewHolder.tvStatus.setText(activity.getString(R.string.normal));
            } else if (program.filteringDuration<0) {
                filteringTypeViewHolder.tvStatus.setText(activity.getString(R.string.underFiltering));
            } else {
                filteringTypeViewHolder.tvStatus.setText(activity.getString(R.string.overFiltering));
            }
            filteringTypeViewHolder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    activity.onClickFilteringType();

                }

            });

        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {

                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

            }

        }

        class FilteringTypeViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct1;
            private final ImageView ivProduct2;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public FilteringTypeViewHolder(View itemView) {

                super(itemView);

                ivProduct1 = (ImageView) itemView.findViewById(R.id.productImageView1);
                ivProduct2 = (ImageView) itemView.findViewById(R.id.productImageView2);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct1.setVisibility(View.GONE);
                ivProduct2.setVisibility(View.GONE);
                // Unlike the other holders, tvStatus stays visible here because it carries the
                // filtering label.
                onOffSwitch.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Lists the program's set time windows, plus an add row while fewer than eight are set.
     */
    static class WindowsSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public WindowsSection(PoolProgramActivity activity, String title, int index) {

            super(R.layout.custom_header, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;

        }

        @Override
        public int getContentItemsTotal() {

            if (activity.device != null) {
                PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
                // one extra row to add a window while fewer than 8 are set
                if (program.getNumberOfSettedWindows() < 8) {
                    // For example, 3 set windows give 4 rows, the fourth being the add row. With 8
                    // set windows there are exactly 8 rows and no way to add another.
                    return program.getNumberOfSettedWindows() + 1;
                } else {
                    return program.getNumberOfSettedWindows();
                }
            }

            return 0;

        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {

            return new WindowsSection.HeaderViewHolder(view);

        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

            WindowsSection.HeaderViewHolder headerViewHolder = (WindowsSection.HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {

            return new WindowsSection.WindowsViewHolder(view);

        }

        @Override
        public int getItemViewTypeForPosition(int position) {

            return 0;

        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final WindowsSection.WindowsViewHolder windowsViewHolder = (WindowsSection.WindowsViewHolder) holder;

            PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Positions below the set count show that window's time and days. The single position
            // past them is the add row. Both branches set text color and status visibility,
            // because a recycled holder may have last shown the other kind of row.
            if (position < program.getNumberOfSettedWindows()) {
                windowsViewHolder.tvTitle.setText(program.mWindows[position].getTimeStringRepresentation(activity));
                windowsViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                windowsViewHolder.tvStatus.setText(program.mWindows[position].getDaysStringRepresentation(activity));
                windowsViewHolder.tvStatus.setVisibility(View.VISIBLE);
            } else {
                windowsViewHolder.tvTitle.setText(activity.getString(R.string.addAWindow));
                windowsViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                windowsViewHolder.tvStatus.setVisibility(View.GONE);
            }
            windowsViewHolder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // position is captured final at bind time, so a set window reports its own
                    // slot and the add row reports the first free one.
                    activity.onClickWindow(position);

                }

            });

        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {

                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

            }

        }

        class WindowsViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct1;
            private final ImageView ivProduct2;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public WindowsViewHolder(View itemView) {

                super(itemView);

                ivProduct1 = (ImageView) itemView.findViewById(R.id.productImageView1);
                ivProduct2 = (ImageView) itemView.findViewById(R.id.productImageView2);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct1.setVisibility(View.GONE);
                ivProduct2.setVisibility(View.GONE);
                // Hidden by default; binding makes it visible again for rows that hold a window.
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Single switch row bound to the cached program's usesTemperature flag. Its state decides
     * which of the windows and filtering-type sections the adapter shows.
     */
    static class AutomaticFilteringSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public AutomaticFilteringSection(PoolProgramActivity activity, String title, int index) {

            super(R.layout.custom_header, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;

        }

        @Override
        public int getContentItemsTotal() {

            return activity.device != null ? 1 : 0;

        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {

            return new AutomaticFilteringSection.HeaderViewHolder(view);

        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

            AutomaticFilteringSection.HeaderViewHolder headerViewHolder = (AutomaticFilteringSection.HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {

            return new AutomaticFilteringSection.AutomaticFilteringViewHolder(view);

        }

        @Override
        public int getItemViewTypeForPosition(int position) {

            return 0;

        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final AutomaticFilteringSection.AutomaticFilteringViewHolder filteringViewHolder = (AutomaticFilteringSection.AutomaticFilteringViewHolder) holder;

            final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            filteringViewHolder.tvTitle.setText(activity.getString(R.string.automaticFiltering));
            // The old listener is removed before setChecked so that binding, including on a
            // recycled holder, does not fire it and write a stale value into the cache.
            filteringViewHolder.onOffSwitch.setOnCheckedChangeListener(null);

            filteringViewHolder.onOffSwitch.setChecked(programCache.usesTemperature);

            filteringViewHolder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                    // Writes straight into the DataManager cache entry. activity.updateUI() then
                    // reruns the adapter's update(), which swaps the windows and filtering-type
                    // sections and rebinds every row.
                    programCache.usesTemperature = isChecked;
                    activity.updateUI();

                }

            });

            // Enabled on each bind so a recycled holder never keeps a disabled state.
            filteringViewHolder.onOffSwitch.setEnabled(true);

        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {

                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

            }

        }

        class AutomaticFilteringViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct1;
            private final ImageView ivProduct2;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public AutomaticFilteringViewHolder(View itemView) {

                super(itemView);

                ivProduct1 = (ImageView) itemView.findViewById(R.id.productImageView1);
                ivProduct2 = (ImageView) itemView.findViewById(R.id.productImageView2);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct1.setVisibility(View.GONE);
                ivProduct2.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // The arrow is hidden because the switch, not a row click, is the control here.
                // Unlike the other holders, the switch stays visible.
                ivAlert.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Non-static inner class, so it reads device and programIndex directly from the activity.
     * Those fields must be set before construction.
     */
    private class PoolProgramRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public PoolProgramRecyclerViewAdapter(PoolProgramActivity activity) {

            // Section keys are the strings "0" to "3", and update() relies on "1" being windows
            // and "2" being filtering type in the pump layout. The layout choice reads
            // device.poolProgramming, not the DataManager cache.
            if (device.poolProgramming.mPrograms[programIndex].isPump) {
                this.addSection(String.valueOf(0), new AutomaticFilteringSection(activity, "", 0));
                this.addSection(String.valueOf(1), new WindowsSection(activity, "", 0));
                this.addSection(String.valueOf(2), new FilteringTypeSection(activity, "", 0));
                this.addSection(String.valueOf(3), new BoostSection(activity, "", 0));
            } else {
                this.addSection(String.valueOf(0), new WindowsSection(activity, "", 0));
            }

        }

        public void update() {

            // isPump comes from the device's own programming, while usesTemperature comes from the
            // cache that the switch writes to. For a non-pump program only one windows section
            // exists, so nothing is toggled.
            PoolProgramming.PoolProgram program = device.poolProgramming.mPrograms[programIndex];
            PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];
            if (program.isPump) {
                // With automatic filtering on, the filtering-type row shows and the windows are
                // hidden; with it off the reverse holds, so exactly one of the two is visible.
                if (programCache.usesTemperature) {
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                } else {
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                }
            }
            // Visibility and the window count may both have changed, so every row is rebound
            // rather than a single item.
            recyclerViewAdapter.notifyDataSetChanged();

        }

    }

}
