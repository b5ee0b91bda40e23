package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CustomPagerAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home of a logged-in user: the pool pages of CustomPagerAdapter (4, or 5 with an MPC) in a pager,
 * kept in step with a bottom navigation bar whose menu is built from the pager's titles and icons.
 * The menu item ids are the page positions.
 */
public class MainActivity extends BaseActivity {

    /**
     * Set while this activity exists, so the pages can switch tabs. Null otherwise.
     */
    public static MainActivity mainActivityInstance;

    public ViewPager mViewPager;
    public BottomNavigationView bottomNavigationView;

    private CustomPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainActivityInstance = this;

        // Without a "connectedPool" extra (splash, sign-in, notification), the first stored pool
        // is shown. The pool must be known before the adapter counts the pages.
        if (connectedPool == null && !DataManager.getInstance().getConnectedPoolsList().isEmpty()) {
            connectedPool = DataManager.getInstance().getConnectedPoolsList().get(0);
        }

        mViewPager = findViewById(R.id.pager);
        bottomNavigationView = findViewById(R.id.bottom_navigation);

        // The adapter does not use its JSON argument.
        mPagerAdapter = new CustomPagerAdapter(this, getSupportFragmentManager(), null);
        mViewPager.setAdapter(mPagerAdapter);
        buildBottomNavigationMenu();

        // Page swiped or set in code -> matching tab checked. Checking an item does not call the
        // navigation listener back.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                bottomNavigationView.getMenu().getItem(position).setChecked(true);
            }
        });

        // Tab tapped -> matching page. Setting the page already shown does nothing.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                mViewPager.setCurrentItem(item.getItemId(), false);
                return true;
            }
        });

        // First load of the pool status. The pages refresh on the ConnectedPoolEvent type 2 it
        // posts; afterwards they only reload on pull-to-refresh. The pages drop that event until
        // they are resumed, which the pager does on its first layout: the request is posted to
        // the pager, so it goes out after that layout.
        if (connectedPool != null) {
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    Networking.getConnectedPoolStatus(connectedPool, null, null);
                }
            });
        }

        // Looks for the modules on the local Wi-Fi. Networking reads the list it fills only when it
        // updates the products (getUserWithHisModules), so at the end of the scan (message 10, sent
        // at once without Wi-Fi) the products are updated, then the pool status is reloaded: its
        // ConnectedPoolEvent type 2 makes the pages take the new routes. Message 9 (one per module)
        // needs no handling.
        HTTP_BaseLink.getInstance().decouvreLAN(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == CtesWFBL.NOTIFICATION_END_DNSSD) {
                    Networking.getUserWithHisModules(new Runnable() {
                        @Override
                        public void run() {
                            if (connectedPool != null) {
                                Networking.getConnectedPoolStatus(connectedPool, null, null);
                            }
                        }
                    }, null);
                }
                return true;
            }
        }));
    }

    @Override
    protected void onDestroy() {
        HTTP_BaseLink.getInstance().stoppeDecouverteLAN();

        // A newer instance (notification launch with CLEAR_TOP) may already have replaced it.
        if (mainActivityInstance == this) {
            mainActivityInstance = null;
        }
        super.onDestroy();
    }

    /**
     * One item per page, with the page position as item id, then the current page checked.
     */
    private void buildBottomNavigationMenu() {
        Menu menu = bottomNavigationView.getMenu();
        menu.clear();
        for (int position = 0; position < mPagerAdapter.getCount(); position++) {
            menu.add(Menu.NONE, position, position, mPagerAdapter.getPageTitle(position))
                    .setIcon(mPagerAdapter.getPageIcon(position));
        }
        menu.getItem(mViewPager.getCurrentItem()).setChecked(true);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        boolean hadPool = connectedPool != null;
        // Adopts the first pool of a new list when none was set.
        super.onConnectedPoolEvent(event);

        if (!hadPool && connectedPool != null) {
            Networking.getConnectedPoolStatus(connectedPool, null, null);
        }

        // The pages are rebuilt when the pool list changed, or when an MPC appeared or went away
        // (page 3 switches between the MPC and the account page).
        int pageCount = (connectedPool != null && connectedPool.getMPC() != null) ? 5 : 4;
        if (event.type == 1 || pageCount != mPagerAdapter.getCount()) {
            mPagerAdapter.notifyDataSetChanged();
            buildBottomNavigationMenu();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent event) {
        super.onUserEvent(event);

        // Posted by Networking.logout (disconnect row, session-expired dialog): the tokens are
        // already cleared, so the user goes back to the login screen in a new task.
        if (event.type.equals("logout")) {
            Intent intent = new Intent(mThisActivity, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
