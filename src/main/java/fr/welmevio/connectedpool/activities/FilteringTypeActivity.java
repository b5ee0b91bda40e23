/*
 * Shows a one-section list of three filtering choices (under, normal, over) for one pool program,
 * marks the current choice with a checkmark, and on a tap writes a signed filtering duration into
 * the cached program and closes the screen. onCreate reads the program index, fetches the device
 * from connectedPool.getMPC() and builds the adapter. onResume then calls updateUI, which rebinds
 * every row and sets the send button's enabled state from the device's online status. Each row
 * bind re-reads the program from DataManager's device cache, so the list always reflects the
 * cache's current value.
 */
package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

public class FilteringTypeActivity extends WFBLActivity {
    private RecyclerView recyclerView;
    private FloatingActionButton mSendButton;
    private CurvesView curvesView;

    private Product device;
    /**
     * Index into the cached mPrograms array that the section reads and writes. It is taken from
     * saved state first, then from the launching intent's extra, and defaults to 0 in both.
     */
    private int programIndex;
    private ManualBoostRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filtering_type_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);
        mSendButton = (FloatingActionButton)findViewById(R.id.sendButton);

        // Saved state wins over the intent, so a recreated activity keeps the index it stored in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        device = connectedPool.getMPC();
        // Without a device, the bind code and updateSendButton would have no device to read.
        // Returning right after finish() skips building the views and adapter.
        if (device == null) {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        mEnteteTextView.setText(getString(R.string.boost));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerViewAdapter = new ManualBoostRecyclerViewAdapter((FilteringTypeActivity)mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Uses a divider that follows the layout manager's orientation, but overrides the offsets
        // per row.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation())
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Rows whose section item type is 1 get no divider offset. Every other row gets
                // the default divider spacing.
                int itemViewType = recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view));
                if (itemViewType != 1)
                    super.getItemOffsets(outRect, view, parent, state);
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key that onCreate reads back, so recreation reopens the same
        // program.
        outState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on every resume keeps the checkmark and the send button in step with the
        // cache and the device's online state.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // The adapter is set only once onCreate runs to its end. Otherwise only the send button is
        // refreshed.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        updateSendButton();
    }

    /**
     * The button stays visible in both cases. Only its enabled state tracks whether the device is
     * online.
     */
    protected void updateSendButton() {
        if (device.communicationData.isOnline()) {
            enableView(mSendButton, true);
        } else {
            enableView(mSendButton, false);
        }

        mSendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickTransmit(View v) {
    }

    /**
     * A fixed three-row section using custom_header for its header and pool_programming_listitem
     * for each row.
     */
    static class ManualBoostSection extends Section {
        FilteringTypeActivity activity;

        String title;
        int index;

        public ManualBoostSection(FilteringTypeActivity activity,
                                  String title,
                                  int index) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ManualBoostViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int index) {
            ManualBoostViewHolder viewHolder = (ManualBoostViewHolder)holder;
            // Fetched fresh on each bind, so a row shows the cache's current value. The click
            // listeners capture this same object and change it in place, and nothing is sent to
            // the device from here.
            final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            // The parameter index is the row's position within the section and shadows the field
            // of the same name. Row 0 maps to -120, row 1 to 0 and row 2 to 120.
            switch (index) {
                case 0:
                    viewHolder.tvTitle.setText(activity.getString(R.string.underFiltering));
                    // The checkmark follows only the sign of the stored duration. A value of -60,
                    // for example, still marks row 0, even though only -120 is ever written here.
                    viewHolder.ivAlert.setVisibility(programCache.filteringDuration < 0 ? View.VISIBLE : View.GONE);
                    viewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Writes the new value into the shared cache entry, then closes the
                            // screen so the previous screen sees the change.
                            programCache.filteringDuration = -120;
                            activity.finish();
                        }
                    });
                    break;
                case 1:
                    viewHolder.tvTitle.setText(activity.getString(R.string.normal));
                    viewHolder.ivAlert.setVisibility(programCache.filteringDuration == 0 ? View.VISIBLE : View.GONE);
                    viewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            programCache.filteringDuration = 0;
                            activity.finish();
                        }
                    });
                    break;
                case 2:
                    viewHolder.tvTitle.setText(activity.getString(R.string.overFiltering));
                    viewHolder.ivAlert.setVisibility(programCache.filteringDuration > 0 ? View.VISIBLE : View.GONE);
                    viewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            programCache.filteringDuration = 120;
                            activity.finish();
                        }
                    });
                    break;
            }
        }

        @Override
        public int getContentItemsTotal() {
            // Must stay equal to the number of switch cases; a position beyond 2 would bind no
            // title or click listener.
            return 3;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row uses the same item layout and view holder.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class ManualBoostViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct1, ivProduct2, ivAlert;
            private final TextView tvTitle, tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ManualBoostViewHolder(View itemView) {
                super(itemView);
                ivProduct1 = (ImageView) itemView.findViewById(R.id.productImageView1);
                ivProduct2 = (ImageView) itemView.findViewById(R.id.productImageView2);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);
                // mutate() gives this holder its own drawable state, so the primary-colour tint
                // does not spread to other users of the checkmark resource.
                Drawable mDrawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                mDrawable.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(mDrawable);

                // The shared list-item layout has more views than these rows need; only the title
                // and the checkmark are used. The checkmark starts hidden and is shown per row in
                // onBindItemViewHolder.
                ivProduct1.setVisibility(View.GONE);
                ivProduct2.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    private class ManualBoostRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public ManualBoostRecyclerViewAdapter(FilteringTypeActivity activity) {
            // A single section, keyed "0", with an empty header title.
            addSection(String.valueOf(0), new ManualBoostSection(activity, "", 0));
        }

        public void update() {
            // Calls notifyDataSetChanged on the activity's adapter field, which is this same
            // adapter once onCreate has assigned it. This rebinds every row so each one re-reads
            // the cached duration.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
