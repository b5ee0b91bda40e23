/*
 * Builds the account tab: a sectioned list with account and pool rows, three device rows (gateway,
 * analyzer, MPC), a help link and a disconnect row, with the user's avatar above it. One shared
 * fragment object is handed out by getInstance and released in onDestroy. onCreateView binds the
 * views, onActivityCreated builds the adapter and dividers, and onResume or a type-2 pool event
 * (only while resumed) calls updateUI, which rebinds every row and reloads the avatar. Each
 * section's rows call back into the fragment's private click handlers, which start the matching
 * activity or open a web page.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Tab fragment for the account screen; it gets mActivity, connectedPool, isResumed and the base
 * event and updateUI handling from WFBLFragment.
 */
public class AccountFragment extends WFBLFragment {

    /**
     * Created in onActivityCreated, so it stays null until then; updateUI checks for that.
     */
    private AccountRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    /**
     * Decorative header curves, set to the blue toolbar style as soon as the view is inflated.
     */
    private CurvesView curvesView;
    /**
     * Target of the avatar load in refreshAvatar, filled from the image cache or the network.
     */
    private CircularImageView profileImageView;

    /**
     * Kept so onActivityCreated can make it taller by the status bar height.
     */
    private View appBarBackground;

    /**
     * Shared object returned by getInstance; onDestroy resets it so the next call builds a fresh
     * fragment.
     */
    private static AccountFragment instance = null;

    /**
     * The fragment is created lazily on the first call. Every later call returns that same object
     * until it is destroyed.
     */
    public static AccountFragment getInstance() {
        if (instance == null) {
            instance = new AccountFragment();
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only clears the shared reference when the object being destroyed is the one held. If
        // another AccountFragment object is destroyed, for example one the framework recreated
        // through the no-argument constructor, the shared instance stays in place.
        if (instance == this) {
            instance = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rv = inflater.inflate(R.layout.account_fragment, container, false);

        profileImageView = (CircularImageView) rv.findViewById(R.id.profileImageView);

        recyclerView = (RecyclerView) rv.findViewById(R.id.recyclerView);
        curvesView = (CurvesView) rv.findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        appBarBackground = rv.findViewById(R.id.appBarBackground);

        return rv;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Extend the app bar background by the status bar height.
        ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
        // Relies on the layout giving this view a fixed height; adding to MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2) would not give a real height. Example: a 168 px bar with a 72 px
        // status bar becomes 240 px. The params come fresh from each inflation, so a recreated
        // view does not grow twice.
        params.height += Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(params);

        // Sections keep a reference to this fragment so their rows can read mActivity and
        // connectedPool and call the click handlers.
        recyclerViewAdapter = new AccountRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        // The layout manager must be set here, before the divider code below casts it to
        // LinearLayoutManager to read its orientation.
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Add decoration for dividers between list items
        recyclerView.addItemDecoration(new DividerItemDecoration(mActivity, ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Rows whose section item view type is 1 get no offset, so no divider space is
                // reserved under them; every other row gets the default divider offset. The
                // adapter position is passed as returned, which can be -1 for a view that is being
                // removed.
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) == 1) {
                    // No divider for this view type.

                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so device rows and the avatar catch up with changes made
        // while another screen was open.
        updateUI();
    }

    public void refreshAvatar() {
        // Stays empty when the user JSON has no "id" or reading it throws; the exception is
        // swallowed and no avatar is loaded, so the view keeps whatever image it already shows.
        String userId = "";

        try {
            userId = App.getInstance().getUserJSON().getString("id");
        } catch (Exception e) {}

        if (!userId.isEmpty()) {
            ImageLoader imageLoader = App.getInstance().getImageLoader();
            // Synchronous lookup in the app image cache, keyed on the same avatar URL that is
            // requested below.
            Bitmap bitmap = App.getInstance().getImageCache().getCachedBitmap(App.getInstance().getImageCache().getCachedKey(WebConstants.getAvatarUrl(mActivity, userId)));

            // Nothing cached yet: the avatar drawable is the placeholder while loading and also
            // the image shown if the request fails.
            if (bitmap == null) {
                // Not present in cache, must load.
                imageLoader.get(WebConstants.getAvatarUrl(mActivity, userId),
                        ImageLoader.getImageListener(profileImageView, R.drawable.avatar, R.drawable.avatar));

            } else {
                // Present in cache, load it.
                profileImageView.setImageBitmap(bitmap);
                // The cached bitmap is already displayed, so the request is still made to pick up
                // a newer avatar, but with 0 as the default and error resources; Volley's listener
                // skips setting an image for 0, so the shown bitmap is not replaced by a
                // placeholder or on failure.
                imageLoader.get(WebConstants.getAvatarUrl(mActivity, userId),
                        ImageLoader.getImageListener(profileImageView, 0, 0));
            }
        }
    }

    /**
     * Method called by the account section when user clicks on a list item.
     *
     * @param position Position of the clicked list item.
     */
    private void handleSection1ListClick(int position) {
        // Positions follow the rows bound in AccountSection index 0: 0 is the account row, 1 the
        // pool row; any other position does nothing.
        switch (position) {
            case 0:
                // Account informations.
                {
                    Intent intent = new Intent(mActivity, PersonalActivity.class);
                    // The user JSON travels as a string, since extras cannot carry a JSONObject
                    // directly.
                    intent.putExtra("personal", App.getInstance().getUserJSON().toString());
                    intent.putExtra("requestType", 20);
                    startActivity(intent);
                    // Must follow startActivity so the slide animation applies to the transition
                    // just started.
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }

                break;

            case 1:
                // Pool informations.
                {
                    startActivity(new Intent(mActivity, PoolSettingsActivity.class));
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;

            default:
                break;
        }
    }


    /**
     * Method called by the devices section when user clicks on a list item.
     *
     * @param position Position of the clicked list item.
     */
    private void handleSection2ListClick(int position) {
        // Without a pool there are no device details to show, so every device row click is
        // ignored.
        if (connectedPool == null) {
            return;
        }
        // Positions follow the rows bound in AccountSection index 1: 0 gateway, 1 analyzer, 2 MPC.
        switch (position) {
            case 0:
                // Wifi box informations.
                if (connectedPool.getGateway() != null) {
                    // Has gateway, show details.
                    Intent intent = new Intent(mActivity, ControllerInformationActivity.class);
                    // The target activity looks up the device by the serial number from its
                    // manufacturer data.
                    intent.putExtra("deviceSerialNumber", connectedPool.getGateway().manufacturerData.getSN());

                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }

                // When there is no gateway the row click does nothing; unlike the other two rows,
                // there is no help screen to add one.
                break;

            case 1:
                // Connected Probe.
                if (connectedPool.getMAS() != null) {
                    // Already has one, show it.
                    Intent intent = new Intent(mActivity, ControllerInformationActivity.class);
                    intent.putExtra("deviceSerialNumber", connectedPool.getMAS().manufacturerData.getSN());

                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }

                else {
                    // Doesn't have a connected probe, show help on how to add one.
                    Intent intent = new Intent(mActivity, HelpBlActivity.class);
                    intent.putExtra("fr.welmevio.solemwf.type", 148);
                    // Started for a result, so HelpBlActivity's outcome comes back to this
                    // fragment under HELP_BL_ACTIVITY.
                    startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }

                break;

            case 2:
                // Connected MPC.
                if (connectedPool.getMPC() != null) {
                    // Already has one, show it.
                    Intent intent = new Intent(mActivity, ControllerInformationActivity.class);
                    intent.putExtra("deviceSerialNumber", connectedPool.getMPC().manufacturerData.getSN());

                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }

                else {
                    // Doesn't have a connected MPC, show help on how to add one.
                    Intent intent = new Intent(mActivity, HelpBlActivity.class);
                    // Same help screen as the analyzer row, but opened with a different type
                    // value.
                    intent.putExtra("fr.welmevio.solemwf.type", 151);
                    startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
        }

    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        // Base handling runs first; this class then only reacts to type-2 events while resumed.
        // Events that arrive while paused need no action here because onResume calls updateUI
        // anyway.
        super.onConnectedPoolEvent(event);

        if (isResumed && event.type == 2) {
            updateUI();
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // The adapter only exists once onActivityCreated has run; before that, only the avatar is
        // refreshed.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        refreshAvatar();
    }

    @Override
    public int getPositionInActivity() {
        return 4;
    }

    /*
     * LIST VIEW SECTION
     */

    /**
     * Simple sectioned recycler view adapter class.
     */
    private class AccountRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        /**
         * Section order sets global list order: account rows, device rows, help, disconnect. The
         * two AccountSection objects share a class but show different rows through their index;
         * all titles are empty, so the headers show no text.
         */
        public AccountRecyclerViewAdapter(AccountFragment parent) {
            // Add the 4 sections to recycler view adapter.
            addSection(String.valueOf(0), new AccountSection(parent, "", 0));
            addSection(String.valueOf(1), new AccountSection(parent, "", 1));
            addSection(String.valueOf(2), new HelpSection(parent, "", 0));
            addSection(String.valueOf(3), new DisconnectSection(parent, "", 0));
        }

        public void update() {
            // Goes through the fragment's field, which by the time updateUI reaches here is this
            // same adapter. A full rebind is used because device rows change text depending on
            // whether connectedPool has an analyzer or MPC.
            recyclerViewAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Class representing the "Account" section.
     * It has two items: the account info and the pool info.
     */
    static class AccountSection extends Section {

        /**
         * The class is static, so it holds the fragment explicitly to reach mActivity,
         * connectedPool and the private click handlers.
         */
        AccountFragment fragment;
        String title;
        /**
         * Selects which rows this section shows and which click handler they use.
         */
        int index;

        public AccountSection(AccountFragment fragment, String title, int index) {
            // Header and item layouts for this section; getHeaderViewHolder and getItemViewHolder
            // below must match the views they contain.
            super(R.layout.small_section_header, R.layout.account_custom_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // The account section shows two rows (account, pool) and the devices section three
            // (gateway, analyser, MPC); any other index shows none.
            switch (index) {
                case 0:
                    return 2;
                case 1:
                    return 3;
                default:
                    return 0;
            }
        }

        //HEADER
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new AccountSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            AccountSection.HeaderViewHolder headerHolder = (AccountSection.HeaderViewHolder) holder;

            // Every section is built with an empty title, so the header text is empty.
            headerHolder.tvTitle.setText(title);

            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AccountSection.AccountViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row of this section uses the same item layout and holder.
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The cast holds because getItemViewHolder always returns an AccountViewHolder for
            // this section.
            AccountSection.AccountViewHolder itemHolder = (AccountSection.AccountViewHolder) holder;

            switch (index) {
                case 0:
                    switch(position) {
                        case 0:
                            itemHolder.ivProduct.setImageResource(R.drawable.account);
                            // mutate gives this view its own drawable state, so the colour filter
                            // below does not tint other places that use the same drawable
                            // resource.
                            itemHolder.ivProduct.getDrawable().mutate();
                            itemHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), android.graphics.PorterDuff.Mode.SRC_ATOP);

                            itemHolder.tvTitle.setText(R.string.myAccount);

                            break;

                        case 1:
                            itemHolder.ivProduct.setImageResource(R.drawable.pool_picto);
                            itemHolder.ivProduct.getDrawable().mutate();
                            itemHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), android.graphics.PorterDuff.Mode.SRC_ATOP);

                            itemHolder.tvTitle.setText(R.string.myPool);

                            break;

                        default:
                            break;
                    }

                    // The position is captured at bind time; since every update calls
                    // notifyDataSetChanged, rows are rebound and the captured position stays in
                    // step with the list.
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.handleSection1ListClick(position);
                        }
                    });

                    break;

                case 1:
                    switch (position) {
                        case 0:
                            itemHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
                            itemHolder.ivProduct.getDrawable().mutate();
                            itemHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), android.graphics.PorterDuff.Mode.SRC_ATOP);

                            // The gateway row always has the same icon and title, whatever the
                            // pool holds.
                            itemHolder.tvTitle.setText(R.string.myWaterairBox);

                            break;

                        case 1:
                            {
                                // With no pool loaded, neither the icon nor the title of this row
                                // is set here.
                                if (fragment.connectedPool != null) {
                                    if (fragment.connectedPool.getMAS() != null) {
                                        // Already has a connected Probe, show it.
                                        itemHolder.ivProduct.setImageResource(R.drawable.float_picto);
                                        itemHolder.ivProduct.getDrawable().mutate();
                                        itemHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), android.graphics.PorterDuff.Mode.SRC_ATOP);

                                        itemHolder.tvTitle.setText(R.string.myConnectedAnalyzer);
                                    } else {
                                        // Doesn't have a connected Probe, offer to add one.
                                        itemHolder.ivProduct.setImageResource(R.drawable.float_picto);
                                        itemHolder.ivProduct.getDrawable().mutate();
                                        itemHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), android.graphics.PorterDuff.Mode.SRC_ATOP);

                                        itemHolder.tvTitle.setText(R.string.addAConnectedAnalyzer);
                                    }
                                }
                            }
                            break;

                        case 2:
                            {
                                if (fragment.connectedPool != null) {
                                    // Same pattern as the analyzer row: one icon, the title
                                    // depends on whether an MPC is present.
                                    if (fragment.connectedPool.getMPC() != null) {
                                        // Already has a connected MPC, show it.
                                        itemHolder.ivProduct.setImageResource(R.drawable.mpc_picto);
                                        itemHolder.ivProduct.getDrawable().mutate();
                                        itemHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), android.graphics.PorterDuff.Mode.SRC_ATOP);

                                        itemHolder.tvTitle.setText(R.string.myMpc);
                                    } else {
                                        // Doesn't have a connected MPC, offer to add one.
                                        itemHolder.ivProduct.setImageResource(R.drawable.mpc_picto);
                                        itemHolder.ivProduct.getDrawable().mutate();
                                        itemHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), android.graphics.PorterDuff.Mode.SRC_ATOP);

                                        itemHolder.tvTitle.setText(R.string.addAMpc);
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Device rows route to handleSection2ListClick, which reads
                            // connectedPool again at click time rather than relying on what was
                            // bound.
                            fragment.handleSection2ListClick(position);
                        }
                    });

                    break;
            }
        }

        /**
         * Ordinary ViewHolder for items.
         */
        class AccountViewHolder extends RecyclerView.ViewHolder {
            /**
             * Row icon, tinted per row in onBindItemViewHolder.
             */
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public AccountViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                // Looked up only so it can be hidden; no row of this section shows it.
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);

                // The alert icon is not used in this list.
                ivAlert.setVisibility(View.GONE);
            }
        }

        /**
         * The ViewHolder used for section header
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                // Header title view, filled with the section title and forced to upper case when
                // bound.
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Class representing the "Help" section.
     * It has one item: getting help.
     */
    static class HelpSection extends Section {

        AccountFragment fragment;
        String title;
        int index;

        public HelpSection(AccountFragment fragment, String title, int index) {
            // Uses the home list row layout rather than the account row layout used by
            // AccountSection.
            super(R.layout.small_section_header, R.layout.home_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // A single "get help" row.
            return 1;
        }

        //HEADER
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HelpSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HelpSection.HeaderViewHolder headerHolder = (HelpSection.HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);

            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new HelpSection.HelpViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row of this section uses the same item layout and holder.
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The cast holds because getItemViewHolder always returns a HelpViewHolder.
            HelpSection.HelpViewHolder itemHolder = (HelpSection.HelpViewHolder) holder;

            // Only index 0 is handled, which is the one value the adapter passes in.
            switch (index) {
                case 0:
                    if (position == 0) {
                        // The icon is hidden and the title centred in red, so the row reads as a
                        // text link.
                        itemHolder.ivProduct.setVisibility(View.GONE);

                        itemHolder.tvTitle.setText(R.string.getHelp);
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.redcolor));
                        itemHolder.tvTitle.setGravity(Gravity.CENTER);
                    }

                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Default target, used when the user has no email or no token.
                            String url = "https://portal.example";

                            {
                                JSONObject personal = App.getInstance().getUserJSON();
                                // An empty user JSON leaves the default URL in place.
                                if (personal.length() > 0) {
                                    String email = personal.optString("email", "");
                                    String token = "";

                                    // optJSONObject gives null when the key is missing or not an
                                    // object, which also keeps the default URL.
                                    JSONObject waterair = personal.optJSONObject("waterair");
                                    if (waterair != null) {
                                        token = waterair.optString("token", "");

                                        // Both values are required; if either one is empty the
                                        // plain portal URL is opened instead.
                                        if (!email.isEmpty() && !token.isEmpty()) {
                                            url = "https://signin.example/sigLogin?email=" + Uri.encode(email) + "&sig=" + Uri.encode(token) + "&followUrl=https://portal.example";
                                        }
                                    }
                                }
                            }

                            if (url != null) {
                                if (url.isEmpty() == false) {
                                    // ACTION_VIEW with an https URI hands the page to whatever app
                                    // handles web links, usually a browser.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    fragment.startActivity(intent);
                                }
                            }
                        }
                    });
                    break;
            }
        }

        /**
         * Ordinary ViewHolder for items.
         */
        class HelpViewHolder extends RecyclerView.ViewHolder {
            /**
             * Row icon, hidden for the help row.
             */
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public HelpViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                // Looked up only to be hidden, as in the other row holders.
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);

                // The alert icon is not used in this list.
                ivAlert.setVisibility(View.GONE);
            }
        }

        /**
         * The ViewHolder used for section header
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                // Header title view, bound to the section's empty title in upper case.
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Class representing the "Disconnect" section.
     * It has one item: disconnect.
     */
    static class DisconnectSection extends Section {

        AccountFragment fragment;
        String title;
        int index;

        public DisconnectSection(AccountFragment fragment, String title, int index) {
            // Same header and row layouts as HelpSection.
            super(R.layout.small_section_header, R.layout.home_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // A single "disconnect" row.
            return 1;
        }

        //HEADER
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new DisconnectSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            DisconnectSection.HeaderViewHolder headerHolder = (DisconnectSection.HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);

            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DisconnectSection.DisconnectViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row of this section uses the same item layout and holder.
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The cast holds because getItemViewHolder always returns a DisconnectViewHolder.
            DisconnectSection.DisconnectViewHolder itemHolder = (DisconnectSection.DisconnectViewHolder) holder;

            // Only index 0 is handled, which is the value the adapter passes in.
            switch (index) {
                case 0:
                    if (position == 0) {
                        itemHolder.ivProduct.setVisibility(View.GONE);

                        // Styled like the help row: no icon, red centred text.
                        itemHolder.tvTitle.setText(R.string.disconnect);
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.redcolor));
                        itemHolder.tvTitle.setGravity(Gravity.CENTER);
                    }

                    // The tap calls Networking.logout directly, with no confirmation step.
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disconnect user!
                            Networking.logout();
                        }
                    });
                    break;
            }
        }

        /**
         * Ordinary ViewHolder for items.
         */
        class DisconnectViewHolder extends RecyclerView.ViewHolder {
            /**
             * Row icon, hidden for the disconnect row.
             */
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public DisconnectViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                // Looked up only to be hidden, as in the other row holders.
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);

                // The alert icon is not used in this list.
                ivAlert.setVisibility(View.GONE);
            }
        }

        /**
         * The ViewHolder used for section header
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                // Header title view, bound to the section's empty title in upper case.
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
    }

}
