/*
 * Edits one time window of a pool program for the connected device: its start and end times, its
 * days of the week, and an option to delete it. The activity reads program and window indices from
 * the saved state or the launching intent, then copies the cached window into a local working copy
 * that every control edits. updateUI pushes that copy back into the two time pickers, the duration
 * label and the list, and each picker or day change calls it again. Tapping done, or delete after
 * resetting the copy, writes the copy over the cached window and closes the screen.
 */
package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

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

import java.util.Calendar;

public class PoolWindowActivity extends WFBLActivity {
    private CurvesView curvesView;
    private FloatingActionButton mSendButton;
    private TimePicker mStartTimePicker, mEndTimePicker;
    /**
     * Position of the edited window in the device cache: programIndex picks the program and
     * windowIndex the window inside it. Both are saved in onSaveInstanceState so a recreated
     * screen edits the same window.
     */
    private int programIndex, windowIndex;
    /**
     * Working copy changed by the pickers, day rows and delete row; the cached window is only
     * changed when onValidate copies this object over it.
     */
    private PoolProgramming.PoolProgram.PoolWindow poolWindow;
    private TextView mOptionTextView;
    private TextView durationTextView;
    private PoolWindowRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private Product device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pool_window_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);
        mSendButton = findViewById(R.id.sendButton);

        // Saved state is read before the intent so a recreated activity keeps its indices; a
        // missing key falls back to index 0.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
            windowIndex = savedInstanceState.getInt("windowIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
            windowIndex = getIntent().getIntExtra("windowIndex", 0);
        }

        // Without a device there is no cache to read or write, so the screen closes before any
        // view is wired; the code below uses device as non-null.
        device = connectedPool.getMPC();
        if (device == null) {
            finish();
            return;
        }

        // A fresh window taken from a new program built for programIndex serves as the copy. If
        // the cached program already has more set windows than windowIndex, the existing window's
        // fields are copied in. Otherwise the window is new and starts with all seven day bits set
        // (127 = 0b1111111), so every day is selected.
        poolWindow = new PoolProgramming.PoolProgram(programIndex).mWindows[windowIndex];
        if (DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedWindows() > windowIndex) {
            DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mWindows[windowIndex].copyFieldsTo(poolWindow);
        } else {
            poolWindow.setDays(127);
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.window));

        // The toolbar's up arrow behaves like the back button, so leaving this way does not commit
        // the working copy.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PoolWindowActivity.this.onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new PoolWindowRecyclerViewAdapter(((PoolWindowActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // Divider offsets are applied to each row except rows whose section view type is 1, which
        // get no divider space.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) (recyclerView.getLayoutManager())).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int sectionType = recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view));
                if (sectionType != 1) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };
        recyclerView.addItemDecoration(itemDecoration);

        mOptionTextView=findViewById(R.id.optionTextView);

        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);

        // Done commits the working copy through onValidate.
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onValidate();
            }
        });

        mStartTimePicker = findViewById(R.id.startTimePicker);
        mEndTimePicker = findViewById(R.id.endTimePicker);

        // The start and end radio buttons choose which of the two pickers is shown.
        RadioButton radioButton = findViewById(R.id.debutButton);
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoolWindowActivity.this.onClickStart();
            }
        });
        radioButton = findViewById(R.id.finButton);
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoolWindowActivity.this.onClickEnd();
            }
        });
        // Each change rebuilds both times as minutes since midnight from the two pickers, e.g.
        // 07:30 and 09:00 give 450 and 540, then refreshes the screen so the duration follows.
        mStartTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker picker, int i, int i1) {
                poolWindow.setTime(mStartTimePicker.getCurrentHour() * 60 + mStartTimePicker.getCurrentMinute(), mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
                updateUI();
            }
        });
        // Same conversion as the start picker, so the window is always given a start and end read
        // together from both pickers.
        mEndTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i1) {
                poolWindow.setTime(mStartTimePicker.getCurrentHour() * 60 + mStartTimePicker.getCurrentMinute(), mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
                updateUI();
            }
        });
        durationTextView = findViewById(R.id.durationTextView);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the indices are saved; the working copy is rebuilt from the cache in onCreate.
        outState.putInt("programIndex", programIndex);
        outState.putInt("windowIndex", windowIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on each resume so pickers, duration and day rows show the working copy.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            // Updates the delete row's visibility and rebinds the day rows so their checkmarks
            // match the copy.
            recyclerViewAdapter.update();
        }
        // 24-hour mode follows the device's clock setting on each refresh.
        mStartTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
        mEndTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
        // getTime returns its results through one-element arrays, giving start and end in minutes
        // since midnight.
        int[] startMinute = new int[1];
        int[] endMinute = new int[1];
        poolWindow.getTime(startMinute,endMinute);
        int startTime=startMinute[0];
        int endTime=endMinute[0];
        // Only 0 to 1439 is a valid time of day; e.g. 810 shows as 13:30, while any value outside
        // the range shows as 00:00.
        if(startTime >= 0 && startTime < 1440){
            mStartTimePicker.setCurrentHour(startTime / 60);
            mStartTimePicker.setCurrentMinute(startTime % 60);
        }else {
            mStartTimePicker.setCurrentHour(0);
            mStartTimePicker.setCurrentMinute(0);
        }
        if(endTime >= 0 && endTime < 1440){
            mEndTimePicker.setCurrentHour(endTime / 60);
            mEndTimePicker.setCurrentMinute(endTime % 60);
        }else {
            mEndTimePicker.setCurrentHour(0);
            mEndTimePicker.setCurrentMinute(0);
        }
        // Duration in minutes is shown as hours and minutes, e.g. 150 gives 02:30.
        durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", poolWindow.getDuration() / 60, poolWindow.getDuration() % 60));
    }

    /**
     * Commits the working copy over the cached window at the same indices and closes the screen;
     * nothing in the cache changes before this call.
     */
    private void onValidate() {
        poolWindow.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mWindows[windowIndex]);
        finish();
    }

    /**
     * Shows the start picker and hides the end one; INVISIBLE keeps the hidden picker's layout
     * space.
     */
    public void onClickStart() {
        mStartTimePicker.setVisibility(View.VISIBLE);
        mEndTimePicker.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirror of onClickStart for the end picker.
     */
    public void onClickEnd() {

        mEndTimePicker.setVisibility(View.VISIBLE);
        mStartTimePicker.setVisibility(View.INVISIBLE);
    }

    /**
     * Holds two sections keyed "0" and "1": the seven day rows and the single delete row.
     */
    private class PoolWindowRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public PoolWindowRecyclerViewAdapter(PoolWindowActivity activity) {
            super();
            addSection(String.valueOf(0), new PoolWindowDaysSection(activity, "", 0));
            addSection(String.valueOf(1), new DeleteSection(activity, "", 0));
        }

        public void update() {
            // The delete row only shows when the window already exists in the cache, that is when
            // windowIndex is below the program's count of set windows; notifyDataSetChanged then
            // rebinds every row.
            recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedWindows() > windowIndex);
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One-row section whose row resets the working copy and commits it, so the cached window is
     * overwritten with reset values.
     */
    static class DeleteSection extends Section {
        PoolWindowActivity activity;
        String title;
        int index;

        public DeleteSection(PoolWindowActivity newActivity, String newTitle, int newIndex) {
            super(R.layout.custom_header, R.layout.home_listitem);

            activity = newActivity;
            title = newTitle;
            index = newIndex;
        }

        @Override
        public int getContentItemsTotal() {
            return 1; // number of items of this section
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }


        @Override
        public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DisconnectViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            DisconnectViewHolder itemHolder = (DisconnectViewHolder) holder;
            // Only index 0 configures the row, and the activity builds this section with index 0;
            // row 0 hides the image and shows a centered red delete label.
            if (index == 0) {
                if (position == 0) {
                    itemHolder.ivProduct.setVisibility(View.GONE);
                    itemHolder.tvTitle.setText(R.string.delete);
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                    itemHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // doReset must run before onValidate so the reset values, not the edited
                        // ones, are copied into the cache.
                        activity.poolWindow.doReset();
                        activity.onValidate();
                    }
                });
            }
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }

        class DisconnectViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct, ivAlert;
            private final TextView tvTitle;

            public DisconnectViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                // The alert icon is hidden once here since the delete row uses no icon.
                ivAlert.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Seven rows, one per weekday starting at the locale's first day of the week, each toggling
     * that day's bit in the working copy's days mask.
     */
    static class PoolWindowDaysSection extends Section {
        Calendar calendar;
        PoolWindowActivity activity;
        String title;
        int index;

        public PoolWindowDaysSection(PoolWindowActivity newActivity, String newTitle, int newIndex) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            activity = newActivity;
            title = newTitle;
            index = newIndex;
            // One calendar is shared by all rows and moved to the row's weekday on each bind.
            calendar = Calendar.getInstance();
        }

        @Override
        public int getContentItemsTotal() {
            return 7;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder) {

            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolWindowDaysViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            PoolWindowDaysViewHolder itemHolder = (PoolWindowDaysViewHolder) holder;
            // Moves the calendar to this row's weekday, counted from the locale's first day of the
            // week.
            calendar.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek() + position) % 7);
            DateFormat df = new DateFormat();
            // The pattern cccc gives the standalone full weekday name, whose first letter is then
            // upper-cased.
            String dayString = df.format("cccc", calendar.getTime()).toString();
            if (!dayString.isEmpty()) {
                dayString = dayString.substring(0, 1).toUpperCase() + dayString.substring(1);
            }

            // Bit index of this day in the days mask (bit 0 = Monday)
            int offset = (position + (calendar.getFirstDayOfWeek() - 2)) % 7;
            // Worked example: with Sunday first (first day 1), row 0 gives (0 + 1 - 2) % 7 = -1,
            // which Java's remainder leaves negative, so 7 is added to reach bit 6; with Monday
            // first (2), row 0 gives bit 0.
            if (offset < 0) {
                offset += 7;
            }

            // The selection state is read once at bind time and captured by the click listener
            // below.
            final boolean isUsed = (activity.poolWindow.getDays() & (1 << offset)) != 0;
            itemHolder.tvTitle.setText(dayString);
            itemHolder.ivAlert.setVisibility(isUsed ? View.VISIBLE : View.INVISIBLE);
            // Copied to a final local so the anonymous listener can capture it.
            final int finalOffset = offset;
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears or sets only this day's bit, e.g. days 127 with bit 6 cleared gives
                    // 63, then updateUI rebinds every row so the checkmarks and captured states
                    // are current.
                    int days = activity.poolWindow.getDays();
                    if (isUsed) {
                        days = days & ~(1 << finalOffset);
                    } else {
                        days |= 1 << finalOffset;
                    }
                    activity.poolWindow.setDays(days);
                    activity.updateUI();
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }

        class PoolWindowDaysViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct, ivAlert;
            private final TextView tvTitle, tvStatus;
            private final LinearLayout container;

            public PoolWindowDaysViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                container = (LinearLayout) view.findViewById(R.id.container);


                // mutate gives this drawable its own state so tinting it with the primary color
                // leaves other uses of the checkmark resource untouched.
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // The checkmark starts hidden; binding shows it only for days whose bit is set.
                ivAlert.setVisibility(View.INVISIBLE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
    }
}
