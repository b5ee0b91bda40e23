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
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manual boost of the program chosen by programIndex (only pump programs offer it). The user picks
 * a duration in the list, then the send button sends the "boost" manual command to the MPC.
 */
public class ManualBoostActivity extends WFBLActivity {
    /**
     * Durations offered, in hours, one row each. URLManual sends them as "HH:MM".
     */
    private static final int[] BOOST_DURATIONS = { 1, 2, 4, 8, 12, 24 };

    private RecyclerView recyclerView;
    private FloatingActionButton mSendButton;
    private CurvesView curvesView;

    private Product device;
    private int programIndex;
    private int durationIndex;
    private boolean boostPending = false;
    private ManualBoostRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same screen shape as the filtering type: toolbar, one list and a send button.
        setContentView(R.layout.filtering_type_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);
        // The layout routes the button to onClickTransmit.
        mSendButton = (FloatingActionButton)findViewById(R.id.sendButton);

        // A restored state takes priority over the launching intent. The chosen duration starts
        // on the first row.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
            durationIndex = savedInstanceState.getInt("durationIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // Without a device there is nothing to boost.
        device = connectedPool.getMPC();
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
        recyclerViewAdapter = new ManualBoostRecyclerViewAdapter((ManualBoostActivity)mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation())
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Rows whose section view type is 1 get no divider offset.
                int itemViewType = recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view));
                if (itemViewType != 1)
                    super.getItemOffsets(outRect, view, parent, state);
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept so that recreating the activity boosts the same program with the same duration.
        outState.putInt("programIndex", programIndex);
        outState.putInt("durationIndex", durationIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateUI();
    }

    @Override
    public void onStop() {
        // Off the event bus no answer reaches this screen, so none is waited for on return.
        boostPending = false;
        super.onStop();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // Null when onCreate stopped early because there was no device.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
            updateSendButton();
        }
    }

    protected void updateSendButton() {
        // Enabled while the device is online and no boost is waiting for its answer.
        if (device.communicationData.isOnline() && !boostPending) {
            enableView(mSendButton, true);
        } else {
            enableView(mSendButton, false);
        }

        mSendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickTransmit(View v) {
        try {
            JSONObject jsonCommande = new JSONObject();
            jsonCommande.put("command", "boost");
            jsonCommande.put("outputIndex", programIndex);
            // URLManual reads the duration in seconds and truncates it to whole minutes.
            jsonCommande.put("boostDuration", BOOST_DURATIONS[durationIndex] * 3600);

            // The button stays disabled until the answer, so a second tap cannot queue another
            // boost.
            boostPending = true;
            updateSendButton();
            showBusy(true);
            device.sendManualCommand(jsonCommande);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Only the answers to a boost sent from here are handled: the status read that follows the
     * command (type 4) closes the screen, an error (type 1) lets the user try again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (!boostPending || !event.product.equals(device))
            return;

        switch (event.type) {
            case 4:
                boostPending = false;
                showBusy(false);
                finish();
                break;
            case 1:
                boostPending = false;
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                updateUI();
                break;
            default:
                break;
        }
    }

    static class ManualBoostSection extends Section {
        ManualBoostActivity activity;

        String title;
        int index;

        public ManualBoostSection(ManualBoostActivity activity,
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
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int index) {
            ManualBoostViewHolder viewHolder = (ManualBoostViewHolder)holder;
            int hours = BOOST_DURATIONS[index];

            viewHolder.tvTitle.setText(activity.getResources().getQuantityString(R.plurals.xHours, hours, hours));
            // The checkmark marks the duration that the send button will use.
            viewHolder.ivAlert.setVisibility(activity.durationIndex == index ? View.VISIBLE : View.GONE);
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.durationIndex = index;
                    activity.updateUI();
                }
            });
        }

        @Override
        public int getContentItemsTotal() {
            return BOOST_DURATIONS.length;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every content row uses the same holder type.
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
                // mutate() keeps the color filter on this row's own copy of the checkmark.
                Drawable mDrawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                mDrawable.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(mDrawable);

                // Only the title and the checkmark are used here.
                ivProduct1.setVisibility(View.GONE);
                ivProduct2.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    private class ManualBoostRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public ManualBoostRecyclerViewAdapter(ManualBoostActivity activity) {
            // A single section keyed "0" with an empty header title.
            addSection(String.valueOf(0), new ManualBoostSection(activity, "", 0));
        }

        public void update() {
            // Rebinds every row, so the checkmark follows the chosen duration.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
